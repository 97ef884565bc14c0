package com.selmevia.dist.proc.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The container's entries for a library folder are that folder's jars. JavaCore.newLibraryEntry needs a
 * running workspace (OSGi), so this checks the files that the entries are made of.
 */
public class SelmeviaXformClasspathContainerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void entriesAreTheJarsOfTheFolder() throws Exception {
		File proc = folder.newFile("proc-1.0.0-SNAPSHOT.jar");
		File log4j = folder.newFile("log4j-1.2.17.jar");
		folder.newFile("README.txt");
		folder.newFolder("classes.jar");

		assertEquals(Arrays.asList(log4j, proc), SelmeviaXformClasspathContainer.jars(folder.getRoot()));
		// no folder set yet on the preference page
		assertTrue(SelmeviaXformClasspathContainer.jars(new File("")).isEmpty());
	}
}
