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

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * <p>Base class for pipeline items in the processing layer that need to route
 * character data to more than one sink: the CharStream twin of
 * {@link StreamDemuxPipelineItem}.</p>
 */
public abstract class ReaderDemuxPipelineItem implements ISimplePipelineItem, IDemuxFaucet {

	/**
	 * <p>Logger for the class.</p>
	 */
	private static final Logger logger = Logger.getLogger(ReaderDemuxPipelineItem.class);
	/**
	 * <p>ID for this pipeline item.</p>
	 */
	protected String id;
	/**
	 * <p>Flag indicating that this pipeline item is part of a pipeline, hooked up to a {@link IFaucet} instance.</p>
	 */
	protected boolean hookedUpFaucet;
	/**
	 * <p>Flag indicating that the sink for this pipeline item has been set up.</p>
	 */
	protected boolean hookedUpSink;
	/**
	 * <p>Sub-pipeline template.</p>
	 */
	protected ISinkTemplate pipelineTemplate;
	/**
	 * <p>Faucet to read the source data from.</p>
	 */
	protected IFaucet faucet;
	/**
	 * <p>Current sink where the result of this pipeline item runs into.</p>
	 */
	protected AtomicReference<ISink> sink;
	/**
	 * <p>Reader that reads data from the source.</p>
	 */
	protected Reader reader;
	/**
	 * <p>Reader handed to the current sink, fed by the writer.</p>
	 */
	protected PipedReader readerForFaucet;
	/**
	 * <p>Readers created for sinks, closed on disposal.</p>
	 */
	protected List<PipedReader> readerListForDisposal;
	/**
	 * <p>Writer to write results to.</p>
	 */
	protected PipedWriter writer;


