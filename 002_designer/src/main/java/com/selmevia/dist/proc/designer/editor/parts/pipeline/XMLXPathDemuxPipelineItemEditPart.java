package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.XMLXPathDemuxPipelineItem;

/**
 * Binds an XMLXPathDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class XMLXPathDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public XMLXPathDemuxPipelineItemEditPart(XMLXPathDemuxPipelineItem model) {
		setModel(model);
	}

}
