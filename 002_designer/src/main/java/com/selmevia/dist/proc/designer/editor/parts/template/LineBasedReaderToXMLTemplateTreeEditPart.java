package com.selmevia.dist.proc.designer.editor.parts.template;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.template.LineBasedReaderToXMLTemplate;

/**
 * Binds a LineBasedReaderToXMLTemplate to the shared tree-view behaviour for outline display.
 */
public class LineBasedReaderToXMLTemplateTreeEditPart extends ProcessStepTreeEditPart {

	public LineBasedReaderToXMLTemplateTreeEditPart(LineBasedReaderToXMLTemplate model) {
		setModel(model);
	}

}
