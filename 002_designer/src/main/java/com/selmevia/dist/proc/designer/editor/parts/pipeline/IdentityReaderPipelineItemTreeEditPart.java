package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.IdentityReaderPipelineItem;

/**
 * Binds an IdentityReaderPipelineItem to the shared tree-view behaviour for outline display.
 */
public class IdentityReaderPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public IdentityReaderPipelineItemTreeEditPart(IdentityReaderPipelineItem model) {
		setModel(model);
	}

}
