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

/**
 * Graphical representation of a {@link com.selmevia.dist.proc.pipeline.StreamTaskBoundaryTemplate}
 * This effectively works as a mux/demux between the input and output. If the
 * upstream faucet is a demux faucet, this indicates that this template delineates
 * the beginning of a Task. If the downstream sink is a mux sink, this indicates that
 * this template is delineating the end of a Task. Exactly one of these must be true.
 *
 */
public class StreamTaskBoundaryTemplate extends TaskBoundaryTemplate
{
   protected com.selmevia.dist.proc.pipeline.StreamTaskBoundaryTemplate representation;
   
   /**
    * Returns a deep copy this element.
    */
   public ModelElement deepCopy()
   {
      StreamTaskBoundaryTemplate retVal = new StreamTaskBoundaryTemplate();
      
      // Only the outgoing connection is copied, and the copy is attached to the same downstream
      // sink object, not to a copy of it. The faucet side of the copy stays unset, and a missing
      // sink leaves the copy unconnected.
      if (sinkConnection != null && sinkConnection.getSink() != null) {
         retVal.sinkConnection = (Connection)sinkConnection.deepCopy();
         retVal.sinkConnection.connect(retVal, sinkConnection.getSink());
      }
      
      return retVal;
   }

   /**
    * This filter supports {@link ContentType#ByteStream} as input.
    */
   public boolean supportsInput(ContentType contentType)
   {
      switch (contentType)
      {
         case ByteStream:
            return true;
         default:
            return false;
      }
   }

   /**
    * This filter supports {@link ContentType#ByteStream} as output.
    * 
    * @see com.selmevia.dist.proc.designer.model.Template#supportsOutput(ContentType)
    */
   public boolean supportsOutput(ContentType contentType)
   {
      switch (contentType)
      {
         case ByteStream:
            return true;
         default:
            return false;
      }
   }

   public String toString()
   {
      return "StreamTaskBoundaryTemplate";
   }

   /**
    * This method assumes that the downstream sink will be a stream.
    */
   public void setUpExecution()
   {
      // Each call makes a new execution object with a fresh random id and replaces any earlier
      // one.
      representation = new com.selmevia.dist.proc.pipeline.StreamTaskBoundaryTemplate(UUID.randomUUID().toString());
      
      // Setup runs downstream first, so the sink's representation exists before it is hooked up. A
      // sink connection is required here.
      ModelElement sink = (ModelElement)getSinkConnection().getSink();
      sink.setUpExecution();
      
      // This cast fails unless the sink's representation implements ISink, for example a byte
      // stream sink.
      ISink sinkRepresentation = (ISink)sink.getExecutionRepresentation();
      
      representation.hookupSink(sinkRepresentation);
   }

   /**
    * Return the execution representation of this element.
    * 
    * @return {@link com.selmevia.dist.proc.pipeline.StreamTaskBoundaryTemplate}
    */
   public Object getExecutionRepresentation()
   {
      // Built on first request. Later calls return the same object until setUpExecution runs
      // again.
      if (representation == null)
         setUpExecution();
      
      return representation;         
   }

   /**
    * Must be a boundary in a single ancestor pipeline
    */
   public List<ValidationError> validate()
   {
      List<ValidationError> errors = new ArrayList<ValidationError>();
      
      // Both connections must be set before validating.
      boolean isPipelineStart = faucetConnection.getFaucet() instanceof IDemuxFaucet;
      boolean isPipelineEnd = sinkConnection.getSink() instanceof IMuxSink;
      
      // Exactly one of start or end must hold. Neither and both are each reported with the same
      // error.
      if ((!isPipelineStart && !isPipelineEnd) || (isPipelineStart && isPipelineEnd))
         errors.add(new ValidationError(this, Messages.StreamTaskBoundaryTemplate_BoundaryDemuxValidationError));
            
      // if at the beginning of a pipeline, make sure that there is a matching task boundary further downstream.
      if (isPipelineStart)
      {
         boolean foundMatchingTaskBoundary = false;
         IPipelineItem template = this;
         // Walks downstream through Template sinks. It stops at the first task boundary of either
         // kind, which counts as a match, or at the first sink that is not a Template, which means
         // no match.
         while (true)
         {
            com.selmevia.dist.proc.designer.model.ISink nextSink = template.getSinkConnection().getSink();
            if (nextSink instanceof Template)
            {
               if (nextSink instanceof TaskBoundaryTemplate)
               {
                  foundMatchingTaskBoundary = true;
                  break;
               }
                      
               template = (Template)nextSink;
            }
            else
            {
               break;
            }
         }
         
         if (!foundMatchingTaskBoundary)
            errors.add(new ValidationError(this, Messages.StreamTaskBoundaryTemplate_SingleBoundaryInPipelineValidationError));
      }
      
      return errors;
   }
}
