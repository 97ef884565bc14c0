package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.IdentityStreamTemplate;

/**
 * Binds an IdentityStreamTemplate to the shared tree-view behaviour for outline display.
 */
public class IdentityStreamTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public IdentityStreamTemplateTreeEditPart(IdentityStreamTemplate model) {
		setModel(model);
	}

}
