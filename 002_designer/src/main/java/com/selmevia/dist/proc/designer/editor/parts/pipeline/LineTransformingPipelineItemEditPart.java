/*
 * Diagram edit part for a LineTransformingPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.LineTransformingPipelineItem;

/**
 * Binds a LineTransformingPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class LineTransformingPipelineItemEditPart extends ProcessStepEditPart {

	public LineTransformingPipelineItemEditPart(LineTransformingPipelineItem model) {
		setModel(model);
	}

}
