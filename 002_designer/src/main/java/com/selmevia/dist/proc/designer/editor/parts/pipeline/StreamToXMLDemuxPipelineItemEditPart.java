/*
 * Diagram edit part for one kind of pipeline step; it inherits all its behaviour.
 */
package com.selmevia.dist.proc.designer.editor.parts.pipeline;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.pipeline.StreamToXMLDemuxPipelineItem;

/**
 * Binds a StreamToXMLDemuxPipelineItem to the shared ProcessStepEditPart diagram behaviour.
 */
public class StreamToXMLDemuxPipelineItemEditPart extends ProcessStepEditPart {

	public StreamToXMLDemuxPipelineItemEditPart(StreamToXMLDemuxPipelineItem model) {
		// The typed parameter is the only thing that ties this part to its model class.
		setModel(model);
	}

}
