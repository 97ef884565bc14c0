package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.XformationException;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * A StreamMuxSink that writes the byte stream of each cloned faucet to an entry of its own in a
 * zip file, in registration order: "entry0", "entry1" and so on, as FOPZipMuxSink names them.
 */
public class StreamZipMuxSink extends StreamMuxSink {

	private static final Logger logger = Logger.getLogger(StreamZipMuxSink.class);

	public StreamZipMuxSink() {
		// Streamable requirement.
	}

	public StreamZipMuxSink(String id, String path) {
		super(id, path);
	}

	/**
	 * Drains the queue as StreamMuxSink does, opening a zip entry before each stream and closing
	 * it at the stream's end.
	 */
	@Override
	public void consume() {
		if (!this.hookedUp && (this.faucetTemplate == null))
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");

		ZipOutputStream zipOutputStream;
		try {
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.path)));
		} catch (FileNotFoundException fnfe) {
			throw new XformationException("Unable to create output stream", fnfe);
		}
		// dispose closes it through the inherited field.
		this.outputStream = zipOutputStream;

		if (!this.hookedUp && (this.faucetTemplate instanceof IPipelineItem))
			((IPipelineItem) this.faucetTemplate).consume(this);

		byte[] buffer = new byte[8192];
		try {
			int counter = 0;
			while (true) {
				DequePayload payload = null;
				try {
					payload = this.deque.takeFirst();
				} catch (InterruptedException ie) {
					// An interrupt fails the run instead of passing for the end of the input.
					Thread.currentThread().interrupt();
					throw new XformationException("Interrupted while waiting for the next input stream", ie);
				}
				// A null stream marks the end of all input.
				if ((payload == null) || (payload.inputStream == null))
					break;
				IFaucet faucet = payload.faucet;
				InputStream inputStream = payload.inputStream;
				if (logger.isTraceEnabled())
					logger.trace("Writing input stream " + inputStream + " to zip entry " + counter);

				zipOutputStream.putNextEntry(new ZipEntry("entry" + counter++));
				int len;
				while ((len = inputStream.read(buffer)) != -1)
					zipOutputStream.write(buffer, 0, len);
				zipOutputStream.closeEntry();

				faucet.dispose();
			}
			zipOutputStream.close();
			if (this.faucetTemplate != null)
				this.faucetTemplate.dispose();
		} catch (IOException ioe) {
			logger.error("Error while consuming input", ioe);
			throw new XformationException("Unable to transform stream", ioe);
		}
	}

}
