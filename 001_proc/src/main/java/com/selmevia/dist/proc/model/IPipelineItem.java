/*
 * Sink that also consumes from a previous sink and handles mux switching.
 */
package com.selmevia.dist.proc.model;

public interface IPipelineItem extends ISink {

	public void handleMuxSwitch();

	public void endMux();

	public Object consume(ISink previousSink);

}
