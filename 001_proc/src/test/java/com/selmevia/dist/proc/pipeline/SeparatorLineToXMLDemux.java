/*
 * Test demux that starts a new document at each separator line; the flag set in transformLine
 * answers shouldChangePipeline for that same line.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ISinkTemplate;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** Test subclass: a line "--" ends a document and is dropped; other lines become the root's text. */
public class SeparatorLineToXMLDemux extends LineBasedReaderToXMLDemuxPipelineItem {
	/**
	 * Reset on every line, so it is true only while the latest line is the separator.
	 */
	private boolean cut;

	public SeparatorLineToXMLDemux() {
	}

	public SeparatorLineToXMLDemux(String id, ISinkTemplate pipelineTemplate) {
		super(id, pipelineTemplate);
	}

	@Override
	public void transformLine(String line, ContentHandler contentHandler) {
		cut = "--".equals(line);
		// A null line adds no text and clears the flag.
		if (cut || line == null) {
			return;
		}
		try {
			contentHandler.characters(line.toCharArray(), 0, line.length());
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean shouldChangePipeline() {
		return cut;
	}
}
