/*
 * Diagram edit part for a ResultSetToWriterPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToWriterPipelineItem;

/**
 * Binds a ResultSetToWriterPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ResultSetToWriterPipelineItemEditPart extends ProcessStepEditPart {

	public ResultSetToWriterPipelineItemEditPart(ResultSetToWriterPipelineItem model) {
		setModel(model);
	}

}
