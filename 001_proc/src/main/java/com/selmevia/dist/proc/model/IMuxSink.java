/*
 * Marker sink subtype; adds nothing to the ISink contract.
 */
package com.selmevia.dist.proc.model;

public interface IMuxSink extends ISink {

}
