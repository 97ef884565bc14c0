package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.XMLTaskBoundaryTemplate;

/**
 * Binds an XMLTaskBoundaryTemplate to the shared tree-view behaviour for outline display.
 */
public class XMLTaskBoundaryTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public XMLTaskBoundaryTemplateTreeEditPart(XMLTaskBoundaryTemplate model) {
		setModel(model);
	}

}
