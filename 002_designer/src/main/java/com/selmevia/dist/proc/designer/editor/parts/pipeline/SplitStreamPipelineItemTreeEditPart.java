package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.SplitStreamPipelineItem;

/**
 * Binds a SplitStreamPipelineItem to the shared tree-view behaviour for outline display.
 */
public class SplitStreamPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public SplitStreamPipelineItemTreeEditPart(SplitStreamPipelineItem model) {
		setModel(model);
	}

}
