package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ByteTransformingPipelineItem;

/**
 * Binds a ByteTransformingPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ByteTransformingPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ByteTransformingPipelineItemTreeEditPart(ByteTransformingPipelineItem model) {
		setModel(model);
	}

}
