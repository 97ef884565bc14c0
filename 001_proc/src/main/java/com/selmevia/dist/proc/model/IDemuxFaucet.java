/*
 * Marker subtype of faucet with no members of its own.
 */
package com.selmevia.dist.proc.model;

public interface IDemuxFaucet extends IFaucet {
	
}
