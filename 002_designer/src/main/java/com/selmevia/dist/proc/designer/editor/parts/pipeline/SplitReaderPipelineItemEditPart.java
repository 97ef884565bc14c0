/*
 * Diagram edit part for a SplitReaderPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from SplitProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.SplitProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.SplitReaderPipelineItem;

/**
 * Binds a SplitReaderPipelineItem to the shared SplitProcessStepEditPart diagram behaviour.
 */
public class SplitReaderPipelineItemEditPart extends SplitProcessStepEditPart {

	public SplitReaderPipelineItemEditPart(SplitReaderPipelineItem model) {
		setModel(model);
	}

}
