/*
 * Base for a step with one incoming and one outgoing Connection, published as the properties
 * FAUCET_PROP and SINK_PROP. Each side works like Faucet and Sink: the connection setter stores
 * the Connection and routes through setPropertyValue, which binds it and fires the change. The
 * shared field oldValue carries the previous partner into that event. dehydrate writes the ids of
 * both partners, and hydrate keeps them for Process.hydrate to resolve.
 */
package com.selmevia.dist.proc.designer.model;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;

/**
 * Pipeline items take data in as a Sink and output data as a Faucet
 */
public abstract class PipelineItem extends ProcessStep implements IPipelineItem {
	private static final Image IMAGE_ICON = createImage("icons/applications-system.png");
	private static final Image IMAGE_LARGE_ICON = createImage("icons/applications-system_large.png");
	
	public static final String FAUCET_PROP = "PipelineItem.Faucet";
	public static final String SINK_PROP = "PipelineItem.Sink";

	protected Connection faucetConnection = null;
	protected Connection sinkConnection = null;
	
	/**
	 * Shared by both sides. Each setter sets it and resets it to null in a finally, so it holds a
	 * value only for the length of one setter call.
	 */
	protected Object oldValue = null;
	
	private String sinkId = null;
	private String faucetId = null;
	
	@Override
	public Image getIcon()
	{
		return IMAGE_ICON;
	}
	
	public Image getLargeIcon()
	{
		return IMAGE_LARGE_ICON;
	}

	public Connection getFaucetConnection() {
		return faucetConnection;
	}

	public void setFaucetConnection(Connection connection) {
		if (connection == null) {
			oldValue = (faucetConnection == null) ? null : faucetConnection.getFaucet();
			try {
				setPropertyValue(FAUCET_PROP, null);
			} finally {
				oldValue = null;
			}
		} else if (faucetConnection == null
				|| faucetConnection.getFaucet() != connection.getFaucet()) {
			// Example: an item fed by faucet A gets a Connection from faucet B. oldValue becomes
			// A, faucetConnection becomes the new Connection, and the event fires with A as the
			// old value and B as the new value.
			oldValue = (faucetConnection == null) ? null : faucetConnection.getFaucet();
			try {
				faucetConnection = connection;
				// set property value to faucet of the connection
				setPropertyValue(FAUCET_PROP, connection.getFaucet());
			} finally {
				oldValue = null;
			}
		}
	}

	public Connection getSinkConnection() {
		return sinkConnection;
	}

	public void setSinkConnection(Connection connection) {
		if (connection == null) {
			oldValue = (sinkConnection == null) ? null : sinkConnection.getSink();
			try {
				setPropertyValue(SINK_PROP, null);
			} finally {
				oldValue = null;
			}
		} else if (sinkConnection == null
				|| sinkConnection.getSink() != connection.getSink()) {
			// Same rule as the faucet side: a connection that leads to the sink already held
			// changes nothing.
			oldValue = (sinkConnection == null) ? null : sinkConnection.getSink();
			try {
				sinkConnection = connection;
				// set property value to sink of the connection
				setPropertyValue(SINK_PROP, connection.getSink());
			} finally {
				oldValue = null;
			}
		}
	}

	public Object getPropertyValue(Object propertyId) {
		if (SINK_PROP.equals(propertyId))
			return sinkConnection == null ? null : sinkConnection.getSink();
		if (FAUCET_PROP.equals(propertyId))
			return faucetConnection == null ? null : faucetConnection
					.getFaucet();
		return super.getPropertyValue(propertyId);
	}

	public void setPropertyValue(Object propertyId, Object value) {
		if (SINK_PROP.equals(propertyId)) {
			if (value == null) {
				sinkConnection = null;
			} else {
				if (sinkConnection == null)
					sinkConnection = new Connection();
				// An existing Connection object is reused with its ends rebound. The callback from
				// connect into setSinkConnection sees the same sink and returns.
				sinkConnection.connect(this, (ISink) value);
			}			
			firePropertyChange(SINK_PROP, oldValue, value);
		} else if (FAUCET_PROP.equals(propertyId)) {
			if (value == null) {
				// Clearing drops only this side's reference; the far end keeps its own.
				faucetConnection = null;
			} else {
				if (faucetConnection == null)
					faucetConnection = new Connection();
				faucetConnection.connect((IFaucet) value, this);
			}
			firePropertyChange(FAUCET_PROP, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}
	
	@Override
	public String getSinkId() {
		return sinkId;
	}
	
	@Override
	public String getFaucetId() {
		return faucetId;
	}
	
	@Override
	public void dehydrate(IMemento memento) {
		// Ids are written only for ends that are connected, so an open side leaves its key absent
		// and hydrate reads null for it.
		if (sinkConnection != null && sinkConnection.getSink() != null)
		{
			memento.putString(IFaucet.TAG_SINK_ID, ((ProcessStep)sinkConnection.getSink()).getId());
		}
		if (faucetConnection != null && faucetConnection.getFaucet() != null)
		{
			memento.putString(ISink.TAG_FAUCET_ID, ((ProcessStep)faucetConnection.getFaucet()).getId());
		}
		super.dehydrate(memento);
	}
	
	public void hydrate(IMemento memento) {
		this.sinkId = memento.getString(IFaucet.TAG_SINK_ID);
		this.faucetId = memento.getString(ISink.TAG_FAUCET_ID);

		super.hydrate(memento);
	}
}
