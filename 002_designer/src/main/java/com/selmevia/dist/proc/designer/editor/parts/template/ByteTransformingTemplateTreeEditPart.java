package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.ByteTransformingTemplate;

/**
 * Binds a ByteTransformingTemplate to the shared tree-view behaviour for outline display.
 */
public class ByteTransformingTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public ByteTransformingTemplateTreeEditPart(ByteTransformingTemplate model) {
		setModel(model);
	}

}
