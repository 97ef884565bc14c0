package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.sink.XMLSink;

/**
 * Binds an XMLSink to the shared tree-view behaviour for outline display.
 */
public class XMLSinkTreeEditPart extends ProcessStepTreeEditPart {

	public XMLSinkTreeEditPart(XMLSink model) {
		setModel(model);
	}

}
