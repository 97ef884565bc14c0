/*
 * Outline root for a Process. Its tree children come from the Process's child list. While active
 * it listens to the Process and rebuilds those children when a step is added or removed.
 * RootComponentEditPolicy keeps the root itself from being deleted.
 */
package com.selmevia.dist.proc.designer.editor.parts;

import com.selmevia.dist.proc.designer.model.Process;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;

/**
 * Outline tree node of the process; its children are the steps.
 */
public class ProcessTreeEditPart extends AbstractTreeEditPart implements PropertyChangeListener {

	public ProcessTreeEditPart(Process process) {
		setModel(process);
	}

	@Override
	public void activate() {
		// The guard stops a second activate from adding the listener twice.
		if (!isActive()) {
			super.activate();
			((Process) getModel()).addPropertyChangeListener(this);
		}
	}

	@Override
	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			((Process) getModel()).removePropertyChangeListener(this);
		}
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
	}

	@Override
	protected List getModelChildren() {
		return ((Process) getModel()).getChildren();
	}

	/**
	 * Step-level changes are not handled here, only additions and removals of steps.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		if (Process.STEP_ADDED_PROP.equals(prop) || Process.STEP_REMOVED_PROP.equals(prop))
			refreshChildren();
	}
}
