package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.LineTransformingPipelineItem;

/**
 * Binds a LineTransformingPipelineItem to the shared tree-view behaviour for outline display.
 */
public class LineTransformingPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public LineTransformingPipelineItemTreeEditPart(LineTransformingPipelineItem model) {
		setModel(model);
	}

}
