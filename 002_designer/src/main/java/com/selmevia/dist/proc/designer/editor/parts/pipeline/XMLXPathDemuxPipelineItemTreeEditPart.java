package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.XMLXPathDemuxPipelineItem;

/**
 * Binds an XMLXPathDemuxPipelineItem to the shared tree-view behaviour for outline display.
 */
public class XMLXPathDemuxPipelineItemTreeEditPart extends ProcessStepTreeEditPart {

	public XMLXPathDemuxPipelineItemTreeEditPart(XMLXPathDemuxPipelineItem model) {
		setModel(model);
	}

}
