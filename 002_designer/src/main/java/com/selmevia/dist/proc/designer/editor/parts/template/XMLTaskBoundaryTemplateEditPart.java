package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.XMLTaskBoundaryTemplate;

/**
 * Binds an XMLTaskBoundaryTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class XMLTaskBoundaryTemplateEditPart extends ProcessStepEditPart {

	public XMLTaskBoundaryTemplateEditPart(XMLTaskBoundaryTemplate model) {
		setModel(model);
	}

}
