package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.CharTransformingTemplate;

/**
 * Binds a CharTransformingTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class CharTransformingTemplateEditPart extends ProcessStepEditPart {

	public CharTransformingTemplateEditPart(CharTransformingTemplate model) {
		setModel(model);
	}

}