	/**
	 * <p>Constructor.</p>
	 *
	 * @param id the id for this pipeline item.
	 * @param pipelineTemplate sub-pipeline template
	 */
	public ReaderDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate) {
		if (!pipelineTemplate.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException("SinkTemplate '" +
				pipelineTemplate.getId() + "' must support the CharStream content type.");
		}
		this.id = id;
		this.hookedUpFaucet = false;
		this.hookedUpSink = false;
		this.pipelineTemplate = pipelineTemplate;
		this.sink = new AtomicReference<ISink>(null);
		this.faucet = null;
		this.reader = null;
		this.readerForFaucet = null;
		this.readerListForDisposal = new ArrayList<PipedReader>();
		this.writer = null;
	}


	/**
	 * <p>Default constructor.</p>
	 */
	public ReaderDemuxPipelineItem() {
	}


	/**
	 * {@inheritDoc}
	 */
	public String getId() {
		return id;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public ISink getSink() {
		return sink.get();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFaucet getFaucet() {
		return faucet;
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean supportsInput(ContentType contentType) {
		switch (contentType) {
			case CharStream:
				return true;
			default:
				return false;
		}
	}


	/**
	 * <p>Instances support writing to other {@link ISink} implementations that support the
	 * following {@link ContentType}s:</p>
	 * <ul>
	 *   <li>{@link ContentType#CharStream}</li>
	 * </ul>
	 * {@inheritDoc}
	 */
	public boolean supportsOutput(ContentType contentType) {
		switch (contentType) {
			case CharStream:
				return true;
			default:
				return false;
		}
	}


	/**
	 * <p>Checks if the specified faucet can be used with this pipeline item.</p>
	 * 
	 * @param faucet faucet to check
	 * @throws IllegalArgumentException on invalid faucet
	 */
	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.CharStream)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
				"' must support the CharStream content type.");
		}
		if (faucet instanceof IDemuxFaucet) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
				"' is an IDemuxFaucet instance. This is not allowed.");
		}
		if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
				"' is an IFaucetTemplate instance. This is not allowed.");
		}
	}


	/**
	 * {@inheritDoc}
	 * <p>Hooks up the reader to the faucet. Method is idempotent.</p>
	 */
	public void hookupFaucet(IFaucet faucet) {
		checkFaucetValidity(faucet);
		if (hookedUpFaucet && (this.faucet == faucet)) {
			return;
		}
		if (hookedUpFaucet) {
			throw new XformationException("Trying to hook up an already hooked up faucet.");
		}
		this.faucet = faucet;
		this.hookedUpFaucet = true;
		this.faucet.hookupSink(this);
	}


	/**
	 * <p>Checks if the specified sink can be used with this pipeline item.</p>
	 * 
	 * @param sink sink to check
	 * @throws IllegalArgumentException on invalid sink
	 */
	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException("Sink '" + sink.getId() +
				"' must support the CharStream content type.");
		}
		if ((!(sink instanceof IMuxSink) && (!(sink instanceof ISinkTemplate)))) {
			throw new IllegalArgumentException("Sink '" + sink.getId() +
				"' is neither an IMuxSink or an ISinkTemplate instance. " +
				"This is not allowed.");
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void hookupSink(ISink sink) {
		checkSinkValidity(sink);
		if (hookedUpSink && (this.sink.get() == sink)) {
			return;
		}
		this.sink.set(sink);
		this.hookedUpSink = true;
		this.sink.get().hookupFaucet(this);
	}


	/**
	 * <p>Instances support returning {@link Reader} for the following {@link ContentType}s:</p>
	 * <ul>
	 *   <li>{@link ContentType#CharStream}</li>
	 * </ul>
	 * {@inheritDoc}
	 */
	public Object getSource(ContentType contentType) {
		switch (contentType) {
			case CharStream:
			{
				// Repeated calls return the same reader until switchPipeline clears it.
				if (readerForFaucet != null) {
					return readerForFaucet;
				}
				writer = new PipedWriter();
				try {
					readerForFaucet = new PipedReader(writer);
				} catch (IOException e) {
					throw new XformationException("Unable to create hooked piped streams", e);
				}
				readerListForDisposal.add(readerForFaucet);
				if (logger.isTraceEnabled()) {
					logger.trace("Created reader " + readerForFaucet + " and writer " + writer);
				}
				return readerForFaucet;
			}
			default:
				throw new XformationException("Content type: " + contentType +
					" is not supported.");
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void registerSource(Object source) {
	}


	/**
	 * <p>Default implementation does nothing.</p>
	 * {@inheritDoc}
	 */
	public void handleMuxSwitch() {
	}


	/**
	 * <p>Default implementation is empty.</p>
	 * {@inheritDoc}
	 */
	public void endMux() {
	}


	/**
	 * <p>Closes the readers created by this pipeline item and disposes the faucet.
	 * Does nothing when no sink is set or the sink is a cloned template.</p>
	 * <p>An {@link IOException} while closing is rethrown as {@link XformationException}.</p>
	 */
	public void dispose() {
		ISink currentSink = sink.get();
		if (currentSink == null) {
			return;
		}
		if ((currentSink instanceof ISinkTemplate) && (((ISinkTemplate)currentSink).isClone())) {
			// we do not dispose on cloned pipelines
			return;
		}
		try {
			for (PipedReader reader : readerListForDisposal) {
				reader.close();
			}
		} catch (IOException e) {
			throw new XformationException("Unable to close reader", e);
		}
		faucet.dispose();
	}


	/**
	 * <p>Duplicates the subpipeline.</p>
	 */
	protected void createPipeline() {
		pipelineTemplate.createClone(this);
	}


	/**
	 * {@inheritDoc}
	 */
	public String dumpPipeline() {
		return sink.get().dumpPipeline() + "\n" +
			this.getClass().getName() + ": " + this.reader + "->" + this.writer + "->" +
			this.readerForFaucet;
	}


	/**
	 * <p>Method that goes through the process of creating and hooking up the next pipeline.</p>
	 */
	protected void switchPipeline() {
		sink.set(null);
		// Clearing the cached pipe makes the getSource call below build a new pipe pair.
		readerForFaucet = null;
		writer = null;
		hookedUpSink = false;
		createPipeline();
		getSource(ContentType.CharStream);
		if (sink.get() instanceof IPipelineItem) {
			((IPipelineItem)sink.get()).handleMuxSwitch();
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Dumping pipeline:\n" + dumpPipeline());
		}
	}


	/**
	 * <p>Transforms the sourceBuffer into the target buffer.</p>
	 * <p>To be implemented by subclasses. A length of 0 asks only for what was held back past a
	 * switch point; -1 marks the end of the input.</p>
	 *
	 * @param sourceBuffer source buffer
	 * @param start start index in source buffer
	 * @param length number of chars to process.
	 * @return transformed buffer
	 */
	public abstract char[] transformBuffer(char[] sourceBuffer, int start, int length);


	/**
	 * <p>Checks if data stored in the transformation buffer indicate that the pipeline should router towards a different
	 * sink.</p>
	 * 
	 * @return true if pipeline should change
	 */
	public abstract boolean shouldChangePipeline();


	/**
	 * <p>Since this is a {@link ISimplePipelineItem} instance, this call is not allowed.</p>
	 * {@inheritDoc}
	 */
	public void consume() {
		throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. " +
			"Call IPipelineItem.consume(ISink) instead.");
	}


	/**
	 * <p>Since this is a {@link ISimplePipelineItem} instance, this call is not allowed.</p>
	 * {@inheritDoc}
	 */
	public Future<?> consumeAsynchronously() {
		throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. " +
			"Call IPipelineItem.consume(ISink) instead.");
	}


	/**
	 * {@inheritDoc}
	 */
	public Object consume(final ISink previousSink) {
		if (!hookedUpFaucet) {
			throw new XformationException("Pipeline item has not been set up correctly:" +
				"faucet has not been set");
		}
		if ((previousSink instanceof ISinkTemplate) && (((ISinkTemplate) previousSink).isClone())) {
			// cloned pipelines are not consumed
			return null;
		}
		if (faucet instanceof IPipelineItem) {
			((IPipelineItem)faucet).consume(this);
		}
		createPipeline();
		this.reader = (Reader)faucet.getSource(ContentType.CharStream);
		getSource(ContentType.CharStream);
		if (sink.get() instanceof IPipelineItem) {
			((IPipelineItem)sink.get()).handleMuxSwitch();
		}
		ExecutorsHelper.getInstance().executeInProc(new Runnable() {
			public void run() {
				// The last section's pipe is closed and the mux ended however this thread ends, so
				// the sinks always read an end.
				try (Closeable end = () -> {
					writer.close();
					if (previousSink instanceof IPipelineItem) {
						((IPipelineItem)previousSink).endMux();
					}
				}) {
					char[] buffer = new char[8192];
					char[] transformation;
					int count;
					while ((count = reader.read(buffer)) != -1) {
						transformation = transformBuffer(buffer, 0, count);
						if (logger.isTraceEnabled()) {
							logger.trace("Read '" + new String(buffer, 0, count) + "' from reader " + reader +
								", writing '" + new String(transformation) + "' to writer " + writer);
						}
						// we write out up to the point we need to switch pipelines
						writer.write(transformation, 0, transformation.length);
						while (shouldChangePipeline()) {
							// close the current writer, so the old sink sees the end of its input
							writer.close();
							if (logger.isTraceEnabled()) {
								logger.trace("About to switch pipeline");
							}
							switchPipeline();
							// update the buffer without consuming new input
							transformation = transformBuffer(buffer, 0, 0);
							if (logger.isTraceEnabled()) {
								logger.trace("Writing additional '" + new String(transformation) +
									"' to writer " + writer);
							}
							writer.write(transformation, 0, transformation.length);
						}
					}
					// final call with a length of -1: what the subclass still holds
					transformation = transformBuffer(buffer, 0, count);
					if (logger.isTraceEnabled()) {
						logger.trace("Writing final '" + new String(transformation) + "' to writer " + writer);
					}
					writer.write(transformation, 0, transformation.length);
					logger.debug("Executable for the reader demux pipeline will now exit.");
				} catch (Throwable t) {
					logger.error("Error while running pipeline", t);
				}
			}
		});
		return null;
	}


	/**
	 * {@inheritDoc}
	 */
	public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		id = in.readUTF();
		hookedUpFaucet = false;
		hookedUpSink = false;
		sink = new AtomicReference<ISink>(null);
		faucet = null;
		reader = null;
		readerForFaucet = null;
		readerListForDisposal = new ArrayList<PipedReader>();
		writer = null;

		String sinkClassName = in.readUTF();
		Class<?> sinkClass;
		try {
			sinkClass = Class.forName(sinkClassName, false, ReaderDemuxPipelineItem.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new InstantiationException("Unable to load class: " + sinkClassName);
		}
		if (!ISinkTemplate.class.isAssignableFrom(sinkClass)) {
			throw new InstantiationException("Class " + sinkClassName + " is not an ISinkTemplate implementation.");
		}
		pipelineTemplate = (ISinkTemplate) sinkClass.newInstance();
		pipelineTemplate.readFrom(in);
		pipelineTemplate.hookupFaucet(this);
	}


	/**
	 * {@inheritDoc}
	 */
	public void writeTo(final DataOutputStream out) throws IOException {
		out.writeUTF(id);
		out.writeUTF(pipelineTemplate.getClass().getName());
		pipelineTemplate.writeTo(out);
	}


	/**
	 * {@inheritDoc}
	 */
	public List<ISink> getTerminalSinks() {
		if (pipelineTemplate instanceof IFaucet) {
			return ((IFaucet)pipelineTemplate).getTerminalSinks();
		}
		if (pipelineTemplate instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem)pipelineTemplate).getTerminalSinks();
		}
		List<ISink> retVal = new ArrayList<ISink>();
		retVal.add(pipelineTemplate);
		return retVal;
	}
}
