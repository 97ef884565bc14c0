package com.selmevia.dist.proc.cluster;

import com.selmevia.dist.proc.util.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * The server half of a {@link PipedInputStream}: listens on an ephemeral port of the local host
 * address, accepts one connection in {@link #connect()} and writes its bytes to it.
 */
public class PipedOutputStream extends OutputStream {
	private static final Logger logger = Logger.getLogger(PipedOutputStream.class);

	protected ServerSocket serverSocket;
	protected Socket socket;
	protected byte[] otherEndHostIP;
	protected int otherEndPort;

	public PipedOutputStream() throws IOException {
		// Port 0 lets the system pick a free port on the local host address.
		serverSocket = new ServerSocket(0, 1, InetAddress.getLocalHost());
	}

	/**
	 * Accepts the client and reads the details line it sends (see
	 * {@link IPipedInput#communicateOtherEndDetails(byte[], int)}); returns once the line is read,
	 * so that {@link #getOtherEndHostIP()} and {@link #getOtherEndPort()} can be asked right after.
	 */
	public void connect() throws IOException {
		socket = serverSocket.accept();
		serverSocket.close();

		// Read byte by byte, so that nothing past the line is taken from the socket.
		StringBuilder details = new StringBuilder();
		InputStream in = socket.getInputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new IOException("The other end closed before sending its details.");
			}
			details.append((char) c);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Received details: '" + details + "' from the other end.");
		}
		String[] fields = details.toString().split("\\|");
		otherEndHostIP = ByteArrayUtil.decodeFromHex(fields[0]);
		otherEndPort = Integer.parseInt(fields[1]);
	}

	public byte[] getServerHostIP() {
		return serverSocket.getInetAddress().getAddress();
	}

	public int getServerPort() {
		return serverSocket.getLocalPort();
	}

	public byte[] getOtherEndHostIP() {
		return otherEndHostIP;
	}

	public int getOtherEndPort() {
		return otherEndPort;
	}

	public void write(int b) throws IOException {
		socket.getOutputStream().write(b);
	}

	public void write(byte b[], int off, int len) throws IOException {
		socket.getOutputStream().write(b, off, len);
	}

	/**
	 * Closing the socket's output stream closes the socket, so the other end reads EOF.
	 */
	public void close() throws IOException {
		serverSocket.close();
		if (socket != null) {
			socket.getOutputStream().close();
		}
	}
}
