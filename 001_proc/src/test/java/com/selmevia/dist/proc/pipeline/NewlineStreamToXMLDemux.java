package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ISinkTemplate;

import java.nio.charset.StandardCharsets;

import org.xml.sax.ContentHandler;

/** Test subclass: one document per line of a byte stream, the line as the root's text. */
public class NewlineStreamToXMLDemux extends StreamToXMLDemuxPipelineItem {
	private final NewlineCutter cutter = new NewlineCutter();

	public NewlineStreamToXMLDemux() {
	}

	public NewlineStreamToXMLDemux(String id, ISinkTemplate pipelineTemplate) {
		super(id, pipelineTemplate);
	}

	@Override
	public void transformBuffer(byte[] buffer, int start, int end, ContentHandler contentHandler) {
		cutter.take(new String(buffer, start, Math.max(end - start, 0), StandardCharsets.UTF_8), contentHandler);
	}

	@Override
	public boolean shouldChangePipeline() {
		return cutter.cut();
	}
}
