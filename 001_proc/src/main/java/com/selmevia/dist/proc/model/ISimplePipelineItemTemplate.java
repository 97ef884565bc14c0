/*
 * Template form of a single-output pipeline item; declares nothing new.
 */
package com.selmevia.dist.proc.model;

public interface ISimplePipelineItemTemplate extends ISimplePipelineItem,
		IPipelineItemTemplate, IFaucetTemplate, ISimpleSinkTemplate {

}
