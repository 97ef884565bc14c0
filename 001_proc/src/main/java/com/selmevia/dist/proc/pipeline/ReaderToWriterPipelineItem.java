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
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Adapter class for the IPipelineItem interface on character streams: the
 * CharStream twin of {@link StreamToStreamPipelineItem}. NOTE: This
 * implementation of IPipelineItem is for simple 1 sink, 1 faucet pass-through
 * filters.
 * 
 * Each instantiation of this class is capable of handling a single faucet and a
 * single sink.
 */
public abstract class ReaderToWriterPipelineItem implements ISimplePipelineItem {

	private static final Logger logger = Logger.getLogger(ReaderToWriterPipelineItem.class);

	protected String id;

	/** true if this pipeline item is hooked up to a faucet */
	protected boolean hookedUpFaucet;

	/** true if this pipeline item is hooked up with a sink */
	protected boolean hookedUpSink;

	/**
	 * Set during pipeline building, this is the 'next' sink in the chain
	 */
	protected ISink sink;

	/**
	 * Set during pipeline building, this is the 'previous' faucet in the chain
	 */
	protected IFaucet faucet;

	/** the reader as read from the faucet */
	protected Reader reader;

	/**
	 * the piped reader connected to the writer, returned by the getSource()
	 * method
	 */
	protected PipedReader readerForFaucet;

	/**
	 * the piped writer connected to the reader returned by the getSource()
	 * method
	 */
	protected PipedWriter writer;

	public ReaderToWriterPipelineItem() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            The ID for the pipeline item
	 */
	public ReaderToWriterPipelineItem(final String id) {

		super();

		this.id = id;
		this.hookedUpFaucet = false;
		this.hookedUpSink = false;
		this.sink = null;
		this.faucet = null;
		this.reader = null;
		this.readerForFaucet = null;
		this.writer = null;

	}

