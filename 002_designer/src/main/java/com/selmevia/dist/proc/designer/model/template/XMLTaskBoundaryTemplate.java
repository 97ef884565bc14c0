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
 * Graphical representation of an {@link com.selmevia.dist.proc.pipeline.XMLTaskBoundaryTemplate}
 * This effectively works as a mux/demux between the input and output. If the
 * upstream faucet is a demux faucet, this indicates that this template delineates
 * the beginning of a Task. If the downstream sink is a mux sink, this indicates that
 * this template is delineating the end of a Task. Exactly one of these must be true.
 *
 */
public class XMLTaskBoundaryTemplate extends TaskBoundaryTemplate
{
   protected com.selmevia.dist.proc.pipeline.XMLTaskBoundaryTemplate representation;
   
   /**
    * Returns a deep copy this element.
    */
   public ModelElement deepCopy()
   {
      XMLTaskBoundaryTemplate retVal = new XMLTaskBoundaryTemplate();
      
      // Only the outgoing connection is copied, and the copy points at the same downstream sink
      // object. The faucet side is left unset.
      if (sinkConnection != null && sinkConnection.getSink() != null) {
         retVal.sinkConnection = (Connection)sinkConnection.deepCopy();
         retVal.sinkConnection.connect(retVal, sinkConnection.getSink());
      }
      
      return retVal;
   }

   /**
    * This filter supports XML IO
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
    * This filter supports XML IO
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
      return "XMLTaskBoundaryTemplate";
   }

   /**
    * This method assumes that the downstream sink will be an XML event stream.
    */
   public void setUpExecution()
   {
      // Every call creates a new execution object with a fresh random id and replaces the earlier
      // one.
      representation = new com.selmevia.dist.proc.pipeline.XMLTaskBoundaryTemplate(UUID.randomUUID().toString());
      
      // The sink is set up first so it can supply its representation. This requires a sink
      // connection.
      ModelElement sink = (ModelElement)getSinkConnection().getSink();
      sink.setUpExecution();
      
      // This cast fails unless the sink's representation implements ISink.
      ISink sinkRepresentation = (ISink)sink.getExecutionRepresentation();
      
      representation.hookupSink(sinkRepresentation);
   }

   /**
    * Return the execution representation of this element.
    * 
    * @return {@link com.selmevia.dist.proc.pipeline.XMLTaskBoundaryTemplate}
    */
   public Object getExecutionRepresentation()
   {
      // Built once on first request. setUpExecution replaces it.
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
      
      // Both connections must be present before validating.
      boolean isPipelineStart = faucetConnection.getFaucet() instanceof IDemuxFaucet;
      boolean isPipelineEnd = sinkConnection.getSink() instanceof IMuxSink;
      
      // An error unless exactly one of start or end is true. The two failing cases share one
      // message.
      if ((!isPipelineStart && !isPipelineEnd) || (isPipelineStart && isPipelineEnd))
         errors.add(new ValidationError(this, Messages.XMLTaskBoundaryTemplate_BoundaryDemuxValidationError));

      // if at the beginning of a pipeline, make sure that there is a matching task boundary further downstream.
      if (isPipelineStart)
      {
         boolean foundMatchingTaskBoundary = false;
         IPipelineItem template = this;
         // Follows Template sinks downstream. Reaching a boundary of either kind counts as a
         // match, and a sink that is not a Template ends the search without one.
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
            errors.add(new ValidationError(this, Messages.XMLTaskBoundaryTemplate_SingleBoundaryInPipelineValidationError));
      }
      
      return errors;
   }
}
