package com.selmevia.dist.proc.designer.model;

import com.selmevia.dist.proc.designer.SelmeviaXformPlugin;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Base of every element of the process model. It tells its listeners (the edit parts) of property
 * changes, shows itself in the properties view, builds the runtime object that executes it, saves
 * itself to a memento and checks itself.
 */
public abstract class ModelElement implements IPropertySource {

	private static final IPropertyDescriptor[] EMPTY_DESCRIPTORS = new IPropertyDescriptor[0];

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * Loads an image whose path is relative to the package of SelmeviaXformPlugin, e.g.
	 * "icons/go-next.png".
	 */
	protected static Image createImage(String name) {
		return ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, name).createImage();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		changeSupport.firePropertyChange(property, oldValue, newValue);
	}

	// IPropertySource: no properties here; subclasses add theirs and call super for the rest.

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return EMPTY_DESCRIPTORS;
	}

	public Object getPropertyValue(Object id) {
		return null;
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
	}

	public abstract Image getIcon();

	public abstract Image getLargeIcon();

	/**
	 * Copies the element together with what hangs downstream of it.
	 */
	public abstract ModelElement deepCopy();

	/**
	 * Builds the runtime object of this element (and of the elements it feeds).
	 */
	public abstract void setUpExecution();

	/**
	 * The runtime object that setUpExecution built.
	 */
	public abstract Object getExecutionRepresentation();

	public abstract void dehydrate(IMemento memento);

	public abstract void hydrate(IMemento memento);

	/**
	 * @return the errors found in this element; empty when it is valid
	 */
	public abstract List<ValidationError> validate();
}
