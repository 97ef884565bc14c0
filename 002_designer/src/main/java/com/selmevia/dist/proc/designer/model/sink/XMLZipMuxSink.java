/*
 * Designer-side model element for a sink that accepts only XML content and writes to a target path
 * chosen through a file-chooser property. The path is edited through the property-source methods,
 * saved and restored through a memento, and checked by validate against the file system. At
 * execution the path is handed to a runtime XMLZipMuxSink, which getExecutionRepresentation builds
 * on first request.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class XMLZipMuxSink extends Sink implements IMuxSink {
   /**
    * Memento key under which dehydrate stores the target path and hydrate reads it back; it is
    * separate from the property id TARGET_PATH.
    */
   public static final String TAG_TARGET_PATH = "target"; //$NON-NLS-1$

   /**
    * Shared by all instances and appended after the superclass descriptors. Qualifying TARGET_PATH
    * with the class name allows the reference before its declaration, and as a constant String its
    * value is already fixed here.
    */
   private static IPropertyDescriptor[] descriptors = {
      new ExternalFileChooserPropertyDescriptor(XMLZipMuxSink.TARGET_PATH, Messages.XMLZipMuxSink_TargetPathPropertyDescription)
   };

   static {
      // disable validations
      for (int i=0; i<descriptors.length; i++)
         if (descriptors[i].getId().equals(XMLZipMuxSink.TARGET_PATH))
            ((PropertyDescriptor)descriptors[i]).setValidator(new ICellEditorValidator(){
               @Override
               public String isValid(Object value) {
                  // A null result tells the cell editor the value is valid, so any text is
                  // accepted while editing and the path is only checked later by validate.
                  return null;
               }
            });
   }

   public static final String TARGET_PATH = "XMLSink.TargetPath"; //$NON-NLS-1$

   protected String targetPath = ""; //$NON-NLS-1$

   /**
    * Runtime counterpart, null until setUpExecution runs.
    */
   protected com.selmevia.dist.proc.sink.XMLZipMuxSink representation;

   @Override
   public ModelElement deepCopy() {
      // Only the target path is carried over; the copy has no runtime representation until it is
      // set up again.
      XMLZipMuxSink retVal = new XMLZipMuxSink();
      retVal.targetPath = targetPath;
      return retVal;
   }

   // IPropertySource
   @Override
   public IPropertyDescriptor[] getPropertyDescriptors() {
      // Superclass descriptors come first, then this class's, so the target path is listed after
      // the inherited properties.
      List<IPropertyDescriptor> superList = new ArrayList<IPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
      superList.addAll(Arrays.asList(descriptors));
      IPropertyDescriptor[] retVal = new IPropertyDescriptor[superList.size()];
      int counter = 0;
      for (IPropertyDescriptor pd : superList)
         retVal[counter++] = pd;
      return retVal;
   }

   @Override
   public Object getPropertyValue(Object propertyId) {
      if (TARGET_PATH.equals(propertyId))
         return targetPath;
      else
         return super.getPropertyValue(propertyId);
   }

   @Override
   public void setPropertyValue(Object propertyId, Object value) {
      if (TARGET_PATH.equals(propertyId)) {
         String oldValue = targetPath;
         // The cast expects the property sheet to supply a String; listeners then receive both the
         // old and the new path.
         targetPath = (String)value;
         firePropertyChange(TARGET_PATH, oldValue, value);
      } else {
         super.setPropertyValue(propertyId, value);
      }
   }

   @Override
   public boolean supportsInput(ContentType contentType) {
      switch (contentType) {
         case XML:
            return true;
         default:
            return false;
      }
   }

   @Override
   public String toString() {
      return new StringBuilder("XMLZipMuxSink[").append(targetPath).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
   }

   // IExecutable

   @Override
   public void setUpExecution() {
      // Each call builds a new runtime sink with a fresh random id, replacing any earlier one.
      this.representation = new com.selmevia.dist.proc.sink.XMLZipMuxSink(UUID.randomUUID().toString(), targetPath);
   }

   @Override
   public Object getExecutionRepresentation() {
      // Built on first request; later calls return the same object until setUpExecution runs
      // again.
      if (this.representation == null)
         this.setUpExecution();
      return this.representation;
   }

   @Override
   public void dehydrate(IMemento memento) {
      memento.putString(TAG_TARGET_PATH, this.targetPath);
      super.dehydrate(memento);
   }

   @Override
   public void hydrate(IMemento memento) {
      // IMemento.getString yields null when the key is absent, which leaves targetPath null.
      this.targetPath = memento.getString(TAG_TARGET_PATH);
      super.hydrate(memento);
   }

   // IValidateable

   @Override
   public List<ValidationError> validate() {
      // Checks writability without leaving a file behind: a missing file is created and deleted
      // again as a probe, an existing file must be writable, and any exception, such as an
      // IOException from createNewFile, becomes the third error. At most one error is returned.
      File f = new File(this.targetPath);
      try {
         if (!f.exists())
            if (f.createNewFile())
               f.delete();
            else
               return Collections.singletonList(new ValidationError(this, Messages.XMLZipMuxSink_TargetPathWriteError1 + this.targetPath));
         else if (!f.canWrite())
            return Collections.singletonList(new ValidationError(this, Messages.XMLZipMuxSink_TargetPathWriteError2 + this.targetPath));
      } catch (Exception e) {
         return Collections.singletonList(new ValidationError(this, Messages.XMLZipMuxSink_TargetPathWriteError3 + this.targetPath));
      }
      return Collections.emptyList();
   }

}
