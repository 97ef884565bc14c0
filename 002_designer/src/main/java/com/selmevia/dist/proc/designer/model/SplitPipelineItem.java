package com.selmevia.dist.proc.designer.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;

/**
 * A step in the process that processes through the faucet and then duplicates the data through the multiple sinks
 */
public abstract class SplitPipelineItem extends ProcessStep implements IFaucet, ISplitPipelineItem {
    /**
     * Tag names shared by dehydrate and hydrate. Changing one without the other means saved sink
     * lists are no longer found on load.
     */
    private static final String TAG_SINK_LIST = "sinkList";

    private static final String TAG_SINK_TAG = "sink";

    /**
     * My icon
     */
    private static final Image IMAGE_ICON = createImage("icons/applications-system.png");

    /**
     * My large icon
     */
    private static final Image IMAGE_LARGE_ICON = createImage("icons/applications-system_large.png");

    /**
     * Property ID to use when the faucet is changed (value is <code>SplitPipelineItem.Faucet</code>).
     */
    public static final String FAUCET_PROP = "SplitPipelineItem.Faucet";

    /**
     * Property ID to use when the sink is added (value is <code>SplitPipelineItem.SinkAdded</code>).
     */
    public static final String SINK_ADDED_PROP = "SplitPipelineItem.SinkAdded";

    /**
     * Property ID to use when the sink is removed (value is <code>SplitPipelineItem.SinkRemoved</code>).
     */
    public static final String SINK_REMOVED_PROP = "SplitPipelineItem.SinkRemoved";

    /**
     * The faucet of this object (may be <code>null</code> if no one is faucetting it)
     */
    protected Connection faucetConnection = null;

    /**
     * The connections to the sinks of this object
     */
    protected List<SplitConnection> sinkConnections = new ArrayList<SplitConnection>();

    /**
     * Contains old values when propagating property changes
     */
    protected Object oldValue = null;

    /**
     * The IDs of the sink of this object
     */
    private List<String> sinkIds = null;

    /**
     * The ID of the faucet of this object
     */
    private String faucetId = null;

    /**
     * Default constructor
     */
    public SplitPipelineItem() {
        super();
    }

    /**
     * Returns the icon for the model object.
     *
     * @return the icon for the model object
     */
    @Override
    public Image getIcon() {
        return IMAGE_ICON;
    }

    /**
     * Returns the large icon for the model object.
     *
     * @return the large icon for the model object
     */
    @Override
    public Image getLargeIcon() {
        return IMAGE_LARGE_ICON;
    }

    /**
     * Gets the faucet connection of this model element. Can be <code>null</code>.
     *
     * @return the faucet connection of this model element, can be <code>null</code>
     */
    @Override
    public Connection getFaucetConnection() {
        return faucetConnection;
    }

    /**
     * Sets the faucet connection of this model element to <code>connection</code>. If <code>connection</code> is <code>null</code> no
     * connection is set.
     *
     * @param connection the connection of this model element, can be <code>null</code>
     */
    @Override
    public void setFaucetConnection(Connection connection) {
        if (connection == null) {
            this.oldValue = (this.faucetConnection == null) ? null : this.faucetConnection.getFaucet();
            try {
                this.setPropertyValue(FAUCET_PROP, null);
            } finally {
                this.oldValue = null;
            }
        } else {
            // Faucets are compared by identity. A new connection to the same faucet leaves the
            // current connection in place and fires no event.
            if ((this.faucetConnection == null) || (this.faucetConnection.getFaucet() != connection.getFaucet())) {
                // The previous faucet is kept in oldValue so the FAUCET_PROP event fired from
                // setPropertyValue reports it. The finally block clears it, also when an exception
                // is thrown, so direct setPropertyValue calls report null as the old value.
                this.oldValue = (this.faucetConnection == null) ? null : this.faucetConnection.getFaucet();
                try {
                    // Assigned before setPropertyValue so that the passed connection is the one
                    // reconnected, instead of a fresh Connection being created.
                    this.faucetConnection = connection;
                    this.setPropertyValue(FAUCET_PROP, connection.getFaucet());
                } finally {
                    this.oldValue = null;
                }
            }
        }
    }

