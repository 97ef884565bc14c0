/*
 * Outline tree edit part for an XMLFaucet; it stores the given faucet as model and inherits
 * everything else.
 */
package com.selmevia.dist.proc.designer.editor.parts.faucet;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.faucet.XMLFaucet;

public class XMLFaucetTreeEditPart extends ProcessStepTreeEditPart {

	public XMLFaucetTreeEditPart(XMLFaucet faucet) {
		setModel(faucet);
	}
	
}
