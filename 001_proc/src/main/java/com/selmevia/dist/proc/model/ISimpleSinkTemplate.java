/*
 * Sink template that exposes a single downstream sink via getSink.
 */
package com.selmevia.dist.proc.model;

public interface ISimpleSinkTemplate extends ISinkTemplate {

	public ISink getSink();

}
