/*
 * Reads rows from a faucet that supplies a ResultSet and writes them all, through the abstract
 * transformRow, into one byte pipe read by a single downstream sink. consume hooks up upstream
 * first and returns early when this object is a template that is not a clone. Otherwise it takes
 * the ResultSet, creates the pipe and starts a background task that writes every row and then
 * closes the pipe. Hookup is reciprocal: each flag is set before the other end is called, and once
 * set neither end may be replaced. writeTo and readFrom carry the id, the sink's class name and
 * the sink's own state, so the whole downstream chain is stored and rebuilt in order.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISimplePipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItem;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public abstract class ResultSetToStreamPipelineItem implements ISimplePipelineItem {
    private static final Logger logger = Logger.getLogger(ResultSetToStreamPipelineItem.class);
    protected String id;
    protected boolean hookedUpFaucet;
    protected boolean hookedUpSink;
    /**
     * The one downstream sink; it may be neither a mux sink nor a template.
     */
    protected ISink sink;
    protected IFaucet faucet;
    /**
     * Read end handed to the sink by getSource; created once and reset only by readFrom.
     */
    protected PipedInputStream inputStreamForFaucet;
    /**
     * Write end, filled by transformRow on the background thread and closed when that task ends.
     */
    protected PipedOutputStream outputStream;

    /**
     * Leaves the fields unset; readFrom fills them in.
     */
    public ResultSetToStreamPipelineItem() {
    }

    public ResultSetToStreamPipelineItem(final String id) {
        this.id = id;
        this.hookedUpFaucet = false;
        this.hookedUpSink = false;
        this.sink = null;
        this.faucet = null;
        this.inputStreamForFaucet = null;
        this.outputStream = null;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public ISink getSink() {
        return this.sink;
    }

    @Override
    public IFaucet getFaucet() {
        return this.faucet;
    }

    @Override
    public boolean supportsInput(final ContentType contentType) {
        switch (contentType) {
            case ResultSet:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean supportsOutput(final ContentType contentType) {
        switch (contentType) {
            case ByteStream:
                return true;
            default:
                return false;
        }
    }

    /**
     * The faucet must produce a ResultSet and may be neither a demux faucet nor a template.
     */
    protected void checkFaucetValidity(final IFaucet faucet) {
        if (!faucet.supportsOutput(ContentType.ResultSet)) {
            throw new IllegalArgumentException("Faucet '" + faucet.getId()
                    + "' must support the ResultSet content type.");
        }
        if (faucet instanceof IDemuxFaucet) {
            throw new IllegalArgumentException("Faucet '" + faucet.getId()
                    + "' is an IDemuxFaucet instance. This is not allowed.");
        }
        if (faucet instanceof IFaucetTemplate) {
            throw new IllegalArgumentException("Faucet '" + faucet.getId()
                    + "' is an IFaucetTemplate instance. This is not allowed.");
        }
    }

    @Override
    public void hookupFaucet(final IFaucet faucet) {
        checkFaucetValidity(faucet);
        // The same faucet again is a no-op, which ends the reciprocal callback; a different one
        // throws.
        if (this.hookedUpFaucet) {
            if ((this.faucet == faucet)) {
                return;
            } else {
                throw new XformationException("Trying to hook up an already hooked up faucet.");
            }
        }

        this.faucet = faucet;
        /* NOTE: the flag must be set before this.faucet.hookupSink(this) because
         * of the circular dependency that will be created */
        this.hookedUpFaucet = true;
        this.faucet.hookupSink(this);
    }

    /**
     * Restricting the sink to a plain sink keeps the link one-to-one; templates and mux sinks
     * belong to the demux variant.
     */
    protected void checkSinkValidity(final ISink sink) {
        if (!sink.supportsInput(ContentType.ByteStream)) {
            throw new IllegalArgumentException("Sink '" + sink.getId()
                    + "' must support the ByteStream content type.");
        }
        if (sink instanceof IMuxSink) {
            throw new IllegalArgumentException("Sink '" + sink.getId()
                    + "' is an IMuxSink instance. This is not allowed.");
        }
        if (sink instanceof ISinkTemplate) {
            throw new IllegalArgumentException("Sink '" + sink.getId()
                    + "' is an ISinkTemplate instance. This is not allowed.");
        }
    }

    @Override
    public void hookupSink(final ISink sink) {
        checkSinkValidity(sink);
        // The same sink is a no-op; unlike the demux item, a different sink throws instead of
        // replacing it.
        if (this.hookedUpSink) {
            if ((this.sink == sink)) {
                return;
            } else {
                throw new XformationException("Trying to hook up an already hooked up sink.");
            }
        }

        this.sink = sink;
        /* NOTE: the flag must be set before this.sink.hookupFaucet(this) because
         * of the circular dependency that will be created */
        this.hookedUpSink = true;
        this.sink.hookupFaucet(this);
    }

    @Override
    public Object getSource(final ContentType contentType) {
        switch (contentType) {
            case ByteStream:
                if (this.inputStreamForFaucet != null) {
                    return this.inputStreamForFaucet;
                }

                // Piped streams have a bounded buffer, so the writer blocks until the sink reads.
                this.outputStream = new PipedOutputStream();

                try {
                    this.inputStreamForFaucet = new PipedInputStream(this.outputStream);
                } catch (final IOException e) {
                    throw new XformationException("Unable to create hooked piped streams", e);
                }

                if (ResultSetToStreamPipelineItem.logger.isTraceEnabled()) {
                    ResultSetToStreamPipelineItem.logger.trace("Created input stream " +
                            this.inputStreamForFaucet + " linked with output stream " + this.outputStream);
                }

                return this.inputStreamForFaucet;
            case XML:
            case ResultSet:
            case CharStream:
            default:
                throw new XformationException("Content type: " + contentType + " is not supported.");
        }
    }

    @Override
    public void registerSource(final Object source) {
        /* No source needs registering */
    }

    @Override
    public void handleMuxSwitch() {
        /* Do nothing */
    }

    @Override
    public void endMux() {
        /* Do nothing */
    }

    /**
     * Dereferences the sink, so it needs one to be hooked up.
     */
    @Override
    public String dumpPipeline() {
        return this.sink.dumpPipeline() + "\n" +
                getClass().getName() + ": " + this.outputStream + "->" + this.inputStreamForFaucet;
    }

    /**
     * Only the faucet is disposed; the pipe is closed by the task started in consume.
     */
    @Override
    public void dispose() {
        this.faucet.dispose();
    }

    @Override
    public void consume() {
        throw new XformationException(
                "Calling ISink.consume() on a IPipelineItem implementation. " +
                        "Call IPipelineItem.consume(ISink) instead."
        );
    }

    @Override
    public Future<?> consumeAsynchronously() {
        throw new XformationException(
                "Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. " +
                        "Call IPipelineItem.consume(ISink) instead."
        );
    }

    /**
     * Called on the background thread once per row, with the cursor on that row; it writes that
     * row to the given stream.
     */
    public abstract void transformRow(final ResultSet resultSet, final OutputStream stream);

    /**
     * Returns null as soon as the background task has been handed to the executor.
     */
    @Override
    public Object consume(final ISink previousSink) {
        if (!this.hookedUpFaucet) {
            throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");
        }

        // Upstream consumes first, so its ResultSet exists before it is fetched below.
        if (this.faucet instanceof IPipelineItem) {
            /* We need to hook up the pipeline */
            ((IPipelineItem) this.faucet).consume(this);
        }

        // A template that is not a clone stops after hooking up upstream and reads no rows.
        if ((this instanceof ISinkTemplate && !((ISinkTemplate) this).isClone())) {
            return null;
        }

        // The check is made only after the template return, because a template does not need a
        // sink.
        if (!this.hookedUpSink) {
            throw new XformationException("Pipeline item has not been set up correctly: sink has not been set");
        }

        final ResultSet resultSet = (ResultSet) this.faucet.getSource(ContentType.ResultSet);

        if (ResultSetToStreamPipelineItem.logger.isTraceEnabled()) {
            ResultSetToStreamPipelineItem.logger.trace("Using result set: " + resultSet + " for input");
        }

        // Creates the pipe on this thread, so the task below finds outputStream set.
        getSource(ContentType.ByteStream);
        ExecutorsHelper.getInstance().executeInProc(new Runnable() {
            @Override
            public void run() {
                // The pipe is closed however this thread ends, so the sink always reads an end.
                // With an empty result set the reader sees an empty stream.
                try (PipedOutputStream output = ResultSetToStreamPipelineItem.this.outputStream) {
                    while (resultSet.next()) {
                        transformRow(resultSet, ResultSetToStreamPipelineItem.this.outputStream);
                    }
                    logger.debug("Executable for the stream pipeline will now exit.");
                } catch (Throwable t) {
                    // Errors are logged and swallowed; the caller of consume is not told.
                    logger.error("Error during pipeline thread execution.", t);
                }
            }
        });

        return null;
    }

    /**
     * Mirrors writeTo: id, then the sink's class name, then the sink's state. The sink rebuilds
     * the rest of the chain. The faucet is left unset and must be hooked up before consume is
     * called.
     */
    @Override
    public void readFrom(final DataInputStream in)
            throws IOException, IllegalAccessException, InstantiationException {
        /* Remember: order is important */
        this.id = in.readUTF();

        final String sinkClassName = in.readUTF();
        Class<?> sinkClass;
        try {
            sinkClass = Class.forName(sinkClassName, false,
                    ResultSetToStreamPipelineItem.class.getClassLoader());
        } catch (final ClassNotFoundException e) {
            throw new InstantiationException("Unable to load class: " + sinkClassName);
        }
        // Loads without initializing the class, then rejects anything that is not an ISink before
        // instantiating it.
        if (!ISink.class.isAssignableFrom(sinkClass)) {
            throw new InstantiationException("Class " + sinkClassName + " is not an ISink");
        }
        this.sink = (ISink) sinkClass.newInstance();
        this.sink.readFrom(in); /* Read the rest of the pipeline after us */
        /* We now have a sink, close the circuit */
        this.hookedUpSink = true;
        this.sink.hookupFaucet(this);


        // The faucet and pipe fields are reset only after the sink hookup, which leaves this item
        // ready to be hooked to a new faucet.
        this.faucet = null;
        this.hookedUpFaucet = false;
        this.inputStreamForFaucet = null;
        this.outputStream = null;
    }

    /**
     * The sink's binary class name is written before its state, which is the order readFrom
     * expects.
     */
    @Override
    public void writeTo(final DataOutputStream out) throws IOException {
        /* Remember: order is important */
        out.writeUTF(this.id);
        // The binary name is read back with Class.forName.
        out.writeUTF(this.sink.getClass().getName());
        this.sink.writeTo(out);
    }

    /**
     * Delegates to the sink when it is a faucet or a split item; otherwise it returns an immutable
     * one-element list holding only the sink.
     */
    @Override
    public List<ISink> getTerminalSinks() {
        if (this.sink instanceof IFaucet) {
            return ((IFaucet) this.sink).getTerminalSinks();
        } else if (this.sink instanceof ISplitPipelineItem) {
            return ((ISplitPipelineItem) this.sink).getTerminalSinks();
        }

        return Collections.singletonList(this.sink);
    }
}
