package com.selmevia.dist.proc.xml;

import com.selmevia.dist.proc.sax.SAXEvent;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Presents a list of recorded SAX events (one document, as the demux content handler collects it)
 * as an XMLReader: parsing fires the events, in order, on the content handler.
 */
public class SAXEventQueueReader implements XMLReader {

   private static final Logger logger = Logger.getLogger(SAXEventQueueReader.class);

   protected ContentHandler contentHandler = null;

   protected LinkedList<SAXEvent> eventQueue;

   public SAXEventQueueReader(LinkedList<SAXEvent> eventQueue) {
      this.eventQueue = eventQueue;
   }

   /**
    * setContentHandler must have been called first. The events stay in the list, so a second
    * parse fires them again.
    */
   protected void fireEvents() throws SAXException {
      for (SAXEvent event : eventQueue) {
         if (logger.isTraceEnabled()) {
            logger.trace("Firing " + event + " on " + contentHandler);
         }
         event.fireEvent(contentHandler);
      }
   }

   /**
    * The InputSource is ignored; the events always come from the list given at construction.
    */
   public void parse(InputSource input) throws IOException, SAXException {
      fireEvents();
   }

   public void parse(String systemId) throws IOException, SAXException {
      fireEvents();
   }

   public ContentHandler getContentHandler() {
      return contentHandler;
   }

   public void setContentHandler(ContentHandler handler) {
      contentHandler = handler;
   }

   /**
    * DTD, entity, error, feature and property settings are accepted and dropped; the getters
    * return null or false.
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
