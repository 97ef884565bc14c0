/*
 * Splits one SAX document into a series of fragment documents, passing events through to the
 * downstream handler while tracking the open elements in a TraversedPath. When an element closes
 * while the path matched the configured XPath, it closes every open ancestor, ends the document
 * and asks the demux to switch pipeline. It then starts a new document and reopens the same
 * ancestors marked continued=true. The root of each fragment carries a fragment attribute holding
 * a counter that starts at 1. Instances travel through the Streamable methods, which carry only
 * the XPath; setDemuxFilter must be called before use, as every break and the final endDocument
 * call the demux.
 */
package com.selmevia.dist.proc.xml;

import com.selmevia.dist.proc.pipeline.XMLFilterDemuxPipelineItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Class which grabs some XML (following perhaps a demuxed source) until it
 * reaches a specific XPath (or one of its children).
 */
public class XPathXMLMuxFilter extends XMLFilterImpl implements XMLMuxFilter {

   private static final Logger logger = Logger.getLogger(XPathXMLMuxFilter.class);

   protected XMLFilterDemuxPipelineItem demux;

   /**
    * Holds the attributes each element arrived with, not the copies sent downstream, so restored
    * ancestors start from what the source gave.
    */
   protected TraversedPath path;

   protected String xPath;

   protected int fragmentNumber;

   /**
    * Set at the first element, so only the very first root gets its fragment attribute in
    * startElement; later fragments get it from updateRootAncestor.
    */
   protected boolean rootEncounter;

   // Keep a default constructor for the Streamable interface.
   public XPathXMLMuxFilter() {
   }

   public XPathXMLMuxFilter(String xPath) {
      this.demux = null;
      this.path = new TraversedPath();
      this.xPath = xPath;
      this.fragmentNumber = 1;
      this.rootEncounter = false;
   }

   @Override
   public void setDemuxFilter(XMLFilterDemuxPipelineItem demux) {
      this.demux = demux;
   }

   /**
    * Closes the innermost element first so the end events nest properly.
    */
   protected void endAllAncestors() throws SAXException {
      Iterator<SAXElement> iter = path.getElementsReverseIterator();
      while (iter.hasNext()) {
         SAXElement se = iter.next();
         super.endElement(se.getUri(), se.getLocalName(), se.getQName());
      }
   }

   /**
    * Rewrites the stored root's attributes in place, replacing any earlier fragment value, so each
    * later restore of the root carries the current number.
    */
   protected void updateRootAncestor() {
      SAXElement rootElement = path.getElement(0);
      if (rootElement.getAttributes().getIndex("fragment") != -1) {
         rootElement.getAttributes().removeAttribute(rootElement.getAttributes().getIndex("fragment"));
      }
      rootElement.getAttributes().addAttribute("", "fragment", "fragment", "CDATA", String.valueOf(this.fragmentNumber));
   }

   protected void restoreAllAncestors() throws SAXException {
      Iterator<SAXElement> iter = path.getElementsIterator();
      while (iter.hasNext()) {
         SAXElement se = iter.next();
         // Copies before adding continued so the marker never builds up in the stored attributes
         // across breaks.
         AttributesImpl attributes = new AttributesImpl(se.getAttributes());
         attributes.addAttribute("", "continued", "continued", "CDATA", "true");
         super.startElement(se.getUri(), se.getLocalName(), se.getQName(),
               attributes);
      }
   }

   protected void breakXML() throws SAXException {
      if (logger.isTraceEnabled()) {
         logger.trace("About to break the XML document at: " + path.toString());
      }

      endAllAncestors();
      super.endDocument();

      // Incremented before the root is updated, so with fragmentNumber 1 the next document's root
      // is written as fragment=2 continued=true.
      this.fragmentNumber++;
      // Switching between the end and the start sends the closing events to the old pipeline and
      // the new document to the next one.
      demux.switchPipeline();

      super.startDocument();

      updateRootAncestor();

      restoreAllAncestors();
   }

   @Override
   public void startDocument() throws SAXException {
      logger.trace("Starting a document");
      super.startDocument();
      path.startDocument();
   }

   @Override
   public void endDocument() throws SAXException {
      // Check if the depth is as expected.
      path.endDocument();
      
      super.endDocument();

      logger.trace("End of document reached");
      // End of the input stream.
      demux.signalTermination();
   }

   @Override
   public void startElement(String uri, String localName, String name,
         Attributes atts) throws SAXException {

      if (logger.isTraceEnabled()) {
         logger.trace("Element (" + SAXElement.getName(localName, name)
               + ") starting at: " + path.toString());
      }

      Attributes potentiallyModifiedAtts = atts;
      if (!rootEncounter) {
         // This is the root element: keep a `fragment` attribute with the
         // sequence number.
         AttributesImpl modifiedAtts = new AttributesImpl(atts);
         if (modifiedAtts.getIndex("fragment") != -1) {
            modifiedAtts.removeAttribute(modifiedAtts.getIndex("fragment"));
         }
         modifiedAtts.addAttribute("", "fragment", "fragment", "CDATA",
               String.valueOf(this.fragmentNumber));
         potentiallyModifiedAtts = modifiedAtts;
         
         rootEncounter = true;
      }

      super.startElement(uri, localName, name, potentiallyModifiedAtts);

      path.startElement(uri, localName, name, atts);
   }

   @Override
   public void endElement(String uri, String localName, String name)
         throws SAXException {

      // `needToBreak` will be true iff the path before popping the top element
      // matches the XPath.
      boolean needToBreak = path.compareTo(xPath, -1);

      path.endElement(uri, localName, name);

      // The closing element is forwarded before any break, so it ends inside the current fragment
      // and the break then closes only its ancestors.
      super.endElement(uri, localName, name);

      if (logger.isTraceEnabled()) {
         logger.trace("Element (" + SAXElement.getName(localName, name)
               + ") ending at: " + path.toString());
      }

      if (needToBreak) {
         breakXML();
      }
   }

   @Override
   public void readFrom(DataInputStream in) throws IOException,
         IllegalAccessException, InstantiationException {
      // Only the XPath is read back; the demux, path, counter and root flag restart as in the
      // one-argument constructor, so a demux must be set again.
      this.demux = null;
      this.path = new TraversedPath();
      this.xPath = in.readUTF();
      this.fragmentNumber = 1;
      this.rootEncounter = false;
   }

   @Override
   public void writeTo(DataOutputStream out) throws IOException {
      out.writeUTF(xPath);
   }

}
