package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.ByteTransformingTemplate;

/**
 * Binds a ByteTransformingTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class ByteTransformingTemplateEditPart extends ProcessStepEditPart {

	public ByteTransformingTemplateEditPart(ByteTransformingTemplate model) {
		setModel(model);
	}

}
