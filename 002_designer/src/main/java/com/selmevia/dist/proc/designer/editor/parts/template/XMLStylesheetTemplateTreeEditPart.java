package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.XMLStylesheetTemplate;

/**
 * Binds an XMLStylesheetTemplate to the shared tree-view behaviour for outline display.
 */
public class XMLStylesheetTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public XMLStylesheetTemplateTreeEditPart(XMLStylesheetTemplate model) {
		setModel(model);
	}

}
