package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.StreamToXMLPipelineItem;

/**
 * Binds a StreamToXMLPipelineItem to the shared tree-view behaviour for outline display.
 */
public class StreamToXMLPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public StreamToXMLPipelineItemTreeEditPart(StreamToXMLPipelineItem model) {
		setModel(model);
	}

}
