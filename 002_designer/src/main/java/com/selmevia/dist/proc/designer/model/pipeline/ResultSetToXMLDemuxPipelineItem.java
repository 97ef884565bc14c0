package com.selmevia.dist.proc.designer.model.pipeline;

import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.IDemuxFaucet;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.PipelineItem;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISinkTemplate;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Demux pipeline item that turns a result set into XML split across successive pipelines, each
 * a clone of the downstream template.
 */
public class ResultSetToXMLDemuxPipelineItem extends PipelineItem implements IDemuxFaucet {

    protected com.selmevia.dist.proc.pipeline.ResultSetToXMLDemuxPipelineItem representation;

    public ResultSetToXMLDemuxPipelineItem() {
    }

    /**
     * When a sink is attached, the copy gets a copy of the connection that joins it to the
     * same sink object.
     */
    @Override
    public ModelElement deepCopy() {
        ResultSetToXMLDemuxPipelineItem retVal = new ResultSetToXMLDemuxPipelineItem();
        if (this.sinkConnection != null && this.sinkConnection.getSink() != null) {
            retVal.sinkConnection = (Connection) this.sinkConnection.deepCopy();
            retVal.sinkConnection.connect(retVal, this.sinkConnection.getSink());
        }
        return retVal;
    }

    public boolean supportsInput(ContentType contentType) {
        switch (contentType) {
        case ResultSet:
            return true;
        default:
            return false;
        }
    }

    public boolean supportsOutput(ContentType contentType) {
        switch (contentType) {
        case XML:
            return true;
        default:
            return false;
        }
    }

    public String toString() {
        return "ResultSetToXMLDemux"; //$NON-NLS-1$
    }

    /**
     * The sink is set up first. Its execution representation is a template that is both passed
     * into the demux item and hooked up as its sink.
     */
    public void setUpExecution() {
        ModelElement sinkElement = (ModelElement) this.getSinkConnection().getSink();
        sinkElement.setUpExecution();
        ISinkTemplate template = (ISinkTemplate) sinkElement.getExecutionRepresentation();
        this.representation = new com.selmevia.dist.proc.pipeline.ResultSetToXMLDemuxPipelineItem(UUID.randomUUID().toString(), template);
        this.representation.hookupSink(template);
    }

    /**
     * Builds the representation on first request and reuses it on later calls.
     */
    public Object getExecutionRepresentation() {
        if (this.representation == null) {
            this.setUpExecution();
        }
        return this.representation;
    }

    /**
     * Has no properties, so always reports no errors.
     */
    @Override
    public List<ValidationError> validate() {
        return Collections.emptyList();
    }

}
