/*
 * Checks that a ReaderFaucet keeps working after a process stream round trip. It builds a faucet
 * with a null charset and hooks it to a UTF-8 writer sink. It serialises the faucet with writeTo,
 * rebuilds a fresh one with readFrom, and reads the file through the copy's character source.
 */
package com.selmevia.dist.proc.faucet;

import static org.junit.Assert.assertEquals;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.sink.WriterSink;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file faucet written by writeTo and read back by readFrom, as a process stream carries it.
 */
public class ReaderFaucetTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void faucetWithPlatformCharsetSurvivesStreaming() throws Exception {
		File in = folder.newFile("in.txt");
		// The bytes are plain ASCII, so the text reads back as "line" in any ASCII-compatible
		// charset the copy ends up using.
		Files.write(in.toPath(), "line".getBytes(StandardCharsets.US_ASCII));
		ReaderFaucet faucet = new ReaderFaucet("in", in.getPath(), null);
		faucet.hookupSink(new WriterSink("out", new File(folder.getRoot(), "out.txt").getPath(), "UTF-8"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		faucet.writeTo(new DataOutputStream(bytes));

		ReaderFaucet copy = new ReaderFaucet();
		copy.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		// readLine strips no content here: the file has no line end, so the whole file comes back.
		assertEquals("line", ((BufferedReader) copy.getSource(ContentType.CharStream)).readLine());
		copy.dispose();
	}
}
