/*
 * Models a designer pipeline item that splits an XML stream according to an XPath expression,
 * taking XML in and sending XML out. The expression is edited as free text in the property sheet,
 * saved in the memento and copied by deepCopy along with the sink connection. setUpExecution wraps
 * the expression in a mux filter, prepares the connected sink and builds a demux runtime item
 * around the sink's template; getExecutionRepresentation does this once and caches it. validate
 * always returns an empty list.
 */
package com.selmevia.dist.proc.designer.model.pipeline;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.IDemuxFaucet;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.PipelineItem;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.pipeline.XMLFilterDemuxPipelineItem;
import com.selmevia.dist.proc.xml.XPathXMLMuxFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * XPath demux XMLFilter.
 *
 */
public class XMLXPathDemuxPipelineItem extends PipelineItem implements IDemuxFaucet {
    public static final String TAG_XPATH = "xpath"; //$NON-NLS-1$

    /**
     * A plain text field edits the expression; XPATH is a compile-time constant, so using it
     * before its declaration is fine.
     */
    private static IPropertyDescriptor[] descriptors = new IPropertyDescriptor[] { new TextPropertyDescriptor(
            XMLXPathDemuxPipelineItem.XPATH, Messages.XMLXPathDemuxPipelineItem_XPathPropertyDescription) };

    public static final String XPATH = "XMLXPathDemuxPipelineItem.XPath"; //$NON-NLS-1$

    static {
        // TODO helper to implement common validators. For example, in this case, we only have validation that is hard
        // to do.
        for (int i = 0; i < descriptors.length; i++) {
            // The validator accepts any value, and validate below reports nothing either.
            if (descriptors[i].getId().equals(XPATH)) {
                ((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
                    public String isValid(Object value) {
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Empty by default; this class never checks the expression before passing it to the mux
     * filter.
     */
    protected String xPath = ""; //$NON-NLS-1$

    protected XMLFilterDemuxPipelineItem representation;

    public XMLXPathDemuxPipelineItem() {
    }

    @Override
    public ModelElement deepCopy() {
        XMLXPathDemuxPipelineItem retVal = new XMLXPathDemuxPipelineItem();
        retVal.xPath = this.xPath;
        // The connection is copied only when a sink is attached, and the copy links the new item
        // to the same sink object.
        if (this.sinkConnection != null && this.sinkConnection.getSink() != null) {
            retVal.sinkConnection = (Connection) this.sinkConnection.deepCopy();
            retVal.sinkConnection.connect(retVal, this.sinkConnection.getSink());
        }
        return retVal;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Inherited descriptors first, then the XPath field; a new array is built on every call.
        List<IPropertyDescriptor> superList = new ArrayList<IPropertyDescriptor>(Arrays.asList(super
                .getPropertyDescriptors()));
        superList.addAll(Arrays.asList(descriptors));
        IPropertyDescriptor[] retVal = new IPropertyDescriptor[superList.size()];
        int counter = 0;
        for (IPropertyDescriptor pd : superList) {
            retVal[counter++] = pd;
        }
        return retVal;
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
        // TODO this looks a lot like a massive cut-and-paste. Do we want to perhaps open some helpers?
        if (XPATH.equals(propertyId)) {
            return this.xPath;
        }
        return super.getPropertyValue(propertyId);
    }

    @Override
    public void setPropertyValue(Object propertyId, Object value) {
        if (XPATH.equals(propertyId)) {
            String oldValue = this.xPath;
            // The cast requires a String; the event carries the old and new expression.
            this.xPath = (String) value;
            firePropertyChange(XPATH, oldValue, value);
        } else {
            super.setPropertyValue(propertyId, value);
        }
    }

    public boolean supportsInput(ContentType contentType) {
        switch (contentType) {
        case XML:
            return true;
        default:
            return false;
        }
    }

    public boolean supportsOutput(ContentType contentType) {
        switch (contentType) {
        case XML:
            return true;
        default:
            return false;
        }
    }

    public String toString() {
        return new StringBuilder("XMLXPathDemux[").append(this.xPath).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setUpExecution() {
        // The XPath filter is built first and then handed, together with the sink's template, to
        // the demux runtime item.
        XPathXMLMuxFilter muxFilter = new XPathXMLMuxFilter(this.xPath);
        ModelElement sinkElement = (ModelElement) this.getSinkConnection().getSink();
        // Requires a sink connection; the sink is set up before its template is read, so the
        // template exists when the runtime item is built.
        sinkElement.setUpExecution();
        ISinkTemplate template = (ISinkTemplate) sinkElement.getExecutionRepresentation();
        // The template is passed both to the constructor and again to hookupSink below; each setup
        // uses a fresh random UUID as the id.
        this.representation = new XMLFilterDemuxPipelineItem(UUID.randomUUID().toString(), muxFilter, template);
        this.representation.hookupSink(template);
    }

    public Object getExecutionRepresentation() {
        // Built once; later edits to the expression leave the cached runtime item unchanged.
        if (this.representation == null) {
            this.setUpExecution();
        }
        return this.representation;
    }

    @Override
    public void dehydrate(IMemento memento) {
        // Stored under the property id XPATH, not TAG_XPATH; hydrate reads the same key, so the
        // two must change together for saved mementos to stay readable.
        memento.putString(XPATH, this.xPath);
        super.dehydrate(memento);
    }

    @Override
    public void hydrate(IMemento memento) {
        this.xPath = memento.getString(XPATH);
        super.hydrate(memento);
    }

    @Override
    public List<ValidationError> validate() {
        // Every expression, including the empty default, passes validation.
        return Collections.emptyList();
    }

}
