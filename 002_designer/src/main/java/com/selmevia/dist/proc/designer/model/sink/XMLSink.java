/*
 * Models a sink node that accepts XML input and aims it at one file path, chosen in a property
 * sheet through a file chooser. A single static descriptor, shared by all instances, carries the
 * path property. The path is saved to and restored from an IMemento. It is checked by creating and
 * deleting a probe file. The node becomes a runtime XML sink, tagged with a random UUID, only when
 * one is first requested.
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

public class XMLSink extends Sink {
	public static final String TAG_TARGET_PATH = "target";

	/**
	 * Refers to TARGET_PATH before its declaration; this compiles and gets the right id because a
	 * compile-time constant is inlined.
	 */
	private static IPropertyDescriptor[] descriptors = {
			new ExternalFileChooserPropertyDescriptor(XMLSink.TARGET_PATH,
					Messages.XMLSink_TargetPathPropertyDescription)
	};
	public static final String TARGET_PATH = "XMLSink.TargetPath";

	/**
	 * Defaults to an empty path until the user picks one or hydrate restores it.
	 */
	protected String targetPath = "";
	/**
	 * Stays null until setUpExecution runs, and deepCopy does not copy it.
	 */
	protected com.selmevia.dist.proc.sink.XMLSink representation;

	static {
		// The path descriptor gets a validator returning null, so the cell editor accepts any
		// value.
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getId().equals(TARGET_PATH)) {
				((PropertyDescriptor) descriptors[i])
						.setValidator(new ICellEditorValidator() {
							@Override
							public String isValid(Object value) {
								return null;
							}
						});
			}
		}
	}

	@Override
	public ModelElement deepCopy() {
		// Copies only the path; the copy creates its own representation on demand.
		XMLSink retVal = new XMLSink();
		retVal.targetPath = targetPath;
		return retVal;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Parent descriptors first, then the path descriptor appended last.
		List<IPropertyDescriptor> superList = new ArrayList<IPropertyDescriptor>(
				Arrays.asList(super.getPropertyDescriptors()));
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
		} else {
			return super.getPropertyValue(propertyId);
		}
	}

	@Override
	public void setPropertyValue(Object propertyId, Object value) {
		if (TARGET_PATH.equals(propertyId)) {
			String oldValue = targetPath;
			// Stores the value cast to String, then notifies listeners with old and new paths.
			targetPath = (String) value;
			firePropertyChange(TARGET_PATH, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	@Override
	public boolean supportsInput(ContentType contentType) {
		// XML is the only accepted content type; everything else returns false.
		switch (contentType) {
		case XML:
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// A path out.xml gives XMLSink[out.xml].
		return new StringBuilder("XMLSink[").append(targetPath).append("]")
				.toString();
	}

	@Override
	public void setUpExecution() {
		// Each call builds a new runtime sink with a fresh random id and the current path,
		// replacing any earlier one.
		representation = new com.selmevia.dist.proc.sink.XMLSink(
				UUID.randomUUID().toString(), targetPath);
	}

	@Override
	public Object getExecutionRepresentation() {
		// Lazy creation means later path edits reach the runtime object only after another
		// setUpExecution call.
		if (representation == null) {
			this.setUpExecution();
		}
		return representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		// The path key is stored before the parent's state; hydrate reads it back under the same
		// tag.
		memento.putString(TAG_TARGET_PATH, targetPath);
		super.dehydrate(memento);
	}

	@Override
	public void hydrate(IMemento memento) {
		// IMemento.getString gives null when the key is missing, which leaves targetPath null.
		targetPath = memento.getString(TAG_TARGET_PATH);
		super.hydrate(memento);
	}

	@Override
	public List<ValidationError> validate() {
		// A missing file is created then deleted as a probe; an existing file is checked with
		// canWrite.
		File f = new File(targetPath);
		try {
			if (!f.exists()) {
				if (f.createNewFile()) {
					f.delete();
				} else {
					return Collections
							.singletonList(new ValidationError(
									this,
									new StringBuilder(
											String.valueOf(Messages.XMLSink_TargetPathWriteError1))
											.append(targetPath).toString()));
				}
			} else if (!f.canWrite()) {
				// The file exists but cannot be written by this process.
				return Collections.singletonList(new ValidationError(this,
						new StringBuilder(
								String.valueOf(Messages.XMLSink_TargetPathWriteError2)).append(
								targetPath).toString()));
			}
		} catch (Exception e) {
			// An exception from the probe, such as an IOException for a missing parent directory,
			// yields the third message.
			return Collections.singletonList(new ValidationError(this,
					new StringBuilder(String.valueOf(Messages.XMLSink_TargetPathWriteError3))
							.append(targetPath).toString()));
		}
		// No problem found returns an empty list, not null.
		return Collections.emptyList();
	}
}
