/*
 * Records the single setting of a byte-stream mux sink, its target file path, and exposes it to
 * the property sheet under TARGET_PATH. The path is saved to and restored from a memento under the
 * key "target" before the base class state is handled. getExecutionRepresentation turns the path
 * into a runtime mux sink the first time it is asked and returns that same object afterwards.
 * validate checks the path by creating a missing file and deleting it again, or by testing that an
 * existing file is writable.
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
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A mux sink that accepts byte streams and writes them to a local target path.
 */
public class StreamMuxSink extends Sink implements IMuxSink {
    /**
     * Persistence key in the memento, separate from the property-sheet id TARGET_PATH.
     */
    public static final String TAG_TARGET_PATH = "target";

    public static final String TARGET_PATH = "StreamMuxSink.TargetPath";

    /**
     * Shared by all instances; getPropertyDescriptors adds it after the base class descriptors.
     */
    private static IPropertyDescriptor descriptors[] = new IPropertyDescriptor[] {
        new ExternalFileChooserPropertyDescriptor(TARGET_PATH,
            Messages.StreamMuxSink_TargetPathPropertyDescription)
    };

    static {
        for (int i = 0; i < descriptors.length ; i++) {
            if (descriptors[i].getId().equals(TARGET_PATH)) {
                ((PropertyDescriptor)descriptors[i]).setValidator(new ICellEditorValidator() {
                    public String isValid(Object value){
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Starts empty until the user picks a file or hydrate restores one.
     */
    protected String targetPath = ""; //$NON-NLS-1$

    @Override
    public ModelElement deepCopy() {
        // Copies only the path; the copy has no representation and builds its own with a new UUID
        // on first use.
        final StreamMuxSink retVal = new StreamMuxSink();
        retVal.targetPath = this.targetPath;
        return retVal;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Base class descriptors come first, then the target path descriptor, in a new array each
        // call.
        List<IPropertyDescriptor> superList = new ArrayList<IPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
        superList.addAll(Arrays.asList(descriptors));
        final IPropertyDescriptor retVal[] = new IPropertyDescriptor[superList.size()];
        int counter = 0;
        for (final IPropertyDescriptor pd : superList) {
            retVal[counter++] = pd;
        }
        return retVal;
    }

    @Override
    public Object getPropertyValue(final Object propertyId) {
        if (TARGET_PATH.equals(propertyId)) {
            return this.targetPath;
        }
        return super.getPropertyValue(propertyId);
    }

    @Override
    public void setPropertyValue(final Object propertyId, final Object value) {
        if (TARGET_PATH.equals(propertyId)) {
            String oldValue = this.targetPath;
            this.targetPath = (String)value;
            firePropertyChange(TARGET_PATH, oldValue, value);
        } else {
            super.setPropertyValue(propertyId, value);
        }
    }

    @Override
    public boolean supportsInput(final ContentType contentType) {
        // Accepts ByteStream input only; any other content type returns false.
        switch (contentType) {
            case ByteStream:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        // Produces, for example, "StreamMuxSink[out.bin]".
        return new StringBuilder("StreamMuxSink[").append(this.targetPath).append("]").toString();
    }

    protected com.selmevia.dist.proc.sink.StreamMuxSink representation;

    @Override
    public void setUpExecution() {
        // Builds a new runtime mux sink with a random UUID string as its id and the current path,
        // replacing any earlier one.
        representation = new com.selmevia.dist.proc.sink.StreamMuxSink(UUID.randomUUID().toString(), this.targetPath);
    }

    @Override
    public Object getExecutionRepresentation() {
        // Created once and reused, so a path changed later is picked up only after another
        // setUpExecution call.
        if (representation == null) {
            setUpExecution();
        }
        return representation;
    }

    @Override
    public void dehydrate(final IMemento memento) {
        memento.putString(TAG_TARGET_PATH, this.targetPath);
        super.dehydrate(memento);
    }

    @Override
    public void hydrate(final IMemento memento) {
        // A missing "target" key leaves targetPath null, since IMemento.getString returns null for
        // absent keys.
        this.targetPath = memento.getString(TAG_TARGET_PATH);
        super.hydrate(memento);
    }

    @Override
    public List<ValidationError> validate() {
        // A missing file is created and at once deleted, so a passing check leaves no file behind;
        // an existing file only needs to be writable. At most one error comes back, and an empty
        // list means the path passed.
        File f = new File(this.targetPath);
        try {
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    return Collections.singletonList(new ValidationError(this,Messages.StreamMuxSink_TargetPathWriteError1 + this.targetPath));
                }
                f.delete();
            } else if (!f.canWrite()) {
                return Collections.singletonList(new ValidationError(this,Messages.StreamMuxSink_TargetPathWriteError2 + this.targetPath));
            }
        } catch (Exception e) {
            // Exceptions raised while probing, such as an IOException for a missing parent
            // directory, are reported as the third error message.
            return Collections.singletonList(new ValidationError(this,Messages.StreamMuxSink_TargetPathWriteError3 + this.targetPath));
        }
        return Collections.emptyList();
    }
}
