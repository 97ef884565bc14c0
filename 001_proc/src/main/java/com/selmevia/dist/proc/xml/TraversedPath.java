package com.selmevia.dist.proc.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Helper class to store the path of a SAX parse until any given point, even in
 * the middle of an element.
 */
public class TraversedPath {

   /**
    * The element stack and the name path are always pushed and popped together, so they keep the
    * same depth.
    */
   private Stack<SAXElement> stack;

   private ElementStackPath path;

   public int getDepth() {
      return stack.size();
   }

   /**
    * Returns null when no element is open.
    */
   public SAXElement getLeaf() {
      if (stack != null && stack.size() > 0) {
         return stack.lastElement();
      }
      return null;
   }

   /**
    * Level 0 is the root element; a level outside 0..depth-1 throws.
    */
   public SAXElement getElement(int level) {
      return stack.get(level);
   }

   public TraversedPath() {
      stack = new Stack<SAXElement>();
      path = new ElementStackPath();
   }

   public void startDocument() {
      path.startDocument();
   }

   /**
    * Fails if any element is still open when the document ends.
    */
   public void endDocument() throws SAXException {
      if (stack.size() != 0) {
         throw new SAXException("Malformed document (ended at "
               + stack.toString() + ")");
      }
   }

   public int getCurrentDepth() {
      return stack.size();
   }

   public SAXElement startElement(String uri, String localName, String qName,
         Attributes atts) {
      SAXElement se = new SAXElement(uri, localName, qName, atts);
      stack.push(se);
      path.push(SAXElement.getName(localName, qName));
      return se;
   }

   /**
    * Pops the top element without checking that the names match; an empty stack throws
    * EmptyStackException.
    */
   public SAXElement endElement(String uri, String localName, String qName) {
      SAXElement retVal = getLeaf();
      stack.pop();
      path.pop();
      return retVal;
   }

   public boolean compareTo(String xPath, int matchingLevel) {
      return path.compareTo(xPath, matchingLevel);
   }

   /**
    * Simulate as if the `nextElement` (i.e., an element in stack) has been
    * added to the current path to determine whether this would match the input
    * `xPath` in `matchingLevel`.
    */
   public boolean compareTo(String nextElement, String xPath, int matchingLevel) {
      // The extra name is pushed only for this one comparison and popped afterwards, leaving the
      // path as it was.
      path.push(nextElement);

      boolean retValue = compareTo(xPath, matchingLevel+1);

      path.pop();

      return retValue;
   }
   
   
   
   public Iterator<SAXElement> getElementsIterator() {
      // Elements from the root down to the leaf.
      ArrayList<SAXElement> al = new ArrayList<SAXElement>(stack);
      
      return al.iterator();
   }
   
   public Iterator<SAXElement> getElementsReverseIterator() {
      // The internal iterator does not return items in reverse order.
      ArrayList<SAXElement> al = new ArrayList<SAXElement>(stack);
      Collections.reverse(al);
      
      return al.iterator();
   }

   @Override
   public String toString() {
      return path.toString();
   }
}
