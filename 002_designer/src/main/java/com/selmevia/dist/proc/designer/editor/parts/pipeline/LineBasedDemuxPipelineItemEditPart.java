/*
 * Diagram edit part for a LineBasedDemuxPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedDemuxPipelineItem;

/**
 * Binds a LineBasedDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class LineBasedDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public LineBasedDemuxPipelineItemEditPart(LineBasedDemuxPipelineItem model) {
		setModel(model);
	}

}
