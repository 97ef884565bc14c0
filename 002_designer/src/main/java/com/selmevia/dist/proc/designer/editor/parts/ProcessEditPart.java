/*
 * Shows a Process as a freeform layer whose children are the process's steps, each placed by an XY
 * rectangle constraint. An XY layout policy turns creation requests into ProcessStepCreateCommand
 * and move or resize requests into ProcessStepSetConstraintCommand. While the part is active it
 * listens to the Process and rebuilds its child parts when a step is added or removed, so the
 * commands only need to change the model.
 */
package com.selmevia.dist.proc.designer.editor.parts;

import com.selmevia.dist.proc.designer.editor.command.ProcessStepCreateCommand;
import com.selmevia.dist.proc.designer.editor.command.ProcessStepSetConstraintCommand;
import com.selmevia.dist.proc.designer.model.Process;
import com.selmevia.dist.proc.designer.model.ProcessStep;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Edit part of the whole process: a freeform layer holding the steps, where new steps are created
 * and existing ones moved.
 */
public class ProcessEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener {

	public ProcessEditPart(Process process) {
		setModel(process);
	}

	@Override
	public void activate() {
		// The isActive guard stops a repeated activate from registering the listener twice, which
		// would refresh the children twice per event.
		if (!isActive()) {
			super.activate();
			((Process) getModel()).addPropertyChangeListener(this);
		}
	}

	@Override
	public void deactivate() {
		// Removing the listener on deactivate keeps a part that has been taken down from reacting
		// to later model changes.
		if (isActive()) {
			super.deactivate();
			((Process) getModel()).removePropertyChangeListener(this);
		}
	}

	@Override
	protected IFigure createFigure() {
		IFigure figure = new FreeformLayer();
		// The layer is inset by 3 pixels on each side.
		figure.setBorder(new MarginBorder(3));
		figure.setLayoutManager(new FreeformLayout());
		return figure;
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {

			@Override
			protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child,
					Object constraint) {
				// Only a ProcessStep child with a Rectangle constraint gets a
				// ProcessStepSetConstraintCommand. Other children or constraint types go to the
				// superclass.
				if (child.getModel() instanceof ProcessStep && constraint instanceof Rectangle)
					return new ProcessStepSetConstraintCommand((ProcessStep) child.getModel(), request,
							(Rectangle) constraint);
				return super.createChangeConstraintCommand(request, child, constraint);
			}

			@Override
			protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
				// Moves and resizes come through the request form above.
				return null;
			}

			@Override
			protected Command getCreateCommand(CreateRequest request) {
				// getConstraintFor converts the request's drop location into a Rectangle for the
				// new step. A new object that is not a ProcessStep gets a null command, so nothing
				// is created.
				if (request.getNewObject() instanceof ProcessStep)
					return new ProcessStepCreateCommand((ProcessStep) request.getNewObject(),
							(Process) getHost().getModel(), (Rectangle) getConstraintFor(request));
				return null;
			}
		});
	}

	@Override
	protected List getModelChildren() {
		// The Process's child list decides which step parts exist. refreshChildren matches the
		// parts against this list.
		return ((Process) getModel()).getChildren();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Other property names are ignored, so only additions and removals rebuild the child
		// parts.
		String prop = evt.getPropertyName();
		if (Process.STEP_ADDED_PROP.equals(prop) || Process.STEP_REMOVED_PROP.equals(prop))
			refreshChildren();
	}
}
