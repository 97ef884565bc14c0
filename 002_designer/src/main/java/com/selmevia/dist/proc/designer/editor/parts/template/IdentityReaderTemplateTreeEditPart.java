package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.IdentityReaderTemplate;

/**
 * Binds an IdentityReaderTemplate to the shared tree-view behaviour for outline display.
 */
public class IdentityReaderTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public IdentityReaderTemplateTreeEditPart(IdentityReaderTemplate model) {
		setModel(model);
	}

}
