package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.FOPSink;

/**
 * Binds an FOPSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class FOPSinkEditPart extends ProcessStepEditPart {

	public FOPSinkEditPart(FOPSink model) {
		setModel(model);
	}

}
