package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.StreamToXMLDemuxPipelineItem;

/**
 * Binds a StreamToXMLDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class StreamToXMLDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public StreamToXMLDemuxPipelineItemTreeEditPart(StreamToXMLDemuxPipelineItem model) {
		setModel(model);
	}

}
