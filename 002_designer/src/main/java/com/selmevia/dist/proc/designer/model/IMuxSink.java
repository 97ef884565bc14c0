package com.selmevia.dist.proc.designer.model;

/**
 * Marker interface for sinks
 */
public interface IMuxSink extends ISink {
}
