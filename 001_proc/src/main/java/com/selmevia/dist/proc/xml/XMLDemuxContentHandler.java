/*
 * Records SAX events as objects rather than acting on them, closing one list at each endDocument
 * and queueing it for a consumer. A producer feeds it through the ContentHandler methods, while a
 * consumer thread takes finished documents with getNextEventList. Both block on the shared bounded
 * deque, so the producer stalls when the consumer falls behind and the consumer waits when nothing
 * is ready. Only element, character and document events are kept; whitespace, prefix mappings,
 * processing instructions and skipped entities are dropped.
 */
package com.selmevia.dist.proc.xml;

import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.sax.CharactersEvent;
import com.selmevia.dist.proc.sax.EndDocumentEvent;
import com.selmevia.dist.proc.sax.EndElementEvent;
import com.selmevia.dist.proc.sax.SAXEvent;
import com.selmevia.dist.proc.sax.StartDocumentEvent;
import com.selmevia.dist.proc.sax.StartElementEvent;

import java.util.LinkedList;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Intermediate XML handler, which collects incoming SAX events into one list
 * per document.
 */
public class XMLDemuxContentHandler implements ContentHandler {

   private static final Logger logger = Logger.getLogger(XMLDemuxContentHandler.class);

   /**
    * Holds at most 100 finished documents. When it is full, the demux waits in switchEventList
    * until the next one is taken.
    */
   protected BlockingDeque<LinkedList<SAXEvent>> deque;

   /**
    * The document being recorded; it is handed to the deque whole and then replaced, never
    * appended to after queueing.
    */
   protected LinkedList<SAXEvent> eventList;

   public XMLDemuxContentHandler() {
      deque = new LinkedBlockingDeque<LinkedList<SAXEvent>>(100);
      eventList = new LinkedList<SAXEvent>();
   }

   /**
    * Blocks until a finished document is queued and removes the oldest one; the list is only
    * formatted when trace logging is on.
    */
   public LinkedList<SAXEvent> getNextEventList() throws InterruptedException {
      LinkedList<SAXEvent> eventList = deque.takeFirst();
      if (logger.isTraceEnabled()) {
         StringBuilder sb = new StringBuilder("["); //$NON-NLS-1$
         for (SAXEvent event : eventList) {
            if (sb.length() != 1) {
               sb.append(","); //$NON-NLS-1$
            }
            sb.append(event.toString());
         }

         sb.append("]"); //$NON-NLS-1$
         logger.trace("Next event list: " + sb.toString());
         
         return eventList;
      }
      return eventList;
   }

   protected void switchEventList() {
      // Accepts only a list bracketed by startDocument and endDocument events, so any event sent
      // before startDocument makes the check fail. The list cannot be empty here because
      // endDocument has just appended to it.
      if (eventList.getLast() instanceof EndDocumentEvent
            && eventList.getFirst() instanceof StartDocumentEvent) {
         try {
            deque.putLast(eventList);
         } catch (InterruptedException e) {
            // An interruption while waiting on a full deque becomes an unchecked exception, since
            // this method declares no checked exceptions.
            throw new XformationException("Interrupted while queueing a document", e);
         }
         eventList = new LinkedList<SAXEvent>();
      } else {
         throw new XformationException(
               "SAX event list not matching a full document");
      }
   }

   public void characters(char[] ch, int start, int length)
         throws SAXException {
      eventList.add(new CharactersEvent(ch, start, length));
   }

   public void endDocument() throws SAXException {
      eventList.add(new EndDocumentEvent());
      switchEventList();
   }

   public void endElement(String uri, String localName, String name)
         throws SAXException {
      eventList.add(new EndElementEvent(uri, localName, name));
   }

   /**
    * The remaining callbacks record nothing, so those events never reach the consumer.
    */
   public void endPrefixMapping(String prefix) throws SAXException {
   }

   public void ignorableWhitespace(char[] ch, int start, int length)
         throws SAXException {
   }

   public void processingInstruction(String target, String data)
         throws SAXException {
   }

   public void setDocumentLocator(Locator locator) {
   }

   public void skippedEntity(String name) throws SAXException {
   }

   public void startDocument() throws SAXException {
      eventList.add(new StartDocumentEvent());
   }

   public void startElement(String uri, String localName, String name,
         Attributes atts) throws SAXException {
      eventList.add(new StartElementEvent(uri, localName, name, atts));
   }

   public void startPrefixMapping(String prefix, String uri)
         throws SAXException {
   }

}
