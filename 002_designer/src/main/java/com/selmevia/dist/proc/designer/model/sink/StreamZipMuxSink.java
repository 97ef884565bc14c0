/*
 * Designer-side model of a sink that implements IMuxSink, takes only byte-stream input and is
 * bound to one target file path. Its flow matches StreamSink in this package: TARGET_PATH is
 * edited in the property sheet, stored in an IMemento under "target", and checked by validate for
 * creatability or writability. The runtime StreamZipMuxSink is built by setUpExecution from the
 * path and a random id, and getExecutionRepresentation returns it, creating it only when none
 * exists yet.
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

public class StreamZipMuxSink extends Sink implements IMuxSink {
	
	public static final String TAG_TARGET_PATH = "target";
	
	//*******************************************************************************
	// Properties
	//*******************************************************************************

	public static final String TARGET_PATH = "StreamZipMuxSink.TargetPath";
	
	/**
	 * Descriptors shared by all instances, appended after the superclass descriptors in
	 * getPropertyDescriptors.
	 */
	private static IPropertyDescriptor[] descriptors = new IPropertyDescriptor[] {
		new ExternalFileChooserPropertyDescriptor(TARGET_PATH, Messages.StreamZipMuxSink_TargetPathPropertyDescription)
	};
	static {
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getId().equals(TARGET_PATH)) {
				((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						// Returning null marks every entered value as valid for the cell editor;
						// the real path check runs in validate.
						return null;
					}
				});
			}
		}
	}

	@Override
	public ModelElement deepCopy() {
		StreamZipMuxSink retVal = new StreamZipMuxSink();
		// The copy gets the same path but no runtime representation, which it creates lazily when
		// first asked.
		retVal.targetPath = targetPath;
		return retVal;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// The superclass list is copied into a mutable ArrayList so this class's descriptors can
		// be appended; the result is a new array in that order.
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
			// Listeners get the old and new path after the field has been changed.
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
	 * Runtime object built by setUpExecution; null until then.
	 */
	protected com.selmevia.dist.proc.sink.StreamZipMuxSink representation;
	
	//*******************************************************************************
	// Implemented abstract properties
	//*******************************************************************************

	@Override
	public boolean supportsInput(ContentType contentType) {
		// The sink accepts ByteStream only; any other content type is refused.
		switch (contentType) {
		case ByteStream:
			return true;
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("StreamZipMuxSink[").append(targetPath).append("]").toString();
	}
	
	//*******************************************************************************
	// Implemented abstract methods
	//*******************************************************************************
	
	@Override
	public void setUpExecution() {
		// Each call replaces the runtime object with a new one that has a new random UUID and the
		// path as it stands now.
		representation = new com.selmevia.dist.proc.sink.StreamZipMuxSink(UUID.randomUUID().toString(), targetPath);
	}

	@Override
	public Object getExecutionRepresentation() {
		// The runtime object is created on demand and reused afterwards, so a later path change
		// only takes effect after an explicit setUpExecution.
		if (representation == null) {
			setUpExecution();
		}
		return representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		// The path is stored before the superclass writes its own state; hydrate mirrors this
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
				// When the file is absent, creating it is the test of writability. If
				// createNewFile returns false, error 1 is reported.
				if (f.createNewFile()) {
					//We created the file only to test writability; delete it again.
					f.delete();
				} else {
					return Collections.singletonList(new ValidationError(this, Messages.StreamZipMuxSink_TargetPathWriteError1 + targetPath));
				}
			} else if (!f.canWrite()) {
				// The file exists but is not writable, which is error 2.
				return Collections.singletonList(new ValidationError(this, Messages.StreamZipMuxSink_TargetPathWriteError2 + targetPath));
			}
		} catch (Exception e) {
			// An exception thrown during the checks, for example an IOException while creating the
			// file, becomes error 3.
			return Collections.singletonList(new ValidationError(this, Messages.StreamZipMuxSink_TargetPathWriteError3 + targetPath));
		}
		// No errors: the target path passed.
		return Collections.emptyList();
	}
	
}
