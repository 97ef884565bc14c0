/*
 * Models a designer source element that reads a file and emits XML; its one editable property is
 * the source path. The path is edited in the property sheet, persisted under the "source" memento
 * key, and checked for readability by validate. setUpExecution creates the runtime XMLFaucet with
 * a random id, prepares the connected sink first and hooks that sink's runtime object onto it;
 * getExecutionRepresentation triggers this on first use.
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

public class XMLFaucet extends Faucet {

	public static final String TAG_SOURCE_PATH = "source";

	private static IPropertyDescriptor[] descriptors;

	public static final String SOURCE_PATH = "XMLFaucet.SourcePath"; //$NON-NLS-1$


	static {
		// set up descriptors
		descriptors = new IPropertyDescriptor[] {
				new FileChooserPropertyDescriptor(SOURCE_PATH,
						Messages.XMLFaucet_SourcePathPropertyDescription)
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
	 * Runtime counterpart: set by setUpExecution and returned by getExecutionRepresentation.
	 */
	protected com.selmevia.dist.proc.faucet.XMLFaucet representation;


	@Override
	public ModelElement deepCopy() {
		XMLFaucet retVal = new XMLFaucet();
		retVal.sourcePath = sourcePath;
		// The connection is duplicated only if it has a sink, and the duplicate points at the same
		// sink object. The new element's representation stays null until it is first needed.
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
		// Inherited descriptors are listed before this class's path descriptor, so two inherited
		// entries give three in total.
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
			// Listeners receive the previous and new path strings.
			firePropertyChange(SOURCE_PATH, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	@Override
	public boolean supportsOutput(ContentType contentType) {
		switch (contentType) {
		// XML is the only output type this source offers; all others return false.
		case XML:
			return true;

		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("XMLFaucet[") //$NON-NLS-1$
				.append(sourcePath).append("]").toString(); //$NON-NLS-1$
	}


	@Override
	public void setUpExecution() {
		this.representation = new com.selmevia.dist.proc.faucet.XMLFaucet(
				UUID.randomUUID().toString(), this.sourcePath);
		// Requires a connection with a sink. Preparing the sink first ensures
		// getExecutionRepresentation returns its newly built runtime object.
		ModelElement sink = (ModelElement) this.getSinkConnection().getSink();
		sink.setUpExecution();
		ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
		this.representation.hookupSink(sinkRepresentation);
	}

	@Override
	public Object getExecutionRepresentation() {
		// Creates the runtime object on the first call only. Calling setUpExecution again swaps in
		// a new one with a fresh random id.
		if (this.representation == null) {
			setUpExecution();
		}
		return this.representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		// This class's key is written ahead of the superclass state, the same order hydrate reads
		// it.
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
		// If the file cannot be read, the result is one error whose message ends with the path;
		// otherwise it is an empty list.
		if (!f.canRead()) {
			return Collections.singletonList(new ValidationError(this,
					Messages.XMLFaucet_SourcePathValidationMessage + this.sourcePath));
		} else {
			return Collections.emptyList();
		}
	}
}
