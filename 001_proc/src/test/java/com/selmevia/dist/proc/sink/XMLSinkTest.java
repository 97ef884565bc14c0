package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.faucet.XMLFaucet;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An XMLSink used outside a ProcessExecutor run.
 */
public class XMLSinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** As after a run whose consume never opened the output file. */
	@Test
	public void aFileSinkCanBeDisposedBeforeItsConsume() throws Exception {
		XMLSink sink = new XMLSink("out", new File(folder.getRoot(), "out.xml").getPath());
		new XMLFaucet("in", new File(folder.getRoot(), "in.xml").getPath()).hookupSink(sink);

		sink.dispose();
	}
}
