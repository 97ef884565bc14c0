/*
 * Passes every read and close straight through to a wrapped input stream and, only when trace
 * logging is on, logs each byte or chunk read twice: as a hex dump and as text in the platform
 * default charset.
 */
package com.selmevia.dist.proc.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class DumpingInputStream extends InputStream {

	private static final Logger logger = Logger.getLogger(DumpingInputStream.class);

	private InputStream delegate;

	public DumpingInputStream(InputStream delegate) {
		if (logger.isTraceEnabled()) {
			logger.trace("Created dumping input stream");
		}
		this.delegate = delegate;
	}

	public int read() throws IOException {
		int byteRead = delegate.read();
		if (logger.isTraceEnabled()) {
			if (byteRead == -1) {
				logger.trace("Read EOF.");
			} else {
				byte[] buffer = new byte[1];
				buffer[0] = (byte) byteRead;
				logger.trace("Read: " + ByteArrayUtil.getFullHexDump(buffer, 0, 1));
				// A lone byte of a multi-byte character is decoded on its own here, so this text
				// line can differ from the source text.
				logger.trace("Read: " + new String(buffer, 0, 1));
			}
		}
		return byteRead;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int bytesRead = delegate.read(b, off, len);
		if (logger.isTraceEnabled()) {
			// EOF must be handled first, since a length of -1 would make new String throw.
			if (bytesRead == -1) {
				logger.trace("Read EOF.");
			} else {
				logger.trace("Read: " + ByteArrayUtil.getFullHexDump(b, off, bytesRead));
				logger.trace("Read: " + new String(b, off, bytesRead));
			}
		}
		return bytesRead;
	}

	public void close() throws IOException {
		if (logger.isTraceEnabled()) {
			logger.trace("Closing input stream.");
		}
		delegate.close();
	}

}