    /**
     * Not supported; connections to the sinks are made through the <code>SplitConnection</code> class.
     *
     * @throws IllegalStateException always
     */
    @Override
    public Connection getSinkConnection() {
        // Always throws. Use getCopyOfSinkConnections or getSinkConnectionsSize to reach the
        // sinks.
        throw new IllegalStateException(
                "Calling the getSinkConnection() method of a SplitPipelineItem is not allowed. Connections are made through the SplitConnection class.");
    }

    /**
     * Adds a sink connection to this model element. If <code>connection</code> is <code>null</code> no connection is set. A
     * connection that is not a <code>SplitConnection</code> is replaced by a new <code>SplitConnection</code> between the same ends.
     *
     * @param connection the sink connection of this model element
     */
    @Override
    public void setSinkConnection(Connection connection) {
        if (connection == null) {
            return;
        }

        SplitConnection c;
        // Only SplitConnection instances enter the list. Duplicates are detected by sink identity,
        // so each sink is connected at most once.
        if (connection instanceof SplitConnection) {
            for (Iterator iterator = this.sinkConnections.iterator(); iterator.hasNext();) {
                c = (SplitConnection) iterator.next();
                if (c.getSink() == connection.sink) {
                    return; // Don't duplicate connections
                }
            }
            this.sinkConnections.add((SplitConnection) connection);
            // Renumbers every index, so the appended connection gets size minus one, e.g. 2 when
            // it is the third sink.
            updateSinkConnections();
            firePropertyChange(SINK_ADDED_PROP, null, connection);
        } else {
            // This branch adds nothing to sinkConnections itself. The new connection's index is
            // the current size, the position it would take if appended, e.g. 2 when two sinks
            // exist.
            c = new SplitConnection(this.sinkConnections.size());
            c.connect(connection.faucet, connection.sink);
        }
    }

    /**
     * Returns a list containing the model's sink connections.
     *
     * @return an list containing the model's sink connections.
     */
    public List<Connection> getCopyOfSinkConnections() {
        // A new list, so callers may change it without touching this item's sinks. The connection
        // objects themselves are shared.
        return new ArrayList<Connection>(this.sinkConnections);
    }

    /**
     * Returns the number of sink connections.
     *
     * @return the number of sink connections.
     */
    public int getSinkConnectionsSize() {
        return this.sinkConnections.size();
    }

    /**
     * Removes all the sink connections.
     */
    public void removeAllSinks() {
        // Indexes are not renumbered and no SINK_REMOVED_PROP event is fired here.
        this.sinkConnections.clear();
    }

    /**
     * Keeps each SplitConnection's index equal to its list position. Removing the middle of three
     * sinks moves the last from index 2 to 1.
     */
    private void updateSinkConnections() {
        for (int i = 0; i < this.sinkConnections.size(); i++) {
            SplitConnection c = this.sinkConnections.get(i);
            c.setIndex(i);
        }
    }

    /**
     * Removes a sink connection from the model element. If <code>connection</code> isn't an outgoing connection this method does
     * nothing.
     *
     * @param connection a connection to remove, if it is an outgoing of this element
     */
    public void removeSinkConnection(Connection connection) {
        if (connection == null) {
            return;
        }

        // contains and remove match by equals, and only the first match is removed.
        if (this.sinkConnections.contains(connection)) {
            this.sinkConnections.remove(connection);
            updateSinkConnections();
            firePropertyChange(SINK_REMOVED_PROP, connection, null);
        }
    }

    /**
     * Returns the value of the property with the given identifier. The <code>IModelElement</code> implementation of this framework
     * method returns <code>null</code> except for <code>FAUCET_PROP</code> for which it returns the <code>source</code> of the
     * faucet connection. Subclasses may override this method to handle other properties.
     *
     * @param propertyId the id of the property; which can be <code>FAUCET_PROP</code>
     * @return the property value for the given ID, or <code>null</code> if no such property has been added to this model element
     * @see IPropertySource#getPropertyValue(Object)
     * @see #setPropertyValue(Object, Object)
     */
    @Override
    public Object getPropertyValue(Object propertyId) {
        if (FAUCET_PROP.equals(propertyId)) {
            // Returns the faucet end object, not the Connection.
            return (this.faucetConnection == null) ? null : this.faucetConnection.getFaucet();
        } else {
            return super.getPropertyValue(propertyId);
        }
    }

