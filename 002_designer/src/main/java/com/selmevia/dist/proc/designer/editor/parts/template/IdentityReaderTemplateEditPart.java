package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.IdentityReaderTemplate;

/**
 * Binds an IdentityReaderTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class IdentityReaderTemplateEditPart extends ProcessStepEditPart {

	public IdentityReaderTemplateEditPart(IdentityReaderTemplate model) {
		setModel(model);
	}

}
