/*
 * Holds the settings of a character-stream pipeline step: a script file path and a script engine
 * language name. It exposes them to the properties view, the memento and validation. A static
 * block lists the Invocable engines once per class; the combo editor shows that list, and the
 * engine property travels as an index into it. setUpExecution first prepares the downstream sink,
 * then builds the runtime reader-to-writer script item and hooks the sink into it, and
 * getExecutionRepresentation builds it on first request. validate evaluates the script file and
 * calls its transformBuffer function.
 */
package com.selmevia.dist.proc.designer.model.pipeline;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.PipelineItem;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.properties.FileChooserPropertyDescriptor;
import com.selmevia.dist.proc.model.ISink;

import java.io.FileReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Designer item that transforms a character stream through a user script.
 * The script property holds a file path. The engine is chosen by language name.
 * Builds a {@link com.selmevia.dist.proc.pipeline.script.ReaderToWriterPipelineItem}.
 */
public class CharTransformingPipelineItem extends PipelineItem {

	public static final String TAG_SCRIPT="script"; //$NON-NLS-1$
	public static final String TAG_ENGINE_NAME="engineName"; //$NON-NLS-1$

	private static IPropertyDescriptor [] descriptors;
	public static final String SCRIPT = "CharTransforming.Script"; //$NON-NLS-1$
	public static final String ENGINE_NAME = "CharTransforming.EngineName"; //$NON-NLS-1$

	protected static String [] engineNameValues;

	static {
		// Only Invocable engines are listed, because validation and execution call the script's
		// functions.
		final List<String> engineNames = new ArrayList<String>();
		// Every factory creates one engine just for the Invocable test, so engines whose instances
		// lack Invocable never appear in the combo.
		final ScriptEngineManager mgr = new ScriptEngineManager();
		for (final ScriptEngineFactory factory : mgr.getEngineFactories()) {
			if (factory.getScriptEngine() instanceof Invocable) {
				// The language name is what the item stores, and what validate and the runtime
				// item later receive as the engine name.
				engineNames.add(factory.getLanguageName());
			}
		}
		// The array order fixes the combo indexes: index i in the properties view means
		// engineNameValues[i].
		engineNameValues = engineNames.toArray(new String[engineNames.size()]);

		// Shared by every instance; getPropertyDescriptors appends them after the superclass
		// descriptors.
		descriptors = new IPropertyDescriptor[] {
				new FileChooserPropertyDescriptor(SCRIPT, Messages.CharTransformingPipelineItem_ScriptPropertyDescription),
				new ComboBoxPropertyDescriptor(ENGINE_NAME, Messages.CharTransformingPipelineItem_ScriptEnginePropertyDescription, engineNameValues)
		};
		// Each validator returns null, so the cell editors accept any entry and checking is left
		// to validate.
		for (int i=0; i<descriptors.length; i++) {
			((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
				public String isValid(final Object value) {
					return null;
				}
			});
		}
	}

	/**
	 * New items default to the first Invocable engine found. With none installed the name is
	 * empty, which validate reports as an evaluation error.
	 */
	protected String scriptEngineName = (engineNameValues.length == 0) ? "" : engineNameValues[0]; //$NON-NLS-1$

	/**
	 * File path of the script; while empty, validate reports an evaluation error because
	 * FileReader cannot open it.
	 */
	protected String script = ""; //$NON-NLS-1$

	/**
	 * Null until setUpExecution runs; deepCopy leaves the copy's null so the copy builds its own.
	 */
	protected com.selmevia.dist.proc.pipeline.script.ReaderToWriterPipelineItem representation;

	/**
	 * Only the engine name and script path are carried over into the new item.
	 */
	public ModelElement deepCopy() {
		final CharTransformingPipelineItem retVal = new CharTransformingPipelineItem();
		retVal.scriptEngineName = this.scriptEngineName;
		retVal.script = this.script;
		return retVal;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		final List<IPropertyDescriptor> superList = new ArrayList<IPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
		superList.addAll(Arrays.asList(descriptors));
		return superList.toArray(new IPropertyDescriptor[superList.size()]);
	}

	/**
	 * Linear search from name to combo index; a name not in the list, such as one loaded from a
	 * memento where that engine is not installed, throws RuntimeException.
	 */
	private int getEngineNameValue(final String name) {
		for (int i=0; i<engineNameValues.length; i++) {
			if (engineNameValues[i].equals(name)) {
				return i;
			}
		}
		throw new RuntimeException("Unknown target type."); //$NON-NLS-1$
	}

