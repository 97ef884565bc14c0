/*
 * Diagram edit part for a SplitStreamPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from SplitProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.SplitProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.SplitStreamPipelineItem;

/**
 * Binds a SplitStreamPipelineItem to the shared SplitProcessStepEditPart diagram behaviour.
 */
public class SplitStreamPipelineItemEditPart extends SplitProcessStepEditPart {

	public SplitStreamPipelineItemEditPart(SplitStreamPipelineItem model) {
		setModel(model);
	}

}
