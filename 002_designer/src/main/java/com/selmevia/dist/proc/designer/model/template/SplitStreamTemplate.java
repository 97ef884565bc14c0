/*
 * Describes a designer node that accepts and emits only byte streams and fans out to any number of
 * sink connections. At run time setUpExecution walks sinkConnections in list order, sets up each
 * sink and hooks its execution representation into one SplitStreamPipelineItemTemplate.
 * getExecutionRepresentation builds that item on its first call and returns the cached one after
 * that.
 */
package com.selmevia.dist.proc.designer.model.template;

import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.SplitTemplate;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.pipeline.SplitStreamPipelineItemTemplate;

import java.util.Collections;
import java.util.List;

/**
 * Splits one byte stream across several sinks, one per sink connection.
 */
public class SplitStreamTemplate extends SplitTemplate {

   /**
    * Stays null until setUpExecution runs; once set it is returned as is, so later edits to the
    * connections are not reflected in it.
    */
   protected SplitStreamPipelineItemTemplate representation;

   @Override
   public ModelElement deepCopy() {
      SplitStreamTemplate retVal = new SplitStreamTemplate();
      // Null connections and connections without a sink are left out of the copy.
      for (Connection sinkConnection : sinkConnections) {
         if (sinkConnection != null && sinkConnection.getSink() != null) {
            Connection copyConnection = (Connection)sinkConnection.deepCopy();
            // Nothing here adds to retVal's list directly; the copy gets its connections only
            // through connect.
            copyConnection.connect(retVal, copyConnection.getSink());
         }
      }
      return retVal;
   }

   @Override
   public boolean supportsInput(ContentType contentType) {
      switch (contentType) {
         case ByteStream:
            return true;
         default:
            return false;
      }
   }

   @Override
   public boolean supportsOutput(ContentType contentType) {
      switch (contentType) {
         case ByteStream:
            return true;
         default:
            return false;
      }
   }

   @Override
   public String toString() {
      return "SplitStreamTemplate"; //$NON-NLS-1$
   }

   // IExecutable

   @Override
   public void setUpExecution() {
      // Sized by getSinkConnectionsSize(). Each sink gets the index of its place in
      // sinkConnections.
      this.representation = new SplitStreamPipelineItemTemplate(this.getSinkConnectionsSize());
      int index = 0;
      // Unlike deepCopy, this loop skips nothing, so every entry must be non-null and have a sink.
      for (Connection connection : sinkConnections) {
         ModelElement sink = (ModelElement) connection.getSink();
         // The sink is set up before its representation is read, so that representation exists
         // when it is hooked up.
         sink.setUpExecution();
         ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
         this.representation.hookupSink(index++, sinkRepresentation);
      }
   }

   @Override
   public Object getExecutionRepresentation() {
      if (this.representation == null)
         this.setUpExecution();
      return this.representation;
   }

   // IValidateable

   @Override
   public List<ValidationError> validate() {
      // Performs no checks, so a split with zero connections still passes.
      return Collections.emptyList();
   }

}
