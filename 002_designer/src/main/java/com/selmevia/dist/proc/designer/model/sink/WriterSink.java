/*
 * Models a sink node that takes character-stream input and writes it to one file path in a chosen
 * charset, edited through an Eclipse property sheet. Path and charset are edited through static
 * descriptors shared by all instances, and the sheet exchanges the charset as an index into the
 * sorted list of available charsets. State is saved to and restored from an IMemento. The target
 * is checked by probing the file system, and the node becomes a runtime sink object, tagged with a
 * random UUID, only when one is first requested.
 */
package com.selmevia.dist.proc.designer.model.sink;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.Sink;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.properties.ExternalFileChooserPropertyDescriptor;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class WriterSink extends Sink {
	public static final String TAG_TARGET_PATH = "target";
	public static final String TAG_CHARSET = "charset";

	/**
	 * Built once in the static block and shared by every instance; getPropertyDescriptors appends
	 * it after the parent's descriptors.
	 */
	private static IPropertyDescriptor[] descriptors;
	public static final String TARGET_PATH = "WriterSink.TargetPath";
	public static final String CHARSET = "WriterSink.Charset";
	/**
	 * Every charset name the JVM offers, in the sorted key order of Charset.availableCharsets; a
	 * name's position here is the value the combo box uses.
	 */
	protected static String[] charsetValues;

	protected String targetPath = "";
	/**
	 * Defaults to the platform charset's display name; getCharsetValue must find this exact name
	 * in charsetValues, or reading the CHARSET property throws.
	 */
	protected String charset = Charset.defaultCharset().displayName();
	/**
	 * Null until setUpExecution runs, and deepCopy does not carry it over.
	 */
	protected com.selmevia.dist.proc.sink.WriterSink representation;

	static {
		// The names are collected first because the combo box descriptor below needs the same
		// labels in the same order.
		Map<String, Charset> m = Charset.availableCharsets();
		charsetValues = new String[m.size()];
		charsetValues = m.keySet().toArray(charsetValues);

		descriptors = new IPropertyDescriptor[] {
				new ExternalFileChooserPropertyDescriptor(TARGET_PATH,
						Messages.WriterSink_TargetPathPropertyDescription),
				new ComboBoxPropertyDescriptor(CHARSET,
						Messages.WriterSink_CharsetPropertyDescription,
						charsetValues) };
		// Gives each descriptor a validator that returns null, which the cell editor reads as
		// accepting any value.
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getId().equals(TARGET_PATH)) {
				((PropertyDescriptor) descriptors[i])
						.setValidator(new ICellEditorValidator() {
							@Override
							public String isValid(Object value) {
								return null;
							}
						});
			} else if (descriptors[i].getId().equals(CHARSET)) {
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
		// Copies only path and charset; the copy has no representation and builds its own on first
		// request.
		WriterSink retVal = new WriterSink();
		retVal.targetPath = targetPath;
		retVal.charset = charset;
		return retVal;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Parent descriptors come first, then this class's; two parent entries give a four-element
		// array with TARGET_PATH at index 2.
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

	/**
	 * Linear search from charset name to combo index; a name not in charsetValues, such as one
	 * restored from a memento saved where other charsets existed, throws RuntimeException.
	 */
	private int getCharsetValue(String name) {
		for (int i = 0; i < charsetValues.length; i++) {
			if (charsetValues[i].equals(name)) {
				return i;
			}
		}
		throw new RuntimeException("Unknown charset.");
	}

	@Override
	public Object getPropertyValue(Object propertyId) {
		if (TARGET_PATH.equals(propertyId)) {
			return targetPath;
		} else if (CHARSET.equals(propertyId)) {
			// The sheet receives an Integer index, not the charset name.
			return getCharsetValue(charset);
		} else {
			return super.getPropertyValue(propertyId);
		}
	}

	@Override
	public void setPropertyValue(Object propertyId, Object value) {
		if (TARGET_PATH.equals(propertyId)) {
			String oldValue = targetPath;
			targetPath = (String) value;
			firePropertyChange(TARGET_PATH, oldValue, value);
		} else if (CHARSET.equals(propertyId)) {
			int oldValue = getCharsetValue(charset);
			// The value must be an Integer within charsetValues' bounds, and the change event
			// reports the old and new indexes rather than names.
			charset = charsetValues[((Integer) value).intValue()];
			firePropertyChange(CHARSET, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	@Override
	public boolean supportsInput(ContentType contentType) {
		// Only CharStream reaches the true branch; every other content type falls through to
		// false.
		switch (contentType) {
		case CharStream:
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Path out.txt with charset UTF-8 gives WriterSink[out.txt,UTF-8].
		return new StringBuilder("WriterSink[").append(targetPath)
				.append(",").append(charset).append("]").toString();
	}

	@Override
	public void setUpExecution() {
		// Each call makes a new runtime sink from the current path and charset with a fresh random
		// id, replacing any earlier one.
		representation = new com.selmevia.dist.proc.sink.WriterSink(
				UUID.randomUUID().toString(), targetPath, charset);
	}

	@Override
	public Object getExecutionRepresentation() {
		// Created once on demand, so later edits to path or charset reach the runtime object only
		// if setUpExecution runs again.
		if (representation == null) {
			this.setUpExecution();
		}
		return representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		// This class's keys go in before the parent's state; hydrate reads the same keys back.
		memento.putString(TAG_TARGET_PATH, targetPath);
		memento.putString(TAG_CHARSET, charset);
		super.dehydrate(memento);
	}

	@Override
	public void hydrate(IMemento memento) {
		// IMemento.getString returns null for a missing key, so a memento without these keys
		// leaves the fields null.
		targetPath = memento.getString(TAG_TARGET_PATH);
		charset = memento.getString(TAG_CHARSET);
		super.hydrate(memento);
	}

	@Override
	public List<ValidationError> validate() {
		// Tests writability by probing: a missing file is created and deleted again, an existing
		// one is checked with canWrite.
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
											String.valueOf(Messages.WriterSink_TargetPathWriteError1))
											.append(targetPath).toString()));
				}
			} else if (!f.canWrite()) {
				// The file exists but this process may not write to it.
				return Collections.singletonList(new ValidationError(this,
						new StringBuilder(
								String.valueOf(Messages.WriterSink_TargetPathWriteError2))
								.append(targetPath).toString()));
			}
		} catch (Exception e) {
			// Any exception from the probe, such as the IOException createNewFile raises when the
			// parent directory is missing, gives the third message.
			return Collections.singletonList(new ValidationError(this,
					new StringBuilder(
							String.valueOf(Messages.WriterSink_TargetPathWriteError3)).append(
							targetPath).toString()));
		}
		// No problems found yields an empty list, never null.
		return Collections.emptyList();
	}
}
