package com.selmevia.dist.proc.designer;

import com.selmevia.dist.proc.designer.preferences.PreferencesConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * Classpath container holding the jars of the runtime library folder that the preference page names
 * (PreferencesConstants.SelmeviaXformLibLocation).
 */
public class SelmeviaXformClasspathContainer implements IClasspathContainer {

	public static final IPath ID = new Path("com.selmevia.dist.proc.designer.SELMEVIA_XFORM_CONTAINER");

	private final IClasspathEntry[] entries;

	public SelmeviaXformClasspathContainer(File libraryFolder) {
		List<File> jars = jars(libraryFolder);
		entries = new IClasspathEntry[jars.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = JavaCore.newLibraryEntry(new Path(jars.get(i).getAbsolutePath()), null, null);
		}
	}

	/**
	 * The .jar files of the folder, by name: what the container's entries point at.
	 */
	static List<File> jars(File libraryFolder) {
		List<File> jars = new ArrayList<File>();
		File[] files = libraryFolder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".jar")) {
					jars.add(file);
				}
			}
		}
		return jars;
	}

	/**
	 * The container for the folder currently set on the preference page.
	 */
	public static SelmeviaXformClasspathContainer fromPreferences() {
		return new SelmeviaXformClasspathContainer(new File(SelmeviaXformPlugin.getDefault().getPreferenceStore()
				.getString(PreferencesConstants.SelmeviaXformLibLocation)));
	}

	public IClasspathEntry[] getClasspathEntries() {
		return entries;
	}

	public String getDescription() {
		return Messages.SelmeviaXformClasspathContainerPage_Title;
	}

	public int getKind() {
		return K_APPLICATION;
	}

	public IPath getPath() {
		return ID;
	}
}
