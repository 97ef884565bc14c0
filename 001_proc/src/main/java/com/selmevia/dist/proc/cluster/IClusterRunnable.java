package com.selmevia.dist.proc.cluster;

import org.jgroups.util.Streamable;

/**
 * Runnable whose streamable payload is what gets sent to cluster nodes.
 */
public interface IClusterRunnable extends Runnable {
	Streamable getWirePayload();
	void setContainingObject(Object container);
}
