package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.WriterMuxSink;

/**
 * Binds a WriterMuxSink to the shared tree-view behaviour for outline display.
 */
public class WriterMuxSinkTreeEditPart extends ProcessStepTreeEditPart {

	public WriterMuxSinkTreeEditPart(WriterMuxSink model) {
		setModel(model);
	}

}
