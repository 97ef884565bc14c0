package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToWriterPipelineItem;

/**
 * Binds a ResultSetToWriterPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ResultSetToWriterPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ResultSetToWriterPipelineItemTreeEditPart(ResultSetToWriterPipelineItem model) {
		setModel(model);
	}

}
