package com.selmevia.dist.proc.cluster;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The server half of a {@link PipedReader}: characters are encoded with the given charset and
 * written to the one client accepted in {@link #connect()}.
 */
public class PipedWriter extends Writer {
	protected PipedOutputStream outputStream;

	protected Writer writer;

	public PipedWriter(final String charset) throws IOException {
		outputStream = new PipedOutputStream();
		// An unknown charset name throws UnsupportedEncodingException here.
		writer = new OutputStreamWriter(outputStream, charset);
	}

	/**
	 * Accepts the client and reads the details line it sends.
	 */
	public void connect() throws IOException {
		outputStream.connect();
	}

	public byte[] getServerHostIP() {
		return outputStream.getServerHostIP();
	}

	public int getServerPort() {
		return outputStream.getServerPort();
	}

	public byte[] getOtherEndHostIP() {
		return outputStream.getOtherEndHostIP();
	}

	public int getOtherEndPort() {
		return outputStream.getOtherEndPort();
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		writer.write(cbuf, off, len);
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	/**
	 * Flushes the encoder and closes the socket, so the other end reads EOF.
	 */
	@Override
	public void close() throws IOException {
		writer.close();
	}
}
