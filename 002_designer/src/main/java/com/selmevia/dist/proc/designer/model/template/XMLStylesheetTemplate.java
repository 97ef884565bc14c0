/*
 * Models one XML stylesheet step in the designer: it holds a stylesheet path, exposes it as an
 * editable property, and saves and restores it through a memento. The path is checked for
 * readability only in validate(). To run, setUpExecution() builds an XMLFilterPipelineItemTemplate
 * from the path and links it to the downstream sink's execution object.
 * getExecutionRepresentation() builds that object on first use and caches it.
 */
package com.selmevia.dist.proc.designer.model.template;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.Template;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.properties.FileChooserPropertyDescriptor;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.pipeline.XMLFilterPipelineItemTemplate;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Graphical representation of an {@link XMLFilterPipelineItemTemplate}
 *
 */
public class XMLStylesheetTemplate extends Template
{
   /**
    * Memento key under which dehydrate() writes the path and hydrate() reads it back.
    */
   public final static String TAG_STYLESHEET_PATH = "stylesheet";
   
   /**
    * Property id matched by the descriptor set-up, getPropertyValue() and setPropertyValue().
    */
   public final static String STYLESHEET_PATH = "XMLStylesheetPipelineItem.StylesheetPath";
   
   /**
    * Static, so every instance shares the same descriptor objects; getPropertyDescriptors()
    * appends them after the superclass's.
    */
   private static IPropertyDescriptor descriptors[] =
         { new FileChooserPropertyDescriptor(STYLESHEET_PATH, Messages.XMLStylesheetTemplate_StylesheetPathPropertyDescription) };
   
   /**
    * Path checking in the editor is turned off here, so a bad path only shows up when validate()
    * runs.
    */
   static
   {
      // always accept the value
      for (int i = 0; i < descriptors.length; i++)
      {
         if (descriptors[i].getId().equals(STYLESHEET_PATH))
            ((PropertyDescriptor)descriptors[i]).setValidator(new ICellEditorValidator() {
               public String isValid(Object value)
               {
                  return null;
               }     
            });
      }
   }
   
   /**
    * Empty until the property is set or hydrate() loads a stored value.
    */
   protected String stylesheetPath = "";
   /**
    * Cached execution object; it stays null until setUpExecution() runs, and each direct call to
    * that method replaces it.
    */
   protected XMLFilterPipelineItemTemplate representation;
   
   /**
    * Returns a deep copy this element.
    */
   public ModelElement deepCopy()
   {
      XMLStylesheetTemplate retVal = new XMLStylesheetTemplate();
      retVal.stylesheetPath = stylesheetPath;
      
      // Only the sink side is copied: the new connection runs from the copy to the same, uncopied
      // sink. The faucet connection and the cached representation are not carried over, so the
      // copy builds its own execution object.
      if (sinkConnection != null && sinkConnection.getSink() != null) {
         retVal.sinkConnection = (Connection)sinkConnection.deepCopy();
         retVal.sinkConnection.connect(retVal, sinkConnection.getSink());
      }
      
      return retVal;
   }

   public IPropertyDescriptor[] getPropertyDescriptors()
   {
      List<IPropertyDescriptor> superList =
         new ArrayList<IPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
      
      superList.addAll(Arrays.asList(descriptors));
      
      // Superclass descriptors come first and this class's last, so a superclass returning 3
      // descriptors gives a 4-element array ending with the stylesheet descriptor.
      IPropertyDescriptor retVal[] = new IPropertyDescriptor[superList.size()];
      
      int counter = 0;
      for (IPropertyDescriptor pd: superList)
         retVal[counter++] = pd;
      
      return retVal;
   }

   public Object getPropertyValue(Object propertyId)
   {
      // The constant is on the left, so a null id falls through to the superclass.
      if (STYLESHEET_PATH.equals(propertyId))
      {
         return stylesheetPath;
      }
      else
      {
         return super.getPropertyValue(propertyId);
      }
   }

   public void setPropertyValue(Object propertyId, Object value)
   {
      if (STYLESHEET_PATH.equals(propertyId))
      {
         // The old value is captured before assignment so listeners receive both the old and the
         // new path.
         String oldValue = stylesheetPath;
         // Any non-String value throws ClassCastException here.
         stylesheetPath = (String)value;
         
         firePropertyChange(STYLESHEET_PATH, oldValue, value);
      }
      else
      {
         super.setPropertyValue(propertyId, value);
      }
   }

   /**
    * This filter supports {@link ContentType#XML}
    */
   public boolean supportsInput(ContentType contentType)
   {
      switch (contentType)
      {
         case XML:
            return true;
         default:
            return false;
      }
   }

   /**
    * This filter supports {@link ContentType#XML}
    * 
    * @see com.selmevia.dist.proc.designer.model.Template#supportsOutput(ContentType)
    */
   public boolean supportsOutput(ContentType contentType)
   {
      switch (contentType)
      {
         case XML:
            return true;
         default:
            return false;
      }
   }

   public String toString()
   {
      return new StringBuilder("XMLStyleSheetXformTemplate[")
            .append(stylesheetPath)
            .append("]").toString();
   }

   /**
    * This method assumes that the downstream sink will be an XML event sink.
    */
   public void setUpExecution()
   {
      // Uses the path as it is at this moment; a later property change needs another set-up call.
      representation = new XMLFilterPipelineItemTemplate(stylesheetPath);
      
      ModelElement sink = (ModelElement)getSinkConnection().getSink();
      // A connected sink is required. Setting it up first makes sure its execution object exists
      // before the hookup below, and the call repeats down the chain of elements.
      sink.setUpExecution();
      
      ISink sinkRepresentation = (ISink)sink.getExecutionRepresentation();
      
      representation.hookupSink(sinkRepresentation);
   }

   /**
    * Return the execution representation of this element.
    * 
    * @return {@link XMLFilterPipelineItemTemplate}
    */
   public Object getExecutionRepresentation()
   {
      // Lazy: the first call builds the whole downstream chain, and later calls return the same
      // object.
      if (representation == null)
         setUpExecution();
      
      return representation;         
   }
   
   public void dehydrate(IMemento memento)
   {
      memento.putString(TAG_STYLESHEET_PATH, stylesheetPath);
      super.dehydrate(memento);
   }
   
   public void hydrate(IMemento memento)
   {
      // Reads the tag written by dehydrate(), then lets the superclass restore its own state.
      stylesheetPath = memento.getString(TAG_STYLESHEET_PATH);
      super.hydrate(memento);
   }

   /**
    * Spot checks that we can see that the stylesheet could be read
    */
   public List<ValidationError> validate()
   {
      File f = new File(stylesheetPath);
         
      // A path naming a missing or unreadable file gives exactly one error with the path formatted
      // into its message; otherwise an empty list is returned.
      if (!f.canRead())
      {
         return Collections.singletonList(
               new ValidationError(this, MessageFormat.format(Messages.XMLStylesheetTemplate_StylesheetValidationError, stylesheetPath)));
      }
      else
      {
         return Collections.emptyList();
      }
   }         
}
