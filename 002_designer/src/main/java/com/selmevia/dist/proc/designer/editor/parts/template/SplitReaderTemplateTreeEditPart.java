package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.SplitReaderTemplate;

/**
 * Binds a SplitReaderTemplate to the shared tree-view behaviour for outline display.
 */
public class SplitReaderTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public SplitReaderTemplateTreeEditPart(SplitReaderTemplate model) {
		setModel(model);
	}

}
