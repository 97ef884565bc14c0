package com.selmevia.dist.proc.pipeline;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Test rule for the buffer based demuxes: a section ends at each newline, which is dropped. Text
 * after the newline stays pending for the next section, which the demux asks for with an empty
 * buffer after its switch.
 */
public class NewlineCutter {
	private final StringBuilder pending = new StringBuilder();
	private boolean cut;

	/** Adds text and returns the part that belongs to the current section. */
	public String take(String more) {
		pending.append(more);
		int newline = pending.indexOf("\n");
		cut = newline >= 0;
		int end = cut ? newline : pending.length();
		String section = pending.substring(0, end);
		pending.delete(0, cut ? end + 1 : end);
		return section;
	}

	/** The same, written as characters to a SAX handler. */
	public void take(String more, ContentHandler handler) {
		char[] section = take(more).toCharArray();
		try {
			handler.characters(section, 0, section.length);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the text taken last ended a section. */
	public boolean cut() {
		return cut;
	}
}
