package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Transforms a character stream line by line, writing each transformed line to
 * the sink: the line based variant of {@link ReaderToWriterPipelineItem}.
 */
public abstract class LineBasedReaderToWriterPipelineItem extends ReaderToWriterPipelineItem {

	private static final Logger logger = Logger.getLogger(LineBasedReaderToWriterPipelineItem.class);

	protected BufferedReader bufferedReader;

	public LineBasedReaderToWriterPipelineItem() {
	}

	public LineBasedReaderToWriterPipelineItem(String id) {
		super(id);
		bufferedReader = null;
	}

	/**
	 * Not used by this line based item; lines are handled by
	 * {@link #transformLine(String)}.
	 */
	@Override
	public char[] transformBuffer(char[] cbuf, int off, int len) {
		return null;
	}

	/**
	 * Transforms a single line read from the faucet before it is written to
	 * the sink. The line comes without its terminator; null marks the end of
	 * the input, and what is returned for it is written last.
	 */
	public abstract String transformLine(String line);

	// Do not override next method. Clients should instead override
	// transformLine() method.
	@Override
	public Object consume(final ISink previousSink) {
		if (!hookedUpFaucet) {
			throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");
		}

		if (faucet instanceof IPipelineItem) {
			((IPipelineItem) faucet).consume(this);
		}

		if ((this instanceof ISinkTemplate) && !((ISinkTemplate) this).isClone()) {
			return null;
		}

		if (!hookedUpSink) {
			throw new XformationException("Pipeline item has not been set up correctly: sink has not been set");
		}

		reader = (Reader) faucet.getSource(ContentType.CharStream);
		bufferedReader = new BufferedReader(reader);
		if (logger.isTraceEnabled())
			logger.trace("Created bufferedReader: " + bufferedReader + " wrapping reader " + reader);
		getSource(ContentType.CharStream); // create writer trough faucet

		ExecutorsHelper.getInstance().executeInProc(new Runnable() {

			@Override
			public void run() {
				String line;
				// The pipe is closed however this thread ends, so the sink always reads an end.
				try (Writer output = writer) {
					if (logger.isTraceEnabled())
						logger.trace("Using reader " + bufferedReader + " for line based reader");
					while ((line = bufferedReader.readLine()) != null) {
						String transformedLine = transformLine(line);
						if (logger.isTraceEnabled())
							logger.trace("Read line: '" + line + "' from " + bufferedReader + ". Writing '"
									+ transformedLine + "' to: " + writer);
						writer.write(transformedLine);
					}
					// When the loop ends, line is null, so transformLine() must accept null here.
					writer.write(transformLine(line));

					logger.debug("Executable for the line reader pipeline will now exit.");

				} catch (Throwable t) {
					logger.error("Error during pipeline thread execution.", t);
				}
			}
		});
		return null;
	}

}
