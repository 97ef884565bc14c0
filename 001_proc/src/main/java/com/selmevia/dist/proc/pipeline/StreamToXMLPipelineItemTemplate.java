/*
 * Template form of the byte-stream-to-XML stage. Its checks require faucets that are demux
 * faucets, faucet templates or adapters, and sinks that are mux sinks or sink templates.
 * createClone stamps out a connected copy that shares the template's id, hooks it to a given
 * upstream item and clones downstream templates recursively. handleMuxSwitch and endMux are
 * forwarded down the chain until they reach a plain sink, which then gets this item or null
 * through registerSource. The isClone flag is serialized after the base fields.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.FaucetAdapter;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.IPipelineItemTemplate;
import com.selmevia.dist.proc.model.ISimplePipelineItem;
import com.selmevia.dist.proc.model.ISimplePipelineItemTemplate;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.XformationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class StreamToXMLPipelineItemTemplate extends StreamToXMLPipelineItem implements ISimplePipelineItemTemplate
{
    /**
     * False for a template built by the constructor and true only for copies made by createClone;
     * the base consume(ISink) reads it through isClone().
     */
    protected boolean isClone;

    /* META: For serialization. */
    public StreamToXMLPipelineItemTemplate()
    {
        // Each template gets a random UUID as its id; clones overwrite theirs with the template's
        // id, so a template and its clones share one id.
        super(UUID.randomUUID().toString());
        this.isClone = false;
    }

    @Override
    public boolean isClone()
    {
        return this.isClone;
    }

    @Override
    public void createClone(IPipelineItem pipelineItem)
    {
        try
        {
            // Uses the runtime class's no-argument constructor, so every concrete subclass needs
            // one; any failure during cloning is wrapped in XformationException below.
            StreamToXMLPipelineItemTemplate clone = this.getClass().newInstance();
            clone.id = this.id;
            clone.isClone = true;
            clone.hookedUpFaucet = false;
            clone.hookedUpSink = false;
            clone.sink = null;
            clone.faucet = null;
            clone.reader = null;

            /* Either the faucet or its adapter. */
            if (pipelineItem instanceof ISimplePipelineItem)
            {
                ((ISimplePipelineItem) pipelineItem).hookupSink(clone);
            }
            else if (pipelineItem instanceof FaucetAdapter)
            {
                ((FaucetAdapter) pipelineItem).hookupSink(clone);
            }

            // A downstream template is cloned in turn with this clone as its upstream, so one call
            // copies the whole template chain; a sink that is not a template is reused and hooked
            // to the clone.
            if (this.sink instanceof ISinkTemplate)
            {
                ((ISinkTemplate) this.sink).createClone(clone);
            }
            else
            {
                this.sink.hookupFaucet(clone);
            }
        }
        catch (Exception e)
        {
            throw new XformationException("Unable to create clone", e);
        }
    }

    @Override
    protected void checkFaucetValidity(IFaucet faucet)
    {
        if (!faucet.supportsOutput(ContentType.ByteStream))
        {
            throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the ByteStream content type.");
        }

        // Inverts the base rule: only demux faucets, faucet templates and faucet adapters are
        // accepted.
        if (!(faucet instanceof IDemuxFaucet) && !(faucet instanceof IFaucetTemplate) && !(faucet instanceof FaucetAdapter))
        {
            throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is neither an IDemuxFaucet "
                    + "nor an IFaucetTemplate instance, " + "nor a FaucetAdapter. " + "This is not allowed.");
        }
    }

    @Override
    protected void checkSinkValidity(ISink sink)
    {
        if (!sink.supportsInput(ContentType.XML))
        {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the XML content type.");
        }

        // Likewise, the sink must be a mux sink or a sink template.
        if (!(sink instanceof IMuxSink) && !(sink instanceof ISinkTemplate))
        {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' is neither an IMuxSink or an ISinkTemplate instance. " + "This is not allowed.");
        }
    }

    @Override
    public void handleMuxSwitch()
    {
        // A downstream pipeline item handles the switch itself; only an item whose sink is not a
        // pipeline item hands that sink this item as its source.
        if (this.sink instanceof IPipelineItem)
        {
            ((IPipelineItem) this.sink).handleMuxSwitch();
        }
        else
        {
            // Takes the demux's stream of this section now: the sink reads it later, after the switch.
            this.getSource(ContentType.XML);
            this.sink.registerSource(this);
        }
    }

    @Override
    public void endMux()
    {
        // The end of the mux is passed down through templates; a sink that is not a template
        // receives null through registerSource.
        if (this.sink instanceof IPipelineItemTemplate)
        {
            ((IPipelineItemTemplate) this.sink).endMux();
        }
        else
        {
            this.sink.registerSource(null);
        }
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException
    {
        super.writeTo(out);

        // Appended after the base fields, so readFrom must read it last, after super.readFrom.
        out.writeBoolean(this.isClone);
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException
    {
        super.readFrom(in);

        this.isClone = in.readBoolean();
    }
}
