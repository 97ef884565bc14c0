/*
 * Diagram edit part for an IdentityStreamPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.IdentityStreamPipelineItem;

/**
 * Binds an IdentityStreamPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class IdentityStreamPipelineItemEditPart extends ProcessStepEditPart {

	public IdentityStreamPipelineItemEditPart(IdentityStreamPipelineItem model) {
		setModel(model);
	}

}
