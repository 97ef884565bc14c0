package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.StreamToXMLPipelineItem;

/**
 * Binds a StreamToXMLPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class StreamToXMLPipelineItemEditPart extends ProcessStepEditPart {

	public StreamToXMLPipelineItemEditPart(StreamToXMLPipelineItem model) {
		setModel(model);
	}

}
