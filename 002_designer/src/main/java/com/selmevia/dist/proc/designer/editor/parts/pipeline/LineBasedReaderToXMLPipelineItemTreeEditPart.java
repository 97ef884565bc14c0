package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedReaderToXMLPipelineItem;

/**
 * Binds a LineBasedReaderToXMLPipelineItem to the shared tree-view behaviour for outline display.
 */
public class LineBasedReaderToXMLPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public LineBasedReaderToXMLPipelineItemTreeEditPart(LineBasedReaderToXMLPipelineItem model) {
		setModel(model);
	}

}
