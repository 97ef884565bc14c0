/*
 * Models a sink node, also marked as an IMuxSink, that accepts character-stream input and aims it
 * at one file path with a chosen charset. Static descriptors, built once and shared, let a
 * property sheet edit the path through a file chooser and the charset through a combo box. The
 * combo box works on indexes into the sorted list of the JVM's charsets. The node saves and
 * restores its fields through an IMemento and checks the target by probing the file system. When
 * first asked, it builds a runtime sink object with a random UUID.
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

public class WriterZipMuxSink extends Sink implements IMuxSink {
	public static final String TAG_TARGET_PATH = "target";
	public static final String TAG_CHARSET = "charset";

	/**
	 * Created in the static block and reused by all instances; appended after the parent's
	 * descriptors on each request.
	 */
	private static IPropertyDescriptor[] descriptors;
	public static final String TARGET_PATH = "WriterZipMuxSink.TargetPath";
	public static final String CHARSET = "WriterSink.Charset";
	/**
	 * Sorted charset names from Charset.availableCharsets; the combo box value for a charset is
	 * its position in this array.
	 */
	protected static String[] charsetValues;

	protected String targetPath = "";
	/**
	 * Starts as the platform default charset's display name, which getCharsetValue must find in
	 * charsetValues for property reads to succeed.
	 */
	protected String charset = Charset.defaultCharset().displayName();
	/**
	 * Stays null until setUpExecution runs; deepCopy leaves the copy's field null.
	 */
	protected com.selmevia.dist.proc.sink.WriterZipMuxSink representation;

	static {
		Map<String, Charset> m = Charset.availableCharsets();
		charsetValues = new String[m.size()];
		charsetValues = m.keySet().toArray(charsetValues);

		// The combo box gets charsetValues as its labels, so label order and index mapping match.
		descriptors = new IPropertyDescriptor[] {
				new ExternalFileChooserPropertyDescriptor(TARGET_PATH,
						Messages.WriterZipMuxSink_TargetPathPropertyDescription),
				new ComboBoxPropertyDescriptor(CHARSET,
						Messages.WriterZipMuxSink_CharsetPropertyDescription,
						charsetValues) };
		// Each descriptor receives a validator returning null, meaning any typed value is
		// accepted.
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
		// Only path and charset are copied; the new element builds a fresh representation when
		// first asked.
		WriterZipMuxSink retVal = new WriterZipMuxSink();
		retVal.targetPath = targetPath;
		retVal.charset = charset;
		return retVal;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Result is the parent's descriptors followed by this class's two, so with three parent
		// entries CHARSET lands at index 4.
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
	 * Maps a charset name to its combo index by linear scan, throwing RuntimeException when the
	 * name is absent, as can happen after hydrating a name this JVM does not offer.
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
			// Returned as an Integer index, not as the charset name.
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
			// Expects an Integer index inside charsetValues; the event carries old and new
			// indexes, not names.
			charset = charsetValues[((Integer) value).intValue()];
			firePropertyChange(CHARSET, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	@Override
	public boolean supportsInput(ContentType contentType) {
		// CharStream is the only case; all other content types end at return false.
		switch (contentType) {
		case CharStream:
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// With path data.zip and charset UTF-8 this yields WriterZipMuxSink[data.zip,UTF-8].
		return new StringBuilder("WriterZipMuxSink[").append(targetPath)
				.append(",").append(charset).append("]").toString();
	}

	@Override
	public void setUpExecution() {
		// Passes a new random id, then charset, then path; each call replaces the previous runtime
		// object.
		representation = new com.selmevia.dist.proc.sink.WriterZipMuxSink(
				UUID.randomUUID().toString(), charset, targetPath);
	}

	@Override
	public Object getExecutionRepresentation() {
		// Built on first request only, so later property edits do not reach an existing
		// representation unless setUpExecution is called again.
		if (representation == null) {
			this.setUpExecution();
		}
		return representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		// This class's keys are written ahead of the parent's state and read back by hydrate under
		// the same tags.
		memento.putString(TAG_TARGET_PATH, targetPath);
		memento.putString(TAG_CHARSET, charset);
		super.dehydrate(memento);
	}

	@Override
	public void hydrate(IMemento memento) {
		// A missing key makes IMemento.getString return null, which leaves the field null.
		targetPath = memento.getString(TAG_TARGET_PATH);
		charset = memento.getString(TAG_CHARSET);
		super.hydrate(memento);
	}

	@Override
	public List<ValidationError> validate() {
		// A missing target is created and then deleted to show it can be written; an existing one
		// is tested with canWrite.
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
											String.valueOf(Messages.WriterZipMuxSink_TargetPathWriteError1))
											.append(targetPath).toString()));
				}
			} else if (!f.canWrite()) {
				// Path exists but is not writable by this process.
				return Collections.singletonList(new ValidationError(this,
						new StringBuilder(
								String.valueOf(Messages.WriterZipMuxSink_TargetPathWriteError2))
								.append(targetPath).toString()));
			}
		} catch (Exception e) {
			// Exceptions from the probe, for example an IOException when a parent directory does
			// not exist, produce the third message.
			return Collections.singletonList(new ValidationError(this,
					new StringBuilder(
							String.valueOf(Messages.WriterZipMuxSink_TargetPathWriteError3))
							.append(targetPath).toString()));
		}
		// Success is an empty list rather than null.
		return Collections.emptyList();
	}
}
