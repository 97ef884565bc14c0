package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.StreamSink;

/**
 * Binds a StreamSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class StreamSinkEditPart extends ProcessStepEditPart {

	public StreamSinkEditPart(StreamSink model) {
		setModel(model);
	}

}
