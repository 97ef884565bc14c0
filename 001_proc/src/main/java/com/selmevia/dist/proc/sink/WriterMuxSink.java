/*
 * Copies the text from a queue of readers, in order, into one output: either a writer supplied by
 * the caller or a file opened when consuming starts, with an optional charset. A non-clone faucet
 * is hooked as the template, and clone faucets are hooked one at a time. Each registerSource call
 * queues a pair of the current clone faucet and its reader on a blocking deque. consume takes
 * pairs from the front, copies each reader to the end before disposing its faucet, and stops at a
 * null reader, then closes the writer and disposes the template. Sinks of type File can be written
 * to a data stream and read back as id, path and charset.
 */
package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

public class WriterMuxSink implements IMuxSink {
  private static final Logger logger = Logger.getLogger(WriterMuxSink.class);

  protected String id;
  protected IFaucet faucetTemplate;
  /**
   * Pending faucet/reader pairs: registerSource appends at the back, and consume takes from the
   * front and blocks while the deque is empty.
   */
  protected BlockingDeque<DequePayload> deque;
  protected IFaucet faucet;
  /**
   * Set once a clone faucet is hooked. consume needs either this flag or a template.
   */
  protected boolean hookedUp;
  protected Type type;
  protected Writer writer;
  protected String path;
  protected String outputCharset;

  public WriterMuxSink() {
  }

  public WriterMuxSink(String id, Writer writer) {
    this.id = id;
    this.faucetTemplate = null;
    this.deque = new LinkedBlockingDeque<DequePayload>();
    this.hookedUp = false;
	this.type = Type.Writer;
    this.writer = writer;
    this.path = null;
    this.outputCharset = null;
  }
  
  public WriterMuxSink(String id, String path, String outputCharset) {
    this.id = id;
    this.faucetTemplate = null;
    this.deque = new LinkedBlockingDeque<DequePayload>();
    this.hookedUp = false;
	this.type = Type.File;
    this.writer = null;
    this.path = path;
    this.outputCharset = outputCharset;
  }

  public String getId() {
    return this.id;
  }

  /**
   * Peeks without removing, so this is the faucet of the next queued pair, or null when nothing is
   * queued.
   */
  public IFaucet getFaucet() {
    DequePayload payload = this.deque.peek();
    return (payload == null ? null : payload.faucet);
  }

  public boolean supportsInput(ContentType contentType) {
    switch(contentType) {
      case CharStream:
        return true;
      default:
        return false;
    }
  }

