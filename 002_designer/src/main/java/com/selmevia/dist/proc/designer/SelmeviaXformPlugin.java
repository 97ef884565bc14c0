package com.selmevia.dist.proc.designer;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the designer plug-in. Its package anchors the icon paths (icons/...) that the
 * palette and the model elements load.
 */
public class SelmeviaXformPlugin extends AbstractUIPlugin {

	/**
	 * The running instance; null before start and after stop.
	 */
	private static SelmeviaXformPlugin plugin;

	public SelmeviaXformPlugin() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the running plug-in, or <code>null</code> when the bundle is not started
	 */
	public static SelmeviaXformPlugin getDefault() {
		return plugin;
	}
}
