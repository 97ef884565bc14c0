package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.StreamMuxSink;

/**
 * Binds a StreamMuxSink to the shared tree-view behaviour for outline display.
 */
public class StreamMuxSinkTreeEditPart extends ProcessStepTreeEditPart {

	public StreamMuxSinkTreeEditPart(StreamMuxSink model) {
		setModel(model);
	}

}
