/*
 * Holds the ordered steps of a process and serves as the hub for editing, saving, checking and
 * running them. add and removeChild keep each step's parent set and fire STEP_ADDED_PROP or
 * STEP_REMOVED_PROP. dehydrate and hydrate turn the steps into an XML memento and back, relinking
 * connections by step id, and validate reports unlinked ends. Running needs a fixed order:
 * setUpExecution, or saveExecutionSetUpToStream which calls it, prepares the faucets and sets
 * hasBeenSetUp; execute then consumes and disposes every Sink child once.
 */
package com.selmevia.dist.proc.designer.model;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.utils.DesignerLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.jgroups.util.Streamable;

/**
 * A model of a process.
 */
public class Process extends ModelElement {
	
	public static final String TAG_PROCESS = "process";
	public static final String TAG_ID = "id";
	public static final String TAG_STEPS = "steps";
	public static final String TAG_STEP = "step";
	public static final String TAG_TYPE = "type";
	
	private static final Image IMAGE_ICON = createImage("icons/palette.png");
	private static final Image IMAGE_LARGE_ICON = createImage("icons/palette_large.png");
	
	public static final String STEP_ADDED_PROP = "Process.StepAdded";
	public static final String STEP_REMOVED_PROP = "Process.StepRemoved";
	
	/**
	 * Appended to the inherited descriptors by getPropertyDescriptors. The static block further
	 * down attaches a validator to the ID entry.
	 */
	private static IPropertyDescriptor[] descriptors = new IPropertyDescriptor[] { new PropertyDescriptor(Process.ID_PROP,
			Messages.Process_IDPropertyDescription) };

	public static final String ID_PROP = "Process.ID";
	
	protected List<ProcessStep> children;
	protected String id;
	/**
	 * Set to true only by setUpExecution, and it guards execute.
	 */
	protected boolean hasBeenSetUp = false;

	/**
	 * Constructs a new Process.
	 */
	public Process() {
		// Each instance gets a fresh random id; hydrate replaces it with the stored one.
		this.id = UUID.randomUUID().toString();
		children = new ArrayList<ProcessStep>();
	}

	/**
	 * Adds a child. Has no effect if the child is <code>null</code>.
	 * 
	 * @param child
	 *            the child to add
	 */
	public void add(ProcessStep child) {
		if (child != null && child instanceof ProcessStep) {
			if (children.add(child)) {
				child.setParent(this);
				firePropertyChange(STEP_ADDED_PROP, null, child);
			}
		}
	}
	
	/**
	 * Make a deep copy of the Process, copying the faucets and the
	 * children that have a faucet hooked up
	 */
	public ModelElement deepCopy() {
		// The copy has a new random id and takes only faucets, plus sinks and pipeline items that
		// have a faucet attached; other steps are dropped. Copies go straight into the list, so no
		// parent is set and no event fires.
		Process retVal = new Process();
		for (ModelElement child : children)
		{
			if (child instanceof Faucet)
				retVal.children.add((ProcessStep)child.deepCopy());
			else if (child instanceof Sink && child.getPropertyValue(Sink.FAUCET_PROP) != null)
			{
				retVal.children.add((ProcessStep)child.deepCopy());
			}
			else if (child instanceof PipelineItem && child.getPropertyValue(PipelineItem.FAUCET_PROP) != null)
			{
				retVal.children.add((ProcessStep)child.deepCopy());
			}
		}
		return retVal;
	}

	/**
	 * Returns a list of all children; never <code>null</code>.
	 * 
	 * @return a list of all children
	 */
	public List<ProcessStep> getChildren() {
		// Returns the live list, so changes made through it skip the parent updates and events of
		// add and removeChild.
		return children;
	}

	/**
	 * Returns the process's icon.
	 * 
	 * @return the process's icon
	 */
	public Image getIcon() {
		return IMAGE_ICON;
	}
	
	/**
	 * Returns the process's large icon.
	 * 
	 * @return the process's icon
	 */
	public Image getLargeIcon() {
		return IMAGE_LARGE_ICON;
	}

	/**
	 * Removes a child. Has no effect if the child is <code>null</code> or
	 * not a child of this process.
	 * 
	 * @param child
	 *            the child to remove
	 * @return <code>true</code> if the child was removed, <code>false</code> if
	 *         not
	 */
	public boolean removeChild(ProcessStep child) {
		if (child != null && child instanceof ProcessStep) {
			if (children.remove(child)) {
				child.setParent(null);
				firePropertyChange(STEP_REMOVED_PROP, null, child);
				return true;
			}
		}
		return false;
	}
	
    public IPropertyDescriptor[] getPropertyDescriptors() {
    	// Inherited descriptors come first, followed by this class's ID descriptor.
    	List<IPropertyDescriptor> superList = new ArrayList<IPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
    	superList.addAll(Arrays.asList(descriptors));
    	IPropertyDescriptor[] retVal = new IPropertyDescriptor[superList.size()];
    	int counter = 0;
    	for(IPropertyDescriptor pd : superList)
    	{
    		retVal[counter++] = pd;
    	}
        return retVal;
    }
    
