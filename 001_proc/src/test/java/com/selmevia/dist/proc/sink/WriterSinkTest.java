package com.selmevia.dist.proc.sink;

import static org.junit.Assert.assertEquals;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.pipeline.IdentityReaderToWriterPipelineItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A UTF-8 file read as characters, through the identity reader item, written by a WriterSink in
 * ISO-8859-1, run through ProcessExecutor.
 */
public class WriterSinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesTheCharactersInItsCharset() throws Exception {
		String text = "Gr\u00fc\u00dfe aus K\u00f6ln\n\u00e7a va, na\u00efve\n";
		File in = folder.newFile("in.txt");
		Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
		File out = new File(folder.getRoot(), "out.txt");
		ReaderFaucet faucet = new ReaderFaucet("in", in.getPath(), "UTF-8");
		IdentityReaderToWriterPipelineItem identity = new IdentityReaderToWriterPipelineItem("identity");
		faucet.hookupSink(identity);
		identity.hookupSink(new WriterSink("out", out.getPath(), "ISO-8859-1"));

		String log = ProcessStreams.run(folder.getRoot(), faucet);

		byte[] written = Files.readAllBytes(out.toPath());
		assertEquals(log, text.length(), written.length);
		assertEquals(log, text, new String(written, StandardCharsets.ISO_8859_1));
	}
}
