package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.FOPSink;

/**
 * Binds an FOPSink to the shared tree-view behaviour for outline display.
 */
public class FOPSinkTreeEditPart extends ProcessStepTreeEditPart {

	public FOPSinkTreeEditPart(FOPSink model) {
		setModel(model);
	}

}
