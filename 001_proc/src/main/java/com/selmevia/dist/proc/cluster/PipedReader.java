/*
 * Connects a socket from an OS-chosen local port to a remote endpoint and exposes the incoming
 * bytes as characters in the given charset. Reads go straight to an InputStreamReader over the
 * socket, and communicateOtherEndDetails writes one text line back on the same connection.
 */
package com.selmevia.dist.proc.cluster;

import com.selmevia.dist.proc.util.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class PipedReader extends Reader implements IPipedInput {
	private static final Logger logger = Logger.getLogger(PipedReader.class);
	
	protected InetSocketAddress socketAddress;
	
	protected Socket socket;
	
	protected String charset;
	
	protected Reader reader;
	
	public PipedReader(final InetAddress remoteHost, final int remotePort, final String charset) throws IOException {
		socketAddress = new InetSocketAddress(InetAddress.getLocalHost(), 0);
		socket = new Socket();
		socket.bind(socketAddress);
		this.charset = charset;
		try {
			socket.connect(new InetSocketAddress(remoteHost, remotePort));
			// The reader is built only once the connection is up; on any failure the bound socket
			// is closed before the exception is rethrown.
			reader = new InputStreamReader(socket.getInputStream(), charset);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}
	
	@Override
	public void communicateOtherEndDetails(final byte[] host, final int port)
			throws IOException {
		// The line format is: the hex text of the host bytes, '|', the decimal port, '|', newline.
		// It is encoded in the platform default charset rather than in charset.
		String details = new StringBuilder(ByteArrayUtil.encodeInHex(host, 0, host.length)).append("|").append(String.valueOf(port)).append("|\n").toString();
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("Sending details: '").append(details.trim()).append("' to the other end.").toString());
		}
		socket.getOutputStream().write(details.getBytes());
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		// Closing the reader closes the socket's input stream, which per java.net.Socket also
		// closes the socket.
		reader.close();
	}
}
