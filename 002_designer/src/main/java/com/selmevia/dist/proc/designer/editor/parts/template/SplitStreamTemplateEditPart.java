package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.SplitProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.SplitStreamTemplate;

/**
 * Binds a SplitStreamTemplate to the shared SplitProcessStepEditPart diagram behaviour.
 */
public class SplitStreamTemplateEditPart extends SplitProcessStepEditPart {

	public SplitStreamTemplateEditPart(SplitStreamTemplate model) {
		setModel(model);
	}

}
