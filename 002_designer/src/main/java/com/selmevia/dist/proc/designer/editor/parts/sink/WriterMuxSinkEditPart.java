package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.WriterMuxSink;

/**
 * Binds a WriterMuxSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class WriterMuxSinkEditPart extends ProcessStepEditPart {

	public WriterMuxSinkEditPart(WriterMuxSink model) {
		setModel(model);
	}

}
