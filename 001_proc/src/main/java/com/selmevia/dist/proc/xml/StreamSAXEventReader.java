/*
 * Presents a raw byte stream as a SAX source: either parse method ignores its argument, reads the
 * constructor's stream in 8192-byte chunks and hands each chunk to the callback, which turns the
 * bytes into events on the current content handler. Every document it emits is wrapped in a single
 * result root element. When a demux pipeline item is supplied, the callback can ask for a pipeline
 * change after any chunk. The reader then closes the current document, lets the demux switch, and
 * opens a fresh result document, so one input stream yields a sequence of documents. At the end it
 * closes the last document and, with a demux, signals termination.
 */
package com.selmevia.dist.proc.xml;

import com.selmevia.dist.proc.pipeline.StreamToXMLDemuxPipelineItem;
import com.selmevia.dist.proc.util.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class StreamSAXEventReader implements XMLReader {

   private static final Logger logger = Logger.getLogger(StreamSAXEventReader.class);

   /**
    * Reports no position information; SAX uses -1 and null to mean an unknown line, column or id.
    */
   private class DocumentLocator implements Locator {

      public int getColumnNumber() {
         return -1;
      }

      public int getLineNumber() {
         return -1;
      }

      public String getPublicId() {
         return null;
      }

      public String getSystemId() {
         return null;
      }
   }

   /**
    * Starts null, so setContentHandler must be called before either parse method, since both use
    * it at once.
    */
   protected ContentHandler contentHandler = null;

   protected InputStream inputStream;

   /**
    * Null when built with the two-argument constructor; then no pipeline switching happens and the
    * callback is never cast to the demux variant.
    */
   protected StreamToXMLDemuxPipelineItem demux;

   protected IStreamSAXCallback callback;

   /**
    * The callback is typed as the demux variant here because the read loop casts it to ask
    * shouldChangePipeline whenever demux is set.
    */
   public StreamSAXEventReader(InputStream inputStream,
         StreamToXMLDemuxPipelineItem demux, IStreamDemuxSAXCallback callback) {
      this.inputStream = inputStream;
      this.demux = demux;
      this.callback = callback;
   }

   public StreamSAXEventReader(InputStream inputStream,
         IStreamSAXCallback callback) {
      this.inputStream = inputStream;
      this.demux = null;
      this.callback = callback;
   }

   protected void convertInputStream() throws SAXException, IOException {
      contentHandler.startDocument();

      // Send a root element to the response-IS.
      contentHandler.startElement("", "result", "result", new AttributesImpl());

      byte[] buffer = new byte[8192];
      int count;
      while ((count = inputStream.read(buffer)) != -1) {
         callback.transformBuffer(buffer, 0, count, contentHandler);
         if (logger.isTraceEnabled()) {
            String readInput = ByteArrayUtil.getHexDump(buffer, 0, count);
            logger.trace("Read " + readInput + " from input stream "
                  + inputStream);
         }
         if (demux != null) {
            // A while rather than an if, so several switches may follow one chunk; each pass
            // closes the document, switches, reopens and asks again.
            while (((IStreamDemuxSAXCallback) callback).shouldChangePipeline()) {
               // Close the SAX stream
               contentHandler.endElement("", "result", "result");
               contentHandler.endDocument();
               if (logger.isTraceEnabled()) {
                  logger.trace("Starting pipeline switch");
               }
               // The end events are sent before the switch so the old pipeline gets a complete
               // document, and the new start events after it so they reach the next one.
               demux.switchPipeline();
               
               if (logger.isTraceEnabled()) {
                  logger.trace("Ending pipeline switch");
               }

               // Start again a document for the next channel.
               contentHandler.startDocument();
               // Send a root element to the response-IS.
               contentHandler.startElement("", "result", "result",
                     new AttributesImpl());

               // A zero-length call lets the callback emit into the newly opened document without
               // feeding it any of the chunk's bytes a second time.
               callback.transformBuffer(buffer, 0, 0, contentHandler);
               if (logger.isTraceEnabled()) {
                  String readInput = ByteArrayUtil.getHexDump(buffer, 0, 0);
                  logger.trace("Read " + readInput + " from input stream "
                        + inputStream);
               }
            }
         }
      }
      // Once the loop has ended count is -1, so this last call passes the end-of-stream value as
      // the length.
      callback.transformBuffer(buffer, 0, count, contentHandler);
      if (logger.isTraceEnabled()) {
         String readInput = ByteArrayUtil.getHexDump(buffer, 0, count);
         logger.trace("Read " + readInput + " from input stream "
               + inputStream);
      }

      // Close the SAX stream
      contentHandler.endElement("", "result", "result");
      contentHandler.endDocument();
      if (demux != null) {
         // Terminate the process of demultiplexing.
         demux.signalTermination();
      }
   }

   /**
    * The InputSource is not read; the data always comes from the stream given to the constructor,
    * and an IOException from it is rethrown wrapped in a SAXException.
    */
   public void parse(InputSource input) throws IOException, SAXException {
      contentHandler.setDocumentLocator(new DocumentLocator());
      try {
         convertInputStream();
      } catch (IOException e) {
         throw new SAXException("Unable to convert result set", e);
      }
   }

   public void parse(String systemId) throws IOException, SAXException {
      contentHandler.setDocumentLocator(new DocumentLocator());
      try {
         convertInputStream();
      } catch (IOException e) {
         throw new SAXException("Unable to convert result set", e);
      }
   }

   public ContentHandler getContentHandler() {
      return contentHandler;
   }

   /**
    * The handler may be replaced between parses; each event goes to whichever handler is current
    * when it is sent.
    */
   public void setContentHandler(ContentHandler handler) {
      contentHandler = handler;
      if (logger.isTraceEnabled()) {
         logger.trace("Switched content handler to: " + contentHandler);
      }
   }

   /**
    * DTD, entity and error handlers, features and properties are accepted and dropped, and the
    * getters report nothing set.
    */
   public void setDTDHandler(DTDHandler handler) {

   }

   public DTDHandler getDTDHandler() {
      return null;
   }

   public void setEntityResolver(EntityResolver resolver) {

   }

   public EntityResolver getEntityResolver() {
      return null;
   }

   public void setErrorHandler(ErrorHandler handler) {

   }

   public ErrorHandler getErrorHandler() {
      return null;
   }

   public void setFeature(String name, boolean value)
         throws SAXNotRecognizedException, SAXNotSupportedException {

   }

   public boolean getFeature(String name) throws SAXNotRecognizedException,
   SAXNotSupportedException {
      return false;
   }

   public void setProperty(String name, Object value)
         throws SAXNotRecognizedException, SAXNotSupportedException {

   }

   public Object getProperty(String name) throws SAXNotRecognizedException,
   SAXNotSupportedException {
      return null;
   }

}
