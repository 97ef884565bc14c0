/*
 * Diagram edit part for a ByteTransformingPipelineItem. It only stores the item as its model, and
 * the figure, policies and refresh all come from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ByteTransformingPipelineItem;

/**
 * Binds a ByteTransformingPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ByteTransformingPipelineItemEditPart extends ProcessStepEditPart {

	public ByteTransformingPipelineItemEditPart(ByteTransformingPipelineItem model) {
		setModel(model);
	}

}
