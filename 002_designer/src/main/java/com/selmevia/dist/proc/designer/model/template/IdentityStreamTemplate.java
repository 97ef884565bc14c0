/*
 * Designer element for a step that takes a byte stream in and puts a byte stream out; it has no
 * settings of its own, so a copy only repeats its sink connection, and validation never reports an
 * error. setUpExecution builds a new runtime template and hooks up the sink's execution object,
 * setting up the sink first.
 */
package com.selmevia.dist.proc.designer.model.template;

import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.Template;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.pipeline.IdentityStreamToStreamPipelineItemTemplate;

import java.util.Collections;
import java.util.List;

/**
 * Pass-through template for byte streams. Its single sink connection decides where the output
 * goes.
 */
public class IdentityStreamTemplate extends Template {
   /**
    * Built by setUpExecution and reused by getExecutionRepresentation until setUpExecution runs
    * again.
    */
   protected IdentityStreamToStreamPipelineItemTemplate representation;

   @Override
   public ModelElement deepCopy() {
      IdentityStreamTemplate retVal = new IdentityStreamTemplate();
      // The sink is checked as well, because connect needs a real target; with no sink, no
      // connection is set on the copy here.
      if (sinkConnection != null && sinkConnection.getSink() != null) {
         retVal.sinkConnection = (Connection)sinkConnection.deepCopy();
         // The copied connection joins the new template to the same sink object, not to a copy of
         // the sink.
         retVal.sinkConnection.connect(retVal, sinkConnection.getSink());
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
      return "IdentityStreamTemplate"; //$NON-NLS-1$
   }

   // IExecutable

   @Override
   public void setUpExecution() {
      this.representation = new IdentityStreamToStreamPipelineItemTemplate();
      // A sink connection with a sink must exist, or this line throws NullPointerException.
      ModelElement sink = (ModelElement) this.getSinkConnection().getSink();
      // The sink is set up before its execution representation is read, so the hookup receives a
      // built runtime object.
      sink.setUpExecution();
      ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
      this.representation.hookupSink(sinkRepresentation);
   }

   @Override
   public Object getExecutionRepresentation() {
      // Lazy set-up: the first request builds the representation and later requests reuse it.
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
