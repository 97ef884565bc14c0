/*
 * Graph edit part for a ResultSetFaucet; the constructor only stores the model, and all behaviour
 * comes from ProcessStepEditPart.
 */
package com.selmevia.dist.proc.designer.editor.parts.faucet;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepEditPart;
import com.selmevia.dist.proc.designer.model.faucet.ResultSetFaucet;

public class ResultSetFaucetEditPart extends ProcessStepEditPart {
	
	public ResultSetFaucetEditPart(ResultSetFaucet faucet) {
		setModel(faucet);
	}

}
