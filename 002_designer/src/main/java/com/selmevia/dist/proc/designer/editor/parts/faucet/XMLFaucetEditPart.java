/*
 * Graph edit part for an XMLFaucet; the constructor only stores the model, and all behaviour comes
 * from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.faucet;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.faucet.XMLFaucet;

public class XMLFaucetEditPart extends ProcessStepEditPart {
	
	public XMLFaucetEditPart(XMLFaucet faucet) {
		setModel(faucet);
	}

}