  public void hookupFaucet(IFaucet faucet) {
    if(!faucet.supportsOutput(ContentType.CharStream))
      throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' " +
          "must support the CharStream content type.");
    if(!(faucet instanceof ISinkTemplate))
      throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' " +
          "must implement the ISinkTemplate interface.");
    // A non-clone becomes the template only once. Hooking the same template again returns early,
    // and hooking a different one throws.
    if(!((ISinkTemplate)faucet).isClone()) {
      if((this.faucetTemplate != null) && (this.faucetTemplate == faucet))
        return;
      if(this.faucetTemplate != null)
        throw new XformationException("Hooking a faucet template in an already set mux faucet");
      this.faucetTemplate = faucet;
      this.faucetTemplate.hookupSink(this);
    }
    else {
      // Hooking the same clone again is ignored, so hookupSink runs once per clone. A different
      // clone replaces the previous one.
      if(this.hookedUp && (faucet == this.faucet))
        return;
      this.faucet = faucet;
      this.hookedUp = true;
      this.faucet.hookupSink(this);
    }
  }

  public void registerSource(Object source) {
    Reader reader = (Reader)source;
  
    DequePayload payload = new DequePayload();
    // Uses the most recently hooked clone from the field, so that clone must be hooked before its
    // reader is registered.
    payload.faucet = faucet;
    payload.reader = reader;
    // A pair equal to one already queued, with the same faucet and an equal reader, is skipped.
    if(this.deque.contains(payload))
      return;
       
    if(logger.isTraceEnabled())
      logger.trace("Registering reader: " + reader + " with the mux deque");
    this.deque.addLast(payload);

    // A null reader is still queued as the end marker, but it does not start the faucet's consume.
    if((reader != null) && (faucet instanceof IPipelineItem))
      ((IPipelineItem)faucet).consume(this);
  }

  @Override
  public String dumpPipeline() {
    DequePayload payload = this.deque.peekFirst();
    Reader reader = (payload == null ? null : payload.reader);
    return this.getClass().getName() + ": " + reader + "->" + this.writer;
  }

  public void dispose() {
    switch(this.type) {
      case File:
        // Only a File sink closes its writer here. A Writer sink is left as it is.
        try { if(this.writer != null) this.writer.close(); }
        catch(IOException ioe) { throw new XformationException("Unable to close writer", ioe); }
        break;
    }
  }

  public void consume() {
    if(!this.hookedUp && (this.faucetTemplate == null))
      throw new XformationException("Sink has not been set up correctly: faucet has not been set");
    switch(this.type) {
      case File:
        // With no charset, FileWriter uses the platform default. Otherwise the named charset is
        // used, and an unknown name fails with an IOException that is wrapped below.
        try {
          if(this.outputCharset == null)
            this.writer = new BufferedWriter(new FileWriter(this.path));
          else this.writer = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(this.path), this.outputCharset));
        }
        catch(IOException ioe) {
          throw new XformationException("Unable to create output writer", ioe); 
        }
    }

    // When no clone is hooked, the template itself is asked to consume into this sink before the
    // queue is drained.
    if(!this.hookedUp && (this.faucetTemplate instanceof IPipelineItem))
      ((IPipelineItem)this.faucetTemplate).consume(this);

    try {
      char buffer[] = new char[8192];
      while(true) {
        DequePayload payload = null;
        // Blocks until a pair is queued. The interrupt flag is set again before the exception is
        // wrapped, so callers can still see it.
        try{ payload = deque.takeFirst(); }
        catch(InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new XformationException("Interrupted while waiting for the next reader", ie);
        }
        if(payload == null)
          break;

        IFaucet faucet = payload.faucet;
        Reader reader = payload.reader;
        if(logger.isTraceEnabled())
          logger.trace("Removed reader: " + reader + " from the deque.");
        // a null reader marks the end of the input
        if(reader == null)
          break;
        if(logger.isTraceEnabled())
          logger.trace("Using the reader " + reader + " in the mux sink");
        
        int numberOfChars;
        // Copies in chunks of at most 8192 chars. For example, a 20000-char reader gives writes of
        // 8192, 8192 and 3616.
        while((numberOfChars = reader.read(buffer)) != -1) {
          if(logger.isTraceEnabled())
            logger.trace("Read '" + new String(buffer, 0, numberOfChars) + "' from reader " +
                reader + " in the mux sink");
          this.writer.write(buffer, 0, numberOfChars);
        }
        // Each faucet is disposed only after its reader has reached end of stream.
        faucet.dispose();
      }
      // Runs for both types once the end marker arrives, so a writer supplied by the caller is
      // closed as well.
      this.writer.close();
      if(this.faucetTemplate != null)
        this.faucetTemplate.dispose();
    }
    catch(IOException ioe) {
      throw new XformationException("Unable to transform char stream", ioe); 
    }
  }

  /**
   * Any failure in consume is logged and then rethrown wrapped, so Future.get on the returned
   * future reports it.
   */
  public Future<?> consumeAsynchronously() {
    return ExecutorsHelper.getInstance().submitInProc(
      new Runnable() {
        public void run() {
           try { WriterMuxSink.this.consume(); }
           catch(Throwable t) {
             logger.error("Unable to consume faucet", t);
             throw new XformationException("Unable to consume faucet", t);
           }
        }
      });
  }

  /**
   * Reads id, path and charset in the order writeTo writes them. Hookup state is reset, so faucets
   * must be hooked again before consuming.
   */
  public void readFrom(DataInputStream din) throws IOException, IllegalAccessException, InstantiationException {
    this.id = din.readUTF();
    this.faucetTemplate = null;
    this.deque = new LinkedBlockingDeque<DequePayload>();
    this.faucet = null;
    this.hookedUp = false;
	this.type = Type.File;
    this.writer = null;
    this.path = din.readUTF();
    // an empty name stands for the null (platform default) charset
    this.outputCharset = din.readUTF();
    if(this.outputCharset.isEmpty())
      this.outputCharset = null;
  }

  public void writeTo(DataOutputStream dout) throws IOException {
    // Throws for a Writer sink before anything is written to the stream.
    if(this.type != Type.File)
     throw new XformationException("Only WriterMuxSinks of type Type.File can be streamed.");
    dout.writeUTF(this.id);
    dout.writeUTF(this.path);
    // A null charset is written as an empty string, which readFrom turns back into null.
    dout.writeUTF(this.outputCharset == null ? "" : this.outputCharset);
  }

  protected static class DequePayload {
    public IFaucet faucet;
    public Reader reader;
    
    @Override
    public boolean equals(Object object) {
      if(!(object instanceof DequePayload))
        return false;
      DequePayload otherPayload = (DequePayload)object;
      if((this.reader == null) && (otherPayload.reader != null))
        return false;
      if(this.faucet.equals(otherPayload.faucet) && Objects.equals(this.reader, otherPayload.reader))
        return true;
      return false;
    }
  }

  /**
   * File opens the path in consume and can be streamed. Writer writes to the supplied writer.
   */
  protected enum Type {
    File,
    Writer
  }
}
