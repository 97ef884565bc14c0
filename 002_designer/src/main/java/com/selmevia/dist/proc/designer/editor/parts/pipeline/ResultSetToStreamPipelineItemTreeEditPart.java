package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToStreamPipelineItem;

/**
 * Binds a ResultSetToStreamPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ResultSetToStreamPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ResultSetToStreamPipelineItemTreeEditPart(ResultSetToStreamPipelineItem model) {
		setModel(model);
	}

}
