package com.selmevia.dist.proc;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.jgroups.util.Streamable;

/**
 * Test helper: writes a process stream file the way the designer's Process.saveExecutionSetUpToStream
 * does (per faucet: writeUTF of its class name, then its writeTo) and runs it through ProcessExecutor
 * in a JVM of its own, as the README's command does. Returns what that JVM printed; fails when it
 * does not end within a minute.
 */
public class ProcessStreams {

	public static String run(File dir, Streamable... faucets) throws IOException, InterruptedException {
		File stream = File.createTempFile("process", ".stream", dir);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(stream));
		for (Streamable faucet : faucets) {
			out.writeUTF(faucet.getClass().getName());
			faucet.writeTo(out);
		}
		out.close();
		File log = new File(dir, stream.getName() + ".log");
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djgroups.bind_addr=127.0.0.1", "-Djava.net.preferIPv4Stack=true",
				"-cp", System.getProperty("java.class.path"), ProcessExecutor.class.getName(), stream.getPath())
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		if (!java.waitFor(60, TimeUnit.SECONDS)) {
			java.destroyForcibly();
			throw new AssertionError("ProcessExecutor did not end");
		}
		return new String(Files.readAllBytes(log.toPath()));
	}
}
