/*
 * Diagram edit part for a LineBasedReaderToXMLPipelineItem. It only stores the item as its model,
 * and every diagram behaviour comes from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedReaderToXMLPipelineItem;

/**
 * Binds a LineBasedReaderToXMLPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class LineBasedReaderToXMLPipelineItemEditPart extends ProcessStepEditPart {

	public LineBasedReaderToXMLPipelineItemEditPart(LineBasedReaderToXMLPipelineItem model) {
		setModel(model);
	}

}
