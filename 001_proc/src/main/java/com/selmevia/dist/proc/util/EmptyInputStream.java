package com.selmevia.dist.proc.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A input stream which is always at EOF
 */
public class EmptyInputStream extends InputStream {

	/**
	 * Every read reports EOF, including InputStream's default array reads, which are built on this
	 * method.
	 */
	public int read() throws IOException {
		return -1;
	}
}
