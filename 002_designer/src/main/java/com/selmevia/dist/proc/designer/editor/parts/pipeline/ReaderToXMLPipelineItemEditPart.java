package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderToXMLPipelineItem;

/**
 * Binds a ReaderToXMLPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ReaderToXMLPipelineItemEditPart extends ProcessStepEditPart {

	public ReaderToXMLPipelineItemEditPart(ReaderToXMLPipelineItem model) {
		setModel(model);
	}

}