    public Object getPropertyValue(Object propertyId) {
    	if (Process.ID_PROP.equals(propertyId))
    		return this.id;
    	return super.getPropertyValue(propertyId);
    }
    
    public void setPropertyValue(Object id, Object value) {
    	if (Process.ID_PROP.equals(id)) {
    		String oldValue = this.id;
    		// The value must be a String; any other type throws ClassCastException before the
    		// event fires.
    		this.id = (String)value;
    		firePropertyChange(ID_PROP, oldValue, value);
    	} else {
    		super.setPropertyValue(id, value);
    	}
    }
    
    static {
    	// Runs once when the class loads. The validator returns null, which a cell editor takes as
    	// valid.
    	for (int i = 0; i < descriptors.length; i++) {
    		if (descriptors[i].getId().equals(ID_PROP)) {
    			((PropertyDescriptor)descriptors[i]).setValidator(new ICellEditorValidator() {
					public String isValid(Object value) {
						// any ID is accepted
						return null;
					}
				});
    		}
    	}
    }
    
    /**
	 * Set up the execution of this process by preparing the faucets.
	 */
	@Override
	public void setUpExecution() {
		// need to set up the faucets so they are ready to execute
		for(ModelElement modelElement : children)
		{
			// Only children of type Faucet are prepared; other steps get no call here.
			if (modelElement instanceof Faucet)
				modelElement.setUpExecution();
		}
		
		hasBeenSetUp = true;
	}
	
	public void saveExecutionSetUpToStream(String path) throws IOException {
		// Calling setUpExecution here also sets hasBeenSetUp, so a later execute will run.
		setUpExecution();
		
		File f = new File(path);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		try {
			for(ModelElement modelElement : children)
			{
				if (modelElement instanceof Faucet)
				{
					// Each faucet's execution representation must be a Streamable. For each faucet
					// in list order, the file holds its class name written with writeUTF, followed
					// by the bytes its writeTo produces.
					Streamable s = (Streamable)modelElement.getExecutionRepresentation();
					out.writeUTF(s.getClass().getName());
					s.writeTo(out);
				}
			}
		} finally {
			out.close();
		}
	}
	
    @Override
    public Object getExecutionRepresentation() {
        return null;
    }
	
	/**
	 * Execute the process by consuming all of the sink items and then
	 * disposing the sinks.
	 */
	public void execute() {
		// Without a prior setUpExecution this does nothing. The finally block resets the flag and
		// disposes the sinks even if consume throws, so each setup allows one run.
		if (!hasBeenSetUp)
			return;
		
		try {
			// Every sink consumes before any is disposed.
			for (ModelElement modelElement : children) {
				if (modelElement instanceof Sink) {
					// Each Sink's execution representation must be a non-null sink from the
					// com.selmevia.dist.proc.model package. The same object is fetched again for
					// disposal below.
					com.selmevia.dist.proc.model.ISink sink = (com.selmevia.dist.proc.model.ISink) modelElement
							.getExecutionRepresentation();
					sink.consume();
				}
			}
		} finally {
			hasBeenSetUp = false;
			for (ModelElement modelElement : children) {
				if (modelElement instanceof Sink) {
					com.selmevia.dist.proc.model.ISink sink = (com.selmevia.dist.proc.model.ISink) modelElement
							.getExecutionRepresentation();
					sink.dispose();
				}
			}
		}
	}

	@Override
	public void dehydrate(IMemento memento) {
		// Layout: the process id as an attribute, then a steps child holding one step child per
		// step in list order. Each step child is tagged with its class name before the step writes
		// its own state.
		memento.putString(TAG_ID, id);
		IMemento stepListMemento = memento.createChild(TAG_STEPS);
		for (ModelElement element : children) {
			IMemento stepMemento = stepListMemento.createChild(TAG_STEP);
			stepMemento.putString(TAG_TYPE, element.getClass().getName());
			element.dehydrate(stepMemento);
		}
	}
	
