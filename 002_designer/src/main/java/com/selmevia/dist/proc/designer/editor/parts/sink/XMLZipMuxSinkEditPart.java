package com.selmevia.dist.proc.designer.editor.parts.sink;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.sink.XMLZipMuxSink;

/**
 * Binds an XMLZipMuxSink to the shared ProcessStepEditPart diagram behaviour.
 */
public class XMLZipMuxSinkEditPart extends ProcessStepEditPart {

	public XMLZipMuxSinkEditPart(XMLZipMuxSink model) {
		setModel(model);
	}

}
