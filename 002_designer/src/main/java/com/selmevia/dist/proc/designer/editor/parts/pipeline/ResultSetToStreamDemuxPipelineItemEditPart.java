/*
 * Diagram edit part for a ResultSetToStreamDemuxPipelineItem. It only stores the item as its
 * model, and all diagram behaviour comes from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToStreamDemuxPipelineItem;

/**
 * Binds a ResultSetToStreamDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ResultSetToStreamDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public ResultSetToStreamDemuxPipelineItemEditPart(ResultSetToStreamDemuxPipelineItem model) {
		setModel(model);
	}

}
