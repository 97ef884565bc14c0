/*
 * Sink that can configure a clone and report whether it is one.
 */
package com.selmevia.dist.proc.model;

public interface ISinkTemplate extends ISink {

	public void createClone(IPipelineItem clone);

	public boolean isClone();

}
