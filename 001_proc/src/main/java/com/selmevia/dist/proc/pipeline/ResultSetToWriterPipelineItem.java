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
import java.io.Writer;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * A pipeline item that uses a {@link ResultSet} as a data source and a
 * {@link Writer} as an output.
 */
public abstract class ResultSetToWriterPipelineItem implements
		ISimplePipelineItem {
	/** The logger for this class. */
	private static final Logger logger = Logger
			.getLogger(ResultSetToWriterPipelineItem.class);

	/** The id of this pipeline item. */
	protected String id;

	/** True if a faucet is already hooked up. */
	protected boolean hookedUpFaucet;

	/** True if a sink is already hooked up. */
	protected boolean hookedUpSink;

	/** The sink this item is hooked up to. */
	protected ISink sink;

	/** The faucet this item is hooked up to. */
	protected IFaucet faucet;

	/** The reader for the faucet. */
	protected PipedReader readerForFaucet;

	/** The writer for this class. */
	protected PipedWriter writer;

	/**
	 * A no-arg constructor.
	 */
	public ResultSetToWriterPipelineItem() {
		// Fields keep Java defaults: flags false and references null. The id stays null until
		// readFrom sets it.
		super();
	}

	/**
	 * The constructor.
	 * 
	 * @param id
	 *            the id of the pipeline item
	 */
	public ResultSetToWriterPipelineItem(String id) {
		this.id = id;
		hookedUpFaucet = false;
		hookedUpSink = false;
		sink = null; // Not hooked up yet.
		faucet = null; // Not hooked up yet.
		readerForFaucet = null;
		writer = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ISink getSink() {
		return sink;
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
	@Override
	public boolean supportsInput(ContentType contentType) {
		// Only ResultSet input is accepted, matching the check applied to faucets in
		// checkFaucetValidity.
		switch (contentType) {
		case ResultSet:
			return true;
		default:
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsOutput(ContentType contentType) {
		// Only CharStream output is offered, matching the check applied to sinks in
		// checkSinkValidity.
		switch (contentType) {
		case CharStream:
			return true;
		default:
			return false;
		}
	}

	protected void checkFaucetValidity(IFaucet faucet) {
		// Check the faucet argument.
		if (!faucet.supportsOutput(ContentType.ResultSet)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId()
					+ "' must support the ResultSet content type.");
		}
		// Demultiplexing and template faucets are rejected even when they output ResultSet.
		if (faucet instanceof IDemuxFaucet) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId()
					+ "' is an IDemuxFaucet instance. This is not allowed.");
		}
		if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId()
					+ "' is an IFaucetTemplate instance. This is not allowed.");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws XformationException
	 *             if the faucet has already been set
	 */
	@Override
	public void hookupFaucet(IFaucet faucet) {
		checkFaucetValidity(faucet);

		// Calling again with the same faucet is a no-op. This is what ends the mutual
		// hookupFaucet/hookupSink calls between two items.
		if (hookedUpFaucet && this.faucet == faucet) {
			// Nothing to do really.
			return;
		}
		// Already hooked up? Complain!
		if (hookedUpFaucet) {
			throw new XformationException(
					"Trying to hook up an already hooked up faucet.");
		}

		// 1(!!!). Store.
		this.faucet = faucet;
		// The flag is set before the faucet is asked to hook this item up as its sink. When that
		// call comes back into this method with the same faucet, it returns at the identity check
		// instead of throwing.
		hookedUpFaucet = true;

		// 2(!!!). Make the faucet call the sink.
		this.faucet.hookupSink(this);
	}

	protected void checkSinkValidity(ISink sink) {
		// Check the sink argument.
		if (!sink.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException("Sink '" + sink.getId()
					+ "' must support the CharStream content type.");
		}
		// Multiplexing and template sinks are rejected even when they accept CharStream.
		if (sink instanceof IMuxSink) {
			throw new IllegalArgumentException("Sink '" + sink.getId()
					+ "' is an IMuxSink instance. This is not allowed.");
		}
		if (sink instanceof ISinkTemplate) {
			throw new IllegalArgumentException("Sink '" + sink.getId()
					+ "' is an ISinkTemplate instance. This is not allowed.");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws XformationException
	 *             if the sink has already been set
	 */
	@Override
	public void hookupSink(ISink sink) {
		checkSinkValidity(sink);

		if (hookedUpSink && this.sink == sink) {
			// Nothing to do really.
			return;
		}
		// Already hooked up? Complain!
		if (hookedUpSink) {
			throw new XformationException(
					"Trying to hook up an already hooked up sink.");
		}

		// 1(!!!). Store.
		this.sink = sink;
		// The flag is set before the reciprocal call, so the sink calling hookupSink(this) back
		// returns early rather than throwing.
		hookedUpSink = true;

		// 2(!!!). Make the sink call the faucet.
		this.sink.hookupFaucet(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getSource(ContentType contentType) {
		switch (contentType) {
		case XML:
			// Only CharStream is served. Any type not listed falls through to the CharStream
			// branch.
			throw new XformationException("Content type: " + contentType
					+ " is not supported.");
		case ResultSet:
			throw new XformationException("Content type: " + contentType
					+ " is not supported.");
		case ByteStream:
			throw new XformationException("Content type: " + contentType
					+ " is not supported.");
		case CharStream:
		default:
			// The pipe is created once and then reused. Repeated calls, including the one in
			// consume, return the same reader bound to the same writer.
			if (readerForFaucet != null) {
				return readerForFaucet;
			} else {
				writer = new PipedWriter();
				try {
					readerForFaucet = new PipedReader(writer);
				} catch (IOException e) {
					throw new XformationException(
							"Unable to create hooked piped streams", e);
				}
				if (logger.isTraceEnabled()) {
					logger.trace("Created reader " + readerForFaucet
							+ " linked with writer " + writer);
				}
				return readerForFaucet;
			}
		}
	}

	/**
	 * The source is not actually used, so do nothing in this method.
	 * 
	 * @param source
	 *            the source object
	 */
	@Override
	public void registerSource(Object source) {
		// Do nothing.
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method does nothing by default.
	 */
	@Override
	public void handleMuxSwitch() {
		// Do nothing by default.
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method does nothing by default.
	 */
	@Override
	public void endMux() {
		// Do nothing by default.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String dumpPipeline() {
		// And, of course, prepend the sink's description.
		return sink.dumpPipeline() + "\n" + getClass().getName() + ": "
				+ writer + "->" + readerForFaucet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// Disposal goes upstream only, and it needs a faucet to be hooked up. The sink is not
		// disposed here.
		faucet.dispose();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws XformationException
	 *             as a warning not to call this method
	 */
	@Override
	public void consume() {
		// Pipeline items are driven through consume(ISink), never through the plain sink entry
		// points.
		throw new XformationException(
				"Calling ISink.consume() on a IPipelineItem implementation. "
						+ "Call IPipelineItem.consume(ISink) "
						+ "instead.");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws XformationException
	 *             as a warning not to call this method
	 */
	@Override
	public Future<?> consumeAsynchronously() {
		throw new XformationException(
				"Calling ISink.consumeAsynchronously() "
						+ "on a IPipelineItem implementation. Call "
						+ "IPipelineItem.consume(ISink) " + "instead.");
	}

	/**
	 * Takes a row from the result set, transforms it and outputs it into the
	 * supplied {@link Writer}. In addition to that, it is up to the
	 * implementation of this method whether it wants to head the stream with
	 * e.g. XML headers. This decision is not appropriate for this class to make
	 * as it is format specific.
	 * 
	 * @param resultSet
	 *            the result set that holds the row
	 * @param writer
	 *            the {@link Writer} to output the data to
	 */
	public abstract void transformRow(ResultSet resultSet, Writer writer);

	/**
	 * {@inheritDoc}
	 * 
	 * @throws XformationException
	 *             if the pipeline item has not been set up correctly (faucet
	 *             or sink has not been set up)
	 */
	@Override
	public Object consume(ISink previousSink) {
		if (!hookedUpFaucet) {
			throw new XformationException(
					"Pipeline item has not been set up correctly: "
							+ "faucet has not been set");
		}
		// Upstream items consume first, so the faucet can hand out its result set below.
		if (faucet instanceof IPipelineItem) {
			// Let the upstream pipeline items consume first.
			((IPipelineItem) faucet).consume(this);
		}
		// A template that is not a clone returns before the sink check, so it may have no sink.
		if (this instanceof ISinkTemplate && !((ISinkTemplate) this).isClone()) {
			// This pipeline item will not be doing any work: this
			// pipeline item is just a template for others.
			return null;
		}
		if (!hookedUpSink) {
			throw new XformationException(
					"Pipeline item has not been set up correctly: "
							+ "sink has not been set");
		}
		final ResultSet resultSet;
		resultSet = (ResultSet) faucet.getSource(ContentType.ResultSet);
		if (logger.isTraceEnabled()) {
			logger.trace("Using result set: " + resultSet + " for input");
		}

		// Make sure the piped writer and reader exist.
		getSource(ContentType.CharStream);

		// Transform the rows of the result set into the piped writer.
		ExecutorsHelper.getInstance().executeInProc(new Runnable() {
			@Override
			public void run() {
				// The pipe is closed however this thread ends, so the sink always reads an end.
				try (PipedWriter output = writer) {
					while (resultSet.next()) {
						transformRow(resultSet, writer);
					}
					logger.debug("Executable for the stream pipeline will "
							+ "now exit.");
				} catch (Throwable e) {
					// Failures in the row loop are only logged. Nothing is rethrown to the caller
					// of consume.
					logger.error("Error during pipeline thread execution.", e);
				}
			}
		});
		// The result is always null. Output reaches downstream only through the piped reader.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readFrom(DataInputStream in) throws IOException,
			IllegalAccessException, InstantiationException {
		// 1. Get the memento info.
		// 1.1 The id for me.
		id = in.readUTF();
		// 1.2 My sink.
		// 1.2.1 The class for the sink.
		String sinkClassName = in.readUTF();
		// 1.2.2 Instantiate.
		Class<? extends ISink> sinkClass;
		// Fields are read in the order writeTo writes them: id, sink class name, then the sink's
		// own state.
		try {
			// With initialize false, the class's static initializers do not run before it passes
			// the ISink type check.
			Class<?> loadedClass = Class.forName(sinkClassName, false,
					ResultSetToWriterPipelineItem.class.getClassLoader());
			if (!ISink.class.isAssignableFrom(loadedClass)) {
				throw new InstantiationException("Class is not an ISink: "
						+ sinkClassName);
			}
			sinkClass = loadedClass.asSubclass(ISink.class);
		} catch (ClassNotFoundException e) {
			throw new InstantiationException("Unable to load class: "
					+ sinkClassName);
		}
		// The sink class needs an accessible no-arg constructor.
		sink = sinkClass.newInstance();
		// 1.2.3 Load.
		sink.readFrom(in);

		// 2. Hook up.
		// 2.1 Hookup the sink.
		hookedUpSink = true;
		// hookedUpSink is already true here, so a sink that calls hookupSink(this) back hits the
		// early return for the same sink.
		sink.hookupFaucet(this);
		// 2.2 Reset the faucet.
		faucet = null;
		// After loading, only the sink side is wired. A faucet must be hooked up again before
		// consume(ISink), and the pipe is created afresh on the next getSource call.
		hookedUpFaucet = false;
		readerForFaucet = null;
		writer = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		// 1. Set the memento info.
		// 1.1 The id for me.
		out.writeUTF(id);
		// 1.2 My sink.
		// 1.2.1 The class for the sink.
		out.writeUTF(sink.getClass().getName());
		// 1.2.2 Save.
		sink.writeTo(out);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return the sinks that end this pipeline item.
	 */
	@Override
	public List<ISink> getTerminalSinks() {
		// Sinks that are themselves faucets or split items are asked for their own terminal sinks,
		// so the result lists only end-of-pipeline sinks.
		if (sink instanceof IFaucet) {
			return ((IFaucet) sink).getTerminalSinks();
		} else if (sink instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem) sink).getTerminalSinks();
		} else {
			return Collections.singletonList(sink);
		}
	}
}
