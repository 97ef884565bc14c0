package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.CharTransformingTemplate;

/**
 * Binds a CharTransformingTemplate to the shared tree-view behaviour for outline display.
 */
public class CharTransformingTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public CharTransformingTemplateTreeEditPart(CharTransformingTemplate model) {
		setModel(model);
	}

}
