package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToXMLDemuxPipelineItem;

/**
 * Binds a ResultSetToXMLDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ResultSetToXMLDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ResultSetToXMLDemuxPipelineItemTreeEditPart(ResultSetToXMLDemuxPipelineItem model) {
		setModel(model);
	}

}
