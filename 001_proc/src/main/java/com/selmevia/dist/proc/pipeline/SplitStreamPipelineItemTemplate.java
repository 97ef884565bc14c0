/*
 * Template variant of the split item, used to stamp out working copies. createClone builds a fresh
 * instance that shares the template's id, is marked as a clone and is hooked below the given
 * upstream item, and it clones any template sinks onto FaucetAdapters for that instance. The
 * validity checks are inverted from the base class: only demux faucets, faucet templates or
 * adapters are accepted upstream, and only mux sinks or sink templates downstream. Mux switches
 * and mux end are passed to nested pipeline items or turned into registerSource calls on plain
 * sinks, and the clone flag is carried through writeTo and readFrom.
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
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItemTemplate;
import com.selmevia.dist.proc.model.XformationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplitStreamPipelineItemTemplate extends SplitStreamPipelineItem implements ISplitPipelineItemTemplate {

    public SplitStreamPipelineItemTemplate(int numberOfSinks) {
        // Each template gets a random UUID as its id, and its clones inherit that id.
        super(UUID.randomUUID().toString(), numberOfSinks);
    }

    public SplitStreamPipelineItemTemplate() {
        // Zero slots; createClone calls this constructor through newInstance and then replaces all
        // per-slot state.
        super(UUID.randomUUID().toString(), 0);
    }

    @Override
    public boolean isClone() {
        return this.isClone;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void createClone(IPipelineItem pipelineItem) {
        try {
            // Uses the runtime class's no-argument constructor, so subclasses need one; the random
            // id it assigns is overwritten with the template's id.
            SplitStreamPipelineItemTemplate clone = this.getClass().newInstance();

            int numberOfSinks = this.sinks.size();

            clone.id = this.id;
            clone.isClone = true;
            clone.hookedUpFaucet = false;
            clone.hookedUpSinkFlags = new ArrayList<>(numberOfSinks);
            clone.sinks = new ArrayList<>(numberOfSinks);
            clone.faucetAdapters = new ArrayList<>(numberOfSinks);
            clone.faucet = null;
            clone.inputStream = null;
            clone.inputStreamForFaucets = new ArrayList<>(numberOfSinks);
            clone.outputStreams = new ArrayList<>(numberOfSinks);
            clone.consumptionSemaphore = new Semaphore(0);
            clone.consumptionGate = new AtomicBoolean(true);

            for (int i = 0; i < numberOfSinks; i++) {
                clone.hookedUpSinkFlags.add(false);
                clone.sinks.add(null);
                clone.faucetAdapters.add(null);
                clone.inputStreamForFaucets.add(null);
                clone.outputStreams.add(null);
            }

            // The clone is attached upstream only when the given item is an ISimplePipelineItem or
            // a FaucetAdapter; any other item leaves it without a faucet.
            if (pipelineItem instanceof ISimplePipelineItem)
                ((ISimplePipelineItem) pipelineItem).hookupSink(clone);
            else if (pipelineItem instanceof FaucetAdapter)
                ((FaucetAdapter) pipelineItem).hookupSink(clone);

            int index = 0;
            // index advances in both branches, so each template sink maps to the clone slot at the
            // same position; the third sink, for example, uses adapter index 2. Template sinks
            // clone themselves onto the adapter and the resulting sink fills the slot, while other
            // sinks are hooked as the same instance.
            for (ISink sink : this.sinks) {
                if (sink instanceof ISinkTemplate) {
                    FaucetAdapter adapter = new FaucetAdapter(clone, index++);
                    ((ISinkTemplate) sink).createClone(adapter);
                    clone.sinks.set(index - 1, adapter.getSink());
                } else {
                    sink.hookupFaucet(new FaucetAdapter(clone, index++));
                }
            }
        } catch (Exception e) {
            // Any failure during instantiation or hookup is wrapped in one XformationException.
            throw new XformationException("Unable to create clone", e);
        }
    }

    @Override
    protected void checkFaucetValidity(IFaucet faucet) {
        if (!faucet.supportsOutput(ContentType.ByteStream))
            throw new IllegalArgumentException("Faucet '"
                    + faucet.getId()
                    + "' must support the ByteStream content type.");

        // An ordinary faucet is rejected; only demux faucets, faucet templates and adapters pass.
        if (!(faucet instanceof IDemuxFaucet) && !(faucet instanceof IFaucetTemplate)
                && !(faucet instanceof FaucetAdapter))
            throw new IllegalArgumentException("Faucet '"
                    + faucet.getId()
                    + "' is neither an IDemuxFaucet nor an IFaucetTemplate instance, "
                    + "nor a FaucetAdapter. "
                    + "This is not allowed.");
    }

    @Override
    protected void checkSinkValidity(ISink sink) {
        if (!sink.supportsInput(ContentType.ByteStream))
            throw new IllegalArgumentException("Sink '"
                    + sink.getId()
                    + "' must support the ByteStream content type.");

        // An ordinary sink is rejected; only mux sinks and sink templates pass.
        if (!(sink instanceof IMuxSink) && !(sink instanceof ISinkTemplate))
            throw new IllegalArgumentException("Sink '"
                    + sink.getId()
                    + "' is neither an IMuxSink or an ISinkTemplate instance. "
                    + "This is not allowed.");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMuxSwitch() {
        int index = 0;
        // Nested pipeline items pass the switch down. Other sinks are handed the pipe of their own
        // slot from getSource, so index advances for every sink, as in createClone.
        for (ISink sink : this.sinks) {
            if (sink instanceof IPipelineItem)
                ((IPipelineItem) sink).handleMuxSwitch();
            else
                sink.registerSource(getSource(index, ContentType.ByteStream));
            index++;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void endMux() {
        // Nested templates receive endMux; every other sink, including a pipeline item that is not
        // a template, receives registerSource(null).
        for (ISink sink : this.sinks)
            if (sink instanceof IPipelineItemTemplate)
                ((IPipelineItemTemplate) sink).endMux();
            else
                sink.registerSource(null);
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);

        // The clone flag is written after all base data, and readFrom reads it back in the same
        // position.
        out.writeBoolean(this.isClone);
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        super.readFrom(in);

        this.isClone = in.readBoolean();
    }

    /**
     * Set to true only by createClone, or by readFrom from serialized data.
     */
    protected boolean isClone = false;
}
