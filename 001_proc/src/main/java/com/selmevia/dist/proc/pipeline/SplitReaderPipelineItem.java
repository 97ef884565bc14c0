/*
 * Fans one character stream out to several sinks. Sinks are hooked up by index; each gets a
 * FaucetAdapter built from this item and its index, and each hookup releases one semaphore permit.
 * consume() lets only its first caller through and waits for a permit per sink. It then starts the
 * faucet if that is itself a pipeline item, and takes the faucet's Reader. A separate runnable
 * then copies it into one PipedWriter per index, while each sink reads the matching PipedReader
 * that getSource(index, ...) hands out. dispose(index) closes one pipe and disposes the faucet
 * once every slot is empty; writeTo and readFrom carry the id and the sinks, not the faucet.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.FaucetAdapter;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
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
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Copies one character stream from its faucet to every sink, each through its own pipe pair: the
 * CharStream twin of {@link SplitStreamPipelineItem}. A copy thread writes each chunk to all the
 * pipes in turn.
 */
public class SplitReaderPipelineItem implements ISplitPipelineItem {
	private static final Logger logger = Logger.getLogger(SplitReaderPipelineItem.class);

	/**
	 * Leaves every field at its default; readFrom resets the same fields the other constructor
	 * sets, so it must run before this object is used.
	 */
	public SplitReaderPipelineItem() {
	}

	/**
	 * Every per-sink list is pre-filled with numberOfSinks nulls so that index-based set() works.
	 * The semaphore starts at zero and gains one permit per hooked-up sink.
	 */
	public SplitReaderPipelineItem(String id, int numberOfSinks) {
		this.id = id;
		this.hookedUpFaucet = false;
		this.hookedUpSinkFlags = new ArrayList<>(numberOfSinks);
		this.sinks = new ArrayList<>(numberOfSinks);
		this.faucetAdapters = new ArrayList<>(numberOfSinks);
		this.faucet = null;
		this.reader = null;
		this.readerForFaucets = new ArrayList<>(numberOfSinks);
		this.writers = new ArrayList<>(numberOfSinks);
		this.consumptionSemaphore = new Semaphore(0);
		// The gate starts true; the first consume call flips it to false and is the only call that
		// streams.
		this.consumptionGate = new AtomicBoolean(true);

		for (int i = 0; i < numberOfSinks; i++) {
			this.hookedUpSinkFlags.add(false);
			this.sinks.add(null);
			this.faucetAdapters.add(null);
			this.readerForFaucets.add(null);
			this.writers.add(null);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ISink getSink(int index) {
		return sinks.get(index);
	}

	@Override
	public IFaucet getFaucet() {
		return faucet;
	}

	@Override
	public boolean supportsInput(ContentType contentType) {
		// Only CharStream returns true; every other constant falls out of the switch to false, and
		// a null argument throws NullPointerException at the switch.
		switch (contentType) {
			case CharStream:
				return true;
		}

		return false;
	}

	@Override
	public boolean supportsOutput(ContentType contentType) {
		// Output follows the same rule as input, since the copy loop forwards characters as read.
		switch (contentType) {
			case CharStream:
				return true;
		}

		return false;
	}

	/**
	 * The three checks run in this order, so the first one that fails picks the
	 * IllegalArgumentException message.
	 */
	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.CharStream))
			throw new IllegalArgumentException("Faucet '"
					+ faucet.getId()
					+ "' must support the CharStream content type.");

		if (faucet instanceof IDemuxFaucet)
			throw new IllegalArgumentException("Faucet '"
					+ faucet.getId()
					+ "' is an IDemuxFaucet instance. This is not allowed.");

