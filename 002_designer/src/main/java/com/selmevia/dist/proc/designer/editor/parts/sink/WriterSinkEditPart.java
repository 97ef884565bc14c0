package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.WriterSink;

/**
 * Binds a WriterSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class WriterSinkEditPart extends ProcessStepEditPart {

	public WriterSinkEditPart(WriterSink model) {
		setModel(model);
	}

}
