package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.StreamZipMuxSink;

/**
 * Binds a StreamZipMuxSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class StreamZipMuxSinkEditPart extends ProcessStepEditPart {

	public StreamZipMuxSinkEditPart(StreamZipMuxSink model) {
		setModel(model);
	}

}
