/*
 * Diagram edit part for a CharTransformingPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.CharTransformingPipelineItem;

/**
 * Binds a CharTransformingPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class CharTransformingPipelineItemEditPart extends ProcessStepEditPart {

	public CharTransformingPipelineItemEditPart(CharTransformingPipelineItem model) {
		setModel(model);
	}

}
