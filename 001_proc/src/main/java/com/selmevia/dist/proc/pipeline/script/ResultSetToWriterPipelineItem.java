/*
 * Binds the result-set-to-writer item's transformRow to the script's function of that name,
 * passing the ResultSet and the Writer and dropping any result. The engine name and path follow
 * the base fields when written and read.
 */
package com.selmevia.dist.proc.pipeline.script;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;

/**
 * The {@link com.selmevia.dist.proc.pipeline.ResultSetToWriterPipelineItem}
 * that runs the script's transformRow(resultSet, writer).
 */
public class ResultSetToWriterPipelineItem
		extends com.selmevia.dist.proc.pipeline.ResultSetToWriterPipelineItem {

	protected Script script;

	/**
	 * script stays null until readFrom sets it.
	 */
	public ResultSetToWriterPipelineItem() {
	}

	public ResultSetToWriterPipelineItem(String id, String engineName, String scriptPath) {
		super(id);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public void transformRow(ResultSet resultSet, Writer writer) {
		script.call("transformRow", resultSet, writer);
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
