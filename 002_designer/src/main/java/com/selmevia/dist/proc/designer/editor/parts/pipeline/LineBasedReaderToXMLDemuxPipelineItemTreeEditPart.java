package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedReaderToXMLDemuxPipelineItem;

/**
 * Binds a LineBasedReaderToXMLDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class LineBasedReaderToXMLDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public LineBasedReaderToXMLDemuxPipelineItemTreeEditPart(LineBasedReaderToXMLDemuxPipelineItem model) {
		setModel(model);
	}

}
