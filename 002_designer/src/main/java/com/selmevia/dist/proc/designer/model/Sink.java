/*
 * Base for a step that takes data from a single faucet through one Connection, exposed as the
 * property FAUCET_PROP. The connection setter stores the Connection and routes through
 * setPropertyValue, which binds it and fires the change. oldValue holds the previous faucet for
 * that one call. hydrate keeps only the faucet's id for Process.hydrate to resolve after all steps
 * exist.
 */
package com.selmevia.dist.proc.designer.model;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;

public abstract class Sink extends ProcessStep implements ISink {
	private static final Image IMAGE_ICON = createImage("icons/document-save.png");
	private static final Image IMAGE_LARGE_ICON = createImage("icons/document-save_large.png");
	
	public static final String FAUCET_PROP = "Sink.Faucet";

	protected Connection connection = null;
	protected IFaucet oldValue = null;
	
	private String faucetId;
	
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
		return connection;
	}

	public void setFaucetConnection(Connection connection) {
		if (connection == null) {
			oldValue = this.connection == null ? null : this.connection.getFaucet();
			try {
				setPropertyValue(Sink.FAUCET_PROP, null);
			} finally {
				oldValue = null;
			}
		} else if (this.connection == null
				|| this.connection.getFaucet() != connection.getFaucet()) {
			// Reached only when the new connection comes from a different faucet. The same faucet
			// changes nothing, which ends the callback from Connection.connect.
			oldValue = this.connection == null ? null : this.connection.getFaucet();
			try {
				this.connection = connection;
				// set property value to faucet of the connection
				setPropertyValue(Sink.FAUCET_PROP, connection.getFaucet());
			} finally {
				oldValue = null;
			}
		}
	}

	public Object getPropertyValue(Object propertyId) {
		if (Sink.FAUCET_PROP.equals(propertyId))
			return connection == null ? null : connection.getFaucet();
		return super.getPropertyValue(propertyId);
	}

	public void setPropertyValue(Object id, Object value) {
		if (Sink.FAUCET_PROP.equals(id)) {
			// Clearing drops only this side's reference; the Connection and the faucet are not
			// touched.
			if (value == null)
				this.connection = null;
			else {
				// An existing Connection object is reused with its ends rebound rather than
				// replaced.
				if (connection == null)
					connection = new Connection();
				connection.connect((IFaucet) value, this);
			}
			firePropertyChange(Sink.FAUCET_PROP, oldValue, value);
		} else
			super.setPropertyValue(id, value);
	}
	
	@Override
	public String getFaucetId() {
		return faucetId;
	}
	
	@Override
	public void dehydrate(IMemento memento) {
		if (connection != null && connection.getSink() != null)
		{
			memento.putString(ISink.TAG_FAUCET_ID, ((ProcessStep)connection.getFaucet()).getId());
		}
		super.dehydrate(memento);
	}
	
	public void hydrate(IMemento memento) {
		this.faucetId = memento.getString(ISink.TAG_FAUCET_ID);

		super.hydrate(memento);
	}
}