		if (faucet instanceof IFaucetTemplate)
			throw new IllegalArgumentException("Faucet '"
					+ faucet.getId()
					+ "' is an IFaucetTemplate instance. This is not allowed.");
	}

	@Override
	public void hookupFaucet(IFaucet faucet) {
		// Validation runs before the duplicate check, so even re-hooking the same faucet is
		// checked again.
		checkFaucetValidity(faucet);

		// Re-hooking the identical faucet object returns quietly; any different faucet after the
		// first is an error.
		if (this.hookedUpFaucet && this.faucet == faucet)
			return;

		if (this.hookedUpFaucet) {
			throw new XformationException("Trying to hook up an already hooked up faucet.");
		}

		// Both fields are set before faucet.hookupSink(this), so if that call comes back into
		// hookupFaucet the identity check above returns early.
		this.faucet = faucet;
		this.hookedUpFaucet = true;
		this.faucet.hookupSink(this);
	}

	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.CharStream))
			throw new IllegalArgumentException("Sink '"
					+ sink.getId()
					+ "' must support the CharStream content type.");

		if (sink instanceof IMuxSink)
			throw new IllegalArgumentException("Sink '"
					+ sink.getId()
					+ "' is an IMuxSink instance. This is not allowed.");

		if (sink instanceof ISinkTemplate)
			throw new IllegalArgumentException("Sink '"
					+ sink.getId()
					+ "' is an ISinkTemplate instance. This is not allowed.");
	}

	@Override
	public void hookupSink(int index, ISink sink) {
		// The index must lie in 0..numberOfSinks-1; outside that range the list lookups throw
		// IndexOutOfBoundsException.
		checkSinkValidity(sink);

		// Returning early here also stops a repeated hookup from releasing a second permit for the
		// same index.
		if (this.hookedUpSinkFlags.get(index) && this.sinks.get(index) == sink)
			return;

		if (this.hookedUpSinkFlags.get(index)) {
			throw new XformationException("Trying"
					+ " to hook up an already hooked up sink at index "
					+ index + ".");
		}

		// The sink and its flag are recorded before sink.hookupFaucet runs, the same order as on
		// the faucet side.
		this.sinks.set(index, sink);
		this.hookedUpSinkFlags.set(index, true);

		// Each index gets its own FaucetAdapter, and that adapter, not this item, is what the sink
		// receives as its faucet.
		this.faucetAdapters.set(index, new FaucetAdapter(this, index));
		this.sinks.get(index).hookupFaucet(this.faucetAdapters.get(index));

		// One permit per sink. consume waits for sinks.size() permits before it starts streaming.
		this.consumptionSemaphore.release();
	}

	/**
	 * Synchronized: the sinks that consume() lets through at once ask for their pipes from their
	 * own threads while consume() creates them.
	 */
	@Override
	public synchronized Object getSource(int index, ContentType contentType) {
		// CharStream passes; ByteStream, XML and ResultSet throw XformationException before any
		// pipe is made.
		switch (contentType) {
			case CharStream:
				break;
			case ByteStream:
			case XML:
			case ResultSet:
				throw new XformationException("Content type: "
						+ contentType + " is not supported.");
		}

		// One pipe pair per index is created on the first request and reused after that.
		if (this.readerForFaucets.get(index) != null)
			return this.readerForFaucets.get(index);

		// The PipedReader is connected to the PipedWriter stored at the same index, so what the
		// copy thread writes to writers[i] is read from readerForFaucets[i].
		this.writers.set(index, new PipedWriter());
		try {
			this.readerForFaucets.set(index, new PipedReader(this.writers.get(index)));
		} catch (IOException e) {
			throw new XformationException("Unable to create hooked piped streams", e);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Created for index " + index + ", reader " + this.readerForFaucets.get(index) + " linked with writer " + this.writers.get(index));
		}

		return this.readerForFaucets.get(index);
	}

	@Override
	public void registerSource(Object source) {
	}

	@Override
	public void handleMuxSwitch() {
	}

	@Override
	public void endMux() {
	}

	@Override
	public String dumpPipeline() {
		// For each sink, appends that sink's own dump, then a line with the faucet reader, the
		// writer at that index and the reader at that index; fields not yet created print as null.
		StringBuilder sb = new StringBuilder();
		int index = 0;

		for (ISink sink : this.sinks) {
			sb.append(sink.dumpPipeline()).append("\n")
					.append(getClass().getName()).append(": ")
					.append(this.reader).append("->")
					.append(this.writers.get(index)).append("->")
					.append(this.readerForFaucets.get(index));
			index++;
		}

		return sb.toString();
	}

	@Override
	public void dispose(int index) {
		// If close throws, the slot keeps its reader and the exception is wrapped in
		// XformationException.
		try {
			if (this.readerForFaucets.get(index) != null)
				this.readerForFaucets.get(index).close();
			this.readerForFaucets.set(index, null);
		} catch (IOException e) {
			throw new XformationException("Unable to close reader", e);
		}

		// The faucet is disposed only once every index is null.
		boolean isLastDisposal = true;

		// With three sinks, disposing 0 and then 1 still leaves slot 2 set, so nothing more
		// happens; disposing 2 finds every slot null and disposes the faucet. A slot whose pipe
		// was never created is already null and counts as disposed.
		for (Reader r : this.readerForFaucets)
			if (r != null) {
				isLastDisposal = false;
				break;
			}

		if (isLastDisposal)
			this.faucet.dispose();
	}

	@Override
	public void dispose() {
		// Disposes the faucet without closing any of the pipes.
		this.faucet.dispose();
	}

	@Override
	public void consume() {
		// The split is driven only through consume(ISink); the no-argument form always throws.
		throw new XformationException("Calling ISink.consume() on a ISplitPipelineItem implementation. "
				+ "Call ISplitPipelineItem.consume(int, ISink) instead.");
	}

	@Override
	public Future<?> consumeAsynchronously() {
		throw new XformationException("Calling ISink."
				+ "consumeAsynchronously() on a IPipelineItem implementation. "
				+ "Call IPipelineItem.consume(ISink) instead.");
	}

	@Override
	public Object consume(final ISink previousSink) {
		// This check comes before the gate, so a call made before the faucet is hooked up does not
		// use up the one-time gate.
		if (!this.hookedUpFaucet)
			throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");

		// Only the first caller starts the split; the others return immediately.
		if (!this.consumptionGate.getAndSet(false))
			return null;

		// Blocks until every sink has been hooked up.
		this.consumptionSemaphore.acquireUninterruptibly(this.sinks.size());

		// With three sinks, the wait above returns only once three permits exist, and interrupting
		// the waiting thread does not end it. An upstream faucet that is itself a pipeline item is
		// started next, with this item as its sink, before its Reader is requested below.
		if (this.faucet instanceof IPipelineItem)
			((IPipelineItem) this.faucet).consume(this);

		// An original template that is not a clone stops after driving upstream and never starts
		// streaming.
		if (this instanceof ISinkTemplate && !((ISinkTemplate) this).isClone())
			return null;

		// Every index must hold a hooked-up sink; any false flag aborts before the faucet's Reader
		// is fetched and before the copy thread starts.
		boolean hookedUpSinks = true;

		for (Boolean hookedUpSink : this.hookedUpSinkFlags) {
			if (!hookedUpSink) {
				hookedUpSinks = false;
				break;
			}
		}

		if (!hookedUpSinks)
			throw new XformationException("Pipeline item has not been set "
					+ "up correctly: sinks has not been all set");

		// The faucet's source is cast to Reader, so a faucet returning another type fails here
		// with ClassCastException.
		this.reader = (Reader) this.faucet.getSource(ContentType.CharStream);

		// Every pipe is created before the copy thread starts.
		for (int i = 0; i < this.sinks.size(); i++)
			getSource(i, ContentType.CharStream);

		// The runnable reads the shared fields reader and writers, and all of them are set above
		// before it is handed to executeInProc.
		ExecutorsHelper.getInstance().executeInProc(new Runnable() {
			@Override
			public void run() {
				// The pipes are closed however this thread ends, so the sinks always read an end.
				try (Closeable outputs = () -> {
					// Closing a PipedWriter makes its PipedReader return -1 once the characters
					// already buffered have been read.
					for (Writer output : writers)
						output.close();
				}) {
					// read may fill fewer than 8192 characters, so only the first count characters
					// are forwarded on each pass.
					char[] buffer = new char[8192];
					int count;

					if (logger.isTraceEnabled()) {
						logger.trace("Using reader " + reader + " for the char stream split.");
					}

					// Each chunk goes to every writer in list order before the next read, so a
					// sink that stops draining its pipe blocks writes to the later writers once
					// that pipe's buffer is full.
					while ((count = reader.read(buffer)) != -1) {
						for (Writer writer : writers) {

							if (logger.isTraceEnabled()) {
								// At trace level each chunk's text is logged in full.
								logger.trace("Read '" + new String(buffer, 0, count) + "' from reader " + reader + ", writing to writer " + writer);
							}

							writer.write(buffer, 0, count);
						}
					}

					logger.debug("Executable for the char stream split will now exit.");
				} catch (Throwable t) {
					logger.error("Error during pipeline thread execution.", t);
				}
			}
		});

		// Every caller gets null, including the one that started the copy thread.
		return null;
	}

	/**
	 * The field reset mirrors the constructor. The stream layout must match writeTo: id, sink
	 * count, then for each sink its class name followed by that sink's own data.
	 */
	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		this.id = in.readUTF();

		int numberOfSinks = in.readInt();

		this.hookedUpFaucet = false;
		this.hookedUpSinkFlags = new ArrayList<>(numberOfSinks);
		this.sinks = new ArrayList<>(numberOfSinks);
		this.faucetAdapters = new ArrayList<>(numberOfSinks);
		this.faucet = null;
		this.reader = null;
		this.readerForFaucets = new ArrayList<>(numberOfSinks);
		this.writers = new ArrayList<>(numberOfSinks);
		this.consumptionSemaphore = new Semaphore(0);
		this.consumptionGate = new AtomicBoolean(true);

		for (int i = 0; i < numberOfSinks; i++) {
			this.hookedUpSinkFlags.add(false);
			this.sinks.add(null);
			this.faucetAdapters.add(null);
			this.readerForFaucets.add(null);
			this.writers.add(null);
		}

		for (int i = 0; i < numberOfSinks; i++) {
			// The class is loaded through this class's loader without being initialized;
			// newInstance below then needs an accessible no-argument constructor.
			String sinkClassName = in.readUTF();

			Class<?> sinkClass;
			try {
				sinkClass = Class.forName(sinkClassName, false, SplitReaderPipelineItem.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new InstantiationException("Unable to load class: " + sinkClassName);
			}

			if (!ISink.class.isAssignableFrom(sinkClass))
				throw new InstantiationException("Class " + sinkClassName + " is not an ISink implementation");

			ISink sink = (ISink) sinkClass.newInstance();
			// The sink reads its own data straight after its class name, so the next readUTF lands
			// on the following sink's class name.
			sink.readFrom(in);

			// Each restored sink is hooked up as hookupSink would do it, but without the validity
			// and duplicate checks, and each one releases a permit.
			this.sinks.set(i, sink);
			this.hookedUpSinkFlags.set(i, true);
			this.faucetAdapters.set(i, new FaucetAdapter(this, i));
			this.sinks.get(i).hookupFaucet(this.faucetAdapters.get(i));

			this.consumptionSemaphore.release();
		}
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		// The faucet is not written, so after readFrom a faucet must be hooked up again before
		// consume. Every index needs a sink here, because getClass() is called on each entry.
		out.writeUTF(this.id);
		out.writeInt(this.sinks.size());

		for (ISink s : this.sinks) {
			out.writeUTF(s.getClass().getName());
			s.writeTo(out);
		}
	}

	@Override
	public List<ISink> getTerminalSinks() {
		// Recurses into any sink that is also a faucet or another split and collects its terminal
		// sinks; any other sink is itself terminal. A sink that is both a faucet and a split is
		// handled only as a faucet.
		List<ISink> retVal = new ArrayList<>();

		for (ISink sink : sinks) {
			if (sink instanceof IFaucet) {
				retVal.addAll(((IFaucet) sink).getTerminalSinks());
			} else if (sink instanceof ISplitPipelineItem) {
				retVal.addAll(((ISplitPipelineItem) sink).getTerminalSinks());
			} else {
				retVal.add(sink);
			}
		}

		return retVal;
	}

	protected String id;

	/**
	 * hookedUpFaucet is checked by consume; hookedUpSinkFlags holds one flag per index.
	 */
	protected boolean hookedUpFaucet;
	protected List<Boolean> hookedUpSinkFlags;

	protected List<ISink> sinks;
	protected List<FaucetAdapter> faucetAdapters;
	protected IFaucet faucet;

	/**
	 * reader is the faucet's source. It is set in consume and read only by the copy thread.
	 */
	protected Reader reader;
	/**
	 * readerForFaucets[i] and writers[i] form the pipe pair for sink i; a null reader slot means
	 * the pipe is not yet created or has been disposed.
	 */
	protected List<PipedReader> readerForFaucets;
	protected List<PipedWriter> writers;

	/**
	 * The semaphore counts hooked-up sinks; the gate lets consume start the split only once.
	 */
	protected Semaphore consumptionSemaphore;
	protected AtomicBoolean consumptionGate;
}
