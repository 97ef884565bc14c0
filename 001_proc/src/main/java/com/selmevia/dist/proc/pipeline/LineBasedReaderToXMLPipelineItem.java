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
import com.selmevia.dist.proc.xml.ILineBasedSAXCallback;
import com.selmevia.dist.proc.xml.LineBasedSAXEventReader;

import java.io.BufferedReader;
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
 * Abstract pipeline item that reads a CharStream faucet line by line and exposes the result as XML
 * through a LineBasedSAXEventReader. The item itself is that reader's ILineBasedSAXCallback, so
 * subclasses decide how each line becomes SAX events.
 */
public abstract class LineBasedReaderToXMLPipelineItem 
		implements ISimplePipelineItem, ILineBasedSAXCallback {

	private static final Logger logger = Logger.getLogger(LineBasedReaderToXMLPipelineItem.class);

	protected String id;
	protected boolean hookedUpFaucet;
	protected boolean hookedUpSink;
	protected ISink sink;
	protected IFaucet faucet;
	protected XMLReader reader;
	
	public LineBasedReaderToXMLPipelineItem() {
	}
	
	public LineBasedReaderToXMLPipelineItem(String id) {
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

	/**
	 * Indicates if this pipeline item supports some content type as 
	 * input.
	 * 
	 * @param contentType the ContentType of the input to check.
	 * @return true if the pipeline item accepts input of the specified 
	 * content type; false otherwise.
	 */
	@Override
	public boolean supportsInput(ContentType contentType) {
		switch (contentType) {
			case CharStream: 
				return true;
			default:
				return false;
		}
	}

	/**
	 * Indicates if this pipeline item supports some content type as 
	 * output.
	 * 
	 * @param contentType the ContentType of the output to check.
	 * @return true if the pipeline item outputs content of the specified
	 * ContentType; false otherwise.
	 */
	@Override
	public boolean supportsOutput(ContentType contentType) {
		switch (contentType) {
			case XML: 
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Verifies the validity of some faucet for this pipeline item. Valid 
	 * faucets must support the CharStream content type, and must be neither
	 * an IDemuxFaucet, nor an IFaucetTemplate instance. If any of the 
	 * aforementioned is not satisfied, an IllegalArgumentException is thrown.
	 * 
	 * @param faucet the faucet to verify.
	 * @throws IllegalArgumentException if the faucet verification fails.
	 */
	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.CharStream))
			throw new IllegalArgumentException("Faucet '" + 
				faucet.getId() + 
				"' must support the CharStream content type.");

		if (faucet instanceof IDemuxFaucet)
			throw new IllegalArgumentException("Faucet '" + 
				faucet.getId() + 
				"' is an IDemuxFaucet instance. This is not allowed.");

		if (faucet instanceof IFaucetTemplate)
			throw new IllegalArgumentException("Faucet '" + 
				faucet.getId() + 
				"' is an IFaucetTemplate instance. This is not allowed.");
	}
	
	/**
	 * Hook up a faucet to this pipeline item, to get input from.
	 * 
	 * @param faucet the faucet to hook up.
	 * @throws XformationException if trying to atttach an already 
	 * attached faucet.
	 * @throws IllegalArgumentException if a faucet verification fails.
	 */
	@Override
	public void hookupFaucet(IFaucet faucet) {
		checkFaucetValidity(faucet);
		
		// Hooking up the same faucet again returns quietly. If the faucet calls hookupFaucet back
		// from its own hookupSink, the round trip ends here instead of throwing.
		if ((this.hookedUpFaucet) && (this.faucet == faucet))
			return;
		
		if (this.hookedUpFaucet)
			throw new XformationException(
					"Trying to hook up an already hooked up faucet.");
		
		// Both fields are set before calling faucet.hookupSink, so any call back into this method
		// takes the no-op branch above.
		this.faucet = faucet;
		this.hookedUpFaucet = true;
		this.faucet.hookupSink(this);
	}
	
	/**
	 * Verifies the validity of some sink for this pipeline item. Valid 
	 * sinks must support the XML content type, and must be neither
	 * an IMuxSink, nor an ISinkTemplate instance. If any of the 
	 * aforementioned is not satisfied, an IllegalArgumentException is thrown.
	 * 
	 * @param sink the sink to verify.
	 * @throws IllegalArgumentException if the sink verification fails.
	 */
	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.XML))
			throw new IllegalArgumentException("Sink '" + 
					sink.getId() + 
					"' must support the XML content type.");

		if (sink instanceof IMuxSink)
			throw new IllegalArgumentException("Sink '" + 
					sink.getId() + 
					"' is an IMuxSink instance. This is not allowed.");

		if (sink instanceof ISinkTemplate)
			throw new IllegalArgumentException("Sink '" + 
					sink.getId() + 
					"' is an ISinkTemplate instance. This is not allowed.");
	}
	
	/**
	 * Attach some sink to this pipeline item, in order to send output to.
	 * 
	 * @param sink the sink to attach.
	 * @throws XformationException if trying to atttach an already 
	 * attached sink.
	 * @throws IllegalArgumentException if a sink verification fails.
	 */
	@Override
	public void hookupSink(ISink sink) {
		checkSinkValidity(sink);

		// As in hookupFaucet, hooking up the same sink again is a no-op, which ends the mutual
		// hookup between sink and item.
		if ((this.hookedUpSink) && (this.sink == sink))
			return;
		
		if (this.hookedUpSink)
			throw new XformationException(
					"Trying to hook up an already hooked up sink.");
		
		// Fields are set before sink.hookupFaucet(this) for the same reason as in hookupFaucet.
		this.sink = sink;
		this.hookedUpSink = true;
		this.sink.hookupFaucet(this);
	}

	/**
	 * Registers this pipeline item to listen for processing results, by the 
	 * given source, in order to provide these results to the pipeline sink.
	 * 
	 * @param source the object with the data source to listen to.
	 */
	@Override
	public void registerSource(Object source) {
		// Nothing to do
	}	

	/**
	 * Returns the data source, where this pipeline item is reading 
	 * from. Returns a data source of the given type. Method 
	 * supports the following content types: XML
	 * 
	 * @param contentType the type of the requested data source.
	 * @throws XformationException if a requested data source 
	 * type is not supported.
	 */
	@Override
	public Object getSource(ContentType contentType) {
		// CharStream, ByteStream and ResultSet throw. XML and any other content type fall through
		// to the SAX reader.
		switch (contentType) {
			case CharStream: 
			case ByteStream:
			case ResultSet:
				throw new XformationException("Content type: " + 
						contentType + " is not supported.");
			default: 
				break;
		}
		
		// The SAX reader is built once, on the first call, and reused afterwards. The first call
		// requires a hooked-up faucet whose CharStream source is a Reader.
		if (this.reader != null)
			return this.reader;
		
		BufferedReader io_reader = new BufferedReader(
				(Reader) this.faucet.getSource(ContentType.CharStream));
		this.reader = new LineBasedSAXEventReader(io_reader, this);
		if (logger.isTraceEnabled())
			logger.trace("Creating SAX event reader " + this.reader + 
					" mapping input reader: " + io_reader);
		return this.reader;
	}	

	/**
	 * Notifies 'this' input source that a mux instance has been created.
	 */
	@Override
	public void handleMuxSwitch() {
		// Nothing to do
	}

	/**
	 * Notifies 'this' input source that the mux has ended.
	 */
	@Override
	public void endMux() {
		// Nothing to do
	}

	/**
	 * Returns a dump of the details of the pipeline, from the sink up to 
	 * this pipeline phase.
	 */
	@Override
	public String dumpPipeline() {
		// Needs a hooked-up sink. The reader shows as null until getSource has run.
		return this.sink.dumpPipeline() + 
				"\n" + 
				this.getClass().getName() +
				": " + 
				this.reader;
	}		
	
	/**
	 * Disposes of the faucet.
	 */
	@Override
	public void dispose() {
		this.faucet.dispose();
	}	
	
	/**
	 * Go with pulling data from the faucet. IMPLEMENTATION NOTE: make sure to
	 * pull data from the faucet, but not to push it to the sink. This method
	 * will be called from the sink consume() methods
	 */
	@Override	
	public void consume() {
		// Pipeline items are driven only through consume(ISink); the sink-side entry points always
		// throw.
		throw new XformationException(
				"Calling ISink.consume() on a IPipelineItem implementation. " +
				"Call IPipelineItem.consume(ISink) instead.");
	}
	
	/**
	 * Go with pulling data from the faucet. IMPLEMENTATION NOTE: make sure to
	 * pull data from the faucet, but not to push it to the sink. This method
	 * will be called from the sink consumeAsynchronously() methods
	 */
	@Override	
	public Future<?> consumeAsynchronously() {
		throw new XformationException(
				"Calling ISink.consumeAsynchronously() on a " +
				"IPipelineItem implementation. " +
				"Call IPipelineItem.consume(ISink) instead.");
	}

	/**
	 * Go with pulling input data from the faucet, and returning the results
	 * to the sink
	 * 
	 * @param previousSink the ISink instance that invokes this pipeline item
	 * @return if this pipeline item supports external invocation, this 
	 * method returns the output, if any, after processing has been done;
	 * if external invocation is not supported, UnsupportedOperationException 
	 * should be thrown, and the data will travel inside the pipeline.
	 */	
	@Override	
	public Object consume(ISink previousSink) {
		// Order matters: upstream pipeline items consume first, then the template check runs, and
		// only then must a sink be present.
		if (!this.hookedUpFaucet)
			throw new XformationException(
					"Pipeline item has not been set up correctly: " +
					"faucet has not been set");

		if (faucet instanceof IPipelineItem) {
			((IPipelineItem)faucet).consume(this);
		}
		
		// A template that is not a clone stops after driving its upstream. It returns null without
		// needing a sink and without building a SAX reader.
		if ((this instanceof ISinkTemplate) && 
				!((ISinkTemplate)this).isClone()) {
			return null;
		}
		
		if (!this.hookedUpSink)
			throw new XformationException(
					"Pipeline item has not been set up correctly: " +
					"sink has not been set");
		
		// Creates the SAX event reader, if not already created.
		this.getSource(ContentType.XML);
		
		return new InputSource();
	}
	
	@Override
	public void readFrom(DataInputStream in) 
			throws IOException, IllegalAccessException, InstantiationException {
		// Wire format, which must mirror writeTo: UTF id, UTF sink class name, then the sink's own
		// serialized data.
		this.id = in.readUTF();
		String sinkClassName = in.readUTF();
		Class<?> sinkClass;
		try {
			// The class is loaded without running its static initializers, using this class's
			// loader. A missing class is reported as InstantiationException.
			sinkClass = Class.forName(sinkClassName, false, 
					LineBasedReaderToXMLPipelineItem.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new InstantiationException("Unable to load class: " + sinkClassName);
		}
		if (!ISink.class.isAssignableFrom(sinkClass))
			throw new InstantiationException("Class " + sinkClassName + 
					" is not an ISink implementation.");
		// The sink class needs an accessible no-argument constructor.
		this.sink = (ISink)sinkClass.newInstance();
		this.sink.readFrom(in);
		// The sink is marked hooked up directly, bypassing checkSinkValidity, and then given this
		// item as its faucet.
		this.hookedUpSink = true;
		this.sink.hookupFaucet(this);

		// The faucet is not serialized and must be hooked up again after reading. Clearing the
		// reader makes getSource rebuild it from the new faucet.
		this.faucet = null;
		this.hookedUpFaucet = false;
		
		this.reader = null;
	}
	
	@Override
	public void writeTo(DataOutputStream out) 
			throws IOException {
		// Requires a non-null sink. The sink's class name precedes its data so readFrom can
		// instantiate it before reading it.
		out.writeUTF(this.id);
		out.writeUTF(this.sink.getClass().getName());
		this.sink.writeTo(out);
	}
	
	/**
	 * Returns a list containing all terminal sinks in this pipeline path. A 
	 * terminal sink is the last sink in the directed pipeline path.
	 * 
	 * An implementation should follow all the relevant path in the pipeline,
	 * until it arrives to terminal, ISink instances, which it should include
	 * in the list.
	 * 
	 * @return a list containing all terminal sinks.
	 */
	@Override
	public List<ISink> getTerminalSinks() {
		// Recurses while the sink is itself a faucet or a split item. Otherwise this item's sink
		// is the only terminal one, returned as a one-element immutable list.
		if (this.sink instanceof IFaucet)
			return ((IFaucet)this.sink).getTerminalSinks();
		
		if (this.sink instanceof ISplitPipelineItem)
			return ((ISplitPipelineItem)this.sink).getTerminalSinks();

		return Collections.singletonList(this.sink);
	}
}
