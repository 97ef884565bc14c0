/*
 * Diagram edit part for a ResultSetToWriterDemuxPipelineItem. It only stores the item as its
 * model, and all diagram behaviour comes from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToWriterDemuxPipelineItem;

/**
 * Binds a ResultSetToWriterDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ResultSetToWriterDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public ResultSetToWriterDemuxPipelineItemEditPart(ResultSetToWriterDemuxPipelineItem model) {
		setModel(model);
	}

}
