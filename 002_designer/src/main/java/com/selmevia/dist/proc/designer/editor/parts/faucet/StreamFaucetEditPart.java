/*
 * Graph edit part for a StreamFaucet; the constructor only stores the model, and all behaviour
 * comes from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.faucet;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.faucet.StreamFaucet;

public class StreamFaucetEditPart extends ProcessStepEditPart {
	
	public StreamFaucetEditPart(StreamFaucet faucet) {
		setModel(faucet);
	}

}
