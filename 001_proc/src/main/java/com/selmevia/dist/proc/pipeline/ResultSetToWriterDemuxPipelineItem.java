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
import java.io.Writer;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Reads rows from a ResultSet faucet and writes each row to its own character stream, the
 * CharStream twin of {@link ResultSetToStreamDemuxPipelineItem}. Each row feeds a fresh pipeline
 * cloned from pipelineTemplate. Subclasses supply the per-row encoding in transformRow.
 */
public abstract class ResultSetToWriterDemuxPipelineItem implements ISimplePipelineItem, IDemuxFaucet {
	private static final Logger logger = Logger.getLogger(ResultSetToWriterDemuxPipelineItem.class);
	protected String id;
	protected boolean hookedUpFaucet;
	protected boolean hookedUpSink;
	protected AtomicReference<ISink> sink;
	protected ISinkTemplate pipelineTemplate;
	protected IFaucet faucet;
	protected PipedReader readerForFaucet;
	protected List<PipedReader> readerListForDisposal;
	protected PipedWriter writer;

	public ResultSetToWriterDemuxPipelineItem() {
	}

	/**
	 * The template must accept CharStream, because every clone of it reads from one of this item's
	 * pipes.
	 */
	public ResultSetToWriterDemuxPipelineItem(final String id, final ISinkTemplate pipelineTemplate) {
		if (!pipelineTemplate.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException("SinkTemplate '" + pipelineTemplate.getId()
					+ "' must support the CharStream content type.");
		}
		this.id = id;
		this.hookedUpFaucet = false;
		this.hookedUpSink = false;
		this.sink = new AtomicReference<ISink>(null);
		this.faucet = null;
		this.pipelineTemplate = pipelineTemplate;
		this.readerForFaucet = null;
		this.readerListForDisposal = new ArrayList<PipedReader>();
		this.writer = null;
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
			case CharStream:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The faucet must produce a ResultSet. It must also be a single concrete faucet, neither a
	 * demux faucet nor a faucet template.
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

	/**
	 * Hooking the same faucet again is a no-op, but it is still validated first. A different
	 * faucet after the first one throws.
	 */
	@Override
	public void hookupFaucet(final IFaucet faucet) {
		checkFaucetValidity(faucet);
		if (this.hookedUpFaucet) {
			if ((this.faucet == faucet)) {
				return;
			} else {
				throw new XformationException("Trying to hook up an already hooked up sink.");
			}
		}
		this.faucet = faucet;
		/* NOTE: the flag must be set before this.faucet.hookupSink(this) because
		 * of the circular dependency that will be created */
		this.hookedUpFaucet = true;
		this.faucet.hookupSink(this);
	}

	protected void checkSinkValidity(final ISink sink) {
		if (!sink.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException("Sink '" + sink.getId()
					+ "' must support the CharStream content type.");
		}
		// Only mux sinks or templates are accepted, because the sink changes with every row.
		if (!(sink instanceof IMuxSink) && !(sink instanceof ISinkTemplate)) {
			throw new IllegalArgumentException("Sink '" + sink.getId()
					+ "' is neither an IMuxSink or an ISinkTemplate instance. "
					+ "This is not allowed.");
		}
	}

	/**
	 * Unlike hookupFaucet, a second, different sink is accepted and replaces the first. The same
	 * sink again returns early, which ends the circular hookup.
	 */
	@Override
	public void hookupSink(final ISink sink) {
		checkSinkValidity(sink);

		if (this.hookedUpSink) {
			if (this.sink.get() == sink) {
				return;
			} /* A different sink replaces the current one */
		}

		this.sink.set(sink);
		/* NOTE: the flag must be set before this.sink.hookupFaucet(this) because
		 * of the circular dependency that will be created */
		this.hookedUpSink = true;
		this.sink.get().hookupFaucet(this);
	}

	/**
	 * Returns the current pipe's input end, and creates a connected pipe pair only when none
	 * exists. Each created input end is kept for dispose, so three rows leave three entries in
	 * readerListForDisposal.
	 */
	@Override
	public Object getSource(final ContentType contentType) {
		switch (contentType) {
			case CharStream:
				if (this.readerForFaucet != null) {
					return this.readerForFaucet;
				}
				this.writer = new PipedWriter();

				try {
					this.readerForFaucet = new PipedReader(this.writer);
				} catch (final IOException e) {
					throw new XformationException("Unable to create hooked piped streams", e);
				}

				this.readerListForDisposal.add(this.readerForFaucet);

				if (ResultSetToWriterDemuxPipelineItem.logger.isTraceEnabled()) {
					ResultSetToWriterDemuxPipelineItem.logger.trace("Created reader " +
							this.readerForFaucet + " and writer " + this.writer);
				}

				return this.readerForFaucet;
			case XML:
			case ResultSet:
			case ByteStream:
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

	protected void createPipeline() {
		this.pipelineTemplate.createClone(this);
	}

	/**
	 * Both pipe fields must be cleared before getSource, or getSource would hand back the
	 * previous row's pipe. The old input end stays in the disposal list.
	 */
	public void switchPipeline() {
		/* Drop the old sink and start a new one */
		this.sink.set(null);
		this.readerForFaucet = null;
		this.writer = null;
		this.hookedUpSink = false;

		createPipeline();
		// Called for its side effect: it sets writer, which the next transformRow writes to.
		getSource(ContentType.CharStream);

		if (this.sink.get() instanceof IPipelineItem) {
			((IPipelineItem) this.sink.get()).handleMuxSwitch();
		}

		if (ResultSetToWriterDemuxPipelineItem.logger.isTraceEnabled()) {
			ResultSetToWriterDemuxPipelineItem.logger.trace("Dumping pipeline:\n" + dumpPipeline());
		}
	}

	@Override
	public String dumpPipeline() {
		// Requires a current sink; sink.get() is null until one is hooked up.
		return this.sink.get().dumpPipeline() + "\n" +
				getClass().getName() + ": " + this.writer + "->" + this.readerForFaucet;
	}

	/**
	 * Tells the template that no more input is coming. It calls endMux when the template is a
	 * pipeline item, and registers a null source otherwise.
	 */
	public void signalTermination() {
		if (this.pipelineTemplate instanceof IPipelineItem) {
			((IPipelineItem) this.pipelineTemplate).endMux();
		} else {
			this.pipelineTemplate.registerSource(null);
		}
	}

	@Override
	public void dispose() {
		final ISink currentSink = this.sink.get();
		if (currentSink == null) {
			/* No sink was ever set, so there is nothing to dispose */
			return;
		}
		if (currentSink instanceof ISinkTemplate) {
			/* Clones are not disposed from here */
			if (((ISinkTemplate) currentSink).isClone()) {
				return;
			}
		}

		try {
			// Closes every pipe handed out across all rows, not only the current one. The first
			// IOException ends the loop, so later streams in the list stay open.
			for (final PipedReader reader : this.readerListForDisposal) {
				reader.close();
			}
		} catch (final IOException e) {
			throw new XformationException("Unable to close reader", e);
		}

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
	 * Called on the worker thread once per row, with that row's pipe. The caller closes the writer
	 * after the row.
	 */
	public abstract void transformRow(final ResultSet resultSet, final Writer writer);

	/**
	 * Order matters here. The upstream item is consumed first so its ResultSet exists. A pipeline
	 * and a pipe are then created before the worker starts, so writer is set for the first
	 * row. Returns null at once; rows are processed asynchronously.
	 */
	@Override
	public Object consume(final ISink previousSink) {
		if (!this.hookedUpFaucet) {
			throw new XformationException("Pipeline item has not been set up correctly:" +
					"faucet has not been set");
		}

		if (previousSink instanceof ISinkTemplate) {
			/* Calls coming from clones are ignored */
			if (((ISinkTemplate) previousSink).isClone()) {
				return null;
			}
		}

		if (this.faucet instanceof IPipelineItem) {
			/* We need to hook up the pipeline */
			((IPipelineItem) this.faucet).consume(this);
		}

		createPipeline();
		final ResultSet resultSet = (ResultSet) this.faucet.getSource(ContentType.ResultSet);
		if (ResultSetToWriterDemuxPipelineItem.logger.isTraceEnabled()) {
			ResultSetToWriterDemuxPipelineItem.logger.trace("Using result set: " + resultSet + " for input");
		}

		getSource(ContentType.CharStream);
		if (this.sink.get() instanceof IPipelineItem) {
			((IPipelineItem) this.sink.get()).handleMuxSwitch();
		}

		// Failures inside the worker are only logged and do not reach the caller of consume.
		ExecutorsHelper.getInstance().executeInProc(new Runnable() {
			@Override
			public void run() {
				// The last section's pipe is closed and the mux ended however this thread ends, so
				// the sinks always read an end.
				try (Closeable end = () -> {
					ResultSetToWriterDemuxPipelineItem.this.writer.close();
					// Only the last sink is told the mux has ended, and only when the caller is
					// itself a pipeline item.
					if (previousSink instanceof IPipelineItem) {
						((IPipelineItem) ResultSetToWriterDemuxPipelineItem.this.sink.get()).endMux();
					}
				}) {
					// The first row reuses the pipeline made above. Each later row closes the
					// previous pipe, which gives its reader end-of-stream, and then switches. For
					// 3 rows that is 1 pipeline before the loop plus 2 switches. An empty result
					// set still leaves one pipeline, closed with no characters.
					boolean firstTime = true;
					while (resultSet.next()) {
						/* Each row after the first goes to a fresh pipeline; close the previous writer first */
						if (!firstTime) {
							ResultSetToWriterDemuxPipelineItem.this.writer.close();
							switchPipeline();
						}
						transformRow(resultSet, ResultSetToWriterDemuxPipelineItem.this.writer);
						firstTime = false;
					}

					logger.debug("Executable for the writer demux pipeline will now exit.");
				} catch (Throwable t) {
					logger.error("Error while running pipeline", t);
				}
			}
		});

		return null;
	}

	/**
	 * Fields are read in the order writeTo writes them: id, template class name, then the
	 * template's own data. Pipes and hookups are not serialized and are reset here.
	 */
	@Override
	public void readFrom(final DataInputStream in)
			throws IOException, IllegalAccessException, InstantiationException {
		/* Remember: order is important */
		this.id = in.readUTF();

		this.hookedUpFaucet = false;
		this.hookedUpSink = false;
		this.sink = new AtomicReference<ISink>(null);
		this.faucet = null;
		this.readerForFaucet = null;
		this.readerListForDisposal = new ArrayList<PipedReader>();
		this.writer = null;

		final String sinkClassName = in.readUTF();
		Class<?> sinkClass;

		try {
			sinkClass = Class.forName(sinkClassName, false,
					ResultSetToWriterDemuxPipelineItem.class.getClassLoader());
		} catch (final ClassNotFoundException e) {
			throw new InstantiationException("Unable to load class: " + sinkClassName);
		}
		if (!ISinkTemplate.class.isAssignableFrom(sinkClass)) {
			throw new InstantiationException("Class " + sinkClassName + " is not an ISinkTemplate");
		}
		// The template class needs an accessible no-argument constructor.
		this.pipelineTemplate = (ISinkTemplate) sinkClass.newInstance();
		this.pipelineTemplate.readFrom(in);
		// Links the deserialized template back to this item as its faucet.
		this.pipelineTemplate.hookupFaucet(this);
	}

	@Override
	public void writeTo(final DataOutputStream out) throws IOException {
		/* Remember: order is important */
		out.writeUTF(this.id);
		// The binary name is read back with Class.forName.
		out.writeUTF(this.pipelineTemplate.getClass().getName());
		this.pipelineTemplate.writeTo(out);
	}

	/**
	 * Reports the template's terminal sinks, not those of per-row clones. A template that is
	 * neither a faucet nor a split item is itself the terminal sink.
	 */
	@Override
	public List<ISink> getTerminalSinks() {
		if (this.pipelineTemplate instanceof IFaucet) {
			return ((IFaucet) this.pipelineTemplate).getTerminalSinks();
		} else if (this.pipelineTemplate instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem) this.pipelineTemplate).getTerminalSinks();
		}

		final List<ISink> retVal = new ArrayList<ISink>();
		retVal.add(this.pipelineTemplate);
		return retVal;
	}
}
