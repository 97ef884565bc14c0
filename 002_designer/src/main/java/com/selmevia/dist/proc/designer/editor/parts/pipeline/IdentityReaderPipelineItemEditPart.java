/*
 * Diagram edit part for an IdentityReaderPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.IdentityReaderPipelineItem;

/**
 * Binds an IdentityReaderPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class IdentityReaderPipelineItemEditPart extends ProcessStepEditPart {

	public IdentityReaderPipelineItemEditPart(IdentityReaderPipelineItem model) {
		setModel(model);
	}

}
