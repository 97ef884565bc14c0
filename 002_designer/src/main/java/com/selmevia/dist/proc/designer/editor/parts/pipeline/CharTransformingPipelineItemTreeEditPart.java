package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.CharTransformingPipelineItem;

/**
 * Binds a CharTransformingPipelineItem to the shared tree-view behaviour for outline display.
 */
public class CharTransformingPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public CharTransformingPipelineItemTreeEditPart(CharTransformingPipelineItem model) {
		setModel(model);
	}

}