	public void hydrate(IMemento memento) {
		this.id = memento.getString(TAG_ID);
		
		// Old steps are dropped without clearing their parent or firing events.
		children.clear();
		
		IMemento stepListMemento = memento.getChild(TAG_STEPS);
		// A memento without a steps child yields an empty process with only the id set.
		if (stepListMemento == null)
			return;
		
		IMemento[] stepMementos = stepListMemento.getChildren(TAG_STEP);
		
		Map<String, ProcessStep> idMap = new HashMap<String, ProcessStep>();
		
		// create all steps, save ID map
		for (IMemento stepMemento : stepMementos)
		{
			String stepClassName = stepMemento.getString(TAG_TYPE);
			
			try {
				// Each step is built from its stored class name with the no-argument constructor.
				// Any failure is logged and that step is left out, so a later link naming it
				// throws IllegalStateException.
				Class stepClass = Class.forName(stepClassName);
				ProcessStep step = (ProcessStep)stepClass.newInstance();
				step.hydrate(stepMemento);
				children.add(step);
				// A duplicate id overwrites the earlier entry, so links resolve to the later step.
				idMap.put(step.getId(), step);
			} catch (Exception e) {
				DesignerLog.logError("Unable to hydrate process", e);
			}
		}
		
		// link all steps
		for (ProcessStep element : children)
		{
			// Links are made from both ends, using a faucet's stored sink id and a sink's stored
			// faucet id. Example: faucet A holds sink id B and sink B holds faucet id A. A's pass
			// connects them with a first Connection. B's pass builds a second one that both
			// setters ignore because the partner is unchanged, so the first Connection stays.
			if (element instanceof IFaucet)
			{
				if (element instanceof ISplitPipelineItem)
				{
					ISplitPipelineItem splitItem = (ISplitPipelineItem)element;
					
					if (splitItem.getSinkIds() == null || splitItem.getSinkIds().size() == 0)
						continue;
					
					for (String sinkId : splitItem.getSinkIds())
					{
						ISink sink = (ISink)idMap.get(sinkId);
						
						if (sink == null)
							throw new IllegalStateException("Unable to find sink with ID: "+ sinkId);
						
						Connection connection = new Connection();
						connection.connect((IFaucet)splitItem, sink);
					}
				}
				else
				{
					IFaucet faucet = (IFaucet)element;

					if (faucet.getSinkId() == null)
						continue;
					
					ISink sink = (ISink)idMap.get(faucet.getSinkId());
					
					if (sink == null)
						throw new IllegalStateException("Unable to find sink with ID: "+ faucet.getSinkId());
					
					Connection connection = new Connection();
					connection.connect(faucet, sink);
				}
			}
			
			if (element instanceof ISink)
			{
				ISink sink = (ISink)element;
				
				if (sink.getFaucetId() == null)
					continue;
				
				IFaucet faucet = (IFaucet)idMap.get(sink.getFaucetId());
				
				if (faucet == null)
					throw new IllegalStateException("Unable to find faucet with ID: "+ sink.getFaucetId());
				
				Connection connection = new Connection();
				connection.connect(faucet, sink);
			}
		}
	}
	
	public static void dehydrate(IFile f, Process process, IProgressMonitor monitor) throws IOException, CoreException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(baos);
		// The whole document is written to memory first, so the file is touched only once the XML
		// is complete.
		XMLMemento memento = XMLMemento.createWriteRoot(TAG_PROCESS);
		process.dehydrate(memento);
		memento.save(writer);
		// Closing flushes the writer into the byte buffer before its bytes are read.
		writer.close();
		
		if (f.exists())	{
			// KEEP_HISTORY keeps the previous contents in the workspace's local history.
			f.setContents(new ByteArrayInputStream(baos.toByteArray()), IFile.KEEP_HISTORY, monitor);
		} else {
			f.create(new ByteArrayInputStream(baos.toByteArray()), IFile.KEEP_HISTORY, monitor);
		}
	}
	
	public static Process hydrate(IFile f) throws IOException, CoreException {
		Process retVal = new Process();
		Reader reader = new InputStreamReader(f.getContents());
		// The reader is closed even when parsing or linking throws.
		try {
			XMLMemento memento = XMLMemento.createReadRoot(reader);
			retVal.hydrate(memento);
		} finally {
			reader.close();
		}
		
		return retVal;
	}

	@Override
	public List<ValidationError> validate() {
		List<ValidationError> retVal = new ArrayList<ValidationError>();
		for (ProcessStep step : children)
		{
			// A pipeline item passes through both checks. One with neither end linked gets two
			// errors, plus any from its own validate.
			if (step instanceof ISink)
			{
				ISink sink = (ISink)step;
				if (sink.getFaucetConnection() == null || sink.getFaucetConnection().getFaucet() == null)
				{
					DesignerLog.logInfo("Process step with ID: "+ step.getId() +" does not have a hooked up faucet.");
					retVal.add(new ValidationError(step, Messages.Process_NoFaucetValidationMessage));
				}
			}

			if (step instanceof IFaucet)
			{
				if (!(step instanceof ISplitPipelineItem))
				{
					IFaucet faucet = (IFaucet)step;
					if (faucet.getSinkConnection() == null || faucet.getSinkConnection().getSink() == null)
					{
						DesignerLog.logInfo("Process step with ID: "+ step.getId() +" does not have a hooked up sink.");
						retVal.add(new ValidationError(step, Messages.Process_FaucetNoSinkValidationMessage));
					}
				}
				else
				{
					ISplitPipelineItem spi = (ISplitPipelineItem)step;
					// A split step is flagged only when it has no sink connection at all.
					if (spi.getSinkConnectionsSize() == 0)
					{
						DesignerLog.logInfo("Process step with ID: "+ step.getId() +" does not have a hooked up sink.");
						retVal.add(new ValidationError(step, Messages.Process_SplitNoSinkValidationMessage));
					}
				}
			}
			
			retVal.addAll(step.validate());
		}
		return retVal;
	}
}
