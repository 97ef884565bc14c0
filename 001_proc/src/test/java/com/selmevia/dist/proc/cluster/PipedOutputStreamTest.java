package com.selmevia.dist.proc.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;

/**
 * The handshake of a task boundary: the input end connects and sends where it listens (hex of the
 * address, port), and connect() on the output end reads it back, octets of 128 and up included.
 */
public class PipedOutputStreamTest {

	@Test
	public void connectReadsTheDetailsTheInputEndSends() throws Exception {
		PipedOutputStream out = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(InetAddress.getByAddress(out.getServerHostIP()), out.getServerPort());
		byte[] host = { 127, (byte) 200, (byte) 129, 7 };
		in.communicateOtherEndDetails(host, 40123);
		out.connect();

		assertArrayEquals(host, out.getOtherEndHostIP());
		assertEquals(40123, out.getOtherEndPort());
		out.close();
		in.close();
	}
}
