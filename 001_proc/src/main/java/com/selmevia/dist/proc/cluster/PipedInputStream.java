package com.selmevia.dist.proc.cluster;

import com.selmevia.dist.proc.util.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Reads a pipe's data from a TCP socket that is connected to a remote endpoint when the stream is
 * created. The same socket's output is used once to tell the peer a host and port as a text line.
 * Reads go straight to the socket's input stream.
 */
public class PipedInputStream extends InputStream implements IPipedInput {
	private static final Logger logger = Logger.getLogger(PipedInputStream.class);

	protected InetSocketAddress socketAddress;
	protected Socket socket;

	public PipedInputStream(InetAddress remoteHost, int remotePort) throws IOException {
		// Port 0 binds to a free ephemeral port on the local host's address.
		socketAddress = new InetSocketAddress(InetAddress.getLocalHost(), 0);
		socket = new Socket();

		socket.bind(socketAddress);
		try {
			socket.connect(new InetSocketAddress(remoteHost, remotePort));
		} catch (IOException e) {
			// The socket is closed before rethrowing so a failed connect does not hold the bound
			// port.
			socket.close();
			throw e;
		}
	}

	@Override
	public void communicateOtherEndDetails(byte[] host, int port) throws IOException {
		// The line has the form hex(host)|port|, ending in a newline; for port 5000 it ends with
		// "|5000|\n".
		String details = ByteArrayUtil.encodeInHex(host, 0, host.length) + "|" 
				+ String.valueOf(port) + "|\n";
		if (logger.isTraceEnabled()) {
			logger.trace("Sending details: '" + details.trim() + "' to the other end.");
		}
		socket.getOutputStream().write(details.getBytes());
	}

	public int read() throws IOException {
		return socket.getInputStream().read();
	}

	public int read(byte b[], int off, int len) throws IOException {
		return socket.getInputStream().read(b, off, len);
	}

	public void close() throws IOException {
		// Closing a socket's input stream closes the socket itself.
		socket.getInputStream().close();
	}
}
