package com.selmevia.dist.proc.designer.editor.command;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.ProcessStep;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;

//The command used for moving and resizing a ProcessStep
public class ProcessStepSetConstraintCommand extends Command {

	private final ProcessStep step;
	private final ChangeBoundsRequest request;
	private final Rectangle newBounds;
	private Rectangle oldBounds;

	/**
	 * Constructs a command to change the size and location of a step
	 * @param step
	 *            the ProcessStep whose bounds are being set
	 * @param req
	 *            the request
	 * @param newBounds
	 *            the new bounds
	 */
	public ProcessStepSetConstraintCommand(ProcessStep step, ChangeBoundsRequest req,
			Rectangle newBounds) {
		if (step == null || req == null || newBounds == null) {
			throw new IllegalArgumentException();
		}
		this.step = step;
		this.request = req;
		// Copied so later changes to the caller's rectangle cannot alter what redo applies.
		this.newBounds = newBounds.getCopy();
		setLabel(Messages.ProcessStepSetConstraintCommand_Label);
	}

	public boolean canExecute() {
		Object type = request.getType();
		// Only move and resize requests are accepted; any other request type is refused.
		return (RequestConstants.REQ_MOVE.equals(type)
				|| RequestConstants.REQ_MOVE_CHILDREN.equals(type)
				|| RequestConstants.REQ_RESIZE.equals(type)
				|| RequestConstants.REQ_RESIZE_CHILDREN.equals(type));
	}

	public void execute() {
		// The old bounds are taken at execute, not at construction, so they reflect the step as it
		// is when the command runs.
		oldBounds = new Rectangle(step.getLocation(), step.getSize());
		redo();
	}

	public void redo() {
		// The size is set before the location here and in undo, so both directions apply changes
		// in the same order.
		step.setSize(newBounds.getSize());
		step.setLocation(newBounds.getLocation());
	}

	public void undo() {
		step.setSize(oldBounds.getSize());
		step.setLocation(oldBounds.getLocation());
	}

}
