/*
 * Models a designer source element that reads a file and emits a character stream, with a source
 * path and a charset as editable properties. The charset is stored as a name but shown and edited
 * as an index into the shared charsetValues array, so getPropertyValue and setPropertyValue
 * translate between the two. dehydrate and hydrate save and restore both values through an
 * IMemento, and validate checks that the path can be read. setUpExecution builds the runtime
 * ReaderFaucet, sets up the connected sink first and then hooks the sink's runtime object onto it;
 * getExecutionRepresentation runs this lazily on first call.
 */
package com.selmevia.dist.proc.designer.model.faucet;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.Faucet;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.properties.FileChooserPropertyDescriptor;
import com.selmevia.dist.proc.model.ISink;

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

public class ReaderFaucet extends Faucet {

	public static final String TAG_SOURCE_PATH = "source";
	public static final String TAG_CHARSET = "charset";

	private static IPropertyDescriptor[] descriptors;

	public static final String SOURCE_PATH = "ReaderFaucet.SourcePath"; //$NON-NLS-1$
	public static final String CHARSET = "ReaderFaucet.Charset"; //$NON-NLS-1$

	protected static String[] charsetValues;

	static {
		// set up descriptors
		Map<String, Charset> charsets = Charset.availableCharsets();
		// Charset names are taken in the map's key order. A position in this array is the integer
		// the combo box reads and writes, so the order must not change after the class loads.
		charsetValues = new String[charsets.size()];
		charsetValues = charsets.keySet().toArray(charsetValues);

		descriptors = new IPropertyDescriptor[] {
				new FileChooserPropertyDescriptor(SOURCE_PATH,
						Messages.ReaderFaucet_SourcePathPropertyDescription),
				new ComboBoxPropertyDescriptor(CHARSET, Messages.ReaderFaucet_CharsetPropertyDescription,
						charsetValues)
		};

		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getId().equals(SOURCE_PATH)) {
				((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
					@Override
					public String isValid(Object val) {
						// FIXME validate input
						return null;
					}
				});
			} else if (descriptors[i].getId().equals(CHARSET)) {
				((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
					@Override
					public String isValid(Object val) {
						// FIXME validate input
						return null;
					}
				});
			}
		}
	}

	protected String sourcePath = ""; //$NON-NLS-1$
	/**
	 * Kept as a charset name; getCharsetValue must find it in charsetValues, or property access
	 * throws.
	 */
	protected String charset = Charset.defaultCharset().displayName();

	/**
	 * Runtime counterpart: created by setUpExecution and reused by getExecutionRepresentation.
	 */
	protected com.selmevia.dist.proc.faucet.ReaderFaucet representation;


	@Override
	public ModelElement deepCopy() {
		ReaderFaucet retVal = new ReaderFaucet();
		retVal.sourcePath = sourcePath;
		retVal.charset = charset;
		// A connection is copied only when it has a sink, and the copy is attached to the same
		// sink object, not to a copy of it. representation is left null, so the copy builds its
		// own runtime object.
		if (connection != null && connection.getSink() != null) {
			retVal.connection = (Connection) connection.deepCopy();
			retVal.connection.connect(retVal, connection.getSink());
		}
		return retVal;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		List<IPropertyDescriptor> superList = 
				new ArrayList<IPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
		// Superclass descriptors come first, then this class's two, so three inherited entries
		// give a result of five.
		superList.addAll(Arrays.asList(descriptors));
		IPropertyDescriptor[] retVal = new IPropertyDescriptor[superList.size()];
		int counter = 0;
		for (IPropertyDescriptor pd : superList) {
			retVal[counter++] = pd;
		}
		return retVal;
	}

	/**
	 * Linear search for a charset name's combo index. A name that is not in charsetValues, for
	 * example one restored from a memento, raises a RuntimeException.
	 */
	private int getCharsetValue(String name) {
		for (int i = 0; i < charsetValues.length; i++) {
			if (charsetValues[i].equals(name)) {
				return i;
			}
		}

		throw new RuntimeException("Unknown charset."); //$NON-NLS-1$
	}

	@Override
	public Object getPropertyValue(Object propertyId) {
		if (SOURCE_PATH.equals(propertyId)) {
			return sourcePath;
		} else if (CHARSET.equals(propertyId)) {
			// Returns an Integer index rather than the name, because the combo-box descriptor
			// edits by index.
			return getCharsetValue(charset);
		} else {
			return super.getPropertyValue(propertyId);
		}
	}

	@Override
	public void setPropertyValue(Object propertyId, Object value) {
		if (SOURCE_PATH.equals(propertyId)) {
			String oldValue = sourcePath;
			sourcePath = (String) value;
			firePropertyChange(SOURCE_PATH, oldValue, value);
		} else if (CHARSET.equals(propertyId)) {
			int oldValue = getCharsetValue(charset);
			// value is a combo index, so 0 selects the first name in charsetValues. The change
			// event reports the old and new indexes, not names.
			charset = charsetValues[((Integer) value).intValue()];
			firePropertyChange(CHARSET, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	@Override
	public boolean supportsOutput(ContentType contentType) {
		switch (contentType) {
		case CharStream:
			return true;

		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("ReaderFaucet[") //$NON-NLS-1$
				.append(sourcePath).append(",").append(charset).append("]") //$NON-NLS-1$ //$NON-NLS-2$
				.toString();
	}


	@Override
	public void setUpExecution() {
		this.representation = new com.selmevia.dist.proc.faucet.ReaderFaucet(
				UUID.randomUUID().toString(), this.sourcePath, this.charset);
		// Expects a connection with a sink. The sink is set up before its representation is
		// fetched, so the hookup receives the sink's newly built runtime object.
		ModelElement sink = (ModelElement) this.getSinkConnection().getSink();
		sink.setUpExecution();
		ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
		this.representation.hookupSink(sinkRepresentation);
	}

	@Override
	public Object getExecutionRepresentation() {
		// Builds only on the first call. A later direct call to setUpExecution replaces the object
		// with one that has a new random id.
		if (this.representation == null) {
			setUpExecution();
		}
		return this.representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		// This class's keys are written before the superclass state; hydrate reads them back in
		// the same order.
		memento.putString(TAG_SOURCE_PATH, this.sourcePath);
		memento.putString(TAG_CHARSET, this.charset);
		super.dehydrate(memento);
	}

	@Override
	public void hydrate(IMemento memento) {
		this.sourcePath = memento.getString(TAG_SOURCE_PATH);
		this.charset = memento.getString(TAG_CHARSET);
		super.hydrate(memento);
	}

	@Override
	public List<ValidationError> validate() {
		File f = new File(this.sourcePath);
		// A missing or unreadable path yields one error whose message ends with the path;
		// otherwise the list is empty.
		if (!f.canRead()) {
			return Collections.singletonList(new ValidationError(this,
					Messages.ReaderFaucet_SourcePathValidationMessage + this.sourcePath));
		} else {
			return Collections.emptyList();
		}
	}
}
