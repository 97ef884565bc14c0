/*
 * Template form of the indexed split item; declares no new methods.
 */
package com.selmevia.dist.proc.model;

public interface ISplitPipelineItemTemplate extends ISplitPipelineItem,
		IPipelineItemTemplate, ISplitSinkTemplate {

}
