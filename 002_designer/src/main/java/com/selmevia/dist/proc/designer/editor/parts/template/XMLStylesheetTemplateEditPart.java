package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.XMLStylesheetTemplate;

/**
 * Binds an XMLStylesheetTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class XMLStylesheetTemplateEditPart extends ProcessStepEditPart {

	public XMLStylesheetTemplateEditPart(XMLStylesheetTemplate model) {
		setModel(model);
	}

}
