package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.StreamDemuxPipelineItem;

/**
 * Binds a StreamDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class StreamDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public StreamDemuxPipelineItemTreeEditPart(StreamDemuxPipelineItem model) {
		setModel(model);
	}

}
