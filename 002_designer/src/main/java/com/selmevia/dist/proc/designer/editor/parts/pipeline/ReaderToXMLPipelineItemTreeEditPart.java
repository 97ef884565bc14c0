package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderToXMLPipelineItem;

/**
 * Binds a ReaderToXMLPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ReaderToXMLPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ReaderToXMLPipelineItemTreeEditPart(ReaderToXMLPipelineItem model) {
		setModel(model);
	}

}
