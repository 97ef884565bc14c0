package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.StreamZipMuxSink;

/**
 * Binds a StreamZipMuxSink to the shared tree-view behaviour for outline display.
 */
public class StreamZipMuxSinkTreeEditPart extends ProcessStepTreeEditPart {

	public StreamZipMuxSinkTreeEditPart(StreamZipMuxSink model) {
		setModel(model);
	}

}
