/*
 * Fans one upstream byte stream out to a fixed number of downstream sinks, one per slot index.
 * Sinks are attached by slot through hookupSink, or rebuilt by readFrom; each gets a FaucetAdapter
 * built from this item and its slot, and each attachment releases one permit on
 * consumptionSemaphore. consume waits for one permit per slot, drives the upstream item, opens one
 * pipe per slot and starts a background task that copies every chunk read upstream into all pipes.
 * Sinks reach their slot's pipe through getSource, and dispose(index) closes it, disposing the
 * upstream faucet once no slot still holds a reading end.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.FaucetAdapter;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItem;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ByteArrayUtil;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SplitStreamPipelineItem implements ISplitPipelineItem {
    private static final Logger logger = Logger.getLogger(SplitStreamPipelineItem.class);
    /**
     * Leaves every list null, so readFrom has to run before any method that touches the per-slot
     * state.
     */
    public SplitStreamPipelineItem() {
    }

    /**
     * Each per-slot list is filled with numberOfSinks placeholders so that set(index, ...) works
     * for slots 0 to numberOfSinks-1; any other index makes the list calls throw
     * IndexOutOfBoundsException.
     */
    public SplitStreamPipelineItem(String id, int numberOfSinks) {
        this.id = id;
        this.hookedUpFaucet = false;
        this.hookedUpSinkFlags = new ArrayList<>(numberOfSinks);
        this.sinks = new ArrayList<>(numberOfSinks);
        this.faucetAdapters = new ArrayList<>(numberOfSinks);
        this.faucet = null;
        this.inputStream = null;
        this.inputStreamForFaucets = new ArrayList<>(numberOfSinks);
        this.outputStreams = new ArrayList<>(numberOfSinks);
        this.consumptionSemaphore = new Semaphore(0);
        this.consumptionGate = new AtomicBoolean(true);

        for (int i = 0; i < numberOfSinks; i++) {
            this.hookedUpSinkFlags.add(false);
            this.sinks.add(null);
            this.faucetAdapters.add(null);
            this.inputStreamForFaucets.add(null);
            this.outputStreams.add(null);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ISink getSink(int index) {
        return sinks.get(index);
    }

    @Override
    public IFaucet getFaucet() {
        return faucet;
    }

    @Override
    public boolean supportsInput(ContentType contentType) {
        // Only ByteStream is accepted; every other content type falls through to false.
        switch (contentType) {
            case ByteStream:
                return true;
        }

        return false;
    }

    @Override
    public boolean supportsOutput(ContentType contentType) {
        switch (contentType) {
            case ByteStream:
                return true;
        }

        return false;
    }

    /**
     * Rejects faucets that cannot emit ByteStream, as well as demux faucets and faucet templates;
     * the template subclass overrides this check to accept exactly those kinds.
     */
    protected void checkFaucetValidity(IFaucet faucet) {
        if (!faucet.supportsOutput(ContentType.ByteStream))
            throw new IllegalArgumentException("Faucet '"
                    + faucet.getId()
                    + "' must support the ByteStream content type.");

        if (faucet instanceof IDemuxFaucet)
            throw new IllegalArgumentException("Faucet '"
                    + faucet.getId()
                    + "' is an IDemuxFaucet instance. This is not allowed.");

        if (faucet instanceof IFaucetTemplate)
            throw new IllegalArgumentException("Faucet '"
                    + faucet.getId()
                    + "' is an IFaucetTemplate instance. This is not allowed.");
    }

    @Override
    public void hookupFaucet(IFaucet faucet) {
        checkFaucetValidity(faucet);

        // Re-hooking the same faucet instance returns quietly, while a different faucet after one
        // is set throws.
        if (this.hookedUpFaucet && this.faucet == faucet)
            return;

        if (this.hookedUpFaucet) {
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }

        // State is set before faucet.hookupSink(this), so if that call hooks back into this method
        // it reaches the same-instance early return.
        this.faucet = faucet;
        this.hookedUpFaucet = true;
        this.faucet.hookupSink(this);
    }

    protected void checkSinkValidity(ISink sink) {
        if (!sink.supportsInput(ContentType.ByteStream))
            throw new IllegalArgumentException("Sink '"
                    + sink.getId()
                    + "' must support the ByteStream content type.");

        if (sink instanceof IMuxSink)
            throw new IllegalArgumentException("Sink '"
                    + sink.getId()
                    + "' is an IMuxSink instance. This is not allowed.");

        if (sink instanceof ISinkTemplate)
            throw new IllegalArgumentException("Sink '"
                    + sink.getId()
                    + "' is an ISinkTemplate instance. This is not allowed.");
    }

    @Override
    public void hookupSink(int index, ISink sink) {
        checkSinkValidity(sink);

        // A repeated hookup of the same sink returns without releasing a permit, so each slot adds
        // at most one permit.
        if (this.hookedUpSinkFlags.get(index) && this.sinks.get(index) == sink)
            return;

        if (this.hookedUpSinkFlags.get(index)) {
            throw new XformationException("Trying"
                    + " to hook up an already hooked up sink at index "
                    + index + ".");
        }

        this.sinks.set(index, sink);
        this.hookedUpSinkFlags.set(index, true);

        // Each slot gets its own FaucetAdapter built from this item and the slot index, and that
        // adapter is hooked to the sink as its faucet.
        this.faucetAdapters.set(index, new FaucetAdapter(this, index));
        this.sinks.get(index).hookupFaucet(this.faucetAdapters.get(index));

        // consume waits for sinks.size() permits; with 3 slots and only 2 sinks hooked it blocks
        // until the third hookupSink.
        this.consumptionSemaphore.release();
    }

    /**
     * Lazily creates one connected PipedOutputStream/PipedInputStream pair per slot and returns
     * the same reading end on later calls; synchronized because consume and the sinks can both
     * call it, and it must never build two pipes for one slot.
     */
    @Override
    public synchronized Object getSource(int index, ContentType contentType) {
        switch (contentType) {
            case ByteStream:
                break;
            case CharStream:
            case XML:
            case ResultSet:
                throw new XformationException("Content type: "
                        + contentType + " is not supported.");
        }

        // After dispose(index) clears the slot, the next call builds a fresh pair and replaces
        // that slot's output stream.
        if (this.inputStreamForFaucets.get(index) != null)
            return this.inputStreamForFaucets.get(index);

        this.outputStreams.set(index, new PipedOutputStream());
        try {
            this.inputStreamForFaucets.set(index, new PipedInputStream(this.outputStreams.get(index)));
        } catch (IOException e) {
            throw new XformationException("Unable to create hooked piped streams", e);
        }

        if(logger.isTraceEnabled()){
            logger.trace("Created for index "+index+", input stream "+this.inputStreamForFaucets.get(index)+" linked with output stream "+this.outputStreams.get(index));
        }

        return this.inputStreamForFaucets.get(index);
    }

    @Override
    public void registerSource(Object source) {
    }

    @Override
    public void handleMuxSwitch() {
    }

    @Override
    public void endMux() {
    }

    /**
     * For each slot, appends the sink's own dump and then this item's chain: upstream stream, slot
     * writing end, slot reading end; these print as null until consume has opened them.
     */
    @Override
    public String dumpPipeline() {
        StringBuilder sb = new StringBuilder();
        int index = 0;

        for (ISink sink : this.sinks) {
            sb.append(sink.dumpPipeline()).append("\n")
                    .append(getClass().getName()).append(": ")
                    .append(this.inputStream).append("->")
                    .append(this.outputStreams.get(index)).append("->")
                    .append(this.inputStreamForFaucets.get(index));
            index++;
        }

        return sb.toString();
    }

    @Override
    public void dispose(int index) {
        try {
            // A slot that was never opened or was already disposed is just left null.
            if (this.inputStreamForFaucets.get(index) != null)
                this.inputStreamForFaucets.get(index).close();
            this.inputStreamForFaucets.set(index, null);
        } catch (IOException e) {
            throw new XformationException("Unable to close input stream", e);
        }

        // The upstream faucet is disposed only when no slot still has a reading end. With 2 slots,
        // dispose(0) leaves slot 1 open and returns; dispose(1) then finds both null and disposes
        // the faucet.
        boolean isLastDisposal = true;

        for (InputStream is : this.inputStreamForFaucets)
            if (is != null) {
                isLastDisposal = false;
                break;
            }

        if (isLastDisposal)
            this.faucet.dispose();
    }

    @Override
    public void dispose() {
        // Disposes the upstream faucet directly without closing any slot pipes.
        this.faucet.dispose();
    }

    @Override
    public void consume() {
        throw new XformationException("Calling ISink.consume() on a ISplitPipelineItem implementation. "
                + "Call ISplitPipelineItem.consume(int, ISink) instead.");
    }

    @Override
    public Future<?> consumeAsynchronously() {
        throw new XformationException("Calling ISink."
                + "consumeAsynchronously() on a IPipelineItem implementation. "
                + "Call IPipelineItem.consume(ISink) instead.");
    }

    @Override
    public Object consume(final ISink previousSink) {
        // Only the faucet is checked here; the sink slots are checked after the permits are
        // acquired.
        if (!this.hookedUpFaucet)
            throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");

        // Only the first caller starts the split; the others return immediately.
        if (!this.consumptionGate.getAndSet(false))
            return null;

        // Blocks, ignoring interrupts, until every slot has released its permit; with zero slots
        // it returns at once.
        this.consumptionSemaphore.acquireUninterruptibly(this.sinks.size());

        // An upstream pipeline item is consumed first, with this item passed as its previous sink,
        // before this item reads the faucet's source.
        if (this.faucet instanceof IPipelineItem)
            ((IPipelineItem) this.faucet).consume(this);

        // An instance that is an ISinkTemplate but not a clone stops after driving upstream and
        // opens no pipes.
        if (this instanceof ISinkTemplate && !((ISinkTemplate) this).isClone())
            return null;

        // Permits count attachments, but each slot flag is still verified before any stream is
        // opened.
        boolean hookedUpSinks = true;

        for (Boolean hookedUpSink : this.hookedUpSinkFlags) {
            if (!hookedUpSink) {
                hookedUpSinks = false;
                break;
            }
        }

        if (!hookedUpSinks)
            throw new XformationException("Pipeline item has not been set "
                    + "up correctly: sinks has not been all set");

        // The faucet's ByteStream source must be an InputStream; anything else fails the cast
        // here.
        this.inputStream = (InputStream) this.faucet.getSource(ContentType.ByteStream);

        // Opens every slot's pipe before the copy task starts, so the task never writes to a null
        // output; slots whose sinks already called getSource keep their existing pipe.
        for (int i = 0; i < this.sinks.size(); i++)
            getSource(i, ContentType.ByteStream);

        // The copy runs on the executor, so consume returns null without waiting for the data to
        // flow.
        ExecutorsHelper.getInstance().executeInProc(new Runnable() {
            @Override
            public void run() {
                // The pipes are closed however this thread ends, so the sinks always read an end.
                try (Closeable outputs = () -> {
                    for (OutputStream output : outputStreams)
                        output.close();
                }) {
                    byte[] buffer = new byte[8192];
                    int count;

                    if(logger.isTraceEnabled()){
                        logger.trace("Using input stream "+inputStream+" for the stream transformation.");
                    }

                    // Each chunk is written to every slot in list order, and a PipedOutputStream
                    // write blocks while its pipe's buffer is full, so one sink that stops reading
                    // stalls delivery to all the others.
                    while ((count = inputStream.read(buffer)) != -1) {
                        for (OutputStream outputStream : outputStreams) {

                            if(logger.isTraceEnabled()){
                                String readInput = ByteArrayUtil.getHexDump(buffer, 0, count);
                                logger.trace("Read "+readInput+" from input stream "+inputStream+", writing to output stream "+outputStream);
                            }

                            outputStream.write(buffer, 0, count);
                        }
                    }

                    logger.debug("Executable for the stream pipeline will now exit.");
                } catch(Throwable t){
                    logger.error("Error during pipeline thread execution.", t);
                }
            }
        });

        return null;
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        // The format mirrors writeTo: id, slot count, then for each slot the sink's class name
        // followed by that sink's own data.
        this.id = in.readUTF();

        int numberOfSinks = in.readInt();

        this.hookedUpFaucet = false;
        this.hookedUpSinkFlags = new ArrayList<>(numberOfSinks);
        this.sinks = new ArrayList<>(numberOfSinks);
        this.faucetAdapters = new ArrayList<>(numberOfSinks);
        this.faucet = null;
        this.inputStream = null;
        this.inputStreamForFaucets = new ArrayList<>(numberOfSinks);
        this.outputStreams = new ArrayList<>(numberOfSinks);
        this.consumptionSemaphore = new Semaphore(0);
        this.consumptionGate = new AtomicBoolean(true);

        for (int i = 0; i < numberOfSinks; i++) {
            this.hookedUpSinkFlags.add(false);
            this.sinks.add(null);
            this.faucetAdapters.add(null);
            this.inputStreamForFaucets.add(null);
            this.outputStreams.add(null);
        }

        for (int i = 0; i < numberOfSinks; i++) {
            String sinkClassName = in.readUTF();

            Class<?> sinkClass;
            try {
                // Loads the class without initializing it, using this class's loader; a missing
                // class or a non-ISink class is reported as InstantiationException.
                sinkClass = Class.forName(sinkClassName, false, SplitStreamPipelineItem.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new InstantiationException("Unable to load class: " + sinkClassName);
            }

            if (!ISink.class.isAssignableFrom(sinkClass))
                throw new InstantiationException("Class " + sinkClassName + " is not an ISink implementation");

            // The sink class needs an accessible no-argument constructor.
            ISink sink = (ISink) sinkClass.newInstance();
            sink.readFrom(in);

            // Unlike hookupSink, this skips checkSinkValidity but still sets the flag, the adapter
            // and one permit per slot, so consume does not block after deserialization.
            this.sinks.set(i, sink);
            this.hookedUpSinkFlags.set(i, true);
            this.faucetAdapters.set(i, new FaucetAdapter(this, i));
            this.sinks.get(i).hookupFaucet(this.faucetAdapters.get(i));

            this.consumptionSemaphore.release();
        }
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(this.id);
        // The sink count and each sink's class name come before its data because readFrom needs
        // them to size the lists and instantiate each sink.
        out.writeInt(this.sinks.size());

        for (ISink s : this.sinks) {
            out.writeUTF(s.getClass().getName());
            s.writeTo(out);
        }
    }

    @Override
    public List<ISink> getTerminalSinks() {
        List<ISink> retVal = new ArrayList<>();

        // Flattens recursively: sinks that are themselves faucets or split items contribute their
        // own terminal sinks instead of themselves.
        for(ISink sink : sinks){
            if(sink instanceof IFaucet){
                retVal.addAll(((IFaucet) sink).getTerminalSinks());
            } else if(sink instanceof ISplitPipelineItem){
                retVal.addAll(((ISplitPipelineItem) sink).getTerminalSinks());
            } else {
                retVal.add(sink);
            }
        }

        return retVal;
    }

    protected String id;

    protected boolean hookedUpFaucet;
    /**
     * Indexed in step with sinks and the other per-slot lists; true once the slot has a sink
     * attached.
     */
    protected List<Boolean> hookedUpSinkFlags;

    protected List<ISink> sinks;
    protected List<IFaucet> faucetAdapters;
    protected IFaucet faucet;

    protected InputStream inputStream;
    /**
     * The copy task writes outputStreams at slot i, and the sink at slot i reads the matching
     * entry here.
     */
    protected List<PipedInputStream> inputStreamForFaucets;
    protected List<PipedOutputStream> outputStreams;

    /**
     * Starts at zero and gains one permit per attached slot.
     */
    protected Semaphore consumptionSemaphore;
    /**
     * True until the first consume call claims it; later calls return null at once.
     */
    protected AtomicBoolean consumptionGate;
}
