package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderDemuxPipelineItem;

/**
 * Binds a ReaderDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ReaderDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ReaderDemuxPipelineItemTreeEditPart(ReaderDemuxPipelineItem model) {
		setModel(model);
	}

}
