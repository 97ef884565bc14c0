/*
 * Carries a character stream across a task boundary over a socket, with one end on the local task
 * and the other on a deserialized clone. getSource chooses by side and by sink kind whether this
 * end creates a PipedWriter or a PipedReader that dials remoteServerIP and remoteServerPort.
 * writeTo ships the writer's server address so that the other side's reader can dial it.
 * handleMuxSwitch takes the faucet's Reader and connects the writer. localStartBoundaryImpl or
 * remoteEndBoundaryImpl then copies that Reader into the writer. reader, readerForFaucet and
 * writer are the shared state, and readFrom resets all three.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.cluster.PipedReader;
import com.selmevia.dist.proc.cluster.PipedWriter;
import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.FaucetAdapter;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.XformationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * The character twin of {@link StreamTaskBoundaryTemplate}: the characters cross the boundary
 * through a {@link PipedWriter} and {@link PipedReader} pair, encoded in {@link #CHARSET}.
 */
public class ReaderTaskBoundaryTemplate extends AbstractTaskBoundaryTemplate {

	private static final Logger logger = Logger.getLogger(ReaderTaskBoundaryTemplate.class);

	/**
	 * The charset of the characters on the socket; both ends of a boundary use it.
	 */
	protected static final String CHARSET = "UTF-8";

	/**
	 * Filled from the faucet's CharStream source, and read by the copy loops until read returns
	 * -1.
	 */
	protected Reader reader;
	/**
	 * Socket reader made on the dialing side; once set, getSource returns it on every later call.
	 */
	protected PipedReader readerForFaucet;
	/**
	 * Socket writer made on the serving side; the copy loops close it when they end.
	 */
	protected PipedWriter writer;

	public ReaderTaskBoundaryTemplate() {

		super();

		this.reader = null;
		this.readerForFaucet = null;
		this.writer = null;

	}

	public ReaderTaskBoundaryTemplate(final String id) {

		super(id);

		this.reader = null;
		this.readerForFaucet = null;
		this.writer = null;

	}

