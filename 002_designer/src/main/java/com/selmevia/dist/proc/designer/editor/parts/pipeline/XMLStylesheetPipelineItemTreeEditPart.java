package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.XMLStylesheetPipelineItem;

/**
 * Binds an XMLStylesheetPipelineItem to the shared tree-view behaviour for outline display.
 */
public class XMLStylesheetPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public XMLStylesheetPipelineItemTreeEditPart(XMLStylesheetPipelineItem model) {
		setModel(model);
	}

}
