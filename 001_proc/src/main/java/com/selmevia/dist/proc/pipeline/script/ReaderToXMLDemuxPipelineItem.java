/*
 * Binds the reader-to-XML demux item's two hooks to script functions: transformBuffer hands the
 * char buffer, start, end and SAX handler to the script's transformBuffer and drops its result,
 * and shouldChangePipeline asks the script's shouldChangePipeline. writeTo and readFrom put the
 * engine name and path after the base fields, so the two must keep the same order.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.ISinkTemplate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * The {@link com.selmevia.dist.proc.pipeline.ReaderToXMLDemuxPipelineItem}
 * that runs the script's transformBuffer(buffer, start, end, contentHandler) and shouldChangePipeline().
 */
public class ReaderToXMLDemuxPipelineItem
		extends com.selmevia.dist.proc.pipeline.ReaderToXMLDemuxPipelineItem {

	protected Script script;

	/**
	 * Leaves script null, so readFrom must run before any hook is called.
	 */
	public ReaderToXMLDemuxPipelineItem() {
	}

	public ReaderToXMLDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate, String engineName,
			String scriptPath) {
		super(id, pipelineTemplate);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public void transformBuffer(char[] buffer, int start, int end, ContentHandler contentHandler) {
		script.call("transformBuffer", buffer, start, end, contentHandler);
	}

	@Override
	public boolean shouldChangePipeline() {
		// Only a Boolean true result counts as yes; null or any other value, even the string
		// "true", gives false.
		return Script.isTrue(script.call("shouldChangePipeline"));
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		script.writeTo(out);
	}

	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException,
			InstantiationException {
		super.readFrom(in);
		script = Script.readFrom(in);
	}
}
