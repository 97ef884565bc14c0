/*
 * A jgroups Streamable message that carries a kind (EXECUTE or RESULT), an optional payload, a
 * task id and an optional result. writeTo and readFrom must stay in step: each optional part is
 * written either as its class name followed by its own data, or as the text "null".
 */
package com.selmevia.dist.proc.cluster;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jgroups.util.Streamable;

public class Request implements Streamable {
	public static enum Type {
		EXECUTE,
		RESULT
	}
	
	private Type type;
	private Streamable payload;
	private TaskID taskID;
	private Streamable result;
	
	public Request() {
		type = null;
		payload = null;
		taskID = null;
		result = null;
	}
	
	public Request(final Type type, final Streamable payload, final TaskID taskID, final Streamable result) {
		this.type = type;
		this.payload = payload;
		this.taskID = taskID;
		this.result = result;
	}
	
	public Type getType() {
		return type;
	}
	
	public Streamable getPayload() {
		return payload;
	}
	
	public TaskID getTaskID() {
		return taskID;
	}
	
	public Streamable getResult() {
		return result;
	}

	@Override
	public void readFrom(DataInputStream in) throws IOException,
			IllegalAccessException, InstantiationException {
		type = Type.valueOf(in.readUTF());
		String clazz = in.readUTF();
		if (!"null".equals(clazz)) {
			try {
				// Loads the named class without running its static initialisers and needs a public
				// no-argument constructor. Any failure, including a class that is not Streamable,
				// becomes an InstantiationException.
				payload = Class.forName(clazz, false, Request.class.getClassLoader()).asSubclass(Streamable.class).newInstance();
			}
			catch (Exception e) {
				throw new InstantiationException(new StringBuilder("Unable to create instance of: ").append(clazz).append(" because of: ").append(e.getMessage()).toString());
			}
			payload.readFrom(in);
		}
		else payload = null;
		
		// The task id has no null marker, so it is always read.
		taskID = TaskID.createTaskIDFromStream(in);
		
		clazz = in.readUTF();
		if (!"null".equals(clazz)) {
			try {
				result = Class.forName(clazz, false, Request.class.getClassLoader()).asSubclass(Streamable.class).newInstance();
			}
			catch (Exception e) {
				throw new InstantiationException(new StringBuilder("Unable to create instance of: ").append(clazz).append(" because of: ").append(e.getMessage()).toString());
			}
			result.readFrom(in);
		}
		else result = null;
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(type.name());
		if (payload == null) out.writeUTF("null");
		else {
			out.writeUTF(payload.getClass().getName());
			payload.writeTo(out);
		}
		
		// type and taskID must be non-null here, since both are written without a null check.
		taskID.writeTo(out);
		
		if (result == null) out.writeUTF("null");
		else {
			out.writeUTF(result.getClass().getName());
			result.writeTo(out);
		}
	}
}
