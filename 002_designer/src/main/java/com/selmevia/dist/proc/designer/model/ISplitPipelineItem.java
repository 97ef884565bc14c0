package com.selmevia.dist.proc.designer.model;

/**
 * Process.validate casts faucet steps of this type to SplitPipelineItem.
 */
public interface ISplitPipelineItem extends ISink {
}
