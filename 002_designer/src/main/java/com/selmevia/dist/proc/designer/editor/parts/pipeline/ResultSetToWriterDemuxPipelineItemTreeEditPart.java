package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToWriterDemuxPipelineItem;

/**
 * Binds a ResultSetToWriterDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ResultSetToWriterDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ResultSetToWriterDemuxPipelineItemTreeEditPart(ResultSetToWriterDemuxPipelineItem model) {
		setModel(model);
	}

}
