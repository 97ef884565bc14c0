/*
 * Pipeline item with one faucet output, unlike the indexed split item.
 */
package com.selmevia.dist.proc.model;

public interface ISimplePipelineItem extends IPipelineItem, IFaucet {

}
