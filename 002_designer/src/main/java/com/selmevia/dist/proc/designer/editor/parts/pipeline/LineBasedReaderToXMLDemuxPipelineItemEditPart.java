/*
 * Diagram edit part for a LineBasedReaderToXMLDemuxPipelineItem. It only stores the item as its
 * model, and its figure, policies and refresh come from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedReaderToXMLDemuxPipelineItem;

/**
 * Binds a LineBasedReaderToXMLDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class LineBasedReaderToXMLDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public LineBasedReaderToXMLDemuxPipelineItemEditPart(LineBasedReaderToXMLDemuxPipelineItem model) {
		setModel(model);
	}

}
