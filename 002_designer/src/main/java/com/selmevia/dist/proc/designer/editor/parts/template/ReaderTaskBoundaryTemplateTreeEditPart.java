package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.ReaderTaskBoundaryTemplate;

/**
 * Binds a ReaderTaskBoundaryTemplate to the shared tree-view behaviour for outline display.
 */
public class ReaderTaskBoundaryTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public ReaderTaskBoundaryTemplateTreeEditPart(ReaderTaskBoundaryTemplate model) {
		setModel(model);
	}

}
