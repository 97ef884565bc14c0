package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.ReaderToXMLTemplate;

/**
 * Binds a ReaderToXMLTemplate to the shared tree-view behaviour for outline display.
 */
public class ReaderToXMLTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public ReaderToXMLTemplateTreeEditPart(ReaderToXMLTemplate model) {
		setModel(model);
	}

}
