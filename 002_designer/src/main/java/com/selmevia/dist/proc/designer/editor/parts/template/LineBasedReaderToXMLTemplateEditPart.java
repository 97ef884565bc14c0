/*
 * Diagram edit part for one template step; apart from storing its model, everything is inherited.
 */
package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.template.LineBasedReaderToXMLTemplate;

/**
 * Binds a LineBasedReaderToXMLTemplate to the shared ProcessStepEditPart diagram behaviour.
 */
public class LineBasedReaderToXMLTemplateEditPart extends ProcessStepEditPart {

	public LineBasedReaderToXMLTemplateEditPart(LineBasedReaderToXMLTemplate model) {
		// Setting the model is the constructor's only work; the parameter type limits it to this
		// step kind.
		setModel(model);
	}

}
