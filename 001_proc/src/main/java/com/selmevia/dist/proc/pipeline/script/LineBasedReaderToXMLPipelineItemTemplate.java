/*
 * A template that hands each line and the ContentHandler to the script's transformLine function,
 * discarding the result. Each clone it fills in gets this same Script reference rather than a
 * copy, so state inside it is shared. The Script is written and read after the base template's
 * data.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.IPipelineItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * The {@link com.selmevia.dist.proc.pipeline.LineBasedReaderToXMLPipelineItemTemplate}
 * that runs the script's transformLine(line, contentHandler).
 * Its clones run the same script.
 */
public class LineBasedReaderToXMLPipelineItemTemplate
		extends com.selmevia.dist.proc.pipeline.LineBasedReaderToXMLPipelineItemTemplate {

	protected Script script;

	public LineBasedReaderToXMLPipelineItemTemplate() {
	}

	/**
	 * This constructor takes no id and sets only the script.
	 */
	public LineBasedReaderToXMLPipelineItemTemplate(String engineName, String scriptPath) {
		script = new Script(engineName, scriptPath);
	}

	@Override
	public void transformLine(String line, ContentHandler contentHandler) {
		script.call("transformLine", line, contentHandler);
	}

	/**
	 * Whatever Script.cloneOf returns for the argument is cast to this template class, so it must
	 * be an instance of it.
	 */
	@Override
	public void createClone(IPipelineItem pipelineItem) {
		// The base createClone copies the base fields only.
		super.createClone(pipelineItem);
		((LineBasedReaderToXMLPipelineItemTemplate) Script.cloneOf(pipelineItem)).script = script;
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
