/*
 * An XML-producing line reader: each line and the ContentHandler go to the script's transformLine
 * function, and the call's return value is discarded. The Script comes from the constructor's
 * engine name and path, or is read back after the base data in readFrom.
 */
package com.selmevia.dist.proc.pipeline.script;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * The {@link com.selmevia.dist.proc.pipeline.LineBasedReaderToXMLPipelineItem}
 * that runs the script's transformLine(line, contentHandler).
 */
public class LineBasedReaderToXMLPipelineItem
		extends com.selmevia.dist.proc.pipeline.LineBasedReaderToXMLPipelineItem {

	protected Script script;

	/**
	 * Leaves script null, so readFrom must run before any line is handled.
	 */
	public LineBasedReaderToXMLPipelineItem() {
	}

	public LineBasedReaderToXMLPipelineItem(String id, String engineName, String scriptPath) {
		super(id);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public void transformLine(String line, ContentHandler contentHandler) {
		script.call("transformLine", line, contentHandler);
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
