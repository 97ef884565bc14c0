/*
 * Carries a byte stream across a task boundary. One side copies the faucet's bytes into the
 * cluster PipedOutputStream. The other side reads them through a cluster PipedInputStream opened
 * to remoteServerIP and remoteServerPort. Which stream getSource creates depends on
 * isRemoteTaskSide and on whether the sink is an IMuxSink. writeTo ships the output stream's
 * server address, and readFrom restores it on the copy. On the local side, handleMuxSwitch must
 * take the input and connect the output before localStartBoundaryImpl copies. On the remote side,
 * remoteEndBoundaryImpl connects and copies by itself.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.cluster.PipedInputStream;
import com.selmevia.dist.proc.cluster.PipedOutputStream;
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
import com.selmevia.dist.proc.util.ByteArrayUtil;
import com.selmevia.dist.proc.util.EmptyInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class StreamTaskBoundaryTemplate extends AbstractTaskBoundaryTemplate {

	private static final Logger logger = Logger.getLogger(StreamTaskBoundaryTemplate.class);

	/**
	 * The faucet's byte source that both copy loops read from. It is set in handleMuxSwitch on the
	 * local side and in remoteEndBoundaryImpl on the remote side.
	 */
	protected InputStream inputStream;
	/**
	 * The reading end, opened to the remote server address and cached by getSource. dispose closes
	 * it.
	 */
	protected PipedInputStream inputStreamForFaucet;
	/**
	 * Created lazily by getSource. The server and other-end getters and writeTo read from it, so
	 * getSource must have created it before they are called.
	 */
	protected PipedOutputStream outputStream;

	public StreamTaskBoundaryTemplate() {

		super();

		this.inputStream = null;
		this.inputStreamForFaucet = null;
		this.outputStream = null;

	}

	public StreamTaskBoundaryTemplate(final String id) {

		super(id);

		this.inputStream = null;
		this.inputStreamForFaucet = null;
		this.outputStream = null;

	}

	@Override
	protected ContentType getSupportedFaucetContentType() {

		return ContentType.ByteStream;

	}

	@Override
	public boolean supportsInput(final ContentType contentType) {

		switch (contentType) {
			case ByteStream:
				return true;
			default:
				return false;
		}

	}

	@Override
	public boolean supportsOutput(final ContentType contentType) {

		switch (contentType) {
			case ByteStream:
				return true;
			default:
				return false;
		}

	}

	@Override
	protected void checkFaucetValidity(final IFaucet faucet) {

		if (!faucet.supportsOutput(ContentType.ByteStream)) {
			throw new IllegalArgumentException(new StringBuilder().append("Faucet '").append(faucet.getId()).append("' must support the ByteStream content type.").toString());
		}

		// A boundary accepts demux faucets, faucet templates and adapters, which the plain stream
		// pipeline item rejects.
		if (!((faucet instanceof IDemuxFaucet) || (faucet instanceof IFaucetTemplate) || (faucet instanceof FaucetAdapter))) {
			throw new IllegalArgumentException(new StringBuilder().append("Faucet '").append(faucet.getId()).append("' is neither an IDemuxFaucet nor an IFaucetTemplate instance, ").append(
							"nor a FaucetAdapter. ").append("This is not allowed.").toString());
		}

	}

	@Override
	protected void checkSinkValidity(final ISink sink) {

		if (!sink.supportsInput(ContentType.ByteStream)) {
			throw new IllegalArgumentException(new StringBuilder().append("Sink '").append(sink.getId()).append("' must support the ByteStream content type.").toString());
		}

		// Likewise, only mux sinks and sink templates may follow a boundary.
		if (!((sink instanceof IMuxSink) || (sink instanceof ISinkTemplate))) {
			throw new IllegalArgumentException(new StringBuilder().append("Sink '").append(sink.getId()).append("' is neither an IMuxSink or an ISinkTemplate instance. ").append("This is not allowed.").toString());
		}

	}

	@Override
	public Object getSource(final ContentType contentType) {

		switch (contentType) {
			case XML:
			case ResultSet:
			case CharStream:
				throw new XformationException(new StringBuilder().append("Content type: ").append(contentType).append(" is not supported.").toString());
			default: {

				// Once a reading stream exists, every later call returns that same object.
				if (this.inputStreamForFaucet != null) {
					return this.inputStreamForFaucet;
				}

				try {

					// There are four cases. Remote side with a mux sink creates the writer at the
					// end of the pipeline. Remote side with any other sink opens a reader at the
					// start. Local side with a mux sink opens a reader at the end. Local side with
					// any other sink creates the writer at the start.
					if (isRemoteTaskSide == true) {

						if (sink instanceof IMuxSink) {

							// A repeat call leaves the existing writer in place, so its server
							// address, which may already be serialized or connected, stays the
							// same.
							if (this.outputStream != null) {
								return new EmptyInputStream();
							}

							this.outputStream = new PipedOutputStream();

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder().append("Created output stream (end of pipeline) ").append(this.outputStream).toString());
							}

							// The writing side only writes, so its caller gets an empty stream to
							// read from.
							return new EmptyInputStream();

						} else {

							// remoteServerIP and remoteServerPort must already be filled, as
							// readFrom does on a deserialized copy.
							this.inputStreamForFaucet = new PipedInputStream(InetAddress.getByAddress(this.remoteServerIP), this.remoteServerPort);

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder().append("Created input stream (start of pipeline) ").append(this.inputStreamForFaucet).append(" linked with IP: ").append(
												InetAddress.getByAddress(this.remoteServerIP).toString()).append(":").append(this.remoteServerPort).toString());
							}

							return this.inputStreamForFaucet;

						}

					} else {

						if (sink instanceof IMuxSink) {

							this.inputStreamForFaucet = new PipedInputStream(InetAddress.getByAddress(this.remoteServerIP), this.remoteServerPort);

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder().append("Created input stream (end of pipeline) ").append(this.inputStreamForFaucet).append(" linked with IP: ").append(
												InetAddress.getByAddress(this.remoteServerIP).toString()).append(":").append(this.remoteServerPort).toString());
							}

							return this.inputStreamForFaucet;

						} else {

							if (this.outputStream != null) {
								return new EmptyInputStream();
							}

							this.outputStream = new PipedOutputStream();

							if (logger.isTraceEnabled()) {
								logger.trace(new StringBuilder().append("Created output stream (start of pipeline) ").append(this.outputStream).toString());
							}

							return new EmptyInputStream();

						}

					}

				} catch (final Exception e) {
					// Any failure is wrapped, including an invalid address length passed to
					// InetAddress.getByAddress.
					throw new XformationException("Unable to get source", e);
				}

			}
		}

	}

	@Override
	protected byte[] getOtherEndHostIP() {

		return this.outputStream.getOtherEndHostIP();

	}

	@Override
	protected int getOtherEndPort() {

		return this.outputStream.getOtherEndPort();

	}

	@Override
	public void handleMuxSwitch() {

		// When the sink is a pipeline item, the local side prepares the copy. For any other sink,
		// it hands this boundary's source to the sink.
		if (sink instanceof IPipelineItem) {

			if (isRemoteTaskSide == false) {

				// Taken now, while the demux still feeds this pipeline; it may have switched by the
				// time localStartBoundaryImpl runs.
				this.inputStream = (InputStream) faucet.getSource(ContentType.ByteStream);

				try {
					// outputStream must already exist here, which means getSource has run on this
					// side.
					this.outputStream.connect();
				} catch (final IOException e) {
					throw new XformationException("Unable to connect our server socket to a client.", e);
				}

			}

		} else {

			if (isRemoteTaskSide == false) {
				// On the local side with a mux sink, getSource returns the cached reader or opens
				// a new one to the remote address.
				this.sink.registerSource(this.getSource(ContentType.ByteStream));
			}

		}

		// The superclass step runs only after this boundary's streams are set up.
		super.handleMuxSwitch();

	}

	@Override
	public String dumpPipeline() {

		return new StringBuilder().append(sink.dumpPipeline()).append("\n").append(this.getClass().getName()).append(": ")
						.append(this.inputStream).append("->").append(this.outputStream).append("->")
						.append(this.inputStreamForFaucet).toString();

	}

	@Override
	public void dispose() {

		try {

			// Only the reader is closed here. The writer is closed by the copy loops'
			// try-with-resources.
			if (this.inputStreamForFaucet != null) {
				this.inputStreamForFaucet.close();
			}

		} catch (final IOException e) {
			throw new XformationException("Unable to close input stream", e);
		}

		faucet.dispose();

	}

	@Override
	protected byte[] getServerHostIP() {

		return this.outputStream.getServerHostIP();

	}

	@Override
	protected int getServerPort() {

		return this.outputStream.getServerPort();

	}

	@Override
	protected void localStartBoundaryImpl(final Object inputSource) {

		// If handleMuxSwitch already connected outputStream, this returns an empty stream and
		// keeps that connected writer.
		this.getSource(ContentType.ByteStream); // create output stream through
												// faucet

		int readInput;
		String readInputStr;

		// The socket is closed however the copy ends, so the other end always reads an end.
		try (PipedOutputStream output = this.outputStream) {

			// Each read copies at most 8192 bytes. For example, 20000 bytes read in full chunks
			// become writes of 8192, 8192 and 3616 bytes.
			final byte[] buffer = new byte[8192];

			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder().append("Using input stream ").append(this.inputStream).append(" for the stream transformation (start of pipeline).").toString());
			}

			while ((readInput = this.inputStream.read(buffer)) != -1) {

				readInputStr = ByteArrayUtil.getHexDump(buffer, 0, readInput);

				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder().append("Read ").append(readInputStr).append(" from input stream ").append(this.inputStream).append(
									", writing to output stream ").append(this.outputStream).toString());
				}

				this.outputStream.write(buffer, 0, readInput);

			}

		} catch (final Throwable t) {
			// Errors are logged and not rethrown, so the caller returns normally. By then the
			// output has already been closed.
			logger.error("Error during pipeline thread execution.", t);
		}

	}

	@Override
	protected void remoteEndBoundaryImpl(final Object inputSource) {

		try {
			// The writer must exist before this call, so getSource has run earlier on this remote
			// copy.
			outputStream.connect();
		} catch (final IOException e) {
			throw new XformationException("Unable to connect our server socket to a client.", e);
		}

		this.inputStream = (InputStream) faucet.getSource(ContentType.ByteStream);
		// outputStream already exists, so this call only returns an empty stream and does not
		// replace the connected writer.
		this.getSource(ContentType.ByteStream); // create output stream through
												// faucet

		int readInput;
		String readInputStr;

		// The socket is closed however the copy ends, so the other end always reads an end.
		try (PipedOutputStream output = this.outputStream) {

			final byte[] buffer = new byte[8192];

			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder().append("Using input stream ").append(this.inputStream).append(" for the stream transformation (start of pipeline).").toString());
			}

			while ((readInput = this.inputStream.read(buffer)) != -1) {

				readInputStr = ByteArrayUtil.getHexDump(buffer, 0, readInput);

				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder().append("Read ").append(readInputStr).append(" from input stream ").append(this.inputStream).append(
									", writing to output stream ").append(this.outputStream).toString());
				}

				this.outputStream.write(buffer, 0, readInput);

			}

		} catch (final Throwable t) {
			logger.error("Error during pipeline thread execution.", t);
		}

	}

	@Override
	public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {

		super.readFrom(in);

		// Streams are never deserialized, so a copy starts without any and builds its own through
		// getSource.
		this.inputStream = null;
		this.inputStreamForFaucet = null;
		this.outputStream = null;

		// A deserialized clone, as marked by super.readFrom, acts as the remote task side.
		isRemoteTaskSide = isClone;

		// The layout mirrors writeTo: a boolean flag, then an int byte count, that many IP bytes,
		// and an int port. For example, an IPv4 server is written as 4, then four address bytes,
		// then the port.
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

		// The address is written only by the start side that already owns a writer. That is the
		// server whose reader on the copy must connect to it.
		final boolean serializeRemoteDetails = !(this.sink instanceof IMuxSink) && this.outputStream != null;

		out.writeBoolean(serializeRemoteDetails);

		if (serializeRemoteDetails) {

			out.writeInt(this.outputStream.getServerHostIP().length);
			out.write(this.outputStream.getServerHostIP());
			out.writeInt(this.outputStream.getServerPort());

		}

	}

}
