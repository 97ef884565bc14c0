package com.selmevia.dist.proc.designer.editor.command;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.ProcessStep;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Create a new ProcessStep.  This class can be used to execute the Command to 
 * create a new ProcessStep.  
 *
 */
public class ProcessStepCreateCommand extends Command {

	// The new step
	private ProcessStep newStep;
	
	// Step's parent
	private final com.selmevia.dist.proc.designer.model.Process parent;
	
	// Bounds of step, used for placement and size.
	private Rectangle bounds;

	/**
	 * Construct a command to create a new step.  The step must be created (and not
	 * placed in the Process tree yet), the parent in which the step will be 
	 * added, and the bounds for the step.
	 * @param newStep The new step to place on the Process.
	 * @param parent The Process to which the step will be added.
	 * @param bounds The size and location for the new step.
	 */
	public ProcessStepCreateCommand(ProcessStep newStep, 
			com.selmevia.dist.proc.designer.model.Process parent, Rectangle bounds) {
		this.newStep = newStep;
		this.parent = parent;
		this.bounds = bounds;
		setLabel(Messages.ProcessStepCreateCommand_Label);
	}

	public boolean canExecute() {
		// Null arguments do not throw here. The command simply refuses to execute.
		if (newStep == null || parent == null || bounds == null) {
			return false;
		}
		return true;
	}

	public void execute() {
		// The location is always applied. The size is applied only if both dimensions are
		// positive; a 0x0 size keeps the step's own size.
		newStep.setLocation(bounds.getLocation());
		Dimension destinationDimension = bounds.getSize();
		if (destinationDimension.width > 0 && destinationDimension.height > 0) {
			newStep.setSize(destinationDimension);
		}
		// Location and size are set only in execute and stay on the step, so undo and redo just
		// remove and re-add it.
		redo();
	}

	public void redo() {
		parent.add(newStep);
	}

	public void undo() {
		parent.removeChild(newStep);
	}

}
