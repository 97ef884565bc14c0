/*
 * Designer template marking a task boundary in a character-stream pipeline, placed either directly
 * after a demultiplexing faucet or directly before a multiplexing sink. Execution set-up follows
 * the same order as the other templates: create the runtime boundary with a random id, set up the
 * sink, then hook its runtime object in. Validation enforces the placement rule and, for a
 * starting boundary, that another task boundary follows downstream.
 */
package com.selmevia.dist.proc.designer.model.template;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.IDemuxFaucet;
import com.selmevia.dist.proc.designer.model.IMuxSink;
import com.selmevia.dist.proc.designer.model.IPipelineItem;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.Template;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISink;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReaderTaskBoundaryTemplate extends TaskBoundaryTemplate {
   protected com.selmevia.dist.proc.pipeline.ReaderTaskBoundaryTemplate representation;

   @Override
   public ModelElement deepCopy() {
      ReaderTaskBoundaryTemplate retVal = new ReaderTaskBoundaryTemplate();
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
      return "ReaderTaskBoundaryTemplate"; //$NON-NLS-1$
   }

   // IExecutable

   @Override
   public void setUpExecution() {
      // A new random id is drawn on every set-up, so repeated set-ups give distinct runtime
      // boundaries.
      this.representation = new com.selmevia.dist.proc.pipeline.ReaderTaskBoundaryTemplate(UUID.randomUUID().toString());
      ModelElement sink = (ModelElement) this.getSinkConnection().getSink();
      sink.setUpExecution();
      ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
      this.representation.hookupSink(sinkRepresentation);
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
      List<ValidationError> errors = new ArrayList<ValidationError>();
      // determine demux/mux status
      boolean isPipelineStart = this.faucetConnection.getFaucet() instanceof IDemuxFaucet;
      boolean isPipelineEnd = this.sinkConnection.getSink() instanceof IMuxSink;
      // validate proper demux/mux status
      if (!(isPipelineStart || isPipelineEnd) || (isPipelineStart && isPipelineEnd))
         errors.add(new ValidationError(this, Messages.ReaderTaskBoundaryTemplate_BoundaryDemuxValidationError));
      // validate that a matching task boundary follows downstream in the chain of templates
      if (isPipelineStart) {
         boolean foundMatchingTaskBoundary = false;
         IPipelineItem template = this;
         // Walks downstream one sink at a time. With this → IdentityReaderTemplate →
         // ReaderTaskBoundaryTemplate, the first step meets the identity template and moves on,
         // the second meets the boundary and succeeds. A match must also be a Template, since that
         // check comes first, and reaching any non-Template sink ends the walk without a match.
         while (true) {
            com.selmevia.dist.proc.designer.model.ISink nextSink = template.getSinkConnection().getSink();
            if (!(nextSink instanceof Template))
               break;
            if (nextSink instanceof TaskBoundaryTemplate) {
               foundMatchingTaskBoundary = true;
               break;
            }
            template = (Template)nextSink;
         }
         if (!foundMatchingTaskBoundary)
            errors.add(new ValidationError(this, Messages.ReaderTaskBoundaryTemplate_SingleBoundaryInPipelineValidationError));
      }
      return errors;
   }
}
