package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.FOPZipMuxSink;

/**
 * Binds an FOPZipMuxSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class FOPZipMuxSinkEditPart extends ProcessStepEditPart {

	public FOPZipMuxSinkEditPart(FOPZipMuxSink model) {
		setModel(model);
	}

}
