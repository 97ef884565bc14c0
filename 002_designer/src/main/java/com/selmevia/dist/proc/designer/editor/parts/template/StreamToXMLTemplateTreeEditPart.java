package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.StreamToXMLTemplate;

/**
 * Binds a StreamToXMLTemplate to the shared tree-view behaviour for outline display.
 */
public class StreamToXMLTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public StreamToXMLTemplateTreeEditPart(StreamToXMLTemplate model) {
		setModel(model);
	}

}
