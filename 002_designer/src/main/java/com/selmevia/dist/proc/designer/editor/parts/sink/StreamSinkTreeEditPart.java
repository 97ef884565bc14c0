package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.StreamSink;

/**
 * Binds a StreamSink to the shared tree-view behaviour for outline display.
 */
public class StreamSinkTreeEditPart extends ProcessStepTreeEditPart {

	public StreamSinkTreeEditPart(StreamSink model) {
		setModel(model);
	}

}
