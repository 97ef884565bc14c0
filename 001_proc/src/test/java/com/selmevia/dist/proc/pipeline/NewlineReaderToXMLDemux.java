package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ISinkTemplate;

import org.xml.sax.ContentHandler;

/** Test subclass: one document per line of a character stream, the line as the root's text. */
public class NewlineReaderToXMLDemux extends ReaderToXMLDemuxPipelineItem {
	private final NewlineCutter cutter = new NewlineCutter();

	public NewlineReaderToXMLDemux() {
	}

	public NewlineReaderToXMLDemux(String id, ISinkTemplate pipelineTemplate) {
		super(id, pipelineTemplate);
	}

	@Override
	public void transformBuffer(char[] buffer, int start, int end, ContentHandler contentHandler) {
		cutter.take(new String(buffer, start, Math.max(end - start, 0)), contentHandler);
	}

	@Override
	public boolean shouldChangePipeline() {
		return cutter.cut();
	}
}
