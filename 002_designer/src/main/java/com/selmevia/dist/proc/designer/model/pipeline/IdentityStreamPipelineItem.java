package com.selmevia.dist.proc.designer.model.pipeline;

import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.PipelineItem;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.pipeline.IdentityStreamToStreamPipelineItem;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Pass-through pipeline item for byte streams.
 */
public class IdentityStreamPipelineItem extends PipelineItem {

    protected IdentityStreamToStreamPipelineItem representation;

    public IdentityStreamPipelineItem() {
    }

    /**
     * When a sink is attached, the copy gets a copy of the connection that joins it to the
     * same sink object.
     */
    @Override
    public ModelElement deepCopy() {
        IdentityStreamPipelineItem retVal = new IdentityStreamPipelineItem();
        if (this.sinkConnection != null && this.sinkConnection.getSink() != null) {
            retVal.sinkConnection = (Connection) this.sinkConnection.deepCopy();
            retVal.sinkConnection.connect(retVal, this.sinkConnection.getSink());
        }
        return retVal;
    }

    public boolean supportsInput(ContentType contentType) {
        switch (contentType) {
        case ByteStream:
            return true;
        default:
            return false;
        }
    }

    public boolean supportsOutput(ContentType contentType) {
        switch (contentType) {
        case ByteStream:
            return true;
        default:
            return false;
        }
    }

    public String toString() {
        return "IdentityStream"; //$NON-NLS-1$
    }

    /**
     * The item is created before the sink is set up, then hooked to the sink's execution
     * representation.
     */
    public void setUpExecution() {
        this.representation = new IdentityStreamToStreamPipelineItem(UUID.randomUUID().toString());
        ModelElement sink = (ModelElement) getSinkConnection().getSink();
        sink.setUpExecution();
        ISink sinkRepresentation = (ISink) sink.getExecutionRepresentation();
        this.representation.hookupSink(sinkRepresentation);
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
