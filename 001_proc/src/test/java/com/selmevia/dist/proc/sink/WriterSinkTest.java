/*
 * Tests WriterSink in three ways: a run that re-encodes UTF-8 text as ISO-8859-1, the failure of
 * consumeAsynchronously when its faucet's file is missing, and a writeTo/readFrom round trip of a
 * WriterSink and a WriterMuxSink whose charset is null.
 */
package com.selmevia.dist.proc.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.pipeline.IdentityReaderToWriterPipelineItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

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
		// Every character lies in ISO-8859-1, so each becomes one byte. For example, "Grüße" is 5
		// characters, 7 bytes in UTF-8 and 5 bytes in ISO-8859-1.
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
		// Equal lengths show the characters were re-encoded rather than copied as UTF-8 bytes. The
		// run log serves as the assertion message.
		assertEquals(log, text.length(), written.length);
		assertEquals(log, text, new String(written, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void aFailedAsynchronousConsumeFailsItsFuture() throws Exception {
		ReaderFaucet faucet = new ReaderFaucet("in", new File(folder.getRoot(), "missing.txt").getPath(), "UTF-8");
		WriterSink sink = new WriterSink("out", new File(folder.getRoot(), "out.txt").getPath(), "UTF-8");
		faucet.hookupSink(sink);

		// get wraps the failure of the background consume in an ExecutionException, whose cause is
		// the sink's own exception.
		ExecutionException e = assertThrows(ExecutionException.class, () -> sink.consumeAsynchronously().get());
		assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof XformationException);
	}

	@Test
	public void sinksWithoutACharsetCanBeStreamed() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Both sinks are written to one stream and read back in the same order, so each readFrom
		// must take exactly the bytes its writeTo wrote. The path checked on b shows that the two
		// stayed aligned.
		new WriterSink("a", "a.txt", null).writeTo(out);
		new WriterMuxSink("b", "b.txt", null).writeTo(out);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		WriterSink a = new WriterSink();
		a.readFrom(in);
		WriterMuxSink b = new WriterMuxSink();
		b.readFrom(in);
		assertNull(a.outputCharset);
		assertNull(b.outputCharset);
		assertEquals("b.txt", b.path);
	}
}
