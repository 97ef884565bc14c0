/*
 * Binds the reader-to-XML item's transformBuffer to the script's function of that name, passing
 * the char range and SAX handler on and ignoring any result. writeTo and readFrom put the script's
 * engine name and path after the base fields, so the two must keep the same order.
 */
package com.selmevia.dist.proc.pipeline.script;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * The {@link com.selmevia.dist.proc.pipeline.ReaderToXMLPipelineItem}
 * that runs the script's transformBuffer(buffer, start, end, contentHandler).
 */
public class ReaderToXMLPipelineItem
		extends com.selmevia.dist.proc.pipeline.ReaderToXMLPipelineItem {

	protected Script script;

	/**
	 * Leaves script null until readFrom fills it.
	 */
	public ReaderToXMLPipelineItem() {
	}

	public ReaderToXMLPipelineItem(String id, String engineName, String scriptPath) {
		super(id);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public void transformBuffer(char[] buffer, int start, int end, ContentHandler contentHandler) {
		script.call("transformBuffer", buffer, start, end, contentHandler);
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
