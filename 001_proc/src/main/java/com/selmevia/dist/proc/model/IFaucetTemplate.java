/*
 * Marker template faucet; declares no methods beyond IFaucet.
 */
package com.selmevia.dist.proc.model;

public interface IFaucetTemplate extends IFaucet {

}