    /**
     * Sets the value of the property with the given identifier. The <code>IModelElement</code> implementation of this framework
     * method does nothing except for <code>FAUCET_PROP</code> for which it either removes its <code>incoming</code> connection or
     * changes it to <code>value</code>. Subclasses may override this method to handle other properties.
     *
     * @param propertyId the id of the property; which can be <code>FAUCET_PROP</code>
     * @param value the new value for the property
     * @see IPropertySource#setPropertyValue(Object, Object)
     * @see #getPropertyValue(Object)
     */
    @Override
    public void setPropertyValue(Object propertyId, Object value) {
        if (FAUCET_PROP.equals(propertyId)) {
            if (value == null) {
                this.faucetConnection = null;
            } else {
                if (this.faucetConnection == null) {
                    // A connection is only created when none exists. Otherwise the existing one is
                    // reconnected, with the new faucet and this item as its sink.
                    this.faucetConnection = new Connection();
                }

                this.faucetConnection.connect((IFaucet) value, this);
            }
            // oldValue is non-null only while setFaucetConnection is running.
            firePropertyChange(FAUCET_PROP, this.oldValue, value);
        } else {
            super.setPropertyValue(propertyId, value);
        }
    }

    /**
     * Not supported; use <code>getSinkIds()</code> instead.
     *
     * @throws IllegalStateException always
     */
    @Override
    public String getSinkId() {
        // Always throws, because this item can have several sinks.
        throw new IllegalStateException(
                "Calling the getSinkId() method of a SplitPipelineItem is not allowed. Call getSinkIds() instead.");
    }

    public List<String> getSinkIds() {
        // Null until hydrate has run. Afterwards it holds the ids in saved order, possibly none.
        return (this.sinkIds);
    }

    /**
     * Gets the id of the faucet of this element.
     *
     * @return the id of the faucet of this element
     */
    @Override
    public String getFaucetId() {
        return this.faucetId;
    }

    /**
     * Adds child mementos to the specified memento and dehydrates itself with it, meaning that we write in memento all its child and
     * also all the properties that are needed to represent this model element.
     *
     * @param memento the destination memento
     */
    @Override
    public void dehydrate(IMemento memento) {
        IMemento sinkListMemento = memento.createChild(TAG_SINK_LIST);
        for (Connection sinkConnection : this.sinkConnections) {
            // Connections without a sink are skipped, so a reloaded item may list fewer ids than
            // it had connections.
            if ((sinkConnection != null) && (sinkConnection.getSink() != null)) {
                IMemento sinkMemento = sinkListMemento.createChild(TAG_SINK_TAG);
                // Ids are written in list order, which is also index order. The sink must be a
                // ProcessStep or the cast throws ClassCastException.
                sinkMemento.putString(IFaucet.TAG_SINK_ID, ((ProcessStep) sinkConnection.getSink()).getId());
            }
        }

        if ((this.faucetConnection != null) && (this.faucetConnection.getSink() != null)) {
            // The faucet must be a ProcessStep or the cast throws ClassCastException.
            memento.putString(ISink.TAG_FAUCET_ID, ((ProcessStep) this.faucetConnection.getFaucet()).getId());
        }

        // Call super-class implementation
        super.dehydrate(memento);
    }

    /**
     * Hydrates itself from the specified input memento meaning that reads from memento all the child of model element and connect
     * them with this element and also reads all the properties that are needed to initialize this model element.
     *
     * @param memento the source memento
     */
    @Override
    public void hydrate(IMemento memento) {
        // Extract my properties
        this.sinkIds = new ArrayList<String>();
        // getChild returns null when the tag is absent. sinkIds then stays an empty list rather
        // than null, and each hydrate starts from a new list.
        IMemento sinkListMemento = memento.getChild(TAG_SINK_LIST);
        if (sinkListMemento != null) {
            IMemento[] sinkMementos = sinkListMemento.getChildren(TAG_SINK_TAG);
            for (IMemento sinkMemento : sinkMementos) {
                // Only ids are read here; no connections are made.
                this.sinkIds.add(sinkMemento.getString(IFaucet.TAG_SINK_ID));
            }
        }

        // Null when no faucet id was saved.
        this.faucetId = memento.getString(ISink.TAG_FAUCET_ID);

        // Call super-class implementation
        super.hydrate(memento);
    }
}
