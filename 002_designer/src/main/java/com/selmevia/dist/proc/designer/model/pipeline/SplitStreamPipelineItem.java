/*
 * Models a designer item that takes one byte stream and hands it to a runtime split item with one
 * output per sink connection. deepCopy copies the connections onto a new item, and setUpExecution
 * sets up each sink before hooking its runtime form at its position. getExecutionRepresentation
 * calls setUpExecution only when no representation exists yet.
 */
package com.selmevia.dist.proc.designer.model.pipeline;

import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.SplitPipelineItem;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISink;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Splits one byte stream across several sinks, one per sink connection.
 */
public class SplitStreamPipelineItem extends SplitPipelineItem {

   protected com.selmevia.dist.proc.pipeline.SplitStreamPipelineItem representation;

   @Override
   public ModelElement deepCopy() {
      // The copy starts with no connections of its own and gains them only through the connect
      // calls below.
      SplitStreamPipelineItem retVal = new SplitStreamPipelineItem();
      // Null connections and connections without a sink are left out of the copy.
      for (Connection sinkConnection : sinkConnections) {
         if (sinkConnection != null && sinkConnection.getSink() != null) {
            Connection copyConnection = (Connection)sinkConnection.deepCopy();
            copyConnection.connect(retVal, copyConnection.getSink());
         }
      }
      return retVal;
   }

   @Override
   public boolean supportsInput(ContentType contentType) {
      // Input and output both accept only ByteStream, so the content type passes through
      // unchanged.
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
      return "SplitStreamPipelineItem"; //$NON-NLS-1$
   }

   // IExecutable

   @Override
   public void setUpExecution() {
      // Sized by getSinkConnectionsSize(). Each sink gets the index of its place in
      // sinkConnections.
      this.representation = new com.selmevia.dist.proc.pipeline.SplitStreamPipelineItem(UUID.randomUUID().toString(), this.getSinkConnectionsSize());
      // Example: two sink connections give a representation of size two, with sinks hooked at
      // indexes 0 and 1 in iteration order.
      int index = 0;
      for (Connection connection : sinkConnections) {
         ModelElement sink = (ModelElement) connection.getSink();
         // The sink is set up before its execution representation is read, so that representation
         // exists when it is cast to ISink.
         sink.setUpExecution();
         ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
         this.representation.hookupSink(index++, sinkRepresentation);
      }
   }

   @Override
   public Object getExecutionRepresentation() {
      // The representation is built on the first call and reused, so connections added later do
      // not change it.
      if (this.representation == null)
         this.setUpExecution();
      return this.representation;
   }

   // IValidateable

   @Override
   public List<ValidationError> validate() {
      return Collections.emptyList();
   }

}
