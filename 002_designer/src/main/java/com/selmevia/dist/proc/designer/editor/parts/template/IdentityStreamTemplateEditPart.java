package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.IdentityStreamTemplate;

/**
 * Binds an IdentityStreamTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class IdentityStreamTemplateEditPart extends ProcessStepEditPart {

	public IdentityStreamTemplateEditPart(IdentityStreamTemplate model) {
		setModel(model);
	}

}
