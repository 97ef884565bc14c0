package com.selmevia.dist.proc.designer.utils;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX content handler that ignores every event it is given.
 */
public class DevNullContentHandler extends DefaultHandler {
}
