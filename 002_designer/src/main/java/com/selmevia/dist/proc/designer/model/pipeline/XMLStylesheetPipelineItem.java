/*
 * Models a designer pipeline item that transforms XML with an XSLT stylesheet read from a file
 * path, and builds its runtime XML filter on demand. The path is edited in the property sheet,
 * saved to and restored from a memento, and copied by deepCopy along with the sink connection.
 * validate checks only that the file is readable. setUpExecution creates the runtime filter,
 * prepares the connected sink and hooks the filter to the sink's runtime form;
 * getExecutionRepresentation runs it once and caches the result.
 */
package com.selmevia.dist.proc.designer.model.pipeline;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.PipelineItem;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.properties.FileChooserPropertyDescriptor;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.pipeline.XMLFilterPipelineItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Model for a pipeline item that is based off an XSLT stylesheet.
 *
 */
public class XMLStylesheetPipelineItem extends PipelineItem {
    public static final String TAG_STYLESHEET_PATH = "stylesheet"; //$NON-NLS-1$

    /**
     * STYLESHEET_PATH is declared below but is a compile-time constant, so its value is already in
     * place here; the single descriptor edits the path with a file chooser.
     */
    private static IPropertyDescriptor[] descriptors = new IPropertyDescriptor[] { new FileChooserPropertyDescriptor(
            XMLStylesheetPipelineItem.STYLESHEET_PATH, Messages.XMLStylesheetPipelineItem_StylesheetPathPropertyDescription) };

    public static final String STYLESHEET_PATH = "XMLStylesheetPipelineItem.StylesheetPath"; //$NON-NLS-1$

    static {
        // TODO helper to implement common validators. For example, in this case, we only have validation that is hard
        // to do.
        for (int i = 0; i < descriptors.length; i++) {
            // The validator accepts any value; the file itself is examined only in validate.
            if (descriptors[i].getId().equals(STYLESHEET_PATH)) {
                ((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
                    public String isValid(Object value) {
                        return null;
                    }
                });
            }
        }
    }

    protected String stylesheetPath = ""; //$NON-NLS-1$

    /**
     * Runtime filter, null until getExecutionRepresentation or setUpExecution builds it.
     */
    protected XMLFilterPipelineItem representation;

    public XMLStylesheetPipelineItem() {
    }

    @Override
    public ModelElement deepCopy() {
        XMLStylesheetPipelineItem retVal = new XMLStylesheetPipelineItem();
        retVal.stylesheetPath = this.stylesheetPath;
        // The connection is copied only when a sink is attached; the copy links the new item to
        // the same sink object, so original and copy share one downstream element.
        if (this.sinkConnection != null && this.sinkConnection.getSink() != null) {
            retVal.sinkConnection = (Connection) this.sinkConnection.deepCopy();
            retVal.sinkConnection.connect(retVal, this.sinkConnection.getSink());
        }
        return retVal;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Inherited descriptors come first and the stylesheet path is appended; a fresh array is
        // returned on every call.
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
        if (STYLESHEET_PATH.equals(propertyId)) {
            return this.stylesheetPath;
        }
        return super.getPropertyValue(propertyId);
    }

    @Override
    public void setPropertyValue(Object propertyId, Object value) {
        if (STYLESHEET_PATH.equals(propertyId)) {
            String oldValue = this.stylesheetPath;
            // The cast requires a String; the event carries the old and new path.
            this.stylesheetPath = (String) value;
            firePropertyChange(STYLESHEET_PATH, oldValue, value);
        } else {
            super.setPropertyValue(propertyId, value);
        }
    }

    /**
     * XML in and XML out, so this item can sit between any two XML-handling items.
     */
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
        return new StringBuilder("XMLStyleSheetXform[").append(this.stylesheetPath).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setUpExecution() {
        // Unlike the demux items, the runtime filter is created before the sink is prepared; a
        // sink connection must already exist.
        this.representation = new XMLFilterPipelineItem(UUID.randomUUID().toString(), this.stylesheetPath);
        ModelElement sink = (ModelElement) getSinkConnection().getSink();
        sink.setUpExecution();
        // The sink's runtime form is used directly as an ISink, not as a template.
        ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
        this.representation.hookupSink(sinkRepresentation);
    }

    public Object getExecutionRepresentation() {
        // Built once; later edits to the path leave the cached filter unchanged.
        if (this.representation == null) {
            this.setUpExecution();
        }
        return this.representation;
    }

    @Override
    public void dehydrate(IMemento memento) {
        memento.putString(TAG_STYLESHEET_PATH, this.stylesheetPath);
        super.dehydrate(memento);
    }

    @Override
    public void hydrate(IMemento memento) {
        // Reads the path under the same key dehydrate used, before the parent restores its own
        // state.
        this.stylesheetPath = memento.getString(TAG_STYLESHEET_PATH);
        super.hydrate(memento);
    }

    @Override
    public List<ValidationError> validate() {
        File f = new File(stylesheetPath);
        // Only readability is checked: the empty default path names no readable file, so a new
        // item fails validation. The message is the localized text with the path appended.
        if (f.canRead()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new ValidationError(this, Messages.XMLStylesheetPipelineItem_StylesheetValidationError
                + stylesheetPath));
    }

}
