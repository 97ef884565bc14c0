/*
 * Outline tree edit part for a ReaderFaucet; it stores the given faucet as model and inherits
 * everything else.
 */
package com.selmevia.dist.proc.designer.editor.parts.faucet;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.faucet.ReaderFaucet;

public class ReaderFaucetTreeEditPart extends ProcessStepTreeEditPart {

	public ReaderFaucetTreeEditPart(ReaderFaucet faucet) {
		setModel(faucet);
	}

}
