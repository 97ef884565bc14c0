package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderToXMLDemuxPipelineItem;

/**
 * Binds a ReaderToXMLDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class ReaderToXMLDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public ReaderToXMLDemuxPipelineItemTreeEditPart(ReaderToXMLDemuxPipelineItem model) {
		setModel(model);
	}

}
