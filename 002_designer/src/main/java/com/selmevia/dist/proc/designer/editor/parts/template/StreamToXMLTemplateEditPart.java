package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.StreamToXMLTemplate;

/**
 * Binds a StreamToXMLTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class StreamToXMLTemplateEditPart extends ProcessStepEditPart {

	public StreamToXMLTemplateEditPart(StreamToXMLTemplate model) {
		setModel(model);
	}

}
