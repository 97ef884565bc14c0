package com.selmevia.dist.proc.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An element opened during a SAX parse: its names and a copy of its attributes. The copy is kept
 * and may be changed in place, e.g. to mark the root of a fragment.
 */
public class SAXElement {

   protected String uri;

   protected String localName;

   protected String qName;

   protected AttributesImpl attributes;

   public SAXElement(String uri, String localName, String qName, Attributes atts) {
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
      this.attributes = new AttributesImpl(atts);
   }

   /**
    * The name an element is known by in a path: the local name, or the qualified name when the
    * parser gives no local name (a parser that is not namespace aware).
    */
   public static String getName(String localName, String qName) {
      if (localName != null && localName.length() > 0) {
         return localName;
      }
      return qName;
   }

   public String getUri() {
      return uri;
   }

   public String getLocalName() {
      return localName;
   }

   public String getQName() {
      return qName;
   }

   public AttributesImpl getAttributes() {
      return attributes;
   }

   @Override
   public String toString() {
      return getName(localName, qName);
   }
}
