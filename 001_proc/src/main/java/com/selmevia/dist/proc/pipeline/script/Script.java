package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.EngineHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * The script of a script-driven pipeline item: an engine name (such as "ECMAScript") and the path
 * of a script file, whose functions are named after the item's abstract methods. EngineHelper
 * evaluates each engine name and path pair once, so all items and clones of one script share its
 * engine and its global variables; calls into one engine are made one at a time.
 */
final class Script {

	final String engineName;

	final String path;

	Script(String engineName, String path) {
		this.engineName = engineName;
		this.path = path;
	}

	/**
	 * Calls the named function of the script. A script that cannot be evaluated, has no such
	 * function or fails in it gives an XformationException.
	 */
	Object call(String function, Object... args) {
		ScriptEngine engine;
		try {
			engine = EngineHelper.getInstance().evalScript(engineName, path);
		} catch (Exception e) {
			throw new XformationException("Unable to evaluate script '" + path + "' with engine " + engineName, e);
		}
		try {
			synchronized (engine) {
				return ((Invocable) engine).invokeFunction(function, args);
			}
		} catch (NoSuchMethodException e) {
			throw new XformationException("Script '" + path + "' has no function " + function, e);
		} catch (ScriptException e) {
			throw new XformationException("Function " + function + " of script '" + path + "' failed", e);
		}
	}

	/**
	 * Writes the engine name and the path, after the item's own fields.
	 */
	void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(engineName);
		out.writeUTF(path);
	}

	static Script readFrom(DataInputStream in) throws IOException {
		return new Script(in.readUTF(), in.readUTF());
	}

	/**
	 * A function's result as bytes: a Java byte[] as it is, no result as no bytes.
	 */
	static byte[] bytes(Object result) {
		return result == null ? new byte[0] : (byte[]) result;
	}

	/**
	 * A function's result as characters: a Java char[] as it is, a string as its characters, no
	 * result as none.
	 */
	static char[] chars(Object result) {
		if (result == null) {
			return new char[0];
		}
		return result instanceof char[] ? (char[]) result : result.toString().toCharArray();
	}

	/**
	 * A function's result as a line: no result as the empty string.
	 */
	static String line(Object result) {
		return result == null ? "" : result.toString();
	}

	static boolean isTrue(Object result) {
		return Boolean.TRUE.equals(result);
	}

	/**
	 * The clone that a template's createClone has just hooked up as the sink of pipelineItem (a
	 * single pipeline item or a split's FaucetAdapter, both faucets).
	 */
	static ISink cloneOf(IPipelineItem pipelineItem) {
		return ((IFaucet) pipelineItem).getSink();
	}
}
