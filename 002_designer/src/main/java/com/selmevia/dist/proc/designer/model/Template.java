package com.selmevia.dist.proc.designer.model;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;

/**
 * A template that processes through the faucet and sinks into the sink
 */
public abstract class Template extends ProcessStep implements IPipelineItem {
    /**
     * My icon
     */
    private static final Image IMAGE_ICON = createImage("icons/applications-system.png");

    /**
     * My large icon
     */
    private static final Image IMAGE_LARGE_ICON = createImage("icons/applications-system_large.png");

    /**
     * Property ID to use when the faucet is changed (value is <code>Template.Faucet</code>).
     */
    public static final String FAUCET_PROP = "Template.Faucet";

    /**
     * Property ID to use when the sink is changed (value is <code>Template.Sink</code>).
     */
    public static final String SINK_PROP = "Template.Sink";

    /**
     * The faucet of this object (may be <code>null</code> if no one is faucetting it)
     */
    protected Connection faucetConnection = null;

    /**
     * The sink of this object (may be <code>null</code> if it is not sinking to anyone)
     */
    protected Connection sinkConnection = null;

    /**
     * Contains old values when propagating property changes
     */
    protected Object oldValue = null;

    /**
     * The ID of the sink of this object
     */
    private String sinkId = null;

    /**
     * The ID of the faucet of this object
     */
    private String faucetId = null;

    /**
     * Default constructor
     */
    public Template() {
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
            // Identity comparison. A connection to the same faucet is ignored and no event fires.
            if ((this.faucetConnection == null) || (this.faucetConnection.getFaucet() != connection.getFaucet())) {
                // oldValue carries the previous faucet into the event fired by setPropertyValue.
                // The finally block resets it so direct calls report null.
                this.oldValue = (this.faucetConnection == null) ? null : this.faucetConnection.getFaucet();
                try {
                    // Assigned first so setPropertyValue reconnects this connection instead of
                    // creating one.
                    this.faucetConnection = connection;
                    this.setPropertyValue(FAUCET_PROP, connection.getFaucet());
                } finally {
                    this.oldValue = null;
                }
            }
        }
    }

    /**
     * Gets the sink connection of this model element. Can be <code>null</code>.
     *
     * @return the sink connection of this model element, can be <code>null</code>
     */
    @Override
    public Connection getSinkConnection() {
        return sinkConnection;
    }

    /**
     * Sets the sink connection of this model element. If <code>connection</code> is <code>null</code> no connection is set.
     *
     * @param connection the sink connection of this model element, can be <code>null</code>
     */
    @Override
    public void setSinkConnection(Connection connection) {
        if (connection == null) {
            this.oldValue = (this.sinkConnection == null) ? null : this.sinkConnection.getSink();
            try {
                this.setPropertyValue(SINK_PROP, null);
            } finally {
                this.oldValue = null;
            }
        } else {
            // Sinks are compared by identity. The same sink again changes nothing.
            if ((this.sinkConnection == null) || (this.sinkConnection.getSink() != connection.getSink())) {
                // The same oldValue field serves both sink and faucet changes. It holds the
                // previous sink only for the duration of this call.
                this.oldValue = (this.sinkConnection == null) ? null : this.sinkConnection.getSink();
                try {
                    // Set before setPropertyValue so the passed connection is reconnected with
                    // this item as its faucet.
                    this.sinkConnection = connection;
                    this.setPropertyValue(SINK_PROP, connection.getSink());
                } finally {
                    this.oldValue = null;
                }
            }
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
        if (SINK_PROP.equals(propertyId)) {
            // Returns the sink end object, not the Connection.
            return (this.sinkConnection == null) ? null : this.sinkConnection.getSink();
        } else if (FAUCET_PROP.equals(propertyId)) {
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
        if (SINK_PROP.equals(propertyId)) {
            if (value == null) {
                this.sinkConnection = null;
            } else {
                if (this.sinkConnection == null) {
                    // Created only when none exists; an existing connection is reused and
                    // reconnected to the new sink.
                    this.sinkConnection = new Connection();
                }

                this.sinkConnection.connect(this, (ISink) value);
            }
            // oldValue is non-null only while setSinkConnection or setFaucetConnection runs.
            firePropertyChange(SINK_PROP, this.oldValue, value);
        } else if (FAUCET_PROP.equals(propertyId)) {
            if (value == null) {
                this.faucetConnection = null;
            } else {
                if (this.faucetConnection == null) {
                    // Created only when missing; otherwise the current connection is reused with
                    // the new faucet.
                    this.faucetConnection = new Connection();
                }

                this.faucetConnection.connect((IFaucet) value, this);
            }
            firePropertyChange(FAUCET_PROP, this.oldValue, value);
        } else {
            super.setPropertyValue(propertyId, value);
        }
    }

    /**
     * Gets the id of the sink of this element.
     *
     * @return the id of the sink of this element
     */
    @Override
    public String getSinkId() {
        return this.sinkId;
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
        if ((this.sinkConnection != null) && (this.sinkConnection.getSink() != null)) {
            // The sink must be a ProcessStep or the cast throws ClassCastException.
            memento.putString(IFaucet.TAG_SINK_ID, ((ProcessStep) this.sinkConnection.getSink()).getId());
        }

        if ((this.faucetConnection != null) && (this.faucetConnection.getSink() != null)) {
            // The faucet must be a ProcessStep for this cast to succeed.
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
        this.sinkId = memento.getString(IFaucet.TAG_SINK_ID);
        // Either id is null when it was not saved. Only ids are read; no connections are made
        // here.
        this.faucetId = memento.getString(ISink.TAG_FAUCET_ID);

        // Call super-class implementation
        super.hydrate(memento);
    }
}
