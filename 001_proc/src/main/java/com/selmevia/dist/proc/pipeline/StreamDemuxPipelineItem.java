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
import com.selmevia.dist.proc.util.ByteArrayUtil;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * <p>Base class for pipeline items in the processing layer that need to route
 * data to more than one sink.</p>
 * 
 */
public abstract class StreamDemuxPipelineItem implements ISimplePipelineItem, IDemuxFaucet {

  /**
   * <p>Logger for the class.</p>
   */
  private static final Logger logger = Logger.getLogger(StreamDemuxPipelineItem.class);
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
   * <p>Stream that reads data from the source.</p>
   */
  protected InputStream inputStream;
  /**
   * <p>Stream handed to the current sink, fed by the output stream.</p>
   */
  protected PipedInputStream inputStreamForFaucet;
  /**
   * <p>Streams created for sinks, closed on disposal.</p>
   */
  protected List<PipedInputStream> inputStreamListForDisposal;
  /**
   * <p>Stream to write results to.</p>
   */
  protected PipedOutputStream outputStream;


  /**
   * <p>Constructor.</p>
   *
   * @param id the id for this pipeline item.
   * @param pipelineTemplate sub-pipeline template
   */
  public StreamDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate) {
    // Every clone of the template receives the piped byte stream, so templates that cannot take
    // ByteStream are rejected up front.
    if (!pipelineTemplate.supportsInput(ContentType.ByteStream)) {
      throw new IllegalArgumentException("SinkTemplate '" +
        pipelineTemplate.getId() + "' must support the ByteStream content type.");
    }
    this.id = id;
    this.hookedUpFaucet = false;
    this.hookedUpSink = false;
    this.pipelineTemplate = pipelineTemplate;
    this.sink = new AtomicReference<ISink>(null);
    this.faucet = null;
    this.inputStream = null;
    this.inputStreamForFaucet = null;
    this.inputStreamListForDisposal = new ArrayList<PipedInputStream>();
    this.outputStream = null;
  }


  /**
   * <p>Default constructor.</p>
   */
  public StreamDemuxPipelineItem() {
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
      case ByteStream:
        return true;
      default:
        return false;
    }
  }


  /**
   * <p>Instances support writing to other {@link ISink} implementations that support the
   * following {@link ContentType}s:</p>
   * <ul>
   *   <li>{@link ContentType#ByteStream}</li>
   * </ul>
   * {@inheritDoc}
   */
  public boolean supportsOutput(ContentType contentType) {
    switch (contentType) {
      case ByteStream:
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
    if (!faucet.supportsOutput(ContentType.ByteStream)) {
      throw new IllegalArgumentException("Faucet '" + faucet.getId() +
        "' must support the ByteStream content type.");
    }
    // Demux faucets and templates are refused as input; only a single concrete byte stream source
    // is accepted.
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
   * <p>Hooks up the input stream to the faucet. Method is idempotent.</p>
   */
  public void hookupFaucet(IFaucet faucet) {
    checkFaucetValidity(faucet);
    if (hookedUpFaucet && (this.faucet == faucet)) {
      return;
    }
    if (hookedUpFaucet) {
      throw new XformationException("Trying to hook up an already hooked up faucet.");
    }
    // Fields are set before calling back, so if the faucet calls hookupFaucet(this) in return, it
    // hits the early return above instead of the exception.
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
    if (!sink.supportsInput(ContentType.ByteStream)) {
      throw new IllegalArgumentException("Sink '" + sink.getId() +
        "' must support the ByteStream content type.");
    }
    // Only mux sinks or templates are accepted, since each switch hooks up a new clone as the
    // sink.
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
    // As in hookupFaucet, the sink is stored before the callback so a reciprocal hookupSink(this)
    // returns early. Unlike hookupFaucet, a different sink replaces the current one without error.
    this.sink.set(sink);
    this.hookedUpSink = true;
    this.sink.get().hookupFaucet(this);
  }


  /**
   * <p>Instances support returning {@link InputStream} for the following {@link ContentType}s:</p>
   * <ul>
   *   <li>{@link ContentType#ByteStream}</li>
   * </ul>
   * {@inheritDoc}
   */
  public Object getSource(ContentType contentType) {
    switch (contentType) {
      case ByteStream:
      {
        // Repeated calls return the same stream until switchPipeline clears it, so one sink gets
        // exactly one pipe.
        if (inputStreamForFaucet != null) {
          return inputStreamForFaucet;
        }
        outputStream = new PipedOutputStream();
        try {
          inputStreamForFaucet = new PipedInputStream(outputStream);
        } catch (IOException e) {
          throw new XformationException("Unable to create hooked piped streams", e);
        }
        // Every pipe ever created is kept here, including those of earlier pipelines after a
        // switch, so dispose can close all of them.
        inputStreamListForDisposal.add(inputStreamForFaucet);
        if (logger.isTraceEnabled()) {
          logger.trace("Created input stream " + inputStreamForFaucet + " and output stream " + outputStream);
        }
        return inputStreamForFaucet;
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
   * <p>Closes the input streams created by this pipeline item and disposes the faucet.
   * Does nothing when no sink is set or the sink is a cloned template.</p>
   * <p>An {@link IOException} while closing is rethrown as {@link XformationException}.</p>
   */
  public void dispose() {
    ISink currentSink = sink.get();
    if (currentSink == null) {
      return;
    }
    // A cloned sub-pipeline is not disposed, and neither are the pipes or the faucet behind it.
    if ((currentSink instanceof ISinkTemplate) && (((ISinkTemplate)currentSink).isClone())) {
      // we do not dispose on cloned pipelines
      return;
    }
    try {
      for (PipedInputStream inputStream : inputStreamListForDisposal) {
        inputStream.close();
      }
    } catch (IOException e) {
      throw new XformationException("Unable to close input stream", e);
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
    // The sink's part of the dump comes first, so a sink must be set when this is called.
    return sink.get().dumpPipeline() + "\n" +
      this.getClass().getName() + ": " + this.inputStream + "->" + this.outputStream + "->" +
      this.inputStreamForFaucet;
  }


  /**
   * <p>Method that goes through the process of creating and hooking up the next pipeline, along with pre-filling the
   * buffer, and setting the content type.</p>
   */
  protected void switchPipeline() {
    // The sink is cleared before cloning so that only the sink set up by createPipeline becomes
    // the current one for the new segment.
    sink.set(null);
    // Clearing the cached pipe makes the getSource call below build a new pipe pair. Without it,
    // getSource would hand back the stream whose writer was just closed.
    inputStreamForFaucet = null;
    outputStream = null;
    hookedUpSink = false;
    createPipeline();
    getSource(ContentType.ByteStream);
    if (sink.get() instanceof IPipelineItem) {
      ((IPipelineItem)sink.get()).handleMuxSwitch();
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Dumping pipeline:\n" + dumpPipeline());
    }
  }


  /**
   * <p>Transforms the sourceBuffer into the target buffer.</p>
   * <p>To be implemented by subclasses.</p>
   *
   * @param sourceBuffer source buffer
   * @param start start index in source buffer
   * @param length number of bytes to process.
   * @return transformed buffer
   */
  public abstract byte[] transformBuffer(byte[] sourceBuffer, int start, int length);


  /**
   * <p>Checks if data stored in the transformation buffer indicate that the pipeline should router towards a different
   * sink.</p>
   * 
   * @return true if pipeline should change
   */
  public abstract boolean shouldChangePipeline();


  /**
   * <p>Method that calls {@link ISink#consume()} on this instance.</p>
   * <p>Since this is a {@link ISimplePipelineItem} instance, this call is not allowed.</p>
   * {@inheritDoc}
   */
  public void consume() {
    throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. " +
      "Call IPipelineItem.consume(ISink) instead.");
  }


  /**
   * <p>Method that calls {@link ISink#consumeAsynchronously()} on this instance.</p>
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
    // A cloned previous sink gets no data: nothing is started and null is returned.
    if ((previousSink instanceof ISinkTemplate) && (((ISinkTemplate) previousSink).isClone())) {
      // cloned pipelines are not consumed
      return null;
    }
    // An upstream pipeline item is started first, so its source is ready before getSource is
    // called on it below.
    if (faucet instanceof IPipelineItem) {
      ((IPipelineItem)faucet).consume(this);
    }
    createPipeline();
    this.inputStream = (InputStream)faucet.getSource(ContentType.ByteStream);
    getSource(ContentType.ByteStream);
    if (sink.get() instanceof IPipelineItem) {
      ((IPipelineItem)sink.get()).handleMuxSwitch();
    }
    ExecutorsHelper.getInstance().executeInProc(new Runnable() {
      public void run() {
        // The last section's pipe is closed and the mux ended however this thread ends, so
        // the sinks always read an end.
        try (Closeable end = () -> {
          outputStream.close();
          if (previousSink instanceof IPipelineItem) {
            ((IPipelineItem)sink.get()).endMux();
          }
        }) {
          // Input is read in chunks of at most 8192 bytes. A switch point may fall anywhere inside
          // a chunk.
          byte[] buffer = new byte[8192];
          byte [] transformation;
          int count;
          // This runs on an executor thread. Writes to a PipedOutputStream block once the pipe's
          // buffer is full, so the sink must read its end on a different thread.
          while ((count = inputStream.read(buffer)) != -1) {
            transformation = transformBuffer(buffer, 0, count);
            if (logger.isTraceEnabled()) {
              String readInput = ByteArrayUtil.getHexDump(buffer, 0, count);
              String transformedInput = ByteArrayUtil.getHexDump(transformation, 0, transformation.length);
              logger.trace("Read " + readInput + " from input stream " + inputStream +
                ", writing " + transformedInput + " to output stream " + outputStream);
            }
            // we write out up to the point we need to switch pipelines
            outputStream.write(transformation, 0, transformation.length);
            while (shouldChangePipeline()) {
              // close the current stream
              outputStream.close();
              // The current output stream is already closed here, so the old sink sees end of
              // stream before the next pipeline is created.
              if (logger.isTraceEnabled()) {
                logger.trace("About to switch pipeline");
              }
              // switch pipeline
              switchPipeline();
              // update the buffer without consuming new input
              transformation = transformBuffer(buffer, 0, 0);
              // The zero-length call above reads no new input and only asks the subclass for bytes
              // it buffered past the switch point, so they go to the new pipeline. The loop
              // repeats while several switch points sit in the same buffer.
              if (logger.isTraceEnabled()) {
                String transformedInput = ByteArrayUtil.getHexDump(transformation, 0, transformation.length);
                logger.trace("Writing additional '" + transformedInput +
                  "' to output stream " + outputStream);
              }
              outputStream.write(transformation, 0, transformation.length);
              // rinse and repeat
            }
          }
          // The loop only ends when read returns -1, so this final call passes a length of -1;
          // implementations must treat that as end of input and return whatever they still hold.
          transformation = transformBuffer(buffer, 0, count);
          if (logger.isTraceEnabled()) {
            String transformedInput = ByteArrayUtil.getHexDump(transformation, 0, transformation.length);
            logger.trace("Writing final '" + transformedInput + "' to output stream " + outputStream);
          }
          outputStream.write(transformation, 0, transformation.length);
          logger.debug("Executable for the stream demux pipeline will now exit.");
        } catch (Throwable t) {
          logger.error("Error while running pipeline", t);
        }
      }
    });
    return null;
  }


  /**
    {@inheritDoc}
   */
  public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
    // The fields are reset in the same way as in the two-argument constructor, so an instance made
    // with the default constructor is usable after this call. The order read here must match
    // writeTo: id, template class name, template data.
    id = in.readUTF();
    hookedUpFaucet = false;
    hookedUpSink = false;
    sink = new AtomicReference<ISink>(null);
    faucet = null;
    inputStream = null;
    inputStreamForFaucet = null;
    inputStreamListForDisposal = new ArrayList<PipedInputStream>();
    outputStream = null;

    String sinkClassName = in.readUTF();
    Class<?> sinkClass;
    try {
      // With initialize set to false the class is not initialized until newInstance below, which
      // only runs after the type check passes.
      sinkClass = Class.forName(sinkClassName, false, StreamDemuxPipelineItem.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new InstantiationException("Unable to load class: " + sinkClassName);
    }
    if (!ISinkTemplate.class.isAssignableFrom(sinkClass)) {
      throw new InstantiationException("Class " + sinkClassName + " is not an ISinkTemplate implementation.");
    }
    pipelineTemplate = (ISinkTemplate) sinkClass.newInstance();
    pipelineTemplate.readFrom(in);
    // The restored template is hooked up with this item as its faucet, which the constructor path
    // leaves to the caller.
    pipelineTemplate.hookupFaucet(this);
  }


  /**
   * {@inheritDoc}
   */
  public void writeTo(final DataOutputStream out) throws IOException {
    out.writeUTF(id);
    // readFrom loads this binary name with Class.forName.
    out.writeUTF(pipelineTemplate.getClass().getName());
    pipelineTemplate.writeTo(out);
  }


  /**
   * {@inheritDoc}
   */
  public List<ISink> getTerminalSinks() {
    // When the template fans out further, its own terminal sinks are reported; otherwise the
    // template itself is the only terminal sink.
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
