package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.IdentityStreamPipelineItem;

/**
 * Binds an IdentityStreamPipelineItem to the shared tree-view behaviour for outline display.
 */
public class IdentityStreamPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public IdentityStreamPipelineItemTreeEditPart(IdentityStreamPipelineItem model) {
		setModel(model);
	}

}
