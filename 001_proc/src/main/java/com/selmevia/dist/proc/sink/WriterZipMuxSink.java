package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.XformationException;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * A WriterMuxSink that writes the characters of each cloned faucet, in the given charset (the
 * platform default when it is null), to an entry of its own in a zip file: "entry0", "entry1" and
 * so on, as FOPZipMuxSink names them.
 */
public class WriterZipMuxSink extends WriterMuxSink {
  private static final Logger logger = Logger.getLogger(WriterZipMuxSink.class);

  public WriterZipMuxSink() {
  }

  public WriterZipMuxSink(String id, String outputCharset, String path) {
    super(id, path, outputCharset);
  }

  /**
   * Drains the queue as WriterMuxSink does, opening a zip entry before each reader and closing it
   * at the reader's end.
   */
  @Override
  public void consume() {
    if(!this.hookedUp && (this.faucetTemplate == null))
      throw new XformationException("Sink has not been set up correctly: faucet has not been set");
    ZipOutputStream zipOutputStream;
    try {
      zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.path)));
      // dispose closes it through the inherited writer.
      this.writer = new OutputStreamWriter(zipOutputStream,
          this.outputCharset == null ? Charset.defaultCharset().name() : this.outputCharset);
    }
    catch(IOException ioe) {
      throw new XformationException("Unable to create output writer", ioe);
    }

    if(!this.hookedUp && (this.faucetTemplate instanceof IPipelineItem))
      ((IPipelineItem)this.faucetTemplate).consume(this);

    try {
      char buffer[] = new char[8192];
      int counter = 0;
      while(true) {
        DequePayload payload = null;
        try{ payload = deque.takeFirst(); }
        catch(InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new XformationException("Interrupted while waiting for the next reader", ie);
        }
        // a null reader marks the end of the input
        if((payload == null) || (payload.reader == null))
          break;
        IFaucet faucet = payload.faucet;
        Reader reader = payload.reader;
        if(logger.isTraceEnabled())
          logger.trace("Writing reader " + reader + " to zip entry " + counter);

        zipOutputStream.putNextEntry(new ZipEntry("entry" + counter++));
        int numberOfChars;
        while((numberOfChars = reader.read(buffer)) != -1)
          this.writer.write(buffer, 0, numberOfChars);
        // the encoder's buffer must reach the entry before it is closed
        this.writer.flush();
        zipOutputStream.closeEntry();
        faucet.dispose();
      }
      this.writer.close();
      if(this.faucetTemplate != null)
        this.faucetTemplate.dispose();
    }
    catch(IOException ioe) {
      throw new XformationException("Unable to transform char stream", ioe);
    }
  }
}
