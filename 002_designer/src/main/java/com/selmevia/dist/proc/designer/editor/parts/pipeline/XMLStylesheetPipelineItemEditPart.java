package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.XMLStylesheetPipelineItem;

/**
 * Binds an XMLStylesheetPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class XMLStylesheetPipelineItemEditPart extends ProcessStepEditPart {

	public XMLStylesheetPipelineItemEditPart(XMLStylesheetPipelineItem model) {
		setModel(model);
	}

}
