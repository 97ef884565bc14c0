package com.selmevia.dist.proc.designer.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;

/**
 * A template where in the process that processes through the faucet and then duplicates the data through the multiple sinks
 */
public abstract class SplitTemplate extends ProcessStep implements IFaucet, ISplitPipelineItem {
    /**
     * Tag names shared by dehydrate and hydrate. Renaming one breaks loading of previously saved
     * sink lists.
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
     * Property ID to use when the faucet is changed (value is <code>SplitTemplate.Faucet</code>).
     */
    public static final String FAUCET_PROP = "SplitTemplate.Faucet";

    /**
     * Property ID to use when the sink is added (value is <code>SplitTemplate.SinkAdded</code>).
     */
    public static final String SINK_ADDED_PROP = "SplitTemplate.SinkAdded";

    /**
     * Property ID to use when the sink is removed (value is <code>SplitTemplate.SinkRemoved</code>).
     */
    public static final String SINK_REMOVED_PROP = "SplitTemplate.SinkRemoved";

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
    public SplitTemplate() {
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
            // Identity comparison of faucets. Reconnecting to the same faucet changes nothing and
            // fires nothing.
            if ((this.faucetConnection == null) || (this.faucetConnection.getFaucet() != connection.getFaucet())) {
                // The previous faucet is held in oldValue for the event fired inside
                // setPropertyValue. The finally block clears it even on an exception.
                this.oldValue = (this.faucetConnection == null) ? null : this.faucetConnection.getFaucet();
                try {
                    // Set first so setPropertyValue reconnects this connection rather than
                    // creating a new one.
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
        // Always throws. Sinks are reached through getCopyOfSinkConnections.
        throw new IllegalStateException(
                "Calling the getSinkConnection() method of a SplitTemplate is not allowed. Connections are made through the SplitConnection class.");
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
        // Only SplitConnection instances are stored. A second connection to a sink already present
        // is ignored, compared by identity.
        if (connection instanceof SplitConnection) {
            for (Iterator iterator = this.sinkConnections.iterator(); iterator.hasNext();) {
                c = (SplitConnection) iterator.next();
                if (c.getSink() == connection.sink) {
                    return; // Don't duplicate connections
                }
            }
            this.sinkConnections.add((SplitConnection) connection);
            // Renumbers all indexes after the append.
            updateSinkConnections();
            firePropertyChange(SINK_ADDED_PROP, null, connection);
        } else {
            // Nothing is added to the list in this branch. The new connection gets the current
            // size as its index, e.g. 3 when three sinks exist.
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
        // A copy of the list; the connections inside are the same objects.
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
        // Clears without renumbering or firing SINK_REMOVED_PROP.
        this.sinkConnections.clear();
    }

    /**
     * Index equals list position afterwards. Dropping the first of two sinks moves the other from
     * index 1 to 0.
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

        // Matching uses equals, and only the first match is removed.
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
            // The faucet end object is returned, not the Connection.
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
                    // Created only when no faucet connection exists; otherwise the current one is
                    // reconnected.
                    this.faucetConnection = new Connection();
                }

                this.faucetConnection.connect((IFaucet) value, this);
            }
            // oldValue is set only during setFaucetConnection, otherwise null.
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
        throw new IllegalStateException(
                "Calling the getSinkId() method of a SplitPipelineItem is not allowed. Call getSinkIds() instead.");
    }

    public List<String> getSinkIds() {
        // Null before hydrate; afterwards the saved ids in order.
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
            // Sinks that are null are skipped, so fewer ids than connections may be saved.
            if ((sinkConnection != null) && (sinkConnection.getSink() != null)) {
                IMemento sinkMemento = sinkListMemento.createChild(TAG_SINK_TAG);
                // Written in list order, which matches index order. The sink must be a
                // ProcessStep.
                sinkMemento.putString(IFaucet.TAG_SINK_ID, ((ProcessStep) sinkConnection.getSink()).getId());
            }
        }

        if ((this.faucetConnection != null) && (this.faucetConnection.getSink() != null)) {
            // The faucet must be a ProcessStep or the cast fails.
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
        // A missing sink list leaves sinkIds empty, not null. Each hydrate replaces the previous
        // list.
        IMemento sinkListMemento = memento.getChild(TAG_SINK_LIST);
        if (sinkListMemento != null) {
            IMemento[] sinkMementos = sinkListMemento.getChildren(TAG_SINK_TAG);
            for (IMemento sinkMemento : sinkMementos) {
                this.sinkIds.add(sinkMemento.getString(IFaucet.TAG_SINK_ID));
            }
        }

        // Null when the memento has no faucet id.
        this.faucetId = memento.getString(ISink.TAG_FAUCET_ID);

        // Call super-class implementation
        super.hydrate(memento);
    }
}
