/*
 * Diagram edit part for one template step; it adds no code beyond the constructor.
 */
package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.ReaderTaskBoundaryTemplate;

/**
 * Binds a ReaderTaskBoundaryTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class ReaderTaskBoundaryTemplateEditPart extends ProcessStepEditPart {

	public ReaderTaskBoundaryTemplateEditPart(ReaderTaskBoundaryTemplate model) {
		// The model passed in is stored unchanged; the parameter type accepts only this step kind.
		setModel(model);
	}

}
