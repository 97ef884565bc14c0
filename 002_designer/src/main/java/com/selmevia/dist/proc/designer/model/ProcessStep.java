package com.selmevia.dist.proc.designer.model;

import java.util.UUID;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.IMemento;

/**
 * A step of a process: a node of the diagram with an id, a location and a size. Process saves each
 * step in its own memento (with the step's class under "type"); the step writes its id and bounds
 * there, subclasses their properties and connection ids.
 */
public abstract class ProcessStep extends ModelElement {

	public static final String LOCATION_PROP = "ProcessStep.Location";
	public static final String SIZE_PROP = "ProcessStep.Size";

	private static final String TAG_X = "x";
	private static final String TAG_Y = "y";
	private static final String TAG_WIDTH = "width";
	private static final String TAG_HEIGHT = "height";

	protected String id;
	protected Process parent;
	protected Point location = new Point(0, 0);
	protected Dimension size = new Dimension(50, 50);

	/**
	 * A new step gets a random id; hydrate replaces it with the saved one.
	 */
	public ProcessStep() {
		this.id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	/**
	 * Called by Process when the step is added (the process) or removed (<code>null</code>).
	 */
	public void setParent(Process parent) {
		this.parent = parent;
	}

	public Point getLocation() {
		return location.getCopy();
	}

	public void setLocation(Point newLocation) {
		Point oldLocation = location;
		location = newLocation.getCopy();
		firePropertyChange(LOCATION_PROP, oldLocation, location.getCopy());
	}

	public Dimension getSize() {
		return size.getCopy();
	}

	public void setSize(Dimension newSize) {
		Dimension oldSize = size;
		size = newSize.getCopy();
		firePropertyChange(SIZE_PROP, oldSize, size.getCopy());
	}

	@Override
	public void dehydrate(IMemento memento) {
		memento.putString(Process.TAG_ID, id);
		memento.putInteger(TAG_X, location.x);
		memento.putInteger(TAG_Y, location.y);
		memento.putInteger(TAG_WIDTH, size.width);
		memento.putInteger(TAG_HEIGHT, size.height);
	}

	/**
	 * Reads what dehydrate wrote; a missing id keeps the current one, missing bounds keep theirs.
	 */
	@Override
	public void hydrate(IMemento memento) {
		String savedId = memento.getString(Process.TAG_ID);
		if (savedId != null) {
			id = savedId;
		}
		Integer x = memento.getInteger(TAG_X);
		Integer y = memento.getInteger(TAG_Y);
		if (x != null && y != null) {
			location = new Point(x.intValue(), y.intValue());
		}
		Integer width = memento.getInteger(TAG_WIDTH);
		Integer height = memento.getInteger(TAG_HEIGHT);
		if (width != null && height != null) {
			size = new Dimension(width.intValue(), height.intValue());
		}
	}
}
