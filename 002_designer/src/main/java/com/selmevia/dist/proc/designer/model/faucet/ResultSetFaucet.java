/*
 * Holds the data source name and query of a result-set source and shows them as two text
 * properties after the superclass's properties. dehydrate and hydrate save and restore both values
 * under fixed memento keys. On execution it builds a runtime faucet with a fresh random id and
 * hooks it to the execution representation of its connected sink. That runtime faucet is cached in
 * representation, and all instances share one static descriptor array.
 */
package com.selmevia.dist.proc.designer.model.faucet;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.Faucet;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Designer element for a result-set source: a query run on a named data source. Its only output
 * content type is ResultSet.
 */
public class ResultSetFaucet extends Faucet {

	/**
	 * Memento keys written by dehydrate and read back by hydrate, so renaming one stops saved
	 * designs from loading that value.
	 */
	public static final String TAG_DATA_SOURCE_NAME = "dataSourceName";
	public static final String TAG_QUERY = "query";

	private static IPropertyDescriptor[] descriptors;

	/**
	 * Property ids shared by the descriptors and by the getPropertyValue and setPropertyValue
	 * dispatch, so each pair must stay the same.
	 */
	public static final String DATA_SOURCE_NAME = "ResultSetFaucet.DataSourceName"; //$NON-NLS-1$
	public static final String QUERY = "ResultSetFaucet.Query"; //$NON-NLS-1$

	static {
		// set up descriptors
		descriptors = new IPropertyDescriptor[] {
				new TextPropertyDescriptor(DATA_SOURCE_NAME,
						Messages.ResultSetFaucet_DataSourceNamePropertyDescription),
				new TextPropertyDescriptor(QUERY, Messages.ResultSetFaucet_QueryPropertyDescription)
		};

		// Gives each descriptor a validator that accepts any text.
		for (int i = 0; i < descriptors.length; i++) {
			((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
				@Override
				public String isValid(Object val) {
					// A null result tells JFace the value is valid.
					return null;
				}
			});
		}
	}

	/**
	 * New elements start empty, but hydrate can replace these with null when a memento lacks a
	 * key, since IMemento.getString returns null then.
	 */
	protected String dataSourceName = ""; //$NON-NLS-1$
	protected String query = ""; //$NON-NLS-1$

	/**
	 * Stays null until setUpExecution first runs.
	 */
	protected com.selmevia.dist.proc.faucet.ResultSetFaucet representation;

	@Override
	public ModelElement deepCopy() {
		ResultSetFaucet retVal = new ResultSetFaucet();
		retVal.dataSourceName = dataSourceName;
		retVal.query = query;
		// The copy links to the same sink, not to a copy of it.
		if (connection != null && connection.getSink() != null) {
			retVal.connection = (Connection) connection.deepCopy();
			retVal.connection.connect(retVal, connection.getSink());
		}
		return retVal;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Copies into a new ArrayList because the list from Arrays.asList has a fixed size, and
		// the superclass descriptors stay first.
		List<IPropertyDescriptor> superList =
				new ArrayList<IPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
		superList.addAll(Arrays.asList(descriptors));
		return superList.toArray(new IPropertyDescriptor[superList.size()]);
	}

	@Override
	public Object getPropertyValue(Object propertyId) {
		if (DATA_SOURCE_NAME.equals(propertyId)) {
			return dataSourceName;
		} else if (QUERY.equals(propertyId)) {
			return query;
		} else {
			return super.getPropertyValue(propertyId);
		}
	}

	@Override
	public void setPropertyValue(Object propertyId, Object value) {
		if (DATA_SOURCE_NAME.equals(propertyId)) {
			String oldValue = dataSourceName;
			// The value must be a String or the cast throws. The field is changed before the event
			// fires, so listeners read the new value.
			dataSourceName = (String) value;
			firePropertyChange(DATA_SOURCE_NAME, oldValue, value);
		} else if (QUERY.equals(propertyId)) {
			String oldValue = query;
			query = (String) value;
			firePropertyChange(QUERY, oldValue, value);
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	@Override
	public boolean supportsOutput(ContentType contentType) {
		// Only ResultSet returns true, so a ByteStream or CharStream target is refused.
		switch (contentType) {
		case ResultSet:
			return true;

		default:
			return false;
		}
	}

	@Override
	public String toString() {
		// For example, data source ds and query q give "ResultSetFaucet[ds,q]".
		return new StringBuilder("ResultSetFaucet[") //$NON-NLS-1$
				.append(dataSourceName).append(",").append(query).append("]") //$NON-NLS-1$ //$NON-NLS-2$
				.toString();
	}

	@Override
	public void setUpExecution() {
		// Each call replaces any earlier runtime faucet with a new one that has a new random id.
		this.representation = new com.selmevia.dist.proc.faucet.ResultSetFaucet(
				UUID.randomUUID().toString(), this.dataSourceName, this.query);
		// The sink is set up before hookup so that its execution representation exists.
		ModelElement sink = (ModelElement) this.getSinkConnection().getSink();
		sink.setUpExecution();
		ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
		this.representation.hookupSink(sinkRepresentation);
	}

	@Override
	public Object getExecutionRepresentation() {
		// Built on first use and reused until setUpExecution runs again.
		if (this.representation == null) {
			setUpExecution();
		}
		return this.representation;
	}

	@Override
	public void dehydrate(IMemento memento) {
		memento.putString(TAG_DATA_SOURCE_NAME, this.dataSourceName);
		memento.putString(TAG_QUERY, this.query);
		// This class's values are written before the superclass state, and hydrate reads them back
		// in the same order.
		super.dehydrate(memento);
	}

	@Override
	public void hydrate(IMemento memento) {
		this.dataSourceName = memento.getString(TAG_DATA_SOURCE_NAME);
		this.query = memento.getString(TAG_QUERY);
		super.hydrate(memento);
	}

	/**
	 * The data source is only known to the runtime, so nothing is checked here.
	 */
	@Override
	public List<ValidationError> validate() {
		return Collections.emptyList();
	}
}
