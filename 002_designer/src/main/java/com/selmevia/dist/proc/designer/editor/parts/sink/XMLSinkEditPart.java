package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.XMLSink;

/**
 * Binds an XMLSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class XMLSinkEditPart extends ProcessStepEditPart {

	public XMLSinkEditPart(XMLSink model) {
		setModel(model);
	}

}
