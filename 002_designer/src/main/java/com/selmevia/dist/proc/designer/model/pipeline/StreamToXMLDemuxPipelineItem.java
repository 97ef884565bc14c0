/*
 * Models a designer pipeline item that turns a byte stream into XML through a user-supplied script
 * run by a javax.script engine, and builds the matching runtime item. The static block scans the
 * installed engines once per class load and keeps only Invocable ones; their language names feed
 * both the engine combo box and the default engine of new items. The property sheet reads and
 * writes the script path and an engine index through getPropertyValue and setPropertyValue, and
 * mementos store both as strings. validate evaluates the script file and test-calls its two
 * required functions, while execution setup needs a sink connection because the runtime item is
 * built around the sink's template.
 */
package com.selmevia.dist.proc.designer.model.pipeline;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.IDemuxFaucet;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.PipelineItem;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.properties.FileChooserPropertyDescriptor;
import com.selmevia.dist.proc.designer.utils.DevNullContentHandler;
import com.selmevia.dist.proc.model.ISinkTemplate;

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
 * A scripted stream to XML demuxer (XMLizer).
 *
 */
public class StreamToXMLDemuxPipelineItem extends PipelineItem implements IDemuxFaucet {
    /**
     * Memento key for the script path; hydrate reads back the same key that dehydrate writes.
     */
    public static final String TAG_SCRIPT = "script"; //$NON-NLS-1$

    public static final String TAG_ENGINE_NAME = "engineName"; //$NON-NLS-1$

    /**
     * Shared by every instance and filled in the static block after engineNameValues, because the
     * combo box descriptor takes that array as its list of choices.
     */
    private static IPropertyDescriptor[] descriptors;

    public static final String SCRIPT = "StreamToXMLDemux.Script"; //$NON-NLS-1$

    public static final String ENGINE_NAME = "StreamToXMLDemux.EngineName"; //$NON-NLS-1$

    /**
     * Language names of the Invocable engines, in the order the ScriptEngineManager lists their
     * factories; the combo box and getEngineNameValue both treat a name's position here as its
     * index.
     */
    protected static String[] engineNameValues;
    static {
        List<String> engineNames = new ArrayList<String>();
        ScriptEngineManager mgr = new ScriptEngineManager();
        List<ScriptEngineFactory> factories = mgr.getEngineFactories();
        for (ScriptEngineFactory factory : factories) {
            // only engines supporting the Invocable interface can be used
            if (factory.getScriptEngine() instanceof Invocable) {
                // The test above builds an engine from each factory, so every installed engine is
                // created once while this class loads.
                engineNames.add(factory.getLanguageName());
            }
        }
        // Copying through a sized array keeps the element type String[]; with no Invocable engine
        // the array is empty and the combo box offers no choices.
        engineNameValues = new String[engineNames.size()];
        engineNameValues = engineNames.toArray(engineNameValues);

        descriptors = new IPropertyDescriptor[] {
                new FileChooserPropertyDescriptor(SCRIPT,
                        Messages.StreamToXMLDemuxPipelineItem_ScriptPropertyDescription),
                new ComboBoxPropertyDescriptor(ENGINE_NAME,
                        Messages.StreamToXMLDemuxPipelineItem_ScriptEnginePropertyDescription, engineNameValues) };

        // TODO helper to implement common validators. For example, in this case, we only have validation that is hard
        // to do.
        for (int i = 0; i < descriptors.length; i++) {
            // Both validators accept every value by returning null, so nothing is checked while
            // editing; script and engine are examined only in validate.
            if (descriptors[i].getId().equals(SCRIPT)) {
                ((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
                    public String isValid(Object value) {
                        return null;
                    }
                });
            } else if (descriptors[i].getId().equals(ENGINE_NAME)) {
                ((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
                    public String isValid(Object value) {
                        return null;
                    }
                });
            }
        }
    }

    /**
     * New items default to the first Invocable engine found. With none installed the name is
     * empty, which validate reports as an evaluation error.
     */
    protected String scriptEngineName = (engineNameValues.length == 0) ? "" : engineNameValues[0]; //$NON-NLS-1$

    /**
     * Path of the script file, not the script text: validate opens it with a FileReader and
     * setUpExecution hands the same string to the runtime item.
     */
    protected String script = ""; //$NON-NLS-1$

    /**
     * Runtime item, null until getExecutionRepresentation or setUpExecution builds it.
     */
    protected com.selmevia.dist.proc.pipeline.script.StreamToXMLDemuxPipelineItem representation;

    public StreamToXMLDemuxPipelineItem() {
    }

    @Override
    public ModelElement deepCopy() {
        // Copies only the engine name and script path; no sink connection and no runtime item are
        // copied, so the copy builds its own runtime item on first request.
        StreamToXMLDemuxPipelineItem retVal = new StreamToXMLDemuxPipelineItem();
        retVal.scriptEngineName = this.scriptEngineName;
        retVal.script = this.script;
        return retVal;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Inherited descriptors come first and this class's two are appended after them; a new
        // array is built on every call.
        List<IPropertyDescriptor> superList = new ArrayList<IPropertyDescriptor>(Arrays.asList(super
                .getPropertyDescriptors()));
        superList.addAll(Arrays.asList(descriptors));
        IPropertyDescriptor[] retVal = new IPropertyDescriptor[superList.size()];
        int counter = 0;
        for (IPropertyDescriptor pd : superList) {
            retVal[counter++] = pd;
        }
        return retVal;
    }

