/*
 * Diagram edit part for a ResultSetToXMLPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToXMLPipelineItem;

/**
 * Binds a ResultSetToXMLPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ResultSetToXMLPipelineItemEditPart extends ProcessStepEditPart {

	public ResultSetToXMLPipelineItemEditPart(ResultSetToXMLPipelineItem model) {
		setModel(model);
	}

}
