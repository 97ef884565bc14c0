/*
 * Exposes a ResultSet from an upstream faucet as XML to a single fixed downstream sink, with no
 * demuxing. getSource lazily wraps the faucet's result set in a ResultSetSAXEventReader and caches
 * it, so every XML request returns the same reader. consume(ISink) first lets an upstream pipeline
 * item consume and checks both links. It then primes the reader and hands back an empty
 * InputSource. Serialization stores the id and the downstream sink; readFrom rebuilds that sink
 * and hooks it back to this item, and the faucet must be attached again.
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
import com.selmevia.dist.proc.xml.ResultSetSAXEventReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ResultSetToXMLPipelineItem implements ISimplePipelineItem {
    private static final Logger logger = Logger.getLogger(ResultSetToXMLPipelineItem.class);
    protected String id;
    protected boolean hookedUpFaucet, hookedUpSink;
    /**
     * Set once; hookupSink refuses a second, different sink.
     */
    protected ISink sink;
    protected IFaucet faucet;
    protected XMLReader reader;

    public ResultSetToXMLPipelineItem() {

    }

    /**
     * The sink and faucet are attached later through the hookup methods.
     */
    public ResultSetToXMLPipelineItem(final String id) {
        this.id = id;
        this.hookedUpFaucet = false;
        this.hookedUpSink = false;
        this.sink = null;
        this.faucet = null;
        this.reader = null;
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
            case XML:
                return true;
            default:
                return false;
        }
    }

    protected void checkFaucetValidity(final IFaucet faucet) {
        //A ResultSet faucet is needed as a predecessor to create the
        //transform
        if (!faucet.supportsOutput(ContentType.ResultSet)) {
            throw new IllegalArgumentException(new StringBuilder("Faucet '").append(faucet.getId()).append("' must support the ResultSet content type.").toString());
        }

        //Demux faucets cannot feed this item
        if (faucet instanceof IDemuxFaucet) {
            throw new IllegalArgumentException(new StringBuilder("Faucet '").append(faucet.getId()).append("' is an IDemuxFaucet instance. This is not allowed.").toString());
        }

        //Faucet templates are not accepted
        if (faucet instanceof IFaucetTemplate) {
            throw new IllegalArgumentException(new StringBuilder("Faucet '").append(faucet.getId()).append("' is an IFaucetTemplate instance. This is not allowed.").toString());
        }
    }

    @Override
    public void hookupFaucet(final IFaucet faucet) {
        // Validation comes before the identity check, so repeat hookups of the same faucet are
        // still checked; state is set before the callback, so a reentrant call returns early.
        this.checkFaucetValidity(faucet);
        if (this.hookedUpFaucet && (this.faucet == faucet))
            return;

        if (this.hookedUpFaucet) {
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }

        this.faucet = faucet;
        this.hookedUpFaucet = true;
        this.faucet.hookupSink(this);
    }

    //Sinks must support the XML content type and be neither IMuxSinks nor ISinkTemplates.
    protected void checkSinkValidity(final ISink sink) {
        if (!sink.supportsInput(ContentType.XML)) {
            throw new IllegalArgumentException(new StringBuilder("Sink '").append(sink.getId()).append("' must support the XML content type.").toString());
        }

        if (sink instanceof IMuxSink) {
            throw new IllegalArgumentException(new StringBuilder("Sink '").append(sink.getId()).append("' is an IMuxSink instance. This is not allowed.").toString());
        }

        if (sink instanceof ISinkTemplate) {
            throw new IllegalArgumentException(new StringBuilder("Sink '").append(sink.getId()).append("' is an ISinkTemplate instance. This is not allowed.").toString());
        }
    }

    @Override
    public void hookupSink(final ISink sink) {
        this.checkSinkValidity(sink);
        // A repeat hookup of the same sink returns quietly; a different sink after one is attached
        // is an error.
        if (this.hookedUpSink && (this.sink == sink))
            return;

        if (this.hookedUpSink) {
            throw new XformationException("Trying to hook up an already hooked up sink.");
        }

        // Set before calling back, so a reentrant hookupSink from the sink with this same sink
        // returns at the check above.
        this.sink = sink;
        this.hookedUpSink = true;
        this.sink.hookupFaucet(this);
    }

    @Override
    public Object getSource(final ContentType contentType) {
        // The stream and ResultSet types are rejected; XML and any other type fall through to the
        // default branch.
        switch (contentType) {
            case ResultSet:
            case ByteStream:
            case CharStream:
                throw new XformationException(new StringBuilder("Content type: ").append(contentType).append(" is not supported.").toString());
            default:
                // The reader is built once and reused, so consume and the downstream sink share
                // one reader and the result set is wrapped only once.
                if (this.reader != null)
                    return this.reader;
                // Needs the faucet to be hooked up; the result set is fetched on first use, not at
                // hookup.
                final ResultSet resultSet = (ResultSet) this.faucet.getSource(ContentType.ResultSet);
                try {
                    this.reader = new ResultSetSAXEventReader(resultSet);
                } catch (SQLException e) {
                    throw new XformationException("Unable to create reader", e);
                }
                if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder("Creating SAX event reader ").append(this.reader).append(" mapping result set: ").append(resultSet).toString());
                }

                return this.reader;
        }
    }

    @Override
    public void registerSource(final Object source) {
    }

    @Override
    public void handleMuxSwitch() {

    }

    @Override
    public void endMux() {

    }

    @Override
    public String dumpPipeline() {
        // The downstream dump comes first, then this item's class and reader, which prints as null
        // until getSource has run.
        return new StringBuilder(String.valueOf(this.sink.dumpPipeline())).append("\n").append(this.getClass().getName()).append(": ").append(this.reader).toString();

    }

    @Override
    public void dispose() {
        // Disposal always goes upstream; the faucet must be hooked up.
        this.faucet.dispose();
    }

    @Override
    public void consume() {
        throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. Call IPipelineItem.consume(ISink) instead.");
    }

    @Override
    public Future<?> consumeAsynchronously() {
        throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. Call IPipelineItem.consume(ISink) instead.");
    }

    @Override
    public Object consume(final ISink previousSink) {
        //Check whether we have stuff in place
        if (!this.hookedUpFaucet) {
            throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");
        }

        //Consume the faucet if it can be consumed
        if (this.faucet instanceof IPipelineItem) {
            ((IPipelineItem) this.faucet).consume(this);
        }

        // Only a subclass that also implements ISinkTemplate takes this branch; a non-clone one
        // returns null before the sink check.
        if (this instanceof ISinkTemplate) {
            if (!((ISinkTemplate) this).isClone())
                return null;
        }

        if (!this.hookedUpSink) {
            throw new XformationException("Pipeline item has not been set up correctly: sink has not been set");
        }

        // Builds and caches the reader now, so a failure to create it surfaces from consume; the
        // empty InputSource returned below carries no data itself.
        this.getSource(ContentType.XML);

        return new InputSource();
    }

    @Override
    public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        // The layout matches writeTo: id, sink class name, then the sink's own data.
        this.id = in.readUTF();
        final String sinkClassName = in.readUTF();
        final Class<? extends ISink> sinkClass;
        try {
            // Loads the class without running its static initializers; asSubclass rejects classes
            // that are not ISink implementations.
            sinkClass = Class.forName(sinkClassName, false, ResultSetToXMLPipelineItem.class.getClassLoader()).asSubclass(ISink.class);
        } catch (ClassNotFoundException e) {
            throw new InstantiationException(new StringBuilder("Unable to load class: ").append(sinkClassName).toString());
        } catch (ClassCastException e) {
            throw new InstantiationException(new StringBuilder("Class: ").append(sinkClassName).append(" is not an ISink implementation.").toString());
        }

        // readFrom does not call checkSinkValidity, so the IMuxSink and ISinkTemplate rules are
        // not applied to the restored sink.
        this.sink = sinkClass.newInstance();
        this.sink.readFrom(in);
        // hookedUpSink is set before the callback, so if the sink calls hookupSink back with
        // itself, that call returns early instead of throwing.
        this.hookedUpSink = true;
        this.sink.hookupFaucet(this);

        // The faucet is not serialized; it must be hooked up again before consume, which throws
        // otherwise.
        this.faucet = null;
        this.hookedUpFaucet = false;

        this.reader = null;
    }

    @Override
    public void writeTo(final DataOutputStream out) throws IOException {
        // Only the id and the downstream sink are written; the faucet and reader are run-time
        // links.
        out.writeUTF(this.id);
        out.writeUTF(this.sink.getClass().getName());
        this.sink.writeTo(out);
    }

    @Override
    public List<ISink> getTerminalSinks() {
        // Delegates to a sink that is a faucet or a split item; otherwise the sink itself is the
        // only terminal sink, returned in an immutable singleton list.
        if (this.sink instanceof IFaucet) {
            return ((IFaucet) this.sink).getTerminalSinks();
        }
        if (this.sink instanceof ISplitPipelineItem) {
            return ((ISplitPipelineItem) this.sink).getTerminalSinks();
        }
        return Collections.singletonList(this.sink);
    }
}
