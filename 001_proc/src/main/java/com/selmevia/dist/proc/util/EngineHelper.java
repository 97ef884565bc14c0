/*
 * Keeps one script engine for each pair of engine name and script file path. The engine is built
 * on the first request by evaluating the file once, so later callers get an engine whose script is
 * already loaded.
 */
package com.selmevia.dist.proc.util;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class EngineHelper {

	private static final EngineHelper singleton = new EngineHelper();

	public static EngineHelper getInstance() {
		return singleton;
	}

	protected ScriptEngineManager manager;
	protected Map<String, ScriptEngine> keyToEngineMap;

	private EngineHelper() {
		manager = new ScriptEngineManager();
		keyToEngineMap = new HashMap<String, ScriptEngine>();
	}

	protected String getKey(String scriptEngineName, String path) {
		return scriptEngineName + "|" + path;
	}

	/**
	 * Synchronized so two first calls for the same pair cannot both build and evaluate an engine.
	 * A failed read or eval throws before the put, so nothing is cached and the next call tries
	 * again.
	 */
	public synchronized ScriptEngine evalScript(String scriptEngineName, String path)
			throws IOException, ScriptException {
		ScriptEngine retVal = keyToEngineMap.get(getKey(scriptEngineName, path));
		if (retVal == null) {
			// We're going to need to actually create the engine
			retVal = manager.getEngineByName(scriptEngineName);
			try (FileReader scriptReader = new FileReader(path)) {
				retVal.eval(scriptReader);
			}
			keyToEngineMap.put(getKey(scriptEngineName, path), retVal);
		}
		return retVal;
	}

}
