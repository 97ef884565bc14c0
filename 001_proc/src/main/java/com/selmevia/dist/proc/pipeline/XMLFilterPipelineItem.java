/*
 * Runs an XSLT stylesheet as a SAX XMLFilter between an upstream faucet and a downstream sink, and
 * both must handle only the XML content type. Hookup is two-way: hookupFaucet and hookupSink store
 * the peer and call back into it, and the hookedUp flags plus an identity check end the exchange.
 * consume(ISink) lets any upstream pipeline item consume first, builds the filter lazily through
 * getSource, and then sets the filter's parent to the upstream XMLReader or to a new
 * namespace-aware SAX parser. writeTo and readFrom persist the id, the sink (its class name, then
 * its own data) and the stylesheet path.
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

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

public class XMLFilterPipelineItem implements ISimplePipelineItem {

    protected String id;
    /**
     * Set once a faucet is stored. Hooking up the same faucet again does nothing, and a different
     * one is rejected.
     */
    protected boolean hookedUpFaucet;
    protected boolean hookedUpSink;
    protected ISink sink;
    protected IFaucet faucet;
    /**
     * Chooses where the stylesheet comes from. File opens styleSheetPath when the filter is built,
     * and InputStream uses the stream given to the constructor.
     */
    protected Type type;
    /**
     * The object the upstream faucet returned for XML in the last consume call. consume hands it
     * on when it is not an XMLReader.
     */
    protected Object faucetObject;
    protected InputStream styleSheetInputStream;
    protected String styleSheetPath;
    /**
     * Built once by getSource and reused after that; null until the first build.
     */
    protected XMLFilter filter;

    /**
     * Leaves every field at its default; readFrom fills them in afterwards.
     */
    public XMLFilterPipelineItem() {
        // for serialization
    }

    /**
     * getSource reads this stream but never closes it for the InputStream type, so the caller
     * keeps ownership of it.
     */
    public XMLFilterPipelineItem(final String id, final InputStream styleSheetInputStream) {
        this.id = id;
        this.hookedUpFaucet = false;
        this.hookedUpSink = false;
        this.sink = null;
        this.faucet = null;
        this.type = Type.InputStream;
        this.faucetObject = null;
        this.styleSheetInputStream = styleSheetInputStream;
        this.styleSheetPath = null;
        this.filter = null;
    }

    /**
     * The path is opened only when the filter is first built, so a missing file shows up as an
     * XformationException from getSource, not here.
     */
    public XMLFilterPipelineItem(final String id, final String styleSheetPath) {
        this.id = id;
        this.hookedUpFaucet = false;
        this.hookedUpSink = false;
        this.sink = null;
        this.faucet = null;
        this.type = Type.File;
        this.faucetObject = null;
        this.styleSheetInputStream = null;
        this.styleSheetPath = styleSheetPath;
        this.filter = null;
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
    public Object getSource(final ContentType contentType) {
        // XML is the only content type offered, and the result is the cached XMLFilter, which is
        // compiled from the stylesheet on the first call.
        switch (contentType) {
            case XML: {
                // Returning the cached filter keeps the stylesheet from being opened and compiled
                // a second time.
                if (this.filter != null) return this.filter;
                switch (this.type) {
                    case File: {
                        try {
                            // The newly opened stream is stored in styleSheetInputStream so that
                            // the finally block below can close it.
                            this.styleSheetInputStream = new BufferedInputStream(new FileInputStream(this.styleSheetPath));
                        } catch (final FileNotFoundException e) {
                            throw new XformationException("Unable to create input stream", e);
                        }
                        break;
                    }
                    case InputStream:
                    default: {
                        break;
                    }
                }
                try {
                    final SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
                    this.filter = tf.newXMLFilter(new StreamSource(this.styleSheetInputStream));
                } catch (final TransformerConfigurationException e) {
                    throw new XformationException("Unable to create filter", e);
                } finally {
                    // A File item opened the stylesheet above, so it closes it once compiled.
                    if (this.type == Type.File) {
                        try {
                            // Because this throw happens inside finally, a close failure replaces
                            // any exception raised by the compile step.
                            this.styleSheetInputStream.close();
                        } catch (final IOException e) {
                            throw new XformationException("Unable to close input stream", e);
                        }
                    }
                }
                return this.filter;
            }
            case CharStream:
            case ByteStream:
            case ResultSet:
            default:
                // CharStream, ByteStream and ResultSet all fall through to this error.
                throw new XformationException("Content type: " + contentType + " is not supported.");
        }
    }

    @Override
    public void registerSource(final Object source) {
        // do not care
    }

    @Override
    public boolean supportsInput(final ContentType contentType) {
        switch (contentType) {
            case XML: {
                return true;
            }
            case CharStream:
            case ByteStream:
            case ResultSet:
            default:
                return false;
        }
    }

    @Override
    public boolean supportsOutput(final ContentType contentType) {
        switch (contentType) {
            case XML: {
                return true;
            }
            case CharStream:
            case ByteStream:
            case ResultSet:
            default:
                return false;
        }
    }

    @Override
    public void handleMuxSwitch() {
        // do not care
    }

    @Override
    public void endMux() {
        // do not care
    }

    @Override
    public String dumpPipeline() {
        // Recurses through the sink first, so the dump of the downstream chain comes before this
        // stage's own line.
        return this.sink.dumpPipeline() + "\n" + this.getClass().getName() + ": " + this.filter;
    }

    @Override
    public void dispose() {
        // Disposal travels upstream through the faucet, so a faucet must already be hooked up.
        this.faucet.dispose();
    }


    /**
     * Accepts only a plain XML sink: mux sinks and sink templates are rejected here, and the
     * template subclass requires them instead.
     */
    protected void checkSinkValidity(final ISink sink) {
        if (!sink.supportsInput(ContentType.XML))
            throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the XML content type.");

        if (sink instanceof IMuxSink)
            throw new IllegalArgumentException("Sink '" + sink.getId() +
                    "' is an IMuxSink instance. This is not allowed.");

        if (sink instanceof ISinkTemplate)
            throw new IllegalArgumentException("Sink '" + sink.getId() +
                    "' is an ISinkTemplate instance. This is not allowed.");
    }

    /**
     * Mirrors the sink check: demux faucets and faucet templates are refused for a non-template
     * item.
     */
    protected void checkFaucetValidity(final IFaucet faucet) {
        if (!faucet.supportsOutput(ContentType.XML))
            throw new IllegalArgumentException("Faucet '" + faucet.getId() +
                    "' must support the XML content type.");

        if (faucet instanceof IDemuxFaucet)
            throw new IllegalArgumentException("Faucet '" + faucet.getId() +
                    "' is an IDemuxFaucet instance. This is not allowed.");

        if (faucet instanceof IFaucetTemplate)
            throw new IllegalArgumentException("Faucet '" + faucet.getId() +
                    "' is an IFaucetTemplate instance. This is not allowed.");
    }

    @Override
    public void hookupFaucet(final IFaucet faucet) {
        // Validation runs before the already-hooked check, so even hooking up the same faucet
        // again must pass it.
        this.checkFaucetValidity(faucet);

        if (this.hookedUpFaucet) {
            if (this.faucet == faucet) return;
            throw new XformationException("Trying to hook up an already hooked up sink.");
        }

        this.faucet = faucet;
        this.hookedUpFaucet = true;

        // The flag is set before this call. If the faucet calls back into hookupFaucet with
        // itself, the identity check then returns at once.
        this.faucet.hookupSink(this);
    }

    @Override
    public void hookupSink(final ISink sink) {
        this.checkSinkValidity(sink);

        if (this.hookedUpSink) {
            if (this.sink == sink) return;
            throw new XformationException("Trying to hook up an already hooked up faucet.");
        }

        this.sink = sink;
        this.hookedUpSink = true;

        // Same ordering as in hookupFaucet: the flag is set first, so a callback from the sink
        // returns without recursing.
        this.sink.hookupFaucet(this);
    }

    @Override
    public void consume() {
        // An item is driven by its downstream neighbour through consume(ISink), never on its own.
        throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. " +
                "Call IPipelineItem.consume(ISink) instead.");
    }

    @Override
    public Future<?> consumeAsynchronously() {
        throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. " +
                "Call IPipelineItem.consume(ISink) instead.");
    }

    @Override
    public Object consume(final ISink previousSink) {
        if (!this.hookedUpFaucet)
            throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");

        // Consumption runs upstream first, so every earlier pipeline item has wired its own filter
        // before this one wires its filter.
        Object inputSource = null;
        if (this.faucet instanceof IPipelineItem) inputSource = ((IPipelineItem) this.faucet).consume(this);

        // A template that is not a clone stops here and returns null after passing consumption
        // upstream; only its clones do the wiring.
        if (this instanceof ISinkTemplate
                && !((ISinkTemplate) this).isClone())
            return null;

        if (!this.hookedUpSink)
            throw new XformationException("Pipeline item has not been set up correctly: sink has not been set");

        // The faucet's XML source decides the wiring. An XMLReader, such as an upstream filter,
        // becomes this filter's parent, so events flow through it.
        this.faucetObject = this.faucet.getSource(ContentType.XML);
        // Called only for its side effect of building this.filter.
        this.getSource(ContentType.XML);
        if (this.faucetObject instanceof XMLReader) {
            final XMLReader parent = (XMLReader) this.faucetObject;
            this.filter.setParent(parent);
            // For example, if the faucet is another XMLFilterPipelineItem, the parent is that
            // item's filter, and the input that item returned is passed on down. The last sink
            // therefore gets the first faucet's input to parse through the whole chain.
            if (this.faucet instanceof ISink) return inputSource;
        } else {
            try {
                // A source that is not a reader gets a new namespace-aware parser as the filter's
                // parent. The source itself is returned so that the caller can parse it through
                // the chain.
                final SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                // do not resolve external entities from the parsed input
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                final SAXParser parser = spf.newSAXParser();
                final XMLReader reader = parser.getXMLReader();
                this.filter.setParent(reader);
            } catch (final Exception e) {
                throw new XformationException("Unable to set up filter chain", e);
            }
            return this.faucetObject;
        }

        // Reached when the faucet yields an XMLReader but is not itself an ISink, so there is no
        // separate input to hand on.
        return null;
    }

    @Override
    public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
        this.id = in.readUTF();

        final String sinkClassName = in.readUTF();
        final Class<?> sinkClass;
        try {
            sinkClass = Class.forName(sinkClassName, false, XMLFilterPipelineItem.class.getClassLoader());
        } catch (final ClassNotFoundException e) {
            throw new InstantiationException("Unable to load class: " + sinkClassName);
        }
        // The type is checked before newInstance, so a class that does not implement ISink is
        // never constructed.
        if (!ISink.class.isAssignableFrom(sinkClass))
            throw new InstantiationException("Class is not an ISink implementation: " + sinkClassName);

        this.sink = (ISink) sinkClass.newInstance();
        this.sink.readFrom(in);
        this.hookedUpSink = true;
        // The sink is linked back to this item, but the faucet stays unset and must be hooked up
        // again before consume.
        this.sink.hookupFaucet(this);

        this.faucet = null;
        this.hookedUpFaucet = false;
        // The type is always File here, because writeTo refuses to write any other type.
        this.type = Type.File;
        this.faucetObject = null;
        this.styleSheetInputStream = null;
        this.styleSheetPath = in.readUTF();
        this.filter = null;
    }

    @Override
    public void writeTo(final DataOutputStream out) throws IOException {
        // An InputStream item has no path to record, so only File items can be written.
        if (this.type != Type.File)
            throw new XformationException("Only XMLFilterPipelineItems of type Type.File can be streamed.");

        out.writeUTF(this.id);
        out.writeUTF(this.sink.getClass().getName());
        this.sink.writeTo(out);

        out.writeUTF(this.styleSheetPath);
    }

    @Override
    public List<ISink> getTerminalSinks() {
        if (this.sink instanceof IFaucet)
            return ((IFaucet) this.sink).getTerminalSinks();

        if (this.sink instanceof ISplitPipelineItem)
            return ((ISplitPipelineItem) this.sink).getTerminalSinks();

        return Collections.singletonList(this.sink);
    }


    private enum Type {
        File,
        InputStream
    }
}
