package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.StreamMuxSink;

/**
 * Binds a StreamMuxSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class StreamMuxSinkEditPart extends ProcessStepEditPart {

	public StreamMuxSinkEditPart(StreamMuxSink model) {
		setModel(model);
	}

}
