/*
 * Sink template exposing downstream sinks by output index.
 */
package com.selmevia.dist.proc.model;

public interface ISplitSinkTemplate extends ISinkTemplate {

	public ISink getSink(int i);

}
