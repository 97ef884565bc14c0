package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.LineTransformingTemplate;

/**
 * Binds a LineTransformingTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class LineTransformingTemplateEditPart extends ProcessStepEditPart {

	public LineTransformingTemplateEditPart(LineTransformingTemplate model) {
		setModel(model);
	}

}
