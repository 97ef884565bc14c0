package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.XMLZipMuxSink;

/**
 * Binds an XMLZipMuxSink to the shared tree-view behaviour for outline display.
 */
public class XMLZipMuxSinkTreeEditPart extends ProcessStepTreeEditPart {

	public XMLZipMuxSinkTreeEditPart(XMLZipMuxSink model) {
		setModel(model);
	}

}
