package com.selmevia.dist.proc.cluster;

import java.io.IOException;

/**
 * Input end of a pipe that can send its peer a host and port.
 */
public interface IPipedInput {
	public void communicateOtherEndDetails(byte[] host, int port) throws IOException;
}
