/*
 * Outline tree edit part for a StreamFaucet; it stores the given faucet as model and inherits
 * everything else.
 */
package com.selmevia.dist.proc.designer.editor.parts.faucet;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.faucet.StreamFaucet;

public class StreamFaucetTreeEditPart extends ProcessStepTreeEditPart {
	
	public StreamFaucetTreeEditPart(StreamFaucet faucet) {
		setModel(faucet);
	}
	
}
