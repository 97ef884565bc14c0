package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToStreamDemuxPipelineItem;

/**
 * Binds a ResultSetToStreamDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ResultSetToStreamDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ResultSetToStreamDemuxPipelineItemTreeEditPart(ResultSetToStreamDemuxPipelineItem model) {
		setModel(model);
	}

}
