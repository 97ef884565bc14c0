package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.WriterZipMuxSink;

/**
 * Binds a WriterZipMuxSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class WriterZipMuxSinkEditPart extends ProcessStepEditPart {

	public WriterZipMuxSinkEditPart(WriterZipMuxSink model) {
		setModel(model);
	}

}
