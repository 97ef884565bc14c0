package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.StreamDemuxPipelineItem;

/**
 * Binds a StreamDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class StreamDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public StreamDemuxPipelineItemEditPart(StreamDemuxPipelineItem model) {
		setModel(model);
	}

}
