package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.WriterSink;

/**
 * Binds a WriterSink to the shared tree-view behaviour for outline display.
 */
public class WriterSinkTreeEditPart extends ProcessStepTreeEditPart {

	public WriterSinkTreeEditPart(WriterSink model) {
		setModel(model);
	}

}
