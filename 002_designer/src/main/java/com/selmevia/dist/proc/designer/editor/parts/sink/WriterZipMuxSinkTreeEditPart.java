package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.WriterZipMuxSink;

/**
 * Binds a WriterZipMuxSink to the shared tree-view behaviour for outline display.
 */
public class WriterZipMuxSinkTreeEditPart extends ProcessStepTreeEditPart {

	public WriterZipMuxSinkTreeEditPart(WriterZipMuxSink model) {
		setModel(model);
	}

}
