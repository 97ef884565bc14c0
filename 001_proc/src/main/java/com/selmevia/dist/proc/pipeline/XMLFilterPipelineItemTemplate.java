/*
 * A template version of the XML filter stage that sits in a template pipeline and creates clones
 * for concrete runs. Unlike the base class, it requires a demux faucet, faucet template or
 * FaucetAdapter upstream, and a mux sink or sink template downstream. createClone copies the
 * stylesheet settings into a new instance and links it under the given upstream item. It then has
 * the downstream template clone itself beneath that clone, so cloning cascades down the pipeline.
 * Mux notifications are forwarded downstream, and the clone flag is written after the base fields.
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

/**
 * An XMLFilterPipelineItem implementation that supports cloning.
 */
public class XMLFilterPipelineItemTemplate extends XMLFilterPipelineItem implements ISimplePipelineItemTemplate {

    /**
     * Only clones do the wiring in consume; the base class returns early for a template that is
     * not a clone.
     */
    private boolean isClone = false;

    public XMLFilterPipelineItemTemplate(final String styleSheetPath) {
        super(UUID.randomUUID().toString(), styleSheetPath);
    }

    protected XMLFilterPipelineItemTemplate() {
        // createClone builds instances through getClass().newInstance(), so this class and any
        // subclass need a no-arg constructor. The empty path is then overwritten from the
        // template.
        super(UUID.randomUUID().toString(), "");
    }

    @Override
    public boolean isClone() {
        return this.isClone;
    }

    @Override
    public void createClone(final IPipelineItem pipelineItem) {
        try {
            final XMLFilterPipelineItemTemplate clone = this.getClass().newInstance();

            // The clone shares the template's id and stylesheet path. It starts unlinked and with
            // no compiled filter, so each clone compiles its own.
            clone.id = this.id;
            clone.isClone = true;
            clone.hookedUpFaucet = false;
            clone.hookedUpSink = false;
            clone.sink = null;
            clone.faucet = null;
            clone.type = this.type;
            clone.faucetObject = null;
            clone.styleSheetInputStream = null;
            clone.styleSheetPath = this.styleSheetPath;
            clone.filter = null;

            // Links the clone below the given upstream item; any other kind of item leaves the
            // clone without a faucet.
            if (pipelineItem instanceof ISimplePipelineItem) ((ISimplePipelineItem) pipelineItem).hookupSink(clone);
            else if (pipelineItem instanceof FaucetAdapter) ((FaucetAdapter) pipelineItem).hookupSink(clone);

            // A downstream template clones itself with this clone as its faucet, which continues
            // the cascade. A plain sink is linked to the clone directly.
            if (this.sink instanceof ISinkTemplate)
                ((ISinkTemplate) this.sink).createClone(clone);
            else this.sink.hookupFaucet(clone);
        } catch (final Exception e) {
            throw new XformationException("Unable to create clone", e);
        }
    }

    @Override
    protected void checkFaucetValidity(final IFaucet faucet) {
        if (!faucet.supportsOutput(ContentType.XML))
            throw new IllegalArgumentException("Faucet '" + faucet.getId() +
                    "' must support the XML content type.");

        if (!(faucet instanceof IDemuxFaucet)
                && !(faucet instanceof IFaucetTemplate)
                && !(faucet instanceof FaucetAdapter))
            throw new IllegalArgumentException("Faucet '" + faucet.getId() +
                    "' is neither an IDemuxFaucet nor an IFaucetTemplate instance, "
                    + "nor a FaucetAdapter. " +
                    "This is not allowed.");
    }

    @Override
    protected void checkSinkValidity(final ISink sink) {
        if (!sink.supportsInput(ContentType.XML))
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the XML content type.");

        if (!(sink instanceof IMuxSink)
                && !(sink instanceof ISinkTemplate))
            throw new IllegalArgumentException("Sink '" + sink.getId() +
                    "' is neither an IMuxSink or an ISinkTemplate instance. " +
                    "This is not allowed.");
    }

    @Override
    public void handleMuxSwitch() {
        // A downstream template passes the switch further on. A concrete sink is told to take its
        // input from this item.
        if (this.sink instanceof IPipelineItemTemplate)
            ((IPipelineItemTemplate) this.sink).handleMuxSwitch();
        else this.sink.registerSource(this);
    }

    @Override
    public void endMux() {
        if (this.sink instanceof IPipelineItemTemplate)
            ((IPipelineItemTemplate) this.sink).endMux();
        else this.sink.registerSource(null);
    }

    @Override
    public void writeTo(final DataOutputStream out) throws IOException {
        super.writeTo(out);
        // The flag is written after the base fields, so readFrom must read it last.
        out.writeBoolean(this.isClone);
    }

    @Override
    public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        super.readFrom(in);
        this.isClone = in.readBoolean();
    }

}
