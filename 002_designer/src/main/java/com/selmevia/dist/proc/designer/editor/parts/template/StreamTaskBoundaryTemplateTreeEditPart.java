package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.StreamTaskBoundaryTemplate;

/**
 * Binds a StreamTaskBoundaryTemplate to the shared tree-view behaviour for outline display.
 */
public class StreamTaskBoundaryTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public StreamTaskBoundaryTemplateTreeEditPart(StreamTaskBoundaryTemplate model) {
		setModel(model);
	}

}
