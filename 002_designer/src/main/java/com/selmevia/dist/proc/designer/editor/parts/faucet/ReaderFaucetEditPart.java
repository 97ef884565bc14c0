/*
 * Graph edit part for a ReaderFaucet; the constructor only stores the model, and all behaviour
 * comes from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.faucet;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.faucet.ReaderFaucet;

public class ReaderFaucetEditPart extends ProcessStepEditPart {

	public ReaderFaucetEditPart(ReaderFaucet faucet) {
		setModel(faucet);
	}

}
