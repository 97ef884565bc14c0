/*
 * Turns a ResultSet from an upstream faucet into XML and splits that XML across a series of
 * downstream pipelines cloned from a sink template. consume(ISink) clones the template as the
 * current sink. It then runs an identity transform in proc that reads the result set through
 * ResultSetSAXEventReader and pushes the SAX events into an XMLDemuxContentHandler. Downstream
 * sinks pull their input through getSource, which wraps the handler's next event list in a
 * SAXEventQueueReader. switchPipeline swaps in a fresh clone of the template, and
 * signalTermination tells the template that no further data follows.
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
import com.selmevia.dist.proc.xml.ResultSetSAXEventReader;
import com.selmevia.dist.proc.xml.SAXEventQueueReader;
import com.selmevia.dist.proc.xml.XMLDemuxContentHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ResultSetToXMLDemuxPipelineItem implements ISimplePipelineItem, IDemuxFaucet {
    private static final Logger logger = Logger.getLogger(ResultSetToXMLDemuxPipelineItem.class);
    protected String id;
    protected boolean hookedUpFaucet, hookedUpSink;
    /**
     * Held in an AtomicReference because switchPipeline replaces the current clone, while getSink,
     * dispose and dumpPipeline read whichever sink is current.
     */
    protected AtomicReference<ISink> sink;
    /**
     * The template that createPipeline clones for each sub-pipeline; it is also what writeTo
     * serializes and what getTerminalSinks reports on.
     */
    protected ISinkTemplate pipelineTemplate;
    protected IFaucet faucet;
    protected XMLReader reader;
    /**
     * Created fresh by each non-clone consume call; getSource reads event lists from it, so an XML
     * getSource needs consume to have run first.
     */
    protected XMLDemuxContentHandler demuxContentHandler;

    /**
     * Fields stay null or false until readFrom assigns them.
     */
    public ResultSetToXMLDemuxPipelineItem() {

    }

    public ResultSetToXMLDemuxPipelineItem(final String id, final ISinkTemplate pipelineTemplate) {
        // The template must take XML input, since every clone of it receives this item's XML
        // output.
        if (!pipelineTemplate.supportsInput(ContentType.XML)) {
            throw new IllegalArgumentException(new StringBuilder("SinkTemplate '").append(pipelineTemplate.getId()).append("' must support the XML content type.").toString());
        }

        this.id = id;
        this.hookedUpFaucet = false;
        this.hookedUpSink = false;
        this.sink = new AtomicReference<ISink>(null);
        this.faucet = null;
        this.pipelineTemplate = pipelineTemplate;
        this.reader = null;
        this.demuxContentHandler = null;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public ISink getSink() {
        return this.sink.get();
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
        // Validation runs before the identity check, so even a repeat hookup of the same faucet is
        // checked again.
        this.checkFaucetValidity(faucet);
        if (this.hookedUpFaucet && (this.faucet == faucet))
            return;

        if (this.hookedUpFaucet) {
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }

        // State is set before calling back into the faucet, so if the faucet's hookupSink calls
        // hookupFaucet(this) again, that call returns at the identity check above.
        this.faucet = faucet;
        this.hookedUpFaucet = true;
        this.faucet.hookupSink(this);
    }

    //Sinks must:
    //. Support the XML content type
    //. Be either IMuxSinks or ISinkTemplates.
    protected void checkSinkValidity(final ISink sink) {
        if (!sink.supportsInput(ContentType.XML)) {
            throw new IllegalArgumentException(new StringBuilder("Sink '").append(sink.getId()).append("' must support the XML content type.").toString());
        }

        if (!((sink instanceof IMuxSink) || (sink instanceof ISinkTemplate))) {
            throw new IllegalArgumentException(new StringBuilder("Sink '").append(sink.getId()).append("' is neither an IMuxSink or an ISinkTemplate instance. ").append("This is not allowed.").toString());
        }
    }

    @Override
    public void hookupSink(final ISink sink) {
        this.checkSinkValidity(sink);
        // Unlike hookupFaucet, a different sink simply replaces the current one rather than
        // raising an error.
        if (this.hookedUpSink && (this.sink.get() == sink))
            return;

        // Set before the callback for the same reason as in hookupFaucet: a reentrant hookupSink
        // with this same sink returns early.
        this.sink.set(sink);
        this.hookedUpSink = true;
        this.sink.get().hookupFaucet(this);
    }

    @Override
    public Object getSource(final ContentType contentType) {
        // ResultSet and the two stream types are rejected; XML and every other content type fall
        // through to the default branch.
        switch (contentType) {
            case ResultSet:
            case ByteStream:
            case CharStream:
                throw new XformationException(new StringBuilder("Content type: ").append(contentType).append(" is not supported.").toString());
            default:
                try {
                    // Each call builds a new reader over the next queued event list and replaces
                    // the previous one in this.reader; an InterruptedException from the handler is
                    // wrapped in an XformationException.
                    this.reader = new SAXEventQueueReader(this.demuxContentHandler.getNextEventList());
                } catch (InterruptedException ie) {
                    throw new XformationException("Unable to create reader.", ie);
                }
                return this.reader;
        }
    }

    @Override
    public void registerSource(final Object source) {

    }

    /**
     * Empty here: this item ignores mux switch and end notices, and instead sends them to its own
     * downstream in switchPipeline and signalTermination.
     */
    @Override
    public void handleMuxSwitch() {

    }

    @Override
    public void endMux() {

    }

    protected void createPipeline() {
        // The template receives this item as the faucet for its clone; switchPipeline reads
        // this.sink right after this call, so whatever sink the clone hooks up here is the one
        // that gets the mux switch notice.
        this.pipelineTemplate.createClone(this);
    }

    public void switchPipeline() {
        // Clearing the sink and flag first means that if the new clone does not hook up, sink
        // stays null and no notice is sent below.
        this.sink.set(null);
        this.hookedUpSink = false;
        this.createPipeline();
        if (this.sink.get() instanceof IPipelineItem) {
            ((IPipelineItem) this.sink.get()).handleMuxSwitch();
        }
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("Dumping pipeline:\n").append(this.dumpPipeline()).toString());
        }

    }

    @Override
    public String dumpPipeline() {
        // The downstream dump comes first, then this item's class and current reader;
        // String.valueOf turns a null dump into "null".
        return new StringBuilder(String.valueOf(this.sink.get().dumpPipeline())).append("\n").append(this.getClass().getName()).append(": ").append(this.reader).toString();

    }

    public void signalTermination() {
        // Notifies the template that the demux has ended: a template that is a pipeline item gets
        // endMux, and a plain sink template gets a null source.
        if (this.pipelineTemplate instanceof IPipelineItem) {
            ((IPipelineItem) this.pipelineTemplate).endMux();
        } else {
            //Sink template, send in null data
            this.pipelineTemplate.registerSource(null);
        }
    }

    @Override
    public void dispose() {
        // Read once, so that both checks and the decision act on a single snapshot of the sink.
        final ISink currentSink = this.sink.get();
        //Delegate only when appropriate
        if (currentSink == null) {
            return;
        }
        // A cloned template sink returns without disposing; only a non-clone sink passes disposal
        // upstream to the faucet.
        if (currentSink instanceof ISinkTemplate) {
            if (((ISinkTemplate) currentSink).isClone()) {
                return;
            }
        }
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

        //When called from a cloned sink, the pipeline is already in place:
        //just provide the XML source the Sink requested.
        if (previousSink instanceof ISinkTemplate) {
            if (((ISinkTemplate) previousSink).isClone()) {
                return new InputSource();
            }
        }

        // Each run gets a new handler, set before the pipeline is cloned and the transform starts,
        // since getSource reads from it.
        this.demuxContentHandler = new XMLDemuxContentHandler();
        this.createPipeline();
        final SAXResult result = new SAXResult(this.demuxContentHandler);
        // The result set is fetched here, before the task is handed off, and the task below
        // captures it.
        final ResultSet resultSet = (ResultSet) faucet.getSource(ContentType.ResultSet);
        //Run the transform in proc, feeding the SAX events to the demux content handler
        ExecutorsHelper.getInstance().executeInProc(new Runnable() {
            @Override
            public void run() {
                try {
                    final XMLReader reader = new ResultSetSAXEventReader(resultSet, ResultSetToXMLDemuxPipelineItem.this);
                    if (logger.isTraceEnabled()) {
                        logger.trace(new StringBuilder("Creating SAX event reader ").append(reader).append(" mapping result set: ").append(resultSet).toString());
                    }

                    final SAXSource transformSource = new SAXSource(reader, new InputSource());
                    final SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
                    // newTransformer() with no stylesheet is an identity transform, so the SAX
                    // events from the reader reach the demux handler unchanged.
                    final Transformer transformer = stf.newTransformer();
                    transformer.transform(transformSource, result);
                } catch (Exception e) {
                    // Any failure while building the reader or transforming is rethrown from
                    // inside the task as an XformationException.
                    throw new XformationException("Unable to set up transform", e);
                }
            }
        });

        // The top-level call returns null; output reaches downstream only through getSource.
        return null;
    }

    @Override
    public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        //Cache the Id
        this.id = in.readUTF();
        // All run-time state is reset, so a deserialized item starts with no faucet, sink, reader
        // or handler.
        this.hookedUpFaucet = false;
        this.hookedUpSink = false;
        this.sink = new AtomicReference<ISink>(null);
        this.faucet = null;
        this.reader = null;
        this.demuxContentHandler = null;
        //Read the pipeline template of this pipeline item
        final String sinkClassName = in.readUTF();
        final Class<? extends ISinkTemplate> sinkClass;
        try {
            // The class is loaded with this class's loader without running its static initializer,
            // and asSubclass rejects any type that is not an ISinkTemplate.
            sinkClass = Class.forName(sinkClassName, false, ResultSetToXMLDemuxPipelineItem.class.getClassLoader()).asSubclass(ISinkTemplate.class);
        } catch (ClassNotFoundException e) {
            throw new InstantiationException(new StringBuilder("Unable to load class: ").append(sinkClassName).toString());
        } catch (ClassCastException e) {
            throw new InstantiationException(new StringBuilder("Class: ").append(sinkClassName).append(" is not an ISinkTemplate implementation.").toString());
        }
        // Requires an accessible no-argument constructor on the template class.
        this.pipelineTemplate = sinkClass.newInstance();
        this.pipelineTemplate.readFrom(in);
        // Hooking the restored template to this item rebuilds the faucet link, which writeTo does
        // not store.
        this.pipelineTemplate.hookupFaucet(this);
    }

    @Override
    public void writeTo(final DataOutputStream out) throws IOException {
        // Stream layout, mirrored by readFrom: id, template class name, then the template's own
        // data; the faucet, current sink and reader are not written.
        out.writeUTF(this.id);
        out.writeUTF(this.pipelineTemplate.getClass().getName());
        this.pipelineTemplate.writeTo(out);
    }

    @Override
    public List<ISink> getTerminalSinks() {
        // A template that is itself a faucet or a split item reports its own terminal sinks;
        // otherwise the template is the only terminal sink, returned in a new mutable list.
        if (this.pipelineTemplate instanceof IFaucet) {
            return ((IFaucet) this.pipelineTemplate).getTerminalSinks();
        }
        if (this.pipelineTemplate instanceof ISplitPipelineItem) {
            return ((ISplitPipelineItem) this.pipelineTemplate).getTerminalSinks();
        }
        final List<ISink> retVal = new ArrayList<ISink>();
        retVal.add(this.pipelineTemplate);
        return retVal;
    }
}
