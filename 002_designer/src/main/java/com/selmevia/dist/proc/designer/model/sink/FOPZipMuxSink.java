/*
 * Keeps the designer-side settings of an XML-consuming mux sink: where its output goes and which
 * media type it produces. Property-sheet access goes through getPropertyValue and
 * setPropertyValue, which expose the media type as a position in targetTypeValues while the field
 * keeps the string itself. The same two strings are written to and read from a memento ahead of
 * the base class state. At run time getExecutionRepresentation lazily builds one runtime mux sink
 * from the current values and reuses it, and validate checks the target path before a run by
 * trying to create or write the file.
 */
package com.selmevia.dist.proc.designer.model.sink;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.IMuxSink;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.Sink;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.properties.ExternalFileChooserPropertyDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A mux sink that accepts XML input and produces FOP output of the
 * configured result type at the target path.
 */
public class FOPZipMuxSink extends Sink implements IMuxSink {

    /**
     * Memento key; distinct from the TARGET_PATH property id, which the property sheet uses.
     */
    public static final String TAG_TARGET_PATH = "target";

    public static final String TAG_RESULT_TYPE = "resultType";

    /**
     * One descriptor array for the whole class, built in the static block below and appended to
     * the base class list by getPropertyDescriptors.
     */
    private static IPropertyDescriptor descriptors[];

    public static final String TARGET_PATH = "FOPZipMuxSink.TargetPath";

    public static final String RESULT_TYPE = "FOPZipMuxSink.ResultType";

    /**
     * Indexes into this array are what the combo box and the RESULT_TYPE property pass around, so
     * its order fixes the meaning of each index; persisted sinks store the string and are
     * unaffected by reordering.
     */
    protected static String targetTypeValues[] = new String[] {
        "application/pdf", //$NON-NLS-1$
        "application/x-afp", //$NON-NLS-1$
        "application/x-pcl", //$NON-NLS-1$
        "application/postscript",  //$NON-NLS-1$
        "application/rtf", //$NON-NLS-1$
        "text/plain"}; //$NON-NLS-1$

    static {
        // The combo box takes its labels straight from targetTypeValues, so its selection index
        // lines up with the array.
        descriptors = new IPropertyDescriptor[] {
                new ExternalFileChooserPropertyDescriptor(TARGET_PATH,
                        Messages.FOPZipMuxSink_TargetPathPropertyDescription),
                new ComboBoxPropertyDescriptor(RESULT_TYPE,
                        Messages.FOPZipMuxSink_ResultTypePropertyDescription,
                        targetTypeValues)};

        for (int i = 0; i < descriptors.length ; i++) {
            if (descriptors[i].getId().equals(TARGET_PATH)) {
                ((PropertyDescriptor)descriptors[i]).setValidator(new ICellEditorValidator() {
                    public String isValid(Object value){
                        return null;
                    }
                });
            } else if (descriptors[i].getId().equals(RESULT_TYPE)) {
                ((PropertyDescriptor)descriptors[i]).setValidator(new ICellEditorValidator() {
                    public String isValid(Object value){
                        return null;
                    }
                });
            }
        }
    }

    protected String targetPath = ""; //$NON-NLS-1$

    /**
     * Starts as "application/pdf", the first entry, so lookups by getTargetTypeValue succeed on a
     * new sink.
     */
    protected String resultType = targetTypeValues[0];

    @Override
    public ModelElement deepCopy() {
        // Only the path and type are carried over; the copy has no representation yet and creates
        // one with its own UUID when first asked.
        final FOPZipMuxSink retVal = new FOPZipMuxSink();
        retVal.targetPath = this.targetPath;
        retVal.resultType = this.resultType;
        return retVal;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Base descriptors first, then this class's two; each call returns a newly filled array.
        List<IPropertyDescriptor> superList = new ArrayList<IPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
        superList.addAll(Arrays.asList(descriptors));
        final IPropertyDescriptor retVal[] = new IPropertyDescriptor[superList.size()];
        int counter = 0;
        for (final IPropertyDescriptor pd : superList) {
            retVal[counter++] = pd;
        }
        return retVal;
    }

