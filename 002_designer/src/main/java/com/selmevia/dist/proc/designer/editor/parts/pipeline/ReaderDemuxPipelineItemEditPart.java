package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderDemuxPipelineItem;

/**
 * Binds a ReaderDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class ReaderDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public ReaderDemuxPipelineItemEditPart(ReaderDemuxPipelineItem model) {
		setModel(model);
	}

}