	@Override
	protected ContentType getSupportedFaucetContentType() {

		return ContentType.CharStream;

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
	 * Unlike a simple pipeline item, a boundary may only be fed by a demux faucet, a faucet
	 * template or a FaucetAdapter, and that faucet must emit CharStream.
	 */
	@Override
	protected void checkFaucetValidity(final IFaucet faucet) {

		if (!faucet.supportsOutput(ContentType.CharStream)) {
			throw new IllegalArgumentException(new StringBuilder().append("Faucet '").append(faucet.getId()).append("' must support the CharStream content type.").toString());
		}

		if (!((faucet instanceof IDemuxFaucet) || (faucet instanceof IFaucetTemplate) || (faucet instanceof FaucetAdapter))) {
			throw new IllegalArgumentException(new StringBuilder().append("Faucet '").append(faucet.getId()).append("' is neither an IDemuxFaucet nor an IFaucetTemplate instance, ").append(
							"nor a FaucetAdapter. ").append("This is not allowed.").toString());
		}

	}

	/**
	 * The sink must read CharStream and be a mux sink or a sink template; whether it is a mux sink
	 * later decides which end getSource builds.
	 */
	@Override
	protected void checkSinkValidity(final ISink sink) {

		if (!sink.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException(new StringBuilder().append("Sink '").append(sink.getId()).append("' must support the CharStream content type.").toString());
		}

		if (!((sink instanceof IMuxSink) || (sink instanceof ISinkTemplate))) {
			throw new IllegalArgumentException(new StringBuilder().append("Sink '").append(sink.getId()).append("' is neither an IMuxSink or an ISinkTemplate instance. ").append("This is not allowed.").toString());
		}

	}

	/**
	 * There are four branches, by side and sink kind. Local with a non-mux sink and remote with a
	 * mux sink create a writer. Remote with a non-mux sink and local with a mux sink create a
	 * reader that dials the stored address. Any type other than XML, ResultSet and ByteStream
	 * takes the default branch.
	 */
	@Override
	public Object getSource(final ContentType contentType) {

		switch (contentType) {
			case XML:
			case ResultSet:
			case ByteStream:
				throw new XformationException(new StringBuilder().append("Content type: ").append(contentType).append(" is not supported.").toString());
			default: {

				// A reader once made is reused, so a second call never dials again.
				if (this.readerForFaucet != null) {
					return this.readerForFaucet;
				}

				try {

					if (isRemoteTaskSide == true) {

						if (sink instanceof IMuxSink) {

							if (this.writer != null) {
								// No second writer is made. The empty reader gives its caller an
								// immediate end of stream, because the data travels over the
								// socket instead.
								return new StringReader("");
							}

							this.writer = new PipedWriter(CHARSET);

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder().append("Created writer (end of pipeline) ").append(this.writer).toString());
							}

							return new StringReader("");

						} else {

							// The address bytes come from readFrom; InetAddress.getByAddress
							// accepts 4 or 16 bytes and throws otherwise, which the catch below
							// wraps.
							this.readerForFaucet = new PipedReader(InetAddress.getByAddress(this.remoteServerIP), this.remoteServerPort, CHARSET);

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder().append("Created reader (start of pipeline) ").append(this.readerForFaucet).append(" linked with IP: ").append(
												InetAddress.getByAddress(this.remoteServerIP).toString()).append(":").append(this.remoteServerPort).toString());
							}

							return this.readerForFaucet;

						}

					} else {

						if (sink instanceof IMuxSink) {

							this.readerForFaucet = new PipedReader(InetAddress.getByAddress(this.remoteServerIP), this.remoteServerPort, CHARSET);

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder().append("Created reader (end of pipeline) ").append(this.readerForFaucet).append(" linked with IP: ").append(
												InetAddress.getByAddress(this.remoteServerIP).toString()).append(":").append(this.remoteServerPort).toString());
							}

							return this.readerForFaucet;

						} else {

							// Same guard as the remote mux-sink branch: an existing writer is kept
							// and only an empty reader is returned.
							if (this.writer != null) {
								return new StringReader("");
							}

							this.writer = new PipedWriter(CHARSET);

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder().append("Created writer (start of pipeline) ").append(this.writer).toString());
							}

							return new StringReader("");

						}

					}

				} catch (final Exception e) {
					// Any failure, such as an unknown host or a socket error, is rethrown as
					// XformationException with its cause kept.
					throw new XformationException("Unable to get source", e);
				}

			}
		}

	}

	/**
	 * Needs writer, so getSource must already have created it on this side.
	 */
	@Override
	protected byte[] getOtherEndHostIP() {

		return this.writer.getOtherEndHostIP();

	}

	@Override
	protected int getOtherEndPort() {

		return this.writer.getOtherEndPort();

	}

	/**
	 * Only the local side acts here. With a pipeline-item sink, it connects the writer to the
	 * dialing client; otherwise it hands the sink this item's source.
	 */
	@Override
	public void handleMuxSwitch() {

		if (sink instanceof IPipelineItem) {

			if (isRemoteTaskSide == false) {

				// Taken now, while the demux still feeds this pipeline; it may have switched by the
				// time localStartBoundaryImpl runs.
				this.reader = (Reader) faucet.getSource(ContentType.CharStream);

				// The writer must already exist; connect waits for the client end, and an
				// IOException is wrapped.
				try {
					this.writer.connect();
				} catch (final IOException e) {
					throw new XformationException("Unable to connect our server socket to a client.", e);
				}

			}

		} else {

			// For a mux sink this registers the dialing reader; for a template sink getSource
			// makes a writer and registers an empty reader.
			if (isRemoteTaskSide == false) {
				this.sink.registerSource(this.getSource(ContentType.CharStream));
			}

		}

		super.handleMuxSwitch();

	}

	/**
	 * Requires a sink; any of reader, writer and readerForFaucet may print as null.
	 */
	@Override
	public String dumpPipeline() {

		return new StringBuilder().append(sink.dumpPipeline()).append("\n").append(this.getClass().getName()).append(": ")
						.append(this.reader).append("->").append(this.writer).append("->")
						.append(this.readerForFaucet).toString();

	}

	/**
	 * Closes only the dialing reader, because the writer is closed by the copy loops; disposal
	 * then passes to the faucet.
	 */
	@Override
	public void dispose() {

		try {

			if (this.readerForFaucet != null) {
				this.readerForFaucet.close();
			}

		} catch (final IOException e) {
			throw new XformationException("Unable to close reader", e);
		}

		faucet.dispose();

	}

	@Override
	protected byte[] getServerHostIP() {

		return this.writer.getServerHostIP();

	}

	@Override
	protected int getServerPort() {

		return this.writer.getServerPort();

	}

	/**
	 * Runs on the local side after handleMuxSwitch has set reader and connected writer; getSource
	 * here only makes sure a writer exists. Copy failures are logged, not thrown.
	 */
	@Override
	protected void localStartBoundaryImpl(final Object inputSource) {

		this.getSource(ContentType.CharStream); // create writer through
												// faucet

		int readInput;
		String readInputStr;

		// The socket is closed however the copy ends, so the other end always reads an end.
		try (PipedWriter output = this.writer) {

			// A read may return fewer than 8192 chars, so exactly readInput chars are written each
			// time.
			final char[] buffer = new char[8192];

			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder().append("Using reader ").append(this.reader).append(" for the character transformation (start of pipeline).").toString());
			}

			while ((readInput = this.reader.read(buffer)) != -1) {

				readInputStr = new String(buffer, 0, readInput);

				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder().append("Read ").append(readInputStr).append(" from reader ").append(this.reader).append(
									", writing to writer ").append(this.writer).toString());
				}

				this.writer.write(buffer, 0, readInput);

			}

		} catch (final Throwable t) {
			logger.error("Error during pipeline thread execution.", t);
		}

	}

	/**
	 * The remote twin of localStartBoundaryImpl. Connect comes first, using the writer that
	 * getSource made earlier, and only then is the faucet's Reader taken. A failed connect throws,
	 * while copy errors are only logged.
	 */
	@Override
	protected void remoteEndBoundaryImpl(final Object inputSource) {

		try {
			writer.connect();
		} catch (final IOException e) {
			throw new XformationException("Unable to connect our server socket to a client.", e);
		}

		this.reader = (Reader) faucet.getSource(ContentType.CharStream);
		this.getSource(ContentType.CharStream); // create writer through
												// faucet

		int readInput;
		String readInputStr;

		// The socket is closed however the copy ends, so the other end always reads an end.
		try (PipedWriter output = this.writer) {

			final char[] buffer = new char[8192];

			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder().append("Using reader ").append(this.reader).append(" for the character transformation (start of pipeline).").toString());
			}

			while ((readInput = this.reader.read(buffer)) != -1) {

				readInputStr = new String(buffer, 0, readInput);

				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder().append("Read ").append(readInputStr).append(" from reader ").append(this.reader).append(
									", writing to writer ").append(this.writer).toString());
				}

				this.writer.write(buffer, 0, readInput);

			}

		} catch (final Throwable t) {
			logger.error("Error during pipeline thread execution.", t);
		}

	}

	/**
	 * Reads exactly what writeTo writes, in the same order, after the superclass's data.
	 */
	@Override
	public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {

		super.readFrom(in);

		// Pipes are never serialized; each side builds its own through getSource.
		this.reader = null;
		this.readerForFaucet = null;
		this.writer = null;

		// A deserialized clone counts as the remote side.
		isRemoteTaskSide = isClone;

		// When the flag is true, a length-prefixed IP and a port follow. For a 4-byte IPv4 address
		// that is int 4, four bytes, then the int port: 12 bytes after the flag.
		final boolean serializedRemoteDetailsExist = in.readBoolean();

		if (serializedRemoteDetailsExist == true) {

			int byteCount;

			byteCount = in.readInt();
			this.remoteServerIP = new byte[byteCount];
			in.readFully(this.remoteServerIP);
			this.remoteServerPort = in.readInt();

		}

	}

	@Override
	public void writeTo(final DataOutputStream out) throws IOException {

		super.writeTo(out);

		// Details are sent only when the sink is not a mux sink and a writer exists. They become
		// remoteServerIP and remoteServerPort on the receiving side, where a non-mux remote
		// getSource dials them.
		final boolean serializeRemoteDetails = !(this.sink instanceof IMuxSink) && this.writer != null;

		out.writeBoolean(serializeRemoteDetails);

		if (serializeRemoteDetails) {

			// The length goes first, so readFrom can size its array before readFully.
			out.writeInt(this.writer.getServerHostIP().length);
			out.write(this.writer.getServerHostIP());
			out.writeInt(this.writer.getServerPort());

		}

	}

}
