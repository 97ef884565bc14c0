/*
 * Diagram edit part for a ResultSetToStreamPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToStreamPipelineItem;

/**
 * Binds a ResultSetToStreamPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ResultSetToStreamPipelineItemEditPart extends ProcessStepEditPart {

	public ResultSetToStreamPipelineItemEditPart(ResultSetToStreamPipelineItem model) {
		setModel(model);
	}

}
