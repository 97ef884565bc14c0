/*
 * Binds the reader-to-XML template's transformBuffer to the script's function of that name and
 * gives each clone the same Script object. createClone first lets the base class hook up a clone
 * as the sink of the given item, then reaches that clone through the item's sink and sets its
 * script. Serialization appends the engine name and path after the base fields.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.IPipelineItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * The {@link com.selmevia.dist.proc.pipeline.ReaderToXMLPipelineItemTemplate}
 * that runs the script's transformBuffer(buffer, start, end, contentHandler).
 * Its clones run the same script.
 */
public class ReaderToXMLPipelineItemTemplate
		extends com.selmevia.dist.proc.pipeline.ReaderToXMLPipelineItemTemplate {

	protected Script script;

	public ReaderToXMLPipelineItemTemplate() {
	}

	public ReaderToXMLPipelineItemTemplate(String engineName, String scriptPath) {
		script = new Script(engineName, scriptPath);
	}

	@Override
	public void transformBuffer(char[] buffer, int start, int end, ContentHandler contentHandler) {
		script.call("transformBuffer", buffer, start, end, contentHandler);
	}

	/**
	 * The cast needs the sink that super.createClone hooked up to be an instance of this class.
	 */
	@Override
	public void createClone(IPipelineItem pipelineItem) {
		// The base createClone copies the base fields only.
		super.createClone(pipelineItem);
		((ReaderToXMLPipelineItemTemplate) Script.cloneOf(pipelineItem)).script = script;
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
