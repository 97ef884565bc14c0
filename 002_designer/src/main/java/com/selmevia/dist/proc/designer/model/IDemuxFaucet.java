package com.selmevia.dist.proc.designer.model;

/**
 * Marker interface for faucets
 */
public interface IDemuxFaucet extends IFaucet {
}
