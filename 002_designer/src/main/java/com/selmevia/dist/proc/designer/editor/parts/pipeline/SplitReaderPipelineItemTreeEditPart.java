package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.SplitReaderPipelineItem;

/**
 * Binds a SplitReaderPipelineItem to the shared tree-view behaviour for outline display.
 */
public class SplitReaderPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public SplitReaderPipelineItemTreeEditPart(SplitReaderPipelineItem model) {
		setModel(model);
	}

}
