/*
 * Designer-side model of a sink that takes only byte-stream input and writes it to one file path.
 * The property sheet edits the path through the TARGET_PATH id. The path is saved to and restored
 * from an IMemento under the "target" key. validate checks that the file can be created or
 * written. For a run, setUpExecution builds a runtime StreamSink from the current path, and
 * getExecutionRepresentation hands it out, creating it on the first request and reusing it
 * afterwards.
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
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class StreamSink extends Sink {

	public static final String TAG_TARGET_PATH = "target";
	
	//*******************************************************************************
	// Properties
	//*******************************************************************************

	public static final String TARGET_PATH = "StreamSink.TargetPath";
	
	/**
	 * Descriptors this class adds to the superclass ones. The array is static, so every instance
	 * shares the same descriptor objects.
	 */
	private static IPropertyDescriptor[] descriptors = new IPropertyDescriptor[] {
		new ExternalFileChooserPropertyDescriptor(TARGET_PATH, Messages.StreamSink_TargetPathPropertyDescription)
	};
	static {
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getId().equals(TARGET_PATH)) {
				((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						// A null result tells the JFace cell editor that the value is valid, so
						// any path is accepted while editing; the path is checked in validate.
						return null;
					}
				});
			}
		}
	}

	@Override
	public ModelElement deepCopy() {
		StreamSink retVal = new StreamSink();
		// Only the path is copied. representation stays null in the copy, so the copy builds its
		// own runtime sink on first use.
		retVal.targetPath = targetPath;
		return retVal;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Superclass descriptors come first and this class's follow, so the returned array is new
		// on each call with the inherited entries in front.
		List<IPropertyDescriptor> superList = new ArrayList<>(Arrays.asList(super.getPropertyDescriptors()));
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
		if (TARGET_PATH.equals(propertyId)) {
			return targetPath;
		}
		return super.getPropertyValue(propertyId);
	}

	@Override
	public void setPropertyValue(Object propertyId, Object value) {
		if (TARGET_PATH.equals(propertyId)) {
			final String oldValue = targetPath;
			targetPath = (String) value;
			// The event fires after the field is updated and carries the previous and new path, so
			// a listener that reads the model sees the new value.
			firePropertyChange(TARGET_PATH, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	//*******************************************************************************
	// Members
	//*******************************************************************************

	protected String targetPath = "";
	
	/**
	 * Runtime sink built from targetPath; it stays null until setUpExecution or
	 * getExecutionRepresentation runs.
	 */
	protected com.selmevia.dist.proc.sink.StreamSink representation;

	//*******************************************************************************
	// Implemented abstract properties
	//*******************************************************************************

	@Override
	public boolean supportsInput(ContentType contentType) {
		// Only ByteStream returns true; every other content type returns false.
		switch (contentType) {
		case ByteStream:
			return true;
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("StreamSink[").append(targetPath).append("]").toString();
	}

	//*******************************************************************************
	// Implemented abstract methods
	//*******************************************************************************
	
	@Override
	public void setUpExecution() {
		// Each call builds a new runtime sink with a fresh random UUID as its id and replaces any
		// earlier one.
		representation = new com.selmevia.dist.proc.sink.StreamSink(UUID.randomUUID().toString(), targetPath);
	}

	@Override
	public Object getExecutionRepresentation() {
		// After the first call, the same object is returned even if targetPath changes later,
		// until setUpExecution is called again.
		if (representation == null) {
			setUpExecution();
		}
		return representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		// This class's path is written before the superclass state, and hydrate reads in the same
		// order.
		memento.putString(TAG_TARGET_PATH, targetPath);
		super.dehydrate(memento);
	}

	@Override
	public void hydrate(IMemento memento) {
		targetPath = memento.getString(TAG_TARGET_PATH);
		super.hydrate(memento);
	}

	@Override
	public List<ValidationError> validate() {
		File f = new File(targetPath);
		try {
			if (!f.exists()) {
				// A missing file is probed by creating it. A false result means it could not be
				// made and yields error 1.
				if (f.createNewFile()) {
					//We created the file only to test writability; delete it again.
					f.delete();
				} else {
					return Collections.singletonList(new ValidationError(this, Messages.StreamSink_TargetPathWriteError1 + targetPath));
				}
			} else if (!f.canWrite()) {
				// An existing file that cannot be written yields error 2.
				return Collections.singletonList(new ValidationError(this, Messages.StreamSink_TargetPathWriteError2 + targetPath));
			}
		} catch (Exception e) {
			// Any exception from the probe, such as an IOException from createNewFile or a
			// SecurityException, becomes error 3 and is not thrown to the caller.
			return Collections.singletonList(new ValidationError(this, Messages.StreamSink_TargetPathWriteError3 + targetPath));
		}
		// An empty list means the path passed every check.
		return Collections.emptyList();
	}

	
}
