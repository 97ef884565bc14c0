package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.FOPZipMuxSink;

/**
 * Binds an FOPZipMuxSink to the shared tree-view behaviour for outline display.
 */
public class FOPZipMuxSinkTreeEditPart extends ProcessStepTreeEditPart {

	public FOPZipMuxSinkTreeEditPart(FOPZipMuxSink model) {
		setModel(model);
	}

}
