/*
 * Diagram edit part for a ReaderToXMLDemuxPipelineItem. It only stores the item as its model and
 * inherits all diagram behaviour from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderToXMLDemuxPipelineItem;

/**
 * Binds a ReaderToXMLDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ReaderToXMLDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public ReaderToXMLDemuxPipelineItemEditPart(ReaderToXMLDemuxPipelineItem model) {
		setModel(model);
	}

}
