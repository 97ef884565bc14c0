package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.SplitProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.SplitReaderTemplate;

/**
 * Binds a SplitReaderTemplate to the shared SplitProcessStepEditPart diagram behaviour.
 */
public class SplitReaderTemplateEditPart extends SplitProcessStepEditPart {

	public SplitReaderTemplateEditPart(SplitReaderTemplate model) {
		setModel(model);
	}

}
