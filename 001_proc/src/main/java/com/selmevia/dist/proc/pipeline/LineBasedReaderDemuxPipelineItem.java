/*
 * Splits a character stream into lines and spreads the transformed lines over a series of
 * pipelines. consume() checks that the faucet is hooked up, drives the upstream item, builds the
 * first pipeline and wraps the faucet's reader in a BufferedReader. It then starts a processor
 * thread. That thread writes each transformed line to the current writer, and whenever
 * shouldChangePipeline() is true it closes that writer and switches pipeline. When the thread
 * ends, the last writer is closed and endMux reaches the calling sink if that sink is a pipeline
 * item.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.Reader;

import org.apache.log4j.Logger;

public abstract class LineBasedReaderDemuxPipelineItem
        extends
            ReaderDemuxPipelineItem
        implements
            IDemuxFaucet {

    public LineBasedReaderDemuxPipelineItem() {
    }

    public LineBasedReaderDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate) {
        super(id, pipelineTemplate);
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
     * the current pipeline.
     */
    public abstract String transformLine(String line);

    private static final Logger logger = Logger.getLogger(LineBasedReaderDemuxPipelineItem.class);

    protected BufferedReader bufferedReader;

    // Do not override next method. Clients should instead override
    // transformLine() method.
    @Override
    public Object consume(final ISink callingSink) {
        if (!hookedUpFaucet) {
            throw new XformationException("Pipeline item has not been set up correctly:"
                    + "faucet has not been set");
        }

        if (callingSink instanceof ISinkTemplate && ((ISinkTemplate) callingSink).isClone()) {
            // The consume is called by a cloned template; nothing to drive
            // from here.
            return null;
        }

        // Upstream items are consumed before createPipeline and before the faucet's reader is
        // fetched below.
        if ((faucet instanceof IPipelineItem)) {
            ((IPipelineItem) faucet).consume(this);
        }

        createPipeline();

        reader = ((Reader) faucet.getSource(ContentType.CharStream));
        bufferedReader = new BufferedReader(reader);
        if (logger.isTraceEnabled())
            logger.trace("Created bufferedReader: " + bufferedReader + " wrapping reader " + reader);
        // This call is made for its side effect; its return value is not used.
        getSource(ContentType.CharStream);
        // The first pipeline's head item is told of the switch before any line is written to it.
        if (sink.get() instanceof IPipelineItem) {
            ((IPipelineItem) sink.get()).handleMuxSwitch();
        }
        ExecutorsHelper.getInstance().executeInProc(new Runnable() {

            @Override
            public void run() {
                String line;
                // The last section's pipe is closed and the mux ended however this thread ends, so
                // the sinks always read an end.
                try (Closeable end = () -> {
                    writer.close();
                    if (callingSink instanceof IPipelineItem) {
                        ((IPipelineItem) callingSink).endMux();
                    }
                }) {
                    if (logger.isTraceEnabled())
                        logger.trace("Using reader " + bufferedReader + " for line based demux reader");
                    // readLine strips line terminators, so transformLine sees only the line's
                    // content. Lines are written without newlines unless transformLine adds them.
                    while ((line = bufferedReader.readLine()) != null) {
                        String transformedLine = transformLine(line);
                        if (logger.isTraceEnabled())
                            logger.trace("Read line: '" + line + "' from " + bufferedReader + ". Writing '"
                                    + transformedLine + "' to: " + writer);
                        writer.write(transformedLine);

                        // This is a loop, so several switches in a row are handled before the next
                        // line is read.
                        while (shouldChangePipeline()) {
                            writer.write("");

                            writer.close();
                            if (logger.isTraceEnabled()) logger.trace("About to switch pipeline");
                            switchPipeline();

                            line = transformLine("");
                        }
                    }
                    // The read loop only ends when line is null, so the last call to transformLine
                    // always receives null. Implementations must accept null.
                    writer.write(transformLine(line));
                    logger.debug("Executable for the line reader pipeline will now exit.");

                } catch (Throwable t) {
                    // try-with-resources runs end before this handler, so failures from reading
                    // and from closing are both logged here. Nothing is rethrown from the thread.
                    logger.error("Error during pipeline thread execution.", t);
                }
            }
        });
        // Returns at once while the processor thread keeps writing, so callers never get a source
        // from this method.
        return null;
    }

}
