package com.selmevia.dist.proc.xml;

import java.util.Stack;

/**
 * An object for storing the full path of an XML element
 */
public class ElementStackPath
{
    
    /**
     * String representation of the path
     */
    private String pathString;
    
    
    /**
     * The last stack positions, for implementing POP
     **/
    private Stack<Integer> prevPos;
    
    
    /**
     * Constructor of a new ElementStackPath object
     */
    public ElementStackPath()
    {
        // pathString is null until startDocument runs, so push must not be called before it or
        // charAt throws a NullPointerException.
        pathString = null;
        prevPos = new Stack<Integer>();
    }
    
    
    /**
     * Intialzes the path at the start of a document
     */
    public void startDocument()
    {
        pathString = "/";
    }
    
    
    /**
     * Adds a component to the end of the path
     * 
     * @param eName The name of the element to push in the path
     */
    public void push( String eName )
    {
        // Saves the length before appending so that pop can cut back to exactly this point. For
        // example, "/" then push "A" saves 1, giving "/A"; push "B" saves 2, giving "/A/B"; pop
        // then restores "/A".
        prevPos.push( new Integer( pathString.length() ) );
        String potentialSeparator = "";
        // Only the root ends in '/', so this yields "/A" rather than "//A" for the first element.
        if ( pathString.charAt( pathString.length() - 1 ) != '/' )
            potentialSeparator = "/";
        pathString = pathString + potentialSeparator + eName;
    }
    
    
    /**
     * Removes the last component of the path
     */
    public void pop()
    {
        // Each pop must match an earlier push; java.util.Stack throws EmptyStackException
        // otherwise.
        int length = prevPos.pop().intValue();
        pathString = pathString.substring( 0, length );
    }
    
    
    /**
     * Compares a string against the path at specific offset
     * 
     * @param xPath The string representation to be tested against the path
     * @param start The start position 
     * @param length The length of the comparison
     * @return true if xPath and the variable pathString have the same 
     * 	       characters in the position i=start, ... length, false otherwise
     */
    private boolean compareTo( String xPath, int start, int length )
    {
        // A length mismatch rejects, so xPath must equal the whole prefix, not just start with it.
        if ( xPath.length() != length )
            return false;
        for ( int i = start; i < length; i++ )
            if ( xPath.charAt( i ) != pathString.charAt( i ) )
                return false;
        return true;
    }
    
    
    /**
     * Compares a string against the path at a given subtree level.
     * 
     * Specifically, the path is compared against the xPath string that is passed
     * using the position in the stack indexed by matchingLevel. This means that
     * the path will be compared up to the element at index matchingLevel - 1. For example,
     * consider the element /A/B/C/D and we are interested on comparisons up to the 
     * element /A/B then xPath will be "/A/B" and matchingLevel 2.
     * 
     * @param xPath The xPath to match
     * @param matchingLevel The stack level for matching
     * 
     *@return true if the subpath of length matchingLevel matches the path xPath,
     * 	       false otherwise
     */
    public boolean compareTo( String xPath, int matchingLevel )
    {
        int length = 0;
        // prevPos.get(level) is the path length before that level was pushed. For "/A/B/C/D",
        // prevPos is [1, 2, 4, 6], and level 2 gives 4, which is "/A/B". Level 0, negative levels,
        // and levels at or beyond the depth compare the full path.
        if ( matchingLevel > 0 && matchingLevel < prevPos.size() )
            length = prevPos.get( matchingLevel ).intValue();
        else
            length = pathString.length();
        return compareTo( xPath, 0, length );
    }
    
    
    @Override
	public String toString()
    {
        return pathString;
    }
    
    
}