	/**
	 * The engine property is answered as an Integer index, the form ComboBoxPropertyDescriptor's
	 * editor works with.
	 */
	public Object getPropertyValue(final Object propertyId) {
		if (SCRIPT.equals(propertyId)) {
			return this.script;
		}
		else if (ENGINE_NAME.equals(propertyId)) {
			return getEngineNameValue(this.scriptEngineName);
		}
		else {
			return super.getPropertyValue(propertyId);
		}
	}

	public void setPropertyValue(final Object propertyId, final Object value) {
		if (SCRIPT.equals(propertyId)) {
			final Object oldValue = this.script;
			this.script = (String)value;
			firePropertyChange(SCRIPT, oldValue, value);
		}
		else if (ENGINE_NAME.equals(propertyId)) {
			// The value is a combo index within engineNameValues; the event carries indexes.
			final int oldValue = getEngineNameValue(this.scriptEngineName);
			// An index outside engineNameValues throws ArrayIndexOutOfBoundsException before the
			// name changes or any event fires.
			this.scriptEngineName = engineNameValues[((Integer)value).intValue()];
			firePropertyChange(ENGINE_NAME, oldValue, value);
		}
		else {
			super.setPropertyValue(propertyId, value);
		}
	}

	/**
	 * Only CharStream is accepted; every other ContentType falls to default and returns false.
	 */
	public boolean supportsInput(final ContentType contentType) {
		switch (contentType) {
		case CharStream:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Output matches input, so a chain of these items stays on character streams.
	 */
	public boolean supportsOutput(final ContentType contentType) {
		switch (contentType) {
		case CharStream:
			return true;
		default:
			return false;
		}
	}

	/**
	 * With engine name "python" this yields "CharTransforming[python]".
	 */
	public String toString() {
		return new StringBuilder("CharTransforming[").append(this.scriptEngineName).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The sink is set up first so that its execution representation exists.
	 */
	public void setUpExecution() {
		// Each call sets up the sink again and then builds a new runtime item, so repeated calls
		// replace the representation.
		final ModelElement sinkElement = (ModelElement) getSinkConnection().getSink();
		sinkElement.setUpExecution();
		final ISink sink = (ISink) sinkElement.getExecutionRepresentation();
		// The runtime item gets a new random id each time it is built, not the designer step's id.
		this.representation = new com.selmevia.dist.proc.pipeline.script.ReaderToWriterPipelineItem(UUID.randomUUID().toString(), this.scriptEngineName, this.script);
		this.representation.hookupSink(sink);
	}

	/**
	 * The first request builds through setUpExecution; later requests return the same object until
	 * setUpExecution runs again.
	 */
	public Object getExecutionRepresentation() {
		if (this.representation == null) {
			setUpExecution();
		}
		return this.representation;
	}

	/**
	 * Own keys are written before the superclass's.
	 */
	public void dehydrate(final IMemento memento) {
		memento.putString(TAG_SCRIPT, this.script);
		memento.putString(TAG_ENGINE_NAME, this.scriptEngineName);
		super.dehydrate(memento);
	}

	public void hydrate(final IMemento memento) {
		// IMemento.getString returns null for a missing key, so an item loaded without these keys
		// holds null instead of its defaults.
		this.script = memento.getString(TAG_SCRIPT);
		this.scriptEngineName = memento.getString(TAG_ENGINE_NAME);
		super.hydrate(memento);
	}

	/**
	 * Evaluates the script file, then runs transformBuffer once on dummy arguments.
	 * Reports only the first step that fails.
	 */
	public List<ValidationError> validate() {
		// A new manager and engine per call, so definitions from an earlier validation do not
		// carry over.
		final ScriptEngineManager mgr = new ScriptEngineManager();
		final ScriptEngine engine = mgr.getEngineByName(this.scriptEngineName);
		// Casting null is allowed, so an unknown engine name still reaches the try below.
		final Invocable invocableEngine = (Invocable)engine;
		try (FileReader scriptReader = new FileReader(this.script)) {
			// An unknown engine name leaves engine null; that is reported as an evaluation error.
			engine.eval(scriptReader);
		}
		catch (final Exception e) {
			return Collections.singletonList(new ValidationError(this, MessageFormat.format(Messages.CharTransformingPipelineItem_ScriptEvaluationError, this.script, e.getMessage())));
		}
		try {
			// Called with an empty char array, offset 0 and length 0; any Throwable, including a
			// missing function, becomes the invocation error.
			invocableEngine.invokeFunction("transformBuffer", new char[0], 0, 0); //$NON-NLS-1$
		}
		catch (final Throwable t) {
			return Collections.singletonList(new ValidationError(this, MessageFormat.format(Messages.CharTransformingPipelineItem_ScriptInvocationError, t.getMessage())));
		}
		// An empty list means both the evaluation and the trial call succeeded.
		return Collections.emptyList();
	}

}
