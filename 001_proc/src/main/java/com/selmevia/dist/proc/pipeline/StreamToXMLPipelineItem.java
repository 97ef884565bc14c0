/*
 * Adapts an upstream byte stream into XML for the next stage. The item accepts only ByteStream
 * input and offers only XML output, and it turns the faucet's InputStream into a
 * StreamSAXEventReader that gets this object as its callback. Faucet and sink are linked in both
 * directions: each hookup method calls the peer's matching method, and flags make a repeated
 * hookup of the same peer a no-op and a different peer an error. consume(ISink) lets an upstream
 * pipeline item consume first and then builds the reader. writeTo and readFrom serialize the item
 * together with everything downstream of it.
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
import com.selmevia.dist.proc.xml.IStreamSAXCallback;
import com.selmevia.dist.proc.xml.StreamSAXEventReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class StreamToXMLPipelineItem implements ISimplePipelineItem, IStreamSAXCallback
{
    private static final Logger logger = Logger.getLogger(StreamToXMLPipelineItem.class);

    protected String id;
    /**
     * Set once a faucet is attached; together with the faucet reference it lets hookupFaucet tell
     * a repeated call for the same faucet apart from an attempt to replace it.
     */
    protected boolean hookedUpFaucet;
    protected boolean hookedUpSink;
    protected ISink sink;
    protected IFaucet faucet;
    /**
     * Built lazily by getSource on its first call and reused afterwards; readFrom resets it to
     * null.
     */
    protected XMLReader reader;

    /* META: For serialization. */
    public StreamToXMLPipelineItem()
    {
    }

    /**
     * Starts unconnected; faucet and sink are attached later through the hookup methods, and
     * consume(ISink) throws until they are.
     */
    public StreamToXMLPipelineItem(String id)
    {
        this.id = id;
        this.hookedUpFaucet = false;
        this.hookedUpSink = false;
        this.sink = null;
        this.faucet = null;
        this.reader = null;
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    @Override
    public ISink getSink()
    {
        return this.sink;
    }

    @Override
    public IFaucet getFaucet()
    {
        return this.faucet;
    }

    @Override
    public boolean supportsInput(ContentType contentType)
    {
        // Only ByteStream is accepted; every other content type falls through the switch to false.
        switch (contentType)
        {
            case ByteStream:
                return true;
        }

        return false;
    }

    @Override
    public boolean supportsOutput(ContentType contentType)
    {
        switch (contentType)
        {
            case XML:
                return true;
        }
        return false;
    }

    /**
     * Rejects faucets that do not emit ByteStream, as well as demultiplexing faucets and faucet
     * templates; the template subclass overrides this to accept those kinds, or a FaucetAdapter,
     * instead.
     */
    protected void checkFaucetValidity(IFaucet faucet)
    {
        if (!faucet.supportsOutput(ContentType.ByteStream))
        {
            throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the ByteStream content type.");
        }

        if (faucet instanceof IDemuxFaucet)
        {
            throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IDemuxFaucet instance. This is not allowed.");
        }

        if (faucet instanceof IFaucetTemplate)
        {
            throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IFaucetTemplate instance. This is not allowed.");
        }
    }

    @Override
    public void hookupFaucet(IFaucet faucet)
    {
        this.checkFaucetValidity(faucet);

        // The peer's own hookup call may come back here with this same faucet; returning early
        // keeps that round trip from counting as a second hookup.
        if (this.hookedUpFaucet && this.faucet == faucet)
        {
            /* Prevent double hookups. */
            return;
        }

        if (this.hookedUpFaucet)
        {
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }

        // The flag is set before the faucet is called back, so a call back into this method with
        // this faucet ends at the early return above.
        this.faucet = faucet;
        this.hookedUpFaucet = true;

        /* Make sure the inbound faucet has a reference to this sink. (Hook it up to this pipeline item). */
        this.faucet.hookupSink(this);
    }

    /**
     * Downstream counterpart of checkFaucetValidity: the sink must accept XML and may be neither a
     * multiplexing sink nor a sink template.
     */
    protected void checkSinkValidity(ISink sink)
    {
        if (!sink.supportsInput(ContentType.XML))
        {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the XML content type.");
        }

        if (sink instanceof IMuxSink)
        {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' is an IMuxSink instance. This is not allowed.");
        }

        if (sink instanceof ISinkTemplate)
        {
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' is an ISinkTemplate instance. This is not allowed.");
        }
    }

    @Override
    public void hookupSink(ISink sink)
    {
        this.checkSinkValidity(sink);

        if (this.hookedUpSink && this.sink == sink)
        {
            /* Prevent double hookups. */
            return;
        }

        if (this.hookedUpSink)
        {
            throw new XformationException("Trying to hook up an already hooked up sink.");
        }

        // Recorded before the sink is notified, so a call back with the same sink stops at the
        // early return above.
        this.sink = sink;
        this.hookedUpSink = true;

        /* Make sure the outbound sink has a reference to this faucet. (Hook it up to this pipeline item.) */
        this.sink.hookupFaucet(this);
    }

    @Override
    public Object getSource(ContentType contentType)
    {
        // The non-XML types listed here are refused; any other value, XML included, reaches the
        // default branch and yields the shared reader.
        switch (contentType)
        {
            case ByteStream:
            case ResultSet:
            case CharStream:
                {
                    /* We only support producing XML content. */
                    throw new XformationException("Content type: " + contentType + " is not supported.");
                }
            default:
                // Repeated calls return the same reader, so the faucet's byte stream is requested
                // only once per reader.
                if (this.reader != null)
                {
                    return this.reader;
                }

                // Needs a hooked faucet; it is asked for ByteStream, the type checkFaucetValidity
                // requires it to support.
                InputStream inStream = (InputStream) this.faucet.getSource(ContentType.ByteStream);

                // This object is passed as the reader's IStreamSAXCallback argument.
                this.reader = new StreamSAXEventReader(inStream, this);

                if (StreamToXMLPipelineItem.logger.isTraceEnabled())
                {
                    StreamToXMLPipelineItem.logger.trace("Creating SAX event reader " + this.reader + " mapping input stream: " + inStream);
                }

                return this.reader;
        }
    }

    @Override
    public void registerSource(Object source)
    {
        /* do nothing */
    }

    @Override
    public void handleMuxSwitch()
    {
        /* do nothing */
    }

    @Override
    public void endMux()
    {
        /* do nothing */
    }

    @Override
    public String dumpPipeline()
    {
        // The downstream stages are dumped first, so the text runs from the end of the chain back
        // to this item, which adds its class name and current reader.
        return this.sink.dumpPipeline() + "\n" + this.getClass().getName() + ": " + this.reader;
    }

    @Override
    public void dispose()
    {
        // Disposal is passed upstream to the faucet, not downstream to the sink.
        this.faucet.dispose();
    }

    @Override
    public void consume()
    {
        // Items are driven only through consume(ISink), so the plain ISink entry points always
        // throw.
        throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. Call IPipelineItem.consume(ISink) instead.");
    }

    @Override
    public Future<?> consumeAsynchronously()
    {
        throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. Call IPipelineItem.consume(ISink) instead.");
    }

    /**
     * When the faucet is itself a pipeline item, its consume runs first, with this item as its
     * previous sink, before this item builds its own reader.
     */
    @Override
    public Object consume(ISink previousSink)
    {
        if (!this.hookedUpFaucet)
        {
            throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");
        }

        if (this.faucet instanceof IPipelineItem)
        {
            ((IPipelineItem) this.faucet).consume(this);
        }

        // A template original that is not a clone stops here, before the sink check and before any
        // reader is built; only clones go on to produce XML.
        if (this instanceof ISinkTemplate && !((ISinkTemplate) this).isClone())
        {
            /* We are a dummy ISinkTemplate (non-clone). */
            return null;
        }

        if (!this.hookedUpSink)
        {
            throw new XformationException("Pipeline item has not been set up correctly: sink has not been set");
        }

        // Builds or reuses the reader. The returned InputSource is a fresh, empty one, because the
        // XML is read through the reader that getSource returns.
        this.getSource(ContentType.XML);

        return new InputSource();

    }

    /**
     * Reads the layout that writeTo writes: the id, then the sink's class name, then the sink's
     * own data, which recursively reads the rest of the chain.
     */
    @Override
    public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException
    {
        /* Read the id for this pipeline item. */
        this.id = in.readUTF();

        /* Get the sink class name, and load the class. */
        String sinkClassName = in.readUTF();

        Class<?> sinkClass;

        try
        {
            // The named class must be loadable, and the newInstance call below needs an accessible
            // no-argument constructor; a missing class is rethrown as InstantiationException.
            sinkClass = Class.forName(sinkClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new InstantiationException("Unable to load class: " + sinkClassName);
        }

        /* Now create an instance of this sink implementation and read it in from the input stream. */
        this.sink = (ISink) sinkClass.newInstance();

        /* Delegate to read in the rest of the sinks. */
        this.sink.readFrom(in);

        /* By default hook up this faucet implementation to the newly-loaded sink. */
        this.hookedUpSink = true;

        // hookedUpSink is already true, so if the sink calls back into hookupSink with this same
        // sink, that call ends at the early return after the validity check.
        this.sink.hookupFaucet(this);

        /* This is a top-level faucet instance, set the inbound faucet to null. */
        this.faucet = null;

        // A deserialized item has no upstream, so consume(ISink) throws until a faucet is hooked
        // up.
        this.hookedUpFaucet = false;

        // Dropping the reader makes the next getSource build a new one from the faucet.
        this.reader = null;
    }

    /**
     * Writes the id, the sink class name and the sink data in the order readFrom expects; a
     * subclass that appends fields must read them back in the same position.
     */
    @Override
    public void writeTo(DataOutputStream out) throws IOException
    {
        /* First, write out the id for this faucet implementation. */
        out.writeUTF(this.id);

        /* Next, write out the class name of the output sink, which requires us to dump the next sink, in order, as well. */
        out.writeUTF(this.sink.getClass().getName());

        /* Delegate to write the rest of the sinks. */
        this.sink.writeTo(out);
    }

    /**
     * Walks downstream: a sink that is itself a faucet or a split item reports its own terminal
     * sinks, and otherwise the direct sink is the only terminal one.
     */
    @Override
    public List<ISink> getTerminalSinks()
    {
        if (this.sink instanceof IFaucet)
        {
            return ((IFaucet) this.sink).getTerminalSinks();
        }

        if (this.sink instanceof ISplitPipelineItem)
        {
            return ((ISplitPipelineItem) this.sink).getTerminalSinks();
        }

        return Collections.singletonList(this.sink);
    }
}
