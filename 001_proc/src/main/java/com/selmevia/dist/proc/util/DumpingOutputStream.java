/*
 * Writes every byte straight through to a wrapped output stream and, only when trace logging is
 * on, logs what was written as a hex dump and as text in the platform default charset.
 */
package com.selmevia.dist.proc.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class DumpingOutputStream extends OutputStream {

	private static final Logger logger = Logger.getLogger(DumpingOutputStream.class);

	private OutputStream delegate;

	public DumpingOutputStream(OutputStream delegate) {
		if (logger.isTraceEnabled()) {
			logger.trace("Created dumping output stream");
		}
		this.delegate = delegate;
	}

	public void write(int b) throws IOException {
		// The write comes before the logging, so a write that throws is never logged.
		delegate.write(b);
		if (logger.isTraceEnabled()) {
			byte[] buffer = new byte[1];
			// Only the low eight bits of b are written and dumped; for example, 0x1FF is logged as
			// ff.
			buffer[0] = (byte) b;
			logger.trace("Written: " + ByteArrayUtil.getFullHexDump(buffer, 0, 1));
			logger.trace("Written: " + new String(buffer, 0, 1));
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		delegate.write(b, off, len);
		if (logger.isTraceEnabled()) {
			logger.trace("Written: " + ByteArrayUtil.getFullHexDump(b, off, len));
			logger.trace("Written: " + new String(b, off, len));
		}
	}

	public void close() throws IOException {
		if (logger.isTraceEnabled()) {
			logger.trace("Closing output stream.");
		}
		delegate.close();
	}

}
