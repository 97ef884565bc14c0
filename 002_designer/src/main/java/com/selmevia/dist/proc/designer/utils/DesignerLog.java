package com.selmevia.dist.proc.designer.utils;

import com.selmevia.dist.proc.designer.SelmeviaXformPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes the designer's messages to the plug-in's log (the workspace's .metadata/.log and the Error
 * Log view).
 */
public class DesignerLog {

	public static void logError(String message, Throwable t) {
		log(new Status(IStatus.ERROR, SelmeviaXformPlugin.class, message, t));
	}

	public static void logInfo(String message) {
		log(new Status(IStatus.INFO, SelmeviaXformPlugin.class, message));
	}

	private static void log(IStatus status) {
		SelmeviaXformPlugin plugin = SelmeviaXformPlugin.getDefault();
		if (plugin == null) {
			// The bundle is not started (the model used outside the workbench): standard error.
			System.err.println(status);
			return;
		}
		plugin.getLog().log(status);
	}
}