    /**
     * Maps an engine name to its position in engineNameValues, the form the combo box uses. A name
     * not in the list, such as a hydrated name of an engine not installed here or the empty
     * default when no engine was found, throws a RuntimeException.
     */
    private int getEngineNameValue(String name) {
        for (int i = 0; i < engineNameValues.length; i++) {
            if (engineNameValues[i].equals(name)) {
                return i;
            }
        }
        throw new RuntimeException("Unknown target type."); //$NON-NLS-1$
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
        // TODO this looks a lot like a massive cut-and-paste. Do we want to perhaps open some helpers?
        if (SCRIPT.equals(propertyId)) {
            return this.script;
        } else if (ENGINE_NAME.equals(propertyId)) {
            // The combo box works with an Integer index, so the stored name is translated; with
            // engineNameValues = {"a", "b"} and scriptEngineName "b" this returns 1.
            return this.getEngineNameValue(this.scriptEngineName);
        }
        return super.getPropertyValue(propertyId);
    }

    @Override
    public void setPropertyValue(Object propertyId, Object value) {
        if (SCRIPT.equals(propertyId)) {
            String oldValue = this.script;
            this.script = (String) value;
            firePropertyChange(SCRIPT, oldValue, value);
        } else if (ENGINE_NAME.equals(propertyId)) {
            // The old index is taken before the field changes, so both values in the event are
            // indices, matching what getPropertyValue returns.
            int oldValue = this.getEngineNameValue(this.scriptEngineName);
            // value must be an Integer within the bounds of engineNameValues; it is turned back
            // into a name so that mementos and the runtime item keep the name, not the index.
            this.scriptEngineName = engineNameValues[((Integer) value).intValue()];
            firePropertyChange(ENGINE_NAME, oldValue, value);
        } else {
            super.setPropertyValue(propertyId, value);
        }
    }

    /**
     * Accepts only raw bytes in and, below, only XML out, which makes this item the bridge from
     * byte streams into XML items.
     */
    public boolean supportsInput(ContentType contentType) {
        switch (contentType) {
        case ByteStream:
            return true;
        default:
            return false;
        }
    }

    public boolean supportsOutput(ContentType contentType) {
        switch (contentType) {
        case XML:
            return true;
        default:
            return false;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("StreamToXMLDemux[").append(scriptEngineName).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void setUpExecution() {
        // Requires a sink connection; the sink is set up first because its execution
        // representation must exist before it can be used as the template.
        ModelElement sinkElement = (ModelElement) this.getSinkConnection().getSink();
        sinkElement.setUpExecution();
        ISinkTemplate template = (ISinkTemplate) sinkElement.getExecutionRepresentation();
        // Each setup gives the runtime item a fresh random UUID as its id.
        this.representation = new com.selmevia.dist.proc.pipeline.script.StreamToXMLDemuxPipelineItem(UUID.randomUUID()
                .toString(), template, this.scriptEngineName, this.script);
        this.representation.hookupSink(template);
    }

    @Override
    public Object getExecutionRepresentation() {
        // Built once; setPropertyValue never resets representation, so the cached runtime item
        // keeps the values it was built with.
        if (this.representation == null) {
            this.setUpExecution();
        }
        return this.representation;
    }

    @Override
    public void dehydrate(IMemento memento) {
        memento.putString(TAG_SCRIPT, this.script);
        memento.putString(TAG_ENGINE_NAME, this.scriptEngineName);
        super.dehydrate(memento);
    }

    @Override
    public void hydrate(IMemento memento) {
        // Restores the two strings dehydrate wrote under the same keys, before the parent restores
        // its own state.
        this.script = memento.getString(TAG_SCRIPT);
        this.scriptEngineName = memento.getString(TAG_ENGINE_NAME);
        super.hydrate(memento);
    }

    @Override
    public List<ValidationError> validate() {
        // Looks the engine up afresh by the stored name. If none matches, engine is null, and the
        // eval call below then throws inside the first try, so the result is an evaluation error,
        // not an exception escaping validate.
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName(this.scriptEngineName);
        Invocable invocableEngine = (Invocable) engine;

        // Opening the file and evaluating it share one handler, so a missing file and a script
        // error both produce the evaluation message, filled with the path and the exception text.
        try (FileReader scriptReader = new FileReader(this.script)) {
            engine.eval(scriptReader);
        } catch (Exception e) {
            // This might mean there was an exception from the script engine or something went awry with reading the
            // file.
            return Collections.singletonList(new ValidationError(this, MessageFormat.format(
                    Messages.StreamToXMLDemuxPipelineItem_ScriptEvaluationError, this.script, e.getMessage())));
        }

        // try invoking the transformBuffer function with dummy values in order to check the validity of the script
        try {
            // Called with an empty byte array, two zeros and a handler that discards every event;
            // only whether the call fails matters, and its return value is ignored.
            invocableEngine.invokeFunction("transformBuffer", new byte[0], 0, 0, new DevNullContentHandler()); //$NON-NLS-1$
        } catch (Throwable t) {
            return Collections.singletonList(new ValidationError(this, MessageFormat.format(
                    Messages.StreamToXMLDemuxPipelineItem_ScriptInvocationError1, t.getMessage())));
        }

        try {
            // shouldChangePipeline must be callable with no arguments. Each check returns at its
            // first failure, so the list holds at most one error, and an empty list means all
            // three steps passed.
            invocableEngine.invokeFunction("shouldChangePipeline"); //$NON-NLS-1$
        } catch (Throwable t) {
            return Collections.singletonList(new ValidationError(this, MessageFormat.format(
                    Messages.StreamToXMLDemuxPipelineItem_ScriptInvocationError2, t.getMessage())));
        }

        return Collections.emptyList();
    }
}
