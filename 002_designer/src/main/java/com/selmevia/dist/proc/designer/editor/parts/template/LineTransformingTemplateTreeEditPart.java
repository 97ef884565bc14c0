package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.LineTransformingTemplate;

/**
 * Binds a LineTransformingTemplate to the shared tree-view behaviour for outline display.
 */
public class LineTransformingTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public LineTransformingTemplateTreeEditPart(LineTransformingTemplate model) {
		setModel(model);
	}

}
