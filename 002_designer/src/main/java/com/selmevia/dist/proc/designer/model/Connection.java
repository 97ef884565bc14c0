/*
 * Links one faucet to one sink and keeps both ends in step. connect stores the two ends, then
 * tells the faucet and the sink about this Connection. Their setters call back into connect with
 * the same ends, so the callback stops at its early return. disconnect undoes the link from both
 * ends, and two connections are equal when they join the same two objects.
 */
package com.selmevia.dist.proc.designer.model;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;

public class Connection extends ModelElement {

	private static final Image IMAGE_ICON = createImage("icons/connection_s16.gif");
	private static final Image IMAGE_LARGE_ICON = createImage("icons/connection_s24.gif");
	
	protected IFaucet faucet = null;
	protected ISink sink = null;

	/**
	 * Both arguments must be non-null, because their setters are called. Example: connect(f, s) on
	 * a fresh Connection sets the fields, then f.setSinkConnection(this) reaches connect(f, s)
	 * again, which returns at once.
	 */
	public void connect(IFaucet faucet, ISink sink) {
		
		if(this.faucet == faucet && this.sink == sink) {
			// connection already exists
			return;
		}
		
		this.faucet = faucet;
		this.sink = sink;
		this.faucet.setSinkConnection(this);
		this.sink.setFaucetConnection(this);
	}

	/**
	 * Both endpoints must be set; they are cleared through the fields before those are nulled. A
	 * split faucet drops this connection (or its own SplitConnection with the same ends) from its list.
	 */
	public void disconnect() {
		if (faucet instanceof SplitPipelineItem)
			((SplitPipelineItem) faucet).removeSinkConnection(this);
		if (faucet instanceof SplitTemplate)
			((SplitTemplate) faucet).removeSinkConnection(this);
		// In the shown Faucet, Sink and PipelineItem, a null connection clears that endpoint's own
		// reference and fires its change event with the previous partner as the old value.
		faucet.setSinkConnection(null);
		sink.setFaucetConnection(null);
		faucet = null;
		sink = null;
	}

	public boolean isConnected() {
		if (faucet != null && sink != null)
			return true;
		return false;
	}

	public IFaucet getFaucet() {
		return faucet;
	}

	public ISink getSink() {
		return sink;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Connection))
			return false;
		Connection other = (Connection) obj;
		// connections are equal when both endpoints are identical
		if (this.faucet == other.faucet
				&& this.sink == (other.sink))
			return true;
		return false;
	}

	@Override
	public ModelElement deepCopy() {
		Connection retVal = new Connection();
		// The copy gets a deep copy of the sink only; its faucet stays null, so isConnected on the
		// copy returns false.
		if (this.sink != null)
			retVal.sink = (ISink)((ModelElement)sink).deepCopy();
		return retVal;
	}
	
	public Image getIcon()
	{
		return IMAGE_ICON;
	}
	
	public Image getLargeIcon()
	{
		return IMAGE_LARGE_ICON;
	}

	@Override
	public void setUpExecution() {
	}

	@Override
	public Object getExecutionRepresentation() {
		return null;
	}

	@Override
	public void dehydrate(IMemento memento) {
	}

	@Override
	public void hydrate(IMemento memento) {
	}

	@Override
	public List<ValidationError> validate() {
		return Collections.emptyList();
	}
}