	/**
	 * @return the ID for this IPipelineItem instance
	 */
	@Override
	public String getId() {
		return id;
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
			case CharStream:
				return true;
			default:
				return false;
		}

	}

	@Override
	public boolean supportsOutput(final ContentType contentType) {

		switch (contentType) {
			case CharStream:
				return true;
			default:
				return false;
		}

	}

	/**
	 * Checks that the faucet can be hooked up to this item, throwing an
	 * IllegalArgumentException if it cannot.
	 * 
	 * @param faucet
	 *            The faucet to be checked
	 */
	protected void checkFaucetValidity(final IFaucet faucet) {

		if (!faucet.supportsOutput(ContentType.CharStream)) {
			throw new IllegalArgumentException(new StringBuilder().append("Faucet '").append(faucet.getId()).append("' must support the CharStream content type.").toString());
		}

		if (faucet instanceof IDemuxFaucet) {
			throw new IllegalArgumentException(new StringBuilder().append("Faucet '").append(faucet.getId()).append("' is an IDemuxFaucet instance. This is not allowed.").toString());
		}

		if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException(new StringBuilder().append("Faucet '").append(faucet.getId()).append("' is an IFaucetTemplate instance. This is not allowed.").toString());
		}

	}

	/**
	 * Hook up the faucet, and reciprocally call
	 * {@link IFaucet#hookupSink(ISink)} on the faucet.
	 * 
	 * @param faucet
	 *            The faucet that will provide input to this item.
	 */
	@Override
	public void hookupFaucet(final IFaucet faucet) {

		checkFaucetValidity(faucet);

		if (this.hookedUpFaucet && (this.faucet == faucet)) {
			return;
		}

		if (this.hookedUpFaucet) {
			throw new XformationException("Trying to hook up an already hooked up faucet.");
		}

		this.faucet = faucet;
		this.hookedUpFaucet = true;

		this.faucet.hookupSink(this);

	}

	/**
	 * Checks that the sink can be hooked up to this item, throwing an
	 * IllegalArgumentException if it cannot.
	 * 
	 * @param sink
	 *            The sink to be checked if hookup is allowed
	 */
	protected void checkSinkValidity(final ISink sink) {

		if (!sink.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException(new StringBuilder().append("Sink '").append(sink.getId()).append("' must support the CharStream content type.").toString());
		}

		if (sink instanceof IMuxSink) {
			throw new IllegalArgumentException(new StringBuilder().append("Sink '").append(sink.getId()).append("' is an IMuxSink instance. This is not allowed.").toString());
		}

		if (sink instanceof ISinkTemplate) {
			throw new IllegalArgumentException(new StringBuilder().append("Sink '").append(sink.getId()).append("' is an ISinkTemplate instance. This is not allowed.").toString());
		}

	}

	/**
	 * Hook up the sink that will receive the output from this item.
	 * 
	 * @param sink
	 *            the sink that will receive the output from this item
	 */
	@Override
	public void hookupSink(final ISink sink) {

		checkSinkValidity(sink);

		if (this.hookedUpSink && (this.sink == sink)) {
			return;
		}

		if (this.hookedUpSink) {
			throw new XformationException("Trying to hook up an already hooked up sink.");
		}

		this.sink = sink;
		this.hookedUpSink = true;

		this.sink.hookupFaucet(this);

	}

	@Override
	public Object getSource(final ContentType contentType) {

		switch (contentType) {
			case XML:
			case ResultSet:
			case ByteStream:
				throw new XformationException(new StringBuilder().append("Content type: ").append(contentType).append(" is not supported.").toString());
			default: {

				if (this.readerForFaucet != null) {
					return this.readerForFaucet;
				}

				this.writer = new PipedWriter();

				try {
					this.readerForFaucet = new PipedReader(this.writer);
				} catch (final IOException e) {
					throw new XformationException("Unable to create hooked piped streams", e);
				}

				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder().append("Created reader ").append(this.readerForFaucet).append(" linked with writer ")
									.append(this.writer).toString());
				}

				return this.readerForFaucet;

			}
		}

	}

	@Override
	public String dumpPipeline() {

		return new StringBuilder().append(sink.dumpPipeline()).append("\n").append(this.getClass().getName()).append(": ")
						.append(this.reader).append("->").append(this.writer).append("->")
						.append(this.readerForFaucet).toString();

	}

	@Override
	public void dispose() {

		try {

			if (this.readerForFaucet != null) {
				this.readerForFaucet.close();
			}

		} catch (final IOException e) {
			throw new XformationException("Unable to close reader", e);
		}

		this.faucet.dispose();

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

	/**
	 * Takes a source buffer and transforms it. The resulting transformed buffer
	 * is returned.
	 * 
	 * @param buffer
	 *            the buffer to transform
	 * @param offset
	 *            the offset of the data in the buffer
	 * @param length
	 *            the number of chars read, or -1 at the end of the input
	 * @return the transformed buffer
	 */
	public abstract char[] transformBuffer(char[] buffer, int offset, int length);

	/**
	 * @see com.selmevia.dist.proc.model.ISink#consume()
	 */
	@Override
	public void consume() {

		throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. "
						+ "Call IPipelineItem.consume(ISink) instead.");

	}

	/**
	 * @see com.selmevia.dist.proc.model.ISink#consumeAsynchronously()
	 */
	@Override
	public Future<?> consumeAsynchronously() {

		throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. "
						+ "Call IPipelineItem.consume(ISink) instead.");

	}

	@Override
	public Object consume(final ISink previousSink) {

		if (!this.hookedUpFaucet) {
			throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");
		}

		if (this.faucet instanceof IPipelineItem) {
			((IPipelineItem) this.faucet).consume(this);
		}

		if ((this instanceof ISinkTemplate) && (((ISinkTemplate) this).isClone() == false)) {
			return null;
		}

		if (!this.hookedUpSink) {
			throw new XformationException("Pipeline item has not been set up correctly: sink has not been set");
		}

		this.reader = (Reader) this.faucet.getSource(ContentType.CharStream);
		this.getSource(ContentType.CharStream); // create writer trough faucet

		ExecutorsHelper.getInstance().executeInProc(new Runnable() {
			@Override
			public void run() {

				int readInput;

				// The pipe is closed however this thread ends, so the sink always reads an end.
				try (PipedWriter output = ReaderToWriterPipelineItem.this.writer) {

					final char[] buffer = new char[8192];

					if (logger.isTraceEnabled()) {
						logger.trace(new StringBuilder().append("Using reader ").append(ReaderToWriterPipelineItem.this.reader)
										.append(" for the char stream transformation.").toString());
					}

					while ((readInput = ReaderToWriterPipelineItem.this.reader.read(buffer)) != -1) {

						final char[] transformation = transformBuffer(buffer, 0, readInput);

						if (logger.isTraceEnabled()) {
							logger.trace(new StringBuilder().append("Read '").append(buffer, 0, readInput).append("' from reader ").append(ReaderToWriterPipelineItem.this.reader)
											.append(", writing '").append(transformation).append("' to writer ").append(ReaderToWriterPipelineItem.this.writer)
											.toString());
						}

						ReaderToWriterPipelineItem.this.writer.write(transformation, 0, transformation.length);

					}

					// final call with the end-of-stream count, to flush any remaining output
					final char[] transformation = transformBuffer(buffer, 0, readInput);

					if (logger.isTraceEnabled()) {
						logger.trace(new StringBuilder().append("Writting final '").append(transformation).append("' to writer ")
										.append(ReaderToWriterPipelineItem.this.writer).toString());
					}

					ReaderToWriterPipelineItem.this.writer.write(transformation, 0, transformation.length);

					logger.debug("Executable for the char stream pipeline will now exit.");

				} catch (final Throwable t) {
					logger.error("Error during pipeline thread execution.", t);
				}
			}
		});

		return null;

	}

	@Override
	public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {

		Class<?> sinkClass;
		String sinkClassName;

		this.id = in.readUTF();
		sinkClassName = in.readUTF();

		try {
			sinkClass = Class.forName(sinkClassName, false, ReaderToWriterPipelineItem.class.getClassLoader());
		} catch (final ClassNotFoundException e) {
			throw new InstantiationException(new StringBuilder().append("Unable to load class: ").append(sinkClassName).toString());
		}

		if (!ISink.class.isAssignableFrom(sinkClass)) {
			throw new InstantiationException(new StringBuilder().append("Class is not an ISink implementation: ").append(sinkClassName).toString());
		}

		this.sink = (ISink) sinkClass.newInstance();
		this.sink.readFrom(in);
		this.hookedUpSink = true;
		this.sink.hookupFaucet(this);

		this.faucet = null;
		this.hookedUpFaucet = false;

		this.reader = null;
		this.readerForFaucet = null;
		this.writer = null;

	}

	@Override
	public void writeTo(final DataOutputStream out) throws IOException {

		out.writeUTF(this.id);
		out.writeUTF(this.sink.getClass().getName());
		this.sink.writeTo(out);

	}

	/**
	 * Get the terminal sinks for this pipeline item. If the pipeline item
	 * contains another pipeline item, this will propagate down the pipeline
	 * until the terminal pipeline items are found
	 * 
	 * @return A list of sinks including at least one terminal sink
	 */
	@Override
	public List<ISink> getTerminalSinks() {

		if (this.sink instanceof IFaucet) {
			return ((IFaucet) this.sink).getTerminalSinks();
		}

		if (this.sink instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem) this.sink).getTerminalSinks();
		}

		return Collections.singletonList(this.sink);

	}

}
