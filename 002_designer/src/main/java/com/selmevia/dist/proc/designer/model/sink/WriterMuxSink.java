/*
 * Designer-side model of a mux sink for character-stream input, set up with a target file path and
 * a charset name. The static block puts the names of all charsets the JVM offers into
 * charsetValues. The charset combo box works with indices into that array, so getPropertyValue and
 * setPropertyValue convert between the stored name and its index through getCharsetValue. Both
 * settings are saved in an IMemento, and validate checks that the path can be written. They are
 * also passed to the runtime WriterMuxSink that setUpExecution creates and
 * getExecutionRepresentation reuses.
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

public class WriterMuxSink extends Sink implements IMuxSink {
	
	public static final String TAG_TARGET_PATH = "target";
	/**
	 * Memento key for the charset name, stored next to the "target" path.
	 */
	public static final String TAG_CHARSET = "charset";

	//*******************************************************************************
	// Properties
	//*******************************************************************************

	public static final String TARGET_PATH = "WriterSink.TargetPath";
	public static final String CHARSET = "WriterSink.Charset";
	
	/**
	 * Charset names in the key order of Charset.availableCharsets(), a map sorted by canonical
	 * name. An entry's position is the value the combo box stores.
	 */
	protected static String[] charsetValues;
	
	private static IPropertyDescriptor[] descriptors;
	static {
		Map<String, Charset> availableCharsets = Charset.availableCharsets();
		charsetValues = new String[availableCharsets.size()];
		// The array was sized to the key set, so toArray fills it in place instead of allocating
		// another.
		charsetValues = availableCharsets.keySet().toArray(charsetValues);
		
		// The descriptors are built inside the static block because the combo box needs
		// charsetValues to be filled first.
		descriptors = new IPropertyDescriptor[] {
				new ExternalFileChooserPropertyDescriptor(TARGET_PATH, Messages.WriterMuxSink_TargetPathPropertyDescription),
				new ComboBoxPropertyDescriptor(CHARSET, Messages.WriterMuxSink_CharsetPropertyDescription, charsetValues) };
		
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getId().equals(TARGET_PATH)) {
				((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						// A null result accepts every path while editing; validate does the real
						// check.
						return null;
					}
				});
			} else if (descriptors[i].getId().equals(CHARSET)) {
				((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						// The combo box only offers entries from charsetValues, and this validator
						// accepts any chosen index.
						return null;
					}
				});
			}
		}
	}

	@Override
	public ModelElement deepCopy() {
		WriterMuxSink retVal = new WriterMuxSink();
		retVal.targetPath = targetPath;
		// Both settings are copied; representation is left null so the copy builds its own runtime
		// sink.
		retVal.charset = charset;
		return retVal;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		List<IPropertyDescriptor> superList = new ArrayList<>(Arrays.asList(super.getPropertyDescriptors()));
		superList.addAll(Arrays.asList(descriptors));
		IPropertyDescriptor[] retVal = new IPropertyDescriptor[superList.size()];
		int counter = 0;
		for (IPropertyDescriptor pd : superList) {
			retVal[counter++] = pd;
		}
		return retVal;
	}

	/**
	 * Linear search from a name to its index: if name is the third entry, the result is 2. A name
	 * not in the list, such as a restored one this JVM lacks, throws a RuntimeException.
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
			// The combo box expects the index of the name, not the name itself.
			return getCharsetValue(charset);
		}
		return super.getPropertyValue(propertyId);
	}

	@Override
	public void setPropertyValue(Object propertyId, Object value) {
		if (TARGET_PATH.equals(propertyId)) {
			final String oldValue = targetPath;
			targetPath = (String) value;
			firePropertyChange(TARGET_PATH, oldValue, value);
		} else if (CHARSET.equals(propertyId)) {
			// The old index is looked up before the field changes, so the event carries indices
			// for both the old and new value, not charset names.
			final int oldValue = getCharsetValue(charset);
			// value is the Integer index chosen in the combo box. It must lie within
			// charsetValues, or the array access throws.
			charset = charsetValues[((Integer) value).intValue()];
			firePropertyChange(CHARSET, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}
	
	//*******************************************************************************
	// Members
	//*******************************************************************************

	protected String targetPath = "";
	/**
	 * Defaults to the display name of the JVM default charset. getPropertyValue for CHARSET works
	 * only while this string matches an entry of charsetValues.
	 */
	protected String charset = Charset.defaultCharset().displayName();
	
	protected com.selmevia.dist.proc.sink.WriterMuxSink representation;
	
	//*******************************************************************************
	// Implemented abstract properties
	//*******************************************************************************

	@Override
	public boolean supportsInput(ContentType contentType) {
		switch (contentType) {
		// Only CharStream input is accepted, unlike the byte-stream sinks in this package.
		case CharStream:
			return true;
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("WriterMuxSink[").append(targetPath).append(",").append(charset).append("]").toString();
	}
	
	//*******************************************************************************
	// Implemented abstract methods
	//*******************************************************************************
	
	@Override
	public void setUpExecution() {
		// Each call builds a new runtime sink from the current path and charset name, with a new
		// random UUID as its id.
		representation = new com.selmevia.dist.proc.sink.WriterMuxSink(UUID.randomUUID().toString(), targetPath, charset);
	}

	@Override
	public Object getExecutionRepresentation() {
		// The runtime sink is built on first request and reused afterwards, so changes to path or
		// charset apply only after setUpExecution runs again.
		if (representation == null) {
			setUpExecution();
		}
		return representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		memento.putString(TAG_TARGET_PATH, targetPath);
		// Path and charset are written before the superclass state, the same order hydrate reads
		// them in.
		memento.putString(TAG_CHARSET, charset);
		super.dehydrate(memento);
	}

	@Override
	public void hydrate(IMemento memento) {
		targetPath = memento.getString(TAG_TARGET_PATH);
		// The restored name is stored as it is, without checking it against charsetValues.
		charset = memento.getString(TAG_CHARSET);
		super.hydrate(memento);
	}

	@Override
	public List<ValidationError> validate() {
		File f = new File(targetPath);
		try {
			if (!f.exists()) {
				// A missing file is created as a probe. A false result from createNewFile gives
				// error 1.
				if (f.createNewFile()) {
					//We created the file only to test writability; delete it again.
					f.delete();
				} else {
					return Collections.singletonList(new ValidationError(this, Messages.WriterMuxSink_TargetPathWriteError1 + targetPath));
				}
			} else if (!f.canWrite()) {
				// An existing but read-only file gives error 2.
				return Collections.singletonList(new ValidationError(this, Messages.WriterMuxSink_TargetPathWriteError2 + targetPath));
			}
		} catch (Exception e) {
			// An exception raised during the probe is turned into error 3 instead of propagating.
			return Collections.singletonList(new ValidationError(this, Messages.WriterMuxSink_TargetPathWriteError3 + targetPath));
		}
		// The path passed every check, so no errors are returned.
		return Collections.emptyList();
	}

	
}
