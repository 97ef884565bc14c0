/*
 * Outline tree edit part for a ResultSetFaucet; it stores the given faucet as model and inherits
 * everything else.
 */
package com.selmevia.dist.proc.designer.editor.parts.faucet;

import com.selmevia.dist.proc.designer.editor.parts.ProcessStepTreeEditPart;
import com.selmevia.dist.proc.designer.model.faucet.ResultSetFaucet;

public class ResultSetFaucetTreeEditPart extends ProcessStepTreeEditPart {

	public ResultSetFaucetTreeEditPart(ResultSetFaucet faucet) {
		setModel(faucet);
	}
	
}
