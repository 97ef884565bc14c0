/*
 * Diagram edit part for a ResultSetToXMLDemuxPipelineItem. It only stores the item as its model,
 * and all diagram behaviour comes from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToXMLDemuxPipelineItem;

/**
 * Binds a ResultSetToXMLDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ResultSetToXMLDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public ResultSetToXMLDemuxPipelineItemEditPart(ResultSetToXMLDemuxPipelineItem model) {
		setModel(model);
	}

}
