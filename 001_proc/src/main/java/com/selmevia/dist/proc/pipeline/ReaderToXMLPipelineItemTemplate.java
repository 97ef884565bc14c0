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
 * Extending the {@link ReaderToXMLPipelineItem} functionality, this class implements
 * {@link ISimplePipelineItemTemplate} template/clone semantics.
 */

public abstract class ReaderToXMLPipelineItemTemplate extends ReaderToXMLPipelineItem
        implements ISimplePipelineItemTemplate {

    /**
     * False for templates. It becomes true only in createClone, or when a stored true is read back
     * in readFrom.
     */
    protected boolean isClone = false;

    public ReaderToXMLPipelineItemTemplate() {
        // Each template gets a fresh random id, which all of its clones share.
        super(UUID.randomUUID().toString());
    }

    /**
     * Returns whether this is a clone or not.
     *
     * @return True if this is a clone, false otherwise.
     */

    public boolean isClone() {
        return isClone;
    }

    /**
     * Creates a clone of this object. The clone's id is set to match this instance's id.
     * The clone is hooked up as the sink of the specified pipeline item, and this item's
     * sink is either cloned for the clone (if it is a {@link ISinkTemplate}) or hooked up
     * to it directly.
     * <p/>
     * <font color="red">This method is meant to be called only by the framework!</font>
     *
     * @param pipelineItem The object instance that will be set up as a faucet for
     *                     the cloned instance.
     */

    public void createClone(IPipelineItem pipelineItem) {
        try {
            // The concrete subclass needs a public no-arg constructor. That constructor draws a
            // new UUID, which is replaced just below.
            ReaderToXMLPipelineItemTemplate clone = this.getClass().newInstance();

            clone.id = this.id;
            // Marking the clone lets consume continue past the template check and build a reader.
            clone.isClone = true;

            clone.hookedUpFaucet = false;
            clone.hookedUpSink = false;

            clone.sink = null;
            clone.faucet = null;

            clone.reader = null;

            // The clone's faucet must pass this class's checkFaucetValidity (demux, template or
            // adapter faucet). If pipelineItem matches neither type, the clone is left without a
            // faucet.
            if (pipelineItem instanceof ISimplePipelineItem) {
                ((ISimplePipelineItem) pipelineItem).hookupSink(clone);
            } else if (pipelineItem instanceof FaucetAdapter) {
                ((FaucetAdapter) pipelineItem).hookupSink(clone);
            }

            // A template sink makes its own clone fed by this clone. Any other sink, such as an
            // IMuxSink, is shared and hooked straight to the clone.
            if (this.sink instanceof ISinkTemplate) {
                ((ISinkTemplate) this.sink).createClone(clone);
            } else {
                this.sink.hookupFaucet(clone);
            }
        } catch (Exception e) {
            // Every failure, including validation IllegalArgumentExceptions, reaches the caller as
            // an XformationException.
            throw new XformationException("Unable to create clone", e);
        }
    }

    /**
     * Unlike the base class, a template only accepts a {@link IDemuxFaucet}, a
     * {@link IFaucetTemplate} or a {@link FaucetAdapter} as its faucet.
     */

    @Override
    protected void checkFaucetValidity(IFaucet faucet) {
        if (faucet.supportsOutput(ContentType.CharStream) == false) {
            throw new IllegalArgumentException(
                    "Faucet '" + faucet.getId() + "' must support the CharStream content type.");
        }

        // This is the opposite of the base class, which rejects demux and template faucets.
        if (faucet instanceof IDemuxFaucet ||
                faucet instanceof IFaucetTemplate ||
                faucet instanceof FaucetAdapter) {
            // valid
        } else {
            throw new IllegalArgumentException("Faucet '" + faucet.getId() +
                    "' is neither an IDemuxFaucet nor an IFaucetTemplate instance, " +
                    "nor a FaucetAdapter. " +
                    "This is not allowed.");
        }
    }

    /**
     * Unlike the base class, a template only accepts a {@link IMuxSink} or a
     * {@link ISinkTemplate} as its sink.
     */

    @Override
    protected void checkSinkValidity(ISink sink) {
        if (sink.supportsInput(ContentType.XML) == false) {
            throw new IllegalArgumentException(
                    "Sink '" + sink.getId() + "' must support the XML content type.");
        }

        // This is also the opposite of the base class: only IMuxSink or ISinkTemplate sinks are
        // allowed.
        if (sink instanceof IMuxSink ||
                sink instanceof ISinkTemplate) {
            // valid
        } else {
            throw new IllegalArgumentException("Sink '" + sink.getId() +
                    "' is neither an IMuxSink or an ISinkTemplate instance. " +
                    "This is not allowed.");
        }
    }

    /**
     * If this item's sink is a pipeline item, this method passes along the call.
     * Otherwise, {@link ISink#registerSource(Object)} is called for the current sink,
     * as is.
     */

    @Override
    public void handleMuxSwitch() {
        // Requires a sink. This item itself, not its SAX reader, is handed to a non-pipeline sink.
        if (this.sink instanceof IPipelineItem) {
            ((IPipelineItem) this.sink).handleMuxSwitch();
        } else {
            // Takes the demux's reader of this section now: the sink reads it later, after the switch.
            this.getSource(ContentType.XML);
            this.sink.registerSource(this);
        }
    }

    /**
     * If this item's sink implements {@link IPipelineItemTemplate}, this method calls,
     * in its turn, the
     * {@link IPipelineItemTemplate#endMux()} method. Otherwise,
     * {@link ISink#registerSource(Object)} is called for the current sink with null.
     */

    @Override
    public void endMux() {
        if (this.sink instanceof IPipelineItemTemplate) {
            ((IPipelineItemTemplate) this.sink).endMux();
        } else {
            // A null source is what a non-template sink gets when the mux ends.
            this.sink.registerSource(null);
        }
    }

    /**
     * Adds boolean flag for the isClone field to what's already written by the base class.
     *
     * @param out The stream handle to write to.
     * @throws IOException On IO exceptions.
     */

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        // Written after the base fields, so readFrom must read it last.
        out.writeBoolean(this.isClone);
    }

    /**
     * Initializes the isClone field. Called after the base class has initialized its own fields.
     *
     * @param in The stream instance handle to read from.
     * @throws IOException                On IO Exceptions.
     * @throws IllegalAccessException     On illegal access attempts.
     * @throws java.lang.InstantiationException
     *                                    On inability to instantiate a live pipeline item.
     */

    @Override
    public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        super.readFrom(in);
        // Must follow super.readFrom to keep the stream order written by writeTo.
        this.isClone = in.readBoolean();
    }

}
