/*
 * Builds the delete command for a step's part. When the host's parent model is a Process and the
 * host's own model is a ProcessStep, it returns a ProcessStepDeleteCommand for that pair.
 */
package com.selmevia.dist.proc.designer.editor.parts;

import com.selmevia.dist.proc.designer.editor.command.ProcessStepDeleteCommand;
import com.selmevia.dist.proc.designer.model.Process;
import com.selmevia.dist.proc.designer.model.ProcessStep;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Deletes a step from its process.
 */
public class ProcessComponentEditPolicy extends ComponentEditPolicy {

	@Override
	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		Object parent = getHost().getParent().getModel();
		Object child = getHost().getModel();
		if (parent instanceof Process && child instanceof ProcessStep)
			return new ProcessStepDeleteCommand((Process) parent, (ProcessStep) child);
		// Any other parent and child pairing is left to the superclass's default.
		return super.createDeleteCommand(deleteRequest);
	}
}
