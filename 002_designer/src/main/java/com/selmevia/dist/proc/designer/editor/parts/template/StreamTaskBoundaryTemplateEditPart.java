/*
 * Diagram edit part for one template step, whose behaviour comes wholly from its superclass.
 */
package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.StreamTaskBoundaryTemplate;

/**
 * Binds a StreamTaskBoundaryTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class StreamTaskBoundaryTemplateEditPart extends ProcessStepEditPart {

	public StreamTaskBoundaryTemplateEditPart(StreamTaskBoundaryTemplate model) {
		// Storing the model is all this constructor does, and only this step kind can be passed
		// in.
		setModel(model);
	}

}
