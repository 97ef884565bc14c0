/*
 * Designer template that passes character streams unchanged from its input to its single
 * downstream sink. At execution set-up it builds a runtime identity reader-to-writer template,
 * sets up the connected sink first and hooks that sink's runtime object into it; validation never
 * reports errors.
 */
package com.selmevia.dist.proc.designer.model.template;

import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.Template;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.pipeline.IdentityReaderToWriterPipelineItemTemplate;

import java.util.Collections;
import java.util.List;

public class IdentityReaderTemplate extends Template {
   protected IdentityReaderToWriterPipelineItemTemplate representation;

   @Override
   public ModelElement deepCopy() {
      IdentityReaderTemplate retVal = new IdentityReaderTemplate();
      // The copied connection is wired from the copy to the same sink object as the original, so
      // the sink itself is not duplicated; without a connected sink the copy has no connection.
      if (sinkConnection != null && sinkConnection.getSink() != null) {
         retVal.sinkConnection = (Connection)sinkConnection.deepCopy();
         retVal.sinkConnection.connect(retVal, sinkConnection.getSink());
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
      return "IdentityReaderTemplate"; //$NON-NLS-1$
   }

   // IExecutable

   @Override
   public void setUpExecution() {
      this.representation = new IdentityReaderToWriterPipelineItemTemplate();
      // Requires a sink connection; the sink is set up again on every call, so it gets a fresh
      // runtime object before being hooked up.
      ModelElement sink = (ModelElement) this.getSinkConnection().getSink();
      sink.setUpExecution();
      ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
      this.representation.hookupSink(sinkRepresentation);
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
