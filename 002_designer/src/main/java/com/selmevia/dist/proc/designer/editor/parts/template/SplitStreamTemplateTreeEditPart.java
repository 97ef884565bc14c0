package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.SplitStreamTemplate;

/**
 * Binds a SplitStreamTemplate to the shared tree-view behaviour for outline display.
 */
public class SplitStreamTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public SplitStreamTemplateTreeEditPart(SplitStreamTemplate model) {
		setModel(model);
	}

}
