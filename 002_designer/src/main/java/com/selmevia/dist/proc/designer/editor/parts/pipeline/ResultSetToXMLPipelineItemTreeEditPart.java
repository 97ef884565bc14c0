package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToXMLPipelineItem;

/**
 * Binds a ResultSetToXMLPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ResultSetToXMLPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ResultSetToXMLPipelineItemTreeEditPart(ResultSetToXMLPipelineItem model) {
		setModel(model);
	}

}
