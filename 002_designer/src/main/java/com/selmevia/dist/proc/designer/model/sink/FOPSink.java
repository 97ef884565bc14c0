/*
 * Holds the settings for a sink that takes XML input: a target file path and a result media type
 * picked from a fixed list of six. The property sheet reads and writes both values through
 * getPropertyValue and setPropertyValue, where the result type travels as an index into
 * targetTypeValues but is stored as the media-type string. dehydrate and hydrate persist the two
 * strings in a memento and then hand off to the base class. setUpExecution turns the current
 * values into a runtime sink object, which getExecutionRepresentation builds once and then keeps,
 * and validate probes the file system to check that the target path can be written.
 */
package com.selmevia.dist.proc.designer.model.sink;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.ContentType;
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

public class FOPSink extends Sink {

    /**
     * Memento key for the target path; TARGET_PATH below is the separate property-sheet id for the
     * same value.
     */
    public static final String TAG_TARGET_PATH = "target";

    public static final String TAG_RESULT_TYPE = "resultType";

    /**
     * Shared by every instance and filled once in the static block; getPropertyDescriptors appends
     * these after the base class descriptors.
     */
    private static IPropertyDescriptor descriptors[];

    public static final String TARGET_PATH = "FOPSink.TargetPath";

    public static final String RESULT_TYPE = "FOPSink.ResultType";

    /**
     * The combo box lists these in this order and RESULT_TYPE property values are positions in
     * this array, so reordering entries changes which type an index means; the memento stores the
     * strings, so saved sinks are not affected.
     */
    protected static String targetTypeValues[] = new String[] {
        "application/pdf", //$NON-NLS-1$
        "application/x-afp", //$NON-NLS-1$
        "application/x-pcl", //$NON-NLS-1$
        "application/postscript",  //$NON-NLS-1$
        "application/rtf", //$NON-NLS-1$
        "text/plain"}; //$NON-NLS-1$

    static {
        descriptors = new IPropertyDescriptor[] {
                new ExternalFileChooserPropertyDescriptor(TARGET_PATH,
                        Messages.FOPSink_TargetPathPropertyDescription),
                new ComboBoxPropertyDescriptor(RESULT_TYPE,
                        Messages.FOPSink_ResultTypePropertyDescription,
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
     * Defaults to the first entry, "application/pdf", so a new sink always holds a type that
     * getTargetTypeValue can find.
     */
    protected String resultType = targetTypeValues[0];

    @Override
    public ModelElement deepCopy() {
        // Copies only the two settings; representation stays null on the copy, so the copy builds
        // its own runtime sink with a new id on first use.
        final FOPSink retVal = new FOPSink();
        retVal.targetPath = this.targetPath;
        retVal.resultType = this.resultType;
        return retVal;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Base class descriptors come first, then this class's; a new array is built on each call,
        // so the static array itself is never handed out.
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
     * Linear search for the position of name; for example "application/postscript" gives 3. Any
     * string not in the table, null included, reaches the RuntimeException.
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
            // The combo box works with indexes, so the stored string is turned into its position
            // here.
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
            // Old and new values are both fired as indexes, matching getPropertyValue; for
            // example, value 3 stores "application/postscript". An index outside 0 to 5 throws
            // before the field changes or any event fires.
            int oldValue = getTargetTypeValue(this.resultType);
            this.resultType = targetTypeValues[((Integer)value).intValue()];
            firePropertyChange(RESULT_TYPE, oldValue, value);
        } else {
            super.setPropertyValue(propertyId, value);
        }
    }

    @Override
    public boolean supportsInput(final ContentType contentType) {
        switch (contentType) {
            case XML:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        // Produces, for example, "FOPSink[out.pdf,application/pdf]".
        return new StringBuilder("FOPSink[").append(this.targetPath).append(",").append(this.resultType).append("]").toString();
    }

    protected com.selmevia.dist.proc.sink.FOPSink representation;

    @Override
    public void setUpExecution() {
        // Each call makes a fresh runtime sink with a new random UUID string as its id and
        // replaces any earlier one.
        representation = new com.selmevia.dist.proc.sink.FOPSink(UUID.randomUUID().toString(), this.resultType, this.targetPath);
    }

    @Override
    public Object getExecutionRepresentation() {
        // Built on first request and then reused; later edits to the path or type reach it only if
        // setUpExecution is called again.
        if (representation == null) {
            setUpExecution();
        }
        return representation;
    }

    @Override
    public void dehydrate(final IMemento memento) {
        memento.putString(TAG_TARGET_PATH, this.targetPath);
        memento.putString(TAG_RESULT_TYPE, this.resultType);
        super.dehydrate(memento);
    }

    @Override
    public void hydrate(final IMemento memento) {
        // A key missing from the memento yields null, after which reading RESULT_TYPE through
        // getPropertyValue throws.
        this.targetPath = memento.getString(TAG_TARGET_PATH);
        this.resultType = memento.getString(TAG_RESULT_TYPE);
        super.hydrate(memento);
    }

    @Override
    public List<ValidationError> validate() {
        // A missing file is created and deleted again straight away, so a passing check leaves
        // nothing behind; an existing file only has to be writable. The result holds at most one
        // error, and an empty list means the path passed.
        File f = new File(this.targetPath);
        try {
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    return Collections.singletonList(new ValidationError(this,Messages.FOPSink_TargetPathWriteError1 + this.targetPath));
                }
                f.delete();
            } else if (!f.canWrite()) {
                return Collections.singletonList(new ValidationError(this,Messages.FOPSink_TargetPathWriteError2 + this.targetPath));
            }
        } catch (Exception e) {
            // Any exception from the probe, such as an IOException when the parent directory does
            // not exist, is reported as the third error message.
            return Collections.singletonList(new ValidationError(this,Messages.FOPSink_TargetPathWriteError3 + this.targetPath));
        }
        return Collections.emptyList();
    }
}
