/*
 * A step that acts as both a sink and a faucet.
 */
package com.selmevia.dist.proc.designer.model;

public interface IPipelineItem extends ISink, IFaucet {
}
