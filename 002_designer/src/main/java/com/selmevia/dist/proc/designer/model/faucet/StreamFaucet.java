/*
 * Models a designer source element that reads a file and emits a byte stream; its only editable
 * property is the source path. The path is edited through the property sheet, saved and restored
 * under the "source" memento key, and checked for readability by validate. setUpExecution builds
 * the runtime StreamFaucet with a random id, sets up the connected sink first and hooks the sink's
 * runtime object onto it; getExecutionRepresentation runs this lazily.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class StreamFaucet extends Faucet {

	public static final String TAG_SOURCE_PATH = "source";

	private static IPropertyDescriptor[] descriptors;

	public static final String SOURCE_PATH = "StreamFaucet.SourcePath"; //$NON-NLS-1$


	static {
		// set up descriptors
		descriptors = new IPropertyDescriptor[] {
				new FileChooserPropertyDescriptor(SOURCE_PATH,
						Messages.StreamFaucet_SourcePathPropertyDescription)
		};

		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getId().equals(SOURCE_PATH)) {
				((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
					@Override
					public String isValid(Object val) {
						// FIXME validate source path
						return null;
					}
				});
			}
		}
	}

	protected String sourcePath = ""; //$NON-NLS-1$

	/**
	 * Runtime counterpart: created by setUpExecution and reused by getExecutionRepresentation.
	 */
	protected com.selmevia.dist.proc.faucet.StreamFaucet representation;


	@Override
	public ModelElement deepCopy() {
		StreamFaucet retVal = new StreamFaucet();
		retVal.sourcePath = sourcePath;
		// Copies the connection only when it has a sink and reattaches it to the same sink. The
		// copy's representation starts null, so it builds its own at run time.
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
		// Superclass entries come first, then the single source-path entry, so three inherited
		// descriptors give four.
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
		if (SOURCE_PATH.equals(propertyId)) {
			return sourcePath;
		} else {
			return super.getPropertyValue(propertyId);
		}
	}

	@Override
	public void setPropertyValue(Object propertyId, Object value) {
		if (SOURCE_PATH.equals(propertyId)) {
			String oldValue = sourcePath;
			sourcePath = (String) value;
			// The change event carries the old and new path strings.
			firePropertyChange(SOURCE_PATH, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	@Override
	public boolean supportsOutput(ContentType contentType) {
		switch (contentType) {
		// Only ByteStream output is accepted; every other content type returns false.
		case ByteStream:
			return true;

		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("StreamFaucet[") //$NON-NLS-1$
				.append(sourcePath).append("]").toString(); //$NON-NLS-1$
	}


	@Override
	public void setUpExecution() {
		this.representation = new com.selmevia.dist.proc.faucet.StreamFaucet(
				UUID.randomUUID().toString(), this.sourcePath);
		// Needs a connection with a sink. The sink is prepared before its runtime object is
		// fetched and hooked onto this one.
		ModelElement sink = (ModelElement) this.getSinkConnection().getSink();
		sink.setUpExecution();
		ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
		this.representation.hookupSink(sinkRepresentation);
	}

	@Override
	public Object getExecutionRepresentation() {
		// Builds only once. A direct call to setUpExecution replaces the object with one that has
		// a new random id.
		if (this.representation == null) {
			setUpExecution();
		}
		return this.representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		// The path is written before the superclass state, matching the read order in hydrate.
		memento.putString(TAG_SOURCE_PATH, this.sourcePath);
		super.dehydrate(memento);
	}

	@Override
	public void hydrate(IMemento memento) {
		this.sourcePath = memento.getString(TAG_SOURCE_PATH);
		super.hydrate(memento);
	}

	@Override
	public List<ValidationError> validate() {
		File f = new File(this.sourcePath);
		// An unreadable or missing file yields a single error that names the path; a readable one
		// yields an empty list.
		if (!f.canRead()) {
			return Collections.singletonList(new ValidationError(this,
					Messages.StreamFaucet_SourcePathValidationMessage + this.sourcePath));
		} else {
			return Collections.emptyList();
		}
	}
}
