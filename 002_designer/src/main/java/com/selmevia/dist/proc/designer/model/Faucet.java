/*
 * Base for a step that sends data to a single sink through one Connection, exposed as the property
 * SINK_PROP so editors can read it and listen for changes. The connection setter stores the
 * Connection and then routes through setPropertyValue, which binds it and fires the change. The
 * field oldValue carries the previous sink into that event for the length of the call. hydrate
 * keeps only the sink's id, which Process.hydrate resolves once all steps exist.
 */
package com.selmevia.dist.proc.designer.model;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;

public abstract class Faucet extends ProcessStep implements IFaucet {
	private static final Image IMAGE_ICON = createImage("icons/go-next.png");
	private static final Image IMAGE_LARGE_ICON = createImage("icons/go-next_large.png");
	
	public static final String SINK_PROP = "Faucet.Sink";

	protected Connection connection = null;
	/**
	 * Set only while setSinkConnection runs, so a direct setPropertyValue call reports null as the
	 * old sink.
	 */
	protected ISink oldValue = null;
	
	private String sinkId;
	
	@Override
	public Image getIcon()
	{
		return IMAGE_ICON;
	}
	
	public Image getLargeIcon()
	{
		return IMAGE_LARGE_ICON;
	}

	public Connection getSinkConnection() {
		return connection;
	}

	public void setSinkConnection(Connection connection) {
		if (connection == null) {
			oldValue = this.connection == null ? null : this.connection.getSink();
			try {
				setPropertyValue(SINK_PROP, null);
			} finally {
				oldValue = null;
			}
		} else if (this.connection == null
				|| this.connection.getSink() != connection.getSink()) {
			// Reached only when the new connection leads to a different sink. The same sink
			// changes nothing, which ends the callback from Connection.connect.
			oldValue = this.connection == null ? null : this.connection.getSink();
			try {
				this.connection = connection;
				// set property value to sink of the connection
				setPropertyValue(SINK_PROP, connection.getSink());
			} finally {
				oldValue = null;
			}
		}
	}

	public Object getPropertyValue(Object propertyId) {
		if (SINK_PROP.equals(propertyId))
			return connection == null ? null : connection.getSink();
		return super.getPropertyValue(propertyId);
	}

	public void setPropertyValue(Object propertyId, Object value) {
		if (SINK_PROP.equals(propertyId)) {
			if (value == null) {
				// Clearing drops only this side's reference; the Connection and the sink are not
				// touched here.
				connection = null;
			} else {
				if (connection == null)
					connection = new Connection();
				// An existing Connection object is reused with its ends rebound. The callback from
				// connect into setSinkConnection finds the same sink and does nothing.
				connection.connect(this, (ISink) value);
			}
			firePropertyChange(SINK_PROP, oldValue, value);
		} else
			super.setPropertyValue(propertyId, value);
	}
	
	@Override
	public String getSinkId() {
		return sinkId;
	}
	
	@Override
	public void dehydrate(IMemento memento) {
		if (connection != null && connection.getSink() != null)
		{
			memento.putString(IFaucet.TAG_SINK_ID, ((ProcessStep)connection.getSink()).getId());
		}
		super.dehydrate(memento);
	}
	
	public void hydrate(IMemento memento) {
		this.sinkId = memento.getString(IFaucet.TAG_SINK_ID);

		super.hydrate(memento);
	}
}
