/*
 * Abstract outline node for one ProcessStep. It shows the step's icon and a label made of the
 * class's simple name and the id. While active it redraws them on any property change of the step,
 * and it uses ProcessComponentEditPolicy for delete. Subclasses only set the model.
 */
package com.selmevia.dist.proc.designer.editor.parts;

import com.selmevia.dist.proc.designer.model.ProcessStep;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.swt.graphics.Image;

/**
 * Outline tree node of one step: its icon and id, and delete from the outline.
 */
public abstract class ProcessStepTreeEditPart extends AbstractTreeEditPart implements PropertyChangeListener {

	@Override
	public void activate() {
		if (!isActive()) {
			super.activate();
			((ProcessStep) getModel()).addPropertyChangeListener(this);
		}
	}

	@Override
	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			((ProcessStep) getModel()).removePropertyChangeListener(this);
		}
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ProcessComponentEditPolicy());
	}

	@Override
	protected Image getImage() {
		return ((ProcessStep) getModel()).getIcon();
	}

	@Override
	protected String getText() {
		ProcessStep step = (ProcessStep) getModel();
		// For a step of class ReaderDemuxPipelineItem with id 3, the label is
		// "ReaderDemuxPipelineItem 3".
		return step.getClass().getSimpleName() + " " + step.getId();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Every property name triggers refreshVisuals, which reads getImage and getText again.
		refreshVisuals();
	}
}
