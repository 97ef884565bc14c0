package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.ReaderToXMLTemplate;

/**
 * Binds a ReaderToXMLTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class ReaderToXMLTemplateEditPart extends ProcessStepEditPart {

	public ReaderToXMLTemplateEditPart(ReaderToXMLTemplate model) {
		setModel(model);
	}

}