    /**
     * Returns the position of name in targetTypeValues, e.g. "application/rtf" gives 4; a name not
     * in the table, including null, throws the RuntimeException.
     */
    private int getTargetTypeValue(final String name) {
        for (int i = 0; i < targetTypeValues.length ; i++) {
            if (targetTypeValues[i].equals(name)) {
                return i;
            }
        }
        throw new RuntimeException("Unknown target type."); //$NON-NLS-1$
    }

    @Override
    public Object getPropertyValue(final Object propertyId) {
        if (TARGET_PATH.equals(propertyId)) {
            return this.targetPath;
        } else if (RESULT_TYPE.equals(propertyId)) {
            // Answers with an index because the combo box editor expects one.
            return getTargetTypeValue(resultType);
        }
        return super.getPropertyValue(propertyId);
    }

    @Override
    public void setPropertyValue(final Object propertyId, final Object value) {
        if (TARGET_PATH.equals(propertyId)) {
            String oldValue = this.targetPath;
            this.targetPath = (String)value;
            firePropertyChange(TARGET_PATH, oldValue, value);
        } else if (RESULT_TYPE.equals(propertyId)) {
            // Both old and new values go out as indexes; setting 0 after "application/x-pcl" fires
            // old 2 and new 0. A value outside the array bounds throws before resultType changes
            // or an event is fired.
            int oldValue = getTargetTypeValue(this.resultType);
            this.resultType = targetTypeValues[((Integer)value).intValue()];
            firePropertyChange(RESULT_TYPE, oldValue, value);
        } else {
            super.setPropertyValue(propertyId, value);
        }
    }

    @Override
    public boolean supportsInput(final ContentType contentType) {
        // XML is the only accepted input; every other content type returns false.
        switch (contentType) {
            case XML:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("FOPZipMuxSink[").append(this.targetPath).append(",").append(this.resultType).append("]").toString();
    }

    protected com.selmevia.dist.proc.sink.FOPZipMuxSink representation;

    @Override
    public void setUpExecution() {
        // Every call builds a new runtime mux sink with a new random UUID string as its id,
        // dropping the previous one.
        representation = new com.selmevia.dist.proc.sink.FOPZipMuxSink(UUID.randomUUID().toString(), this.resultType, this.targetPath);
    }

    @Override
    public Object getExecutionRepresentation() {
        // Created only on the first call and then reused, so edits made afterwards take effect
        // only through another setUpExecution call.
        if (representation == null) {
            setUpExecution();
        }
        return representation;
    }

    @Override
    public void dehydrate(final IMemento memento) {
        // Writes the media-type string, not its index, so saved sinks do not depend on the order
        // of targetTypeValues.
        memento.putString(TAG_TARGET_PATH, this.targetPath);
        memento.putString(TAG_RESULT_TYPE, this.resultType);
        super.dehydrate(memento);
    }

    @Override
    public void hydrate(final IMemento memento) {
        // IMemento.getString gives null for a missing key; a null resultType makes
        // getPropertyValue throw for RESULT_TYPE.
        this.targetPath = memento.getString(TAG_TARGET_PATH);
        this.resultType = memento.getString(TAG_RESULT_TYPE);
        super.hydrate(memento);
    }

    @Override
    public List<ValidationError> validate() {
        // Probe: a missing file is created and then deleted, while an existing one must be
        // writable. At most one error is returned; an empty list means success.
        File f = new File(this.targetPath);
        try {
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    return Collections.singletonList(new ValidationError(this,Messages.FOPZipMuxSink_TargetPathWriteError1 + this.targetPath));
                }
                f.delete();
            } else if (!f.canWrite()) {
                return Collections.singletonList(new ValidationError(this,Messages.FOPZipMuxSink_TargetPathWriteError2 + this.targetPath));
            }
        } catch (Exception e) {
            // Covers exceptions thrown by the probe, for example an IOException when the parent
            // directory does not exist.
            return Collections.singletonList(new ValidationError(this,Messages.FOPZipMuxSink_TargetPathWriteError3 + this.targetPath));
        }
        return Collections.emptyList();
    }    
}
