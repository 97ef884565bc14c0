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
import com.selmevia.dist.proc.xml.IReaderSAXCallback;
import com.selmevia.dist.proc.xml.ReaderSAXEventReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Base class that consumes character data from the connected faucet and converts them to
 * xml data that are delivered to the connected sink. A SAX reader is exposed to handlers
 * and, internally, calls callback functions implemented by subclasses in order to actually
 * transform incoming data to XML.
 * <p/>
 * It offers a number of utility methods that can be used by subclasses:
 * <ul>
 * <li> {@link #getId()}
 * <li> {@link #hookupFaucet(IFaucet)}
 * <li> {@link #hookupSink(ISink)}
 * <li> {@link #getFaucet()}
 * <li> {@link #getSink()}
 * </ul>
 */

public abstract class ReaderToXMLPipelineItem implements ISimplePipelineItem, IReaderSAXCallback {

    /**
     * Items are logged only at trace level, when the SAX event reader is first created in
     * getSource.
     */
    private static final Logger logger = Logger.getLogger(ReaderToXMLPipelineItem.class);

    protected String id;
    protected boolean hookedUpFaucet;
    protected boolean hookedUpSink;
    protected ISink sink;
    protected IFaucet faucet;
    /**
     * Created on the first getSource call and reused after that, so the faucet's CharStream source
     * is requested only once per reader.
     */
    protected XMLReader reader;

    /**
     * Leaves id null and the flags false. The reflective newInstance calls in readFrom and
     * createClone rely on a public no-arg constructor.
     */
    public ReaderToXMLPipelineItem() {
    }

    public ReaderToXMLPipelineItem(String id) {
        this.id = id;

        this.hookedUpFaucet = false;
        this.hookedUpSink = false;

        this.sink = null;
        this.faucet = null;
        this.reader = null;
    }

    /**
     * Returns the ID that uniquely identifies the faucet in the pipeline.
     *
     * @return A string with the faucet's ID.
     */

    public String getId() {
        return this.id;
    }

    /**
     * Returns the sink this pipeline item is connected to.
     *
     * @return A ISink instance.
     */

    public ISink getSink() {
        return this.sink;
    }

    /**
     * Returns the faucet this pipeline item is connected to.
     *
     * @return A IFaucet instance.
     */

    public IFaucet getFaucet() {
        return this.faucet;
    }

    /**
     * Returns whether or not this pipeline item accepts input of the specified content type.
     *
     * @param contentType One of {@link com.selmevia.dist.proc.model.ContentType} values.
     * @return True if this pipeline item accepts input of the specified content type, false otherwise.
     */

    public boolean supportsInput(final ContentType contentType) {
        // Only CharStream is accepted. A null contentType throws NullPointerException from the
        // enum switch.
        switch (contentType) {
            case CharStream:
                return true;
        }

        return false;
    }

    /**
     * Returns whether or not this pipeline item can produce data of the specified content type.
     *
     * @param contentType One of {@link com.selmevia.dist.proc.model.ContentType} values.
     * @return True if this pipeline item can produce data of the specified content type, false otherwise.
     */

    public boolean supportsOutput(final ContentType contentType) {
        switch (contentType) {
            case XML:
                return true;
        }

        return false;
    }

    /**
     * Verifies that the faucet is a valid faucet to {@link #hookupFaucet(IFaucet) hookup} to this
     * sink.
     * <p/>
     * It should:
     * <ul>
     * <li> support at least reading Character streams
     * <li> not be a {@link IDemuxFaucet}
     * <li> not be a {@link IFaucetTemplate}
     * </ul>
     *
     * @param faucet The faucet instance that will be checked for validity.
     * @throws IllegalArgumentException On an invalid faucet.
     */

    protected void checkFaucetValidity(IFaucet faucet) {
        // Validation runs before the already-hooked check, so re-hooking the same faucet is still
        // validated, and an invalid faucet throws even when it is the current one.
        if (faucet.supportsOutput(ContentType.CharStream) == false) {
            throw new IllegalArgumentException(
                    "Faucet '" + faucet.getId() + "' must support the CharStream content type.");
        }

        if (faucet instanceof IDemuxFaucet) {
            throw new IllegalArgumentException("Faucet '" + faucet.getId() +
                    "' is an IDemuxFaucet instance. This is not allowed.");
        }

        if (faucet instanceof IFaucetTemplate) {
            throw new IllegalArgumentException("Faucet '" + faucet.getId() +
                    "' is an IFaucetTemplate instance. " +
                    "This is not allowed.");
        }
    }

    /**
     * Checks whether the specified faucet can be {@link #checkFaucetValidity(IFaucet) validated} and
     * sets up the relationship between the two.
     * <p/>
     * This method does either of the following:
     * <ul>
     * <li> Hooks up the faucet and registers this item as its sink.
     * <li> Does nothing (if the specified instance is already the faucet.)
     * <li> Throws an {@link XformationException}.
     * </ul>
     * <p/>
     * <font color="red">Called by the framework. You should not directly call this.</font>
     *
     * @param faucet The faucet to hook up.
     */

    public void hookupFaucet(IFaucet faucet) {
        checkFaucetValidity(faucet);

        // Hooking the current faucet again is a no-op. This early return is what ends the
        // reciprocal call when the faucet calls hookupFaucet back from hookupSink.
        if (hookedUpFaucet && this.faucet == faucet) {
            return;
        } else if (hookedUpFaucet) {
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }

        // The field and flag are set before calling the faucet, so a reciprocal hookupFaucet(this)
        // sees the same instance and returns at the check above.
        this.faucet = faucet;
        hookedUpFaucet = true;
        this.faucet.hookupSink(this);
    }

    /**
     * Verifies that the sink is a valid sink to {@link #hookupSink(ISink) hookup} to this
     * faucet.
     * <p/>
     * It should:
     * <ul>
     * <li> support at least writing xml data
     * <li> not be a {@link IMuxSink}
     * <li> not be a {@link ISinkTemplate}
     * </ul>
     *
     * @param sink The sink instance that will be checked for validity.
     * @throws IllegalArgumentException On an invalid sink.
     */

    protected void checkSinkValidity(ISink sink) {
        if (sink.supportsInput(ContentType.XML) == false) {
            throw new IllegalArgumentException(
                    "Sink '" + sink.getId() + "' must support the XML content type.");
        }

        if (sink instanceof IMuxSink) {
            throw new IllegalArgumentException("Sink '" + sink.getId() +
                    "' is an IMuxSink instance. This is not allowed.");
        }

        if (sink instanceof ISinkTemplate) {
            throw new IllegalArgumentException("Sink '" + sink.getId() +
                    "' is an ISinkTemplate instance. " +
                    "This is not allowed.");
        }
    }

    /**
     * Checks whether the specified sink can be {@link #checkSinkValidity(ISink) validated} and
     * sets up the relationship between the two.
     * <p/>
     * This method does either of the following:
     * <ul>
     * <li> Hooks up the sink and registers this item as its faucet.
     * <li> Does nothing (if the specified instance is already the sink.)
     * <li> Throws an {@link XformationException}.
     * </ul>
     * <p/>
     * <font color="red">Called by the framework. You should not directly call this.</font>
     *
     * @param sink The sink to hook up.
     */

    public void hookupSink(ISink sink) {
        // As with the faucet, validation runs before the identity check on every call.
        checkSinkValidity(sink);

        if (hookedUpSink && this.sink == sink) {
            return;
        } else if (hookedUpSink) {
            throw new XformationException("Trying to hook up an already hooked up sink.");
        }

        // The state is set before sink.hookupFaucet(this), so a reciprocal hookupSink call returns
        // early instead of recursing.
        this.sink = sink;
        hookedUpSink = true;
        this.sink.hookupFaucet(this);
    }

    /**
     * Returns a read-only handle (a {@link com.selmevia.dist.proc.xml.ReaderSAXEventReader}) which
     * can be used to read data that this pipeline item has to offer.
     * <p/>
     * This method should not be called with any value other then  {@link com.selmevia.dist.proc.model.ContentType#XML}.
     * There is no reason for subclasses to override this.
     *
     * @return A {@link com.selmevia.dist.proc.xml.ReaderSAXEventReader} handle, leveraging a SAX approach.
     */

    public Object getSource(final ContentType contentType) {
        // Types not listed here fall to the XML branch through default. A null contentType throws
        // NullPointerException from the switch.
        switch (contentType) {
            case XML:
            default:
                // Once a reader exists it is returned as is, even if the faucet has since changed.
                if (this.reader != null) {
                    return this.reader;
                } else {
                    // Requires a hooked-up faucet (faucet is null after readFrom), and that
                    // faucet's CharStream source must be a Reader, or the cast fails.
                    Reader io_reader = (Reader) this.faucet.getSource(ContentType.CharStream);
                    // Passing this as the callback lets the subclass's IReaderSAXCallback methods
                    // turn the characters into SAX events.
                    this.reader = new ReaderSAXEventReader(io_reader, this);

                    if (logger.isTraceEnabled()) {
                        logger.trace("Creating SAX event reader " + this.reader +
                                " mapping input reader: " + io_reader);
                    }

                    return this.reader;
                }

            case ResultSet:
            case ByteStream:
            case CharStream:
                throw new XformationException("Content type: " + contentType + " is not supported.");
        }
    }

    /**
     * A compatible faucet hands its content type handle to its sink by calling this method on the
     * appropriate moment in time. This implementation does nothing.
     * <p/>
     * <font color="red">Called by the framework. You should not directly call this.</font>
     *
     * @param source A reference to a read-only input structure that can be used to consume data from
     *               the faucet. It should match the {@link ContentType} implemented for the
     *               {@link #getSource(ContentType)} declared method.
     */

    public void registerSource(Object source) {

    }

    /**
     * Does nothing here.
     * <p/>
     * <font color="red">Called by the framework. You should not directly call this.</font>
     * <p/>
     * Definitions for this method are provided by more "specific" pipeline items.
     */

    public void handleMuxSwitch() {

    }

    /**
     * Does nothing here.
     * <p/>
     * <font color="red">Called by the framework. You should not directly call this.</font>
     * <p/>
     * Definitions for this method are provided by more "specific" pipeline items.
     */

    public void endMux() {

    }

    /**
     * Outputs pipeline information for this pipeline item and any connected data sinks.
     * This is handy for debugging.
     *
     * @return A multi-line string representation of the entire pipeline that resides in the
     *         same hierarchical level as this faucet.
     */

    public String dumpPipeline() {
        // Requires a sink. The downstream dump comes first and this item's line is appended below
        // it.
        return sink.dumpPipeline() + "\n" + this.getClass().getName() + ": " + reader;
    }

    /**
     * Disposes the connected faucet.
     */

    public void dispose() {
        // Only the faucet is disposed, not the sink. This throws NullPointerException if no faucet
        // is set, for example right after readFrom.
        this.faucet.dispose();
    }

    /**
     * Calling this method is not allowed.
     */

    public void consume() {
        throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. " +
                "Call IPipelineItem.consume(ISink) instead.");
    }

    /**
     * Calling this method is not allowed.
     */

    public Future<?> consumeAsynchronously() {
        throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. " +
                "Call IPipelineItem.consume(ISink) instead.");
    }

    /**
     * The previousSink argument is not used. The faucet must be hooked even for an uncloned
     * template, because this check runs before the template check.
     */
    public Object consume(ISink previousSink) {
        if (!hookedUpFaucet) throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");
        // Upstream items are consumed first, so their sources exist before this item asks its
        // faucet for one.
        if (faucet instanceof IPipelineItem)
            ((IPipelineItem) faucet).consume(this);

        // Only the template check needs the sink, so an uncloned template may still have none.
        if ((this instanceof ISinkTemplate) && (!((ISinkTemplate) this).isClone()))
            // clone was not created. We're just in the preparation phase.
            return null;

        if (!hookedUpSink) throw new XformationException("Pipeline item has not been set up correctly: sink has not been set");
        // Called only to create and cache the SAX reader; the return value is dropped. The
        // returned InputSource is empty.
        getSource(ContentType.XML);
        return new InputSource();
    }

    /**
     * Reads the attributes written by {@link #writeTo(DataOutputStream)}:
     * <ul>
     * <li> id.
     * <li> sink (the sink class is instantiated by name and reads its own state).
     * </ul>
     * The faucet and reader are initialized to null.
     *
     * @param in The stream instance handle to read from.
     * @throws IOException                On IO Exceptions.
     * @throws IllegalAccessException     On illegal access attempts.
     * @throws java.lang.InstantiationException
     *                                    On inability to instantiate a live pipeline item.
     */

    public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        // The read order must match writeTo: id, sink class name, then the sink's own state.
        this.id = in.readUTF();

        String sinkClassName = in.readUTF();
        Class<?> sinkClass;
        try {
            // The stored name is resolved with Class.forName.
            sinkClass = Class.forName(sinkClassName);
        } catch (ClassNotFoundException e) {
            throw new InstantiationException("Unable to load class: " + sinkClassName);
        }
        // The sink class needs a public no-arg constructor.
        this.sink = (ISink) sinkClass.newInstance();
        this.sink.readFrom(in);
        // The flag is set before the reciprocal hookupFaucet, so a call back into hookupSink with
        // this sink returns early.
        this.hookedUpSink = true;
        this.sink.hookupFaucet(this);

        // The faucet is not persisted. It has to be hooked up again before getSource, consume or
        // dispose.
        this.faucet = null;
        this.hookedUpFaucet = false;

        this.reader = null;
    }

    /**
     * Stores pertinent attributes for ReaderToXMLPipelineItem objects. First this
     * object writes out its id and then its sink. The faucet and reader are not saved.
     *
     * @param out The stream handle to write to.
     * @throws IOException On IO exceptions.
     */

    public void writeTo(DataOutputStream out) throws IOException {
        // Both id and sink must be non-null. writeUTF fails on null and on strings over 65535
        // encoded bytes.
        out.writeUTF(this.id);
        out.writeUTF(this.sink.getClass().getName());
        this.sink.writeTo(out);
    }

    /**
     * Recurses down the pipeline to find all terminal sinks (i.e. sinks that produce external output
     * to the application) and returns them in a list.
     *
     * @return A list of {@link ISink} objects.
     */

    public List<ISink> getTerminalSinks() {
        // Downstream faucets and split items are asked for their own terminal sinks. Any other
        // sink counts as terminal.
        if (sink instanceof IFaucet)
            return ((IFaucet) sink).getTerminalSinks();
        if (sink instanceof ISplitPipelineItem)
            return ((ISplitPipelineItem) sink).getTerminalSinks();
        return Collections.singletonList(sink);
    }

}
