package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedDemuxPipelineItem;

/**
 * Binds a LineBasedDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class LineBasedDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public LineBasedDemuxPipelineItemTreeEditPart(LineBasedDemuxPipelineItem model) {
		setModel(model);
	}

}
