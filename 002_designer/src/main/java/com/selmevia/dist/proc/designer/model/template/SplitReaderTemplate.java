/*
 * Designer template that fans one character stream out to several downstream sinks. Execution
 * set-up sizes the runtime split template by the number of sink connections and hooks each sink's
 * runtime object in at its position; validation never reports errors.
 */
package com.selmevia.dist.proc.designer.model.template;

import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.SplitTemplate;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.pipeline.SplitReaderPipelineItemTemplate;

import java.util.Collections;
import java.util.List;

public class SplitReaderTemplate extends SplitTemplate {

   protected SplitReaderPipelineItemTemplate representation;
   
   @Override
   public ModelElement deepCopy() {
      SplitReaderTemplate retVal = new SplitReaderTemplate();
      // Each non-null connection that has a sink is copied and connected from the copy to the
      // copied connection's sink; connections without a sink are skipped.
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
      switch (contentType) {
         case CharStream:
            return true;
         default:
            return false;
      }
   }

   @Override
   public boolean supportsOutput(ContentType contentType) {
      switch (contentType) {
         case CharStream:
            return true;
         default:
            return false;
      }
   }

   @Override
   public String toString() {
      return "SplitReaderTemplate"; //$NON-NLS-1$
   }

   // IExecutable

   @Override
   public void setUpExecution() {
      // Slots are filled in the iteration order of sinkConnections, so with three connections the
      // sinks land at indices 0, 1 and 2; each sink is set up again before its runtime object is
      // taken.
      this.representation = new SplitReaderPipelineItemTemplate(this.getSinkConnectionsSize());
      int index = 0;
      for (Connection connection : sinkConnections) {
         ModelElement sink = (ModelElement) connection.getSink();
         sink.setUpExecution();
         ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
         this.representation.hookupSink(index++, sinkRepresentation);
      }
   }

   @Override
   public Object getExecutionRepresentation() {
      // Built lazily on first request.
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
