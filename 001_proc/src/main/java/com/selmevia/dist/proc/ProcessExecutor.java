/*
 * Rebuilds a processing pipeline from the file named by the first argument, runs it, then tears it
 * down. The file holds repeated records, each a UTF class name followed by that class's own data.
 * Each class is instantiated as an IFaucet that reads its data from the same stream, so every
 * readFrom must consume exactly its own record for the next readUTF to line up. Terminal sinks
 * from all faucets are started together, awaited, and then disposed.
 */
package com.selmevia.dist.proc;

import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ProcessExecutor {

	public static void main(String[] args) {
		try {
			if (args.length < 1) {
				System.out.println("No process stream has been specified.");
				return;
			}

			String sourceStream = args[0];
			List<ISink> sinkList = new ArrayList<ISink>();

			DataInputStream in = new DataInputStream(new FileInputStream(sourceStream));
			try {
				while (true) {
					String clazzName = null;

					try {
						// Reaching end of file here, at a record boundary, is the normal way out
						// of the loop.
						clazzName = in.readUTF();
					} catch (EOFException ex) {
						// We've hit the end
						break;
					}
					Class<?> clazz;
					try {
						clazz = Class.forName(clazzName);
					} catch (ClassNotFoundException ex) {
						throw new InstantiationException("Unable to load class: " + clazzName);
					}
		
					IFaucet faucet = (IFaucet) clazz.newInstance();
					faucet.readFrom(in);
					sinkList.addAll(faucet.getTerminalSinks());
				}
			} finally {
				in.close();
				File f = new File(sourceStream);
				// The source file is deleted even when reading fails, so each file feeds a single
				// run.
				f.delete();
			}

			// Enable the pipeline and wait for it to finish
			List<Future<?>> futures = new ArrayList<Future<?>>();
			for (ISink sink : sinkList) {
				futures.add(sink.consumeAsynchronously());
			}
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (ExecutionException ex) {
					// One failed sink is only printed, so the remaining futures are still awaited
					// and every sink still gets disposed.
					ex.printStackTrace();
				}
			}
			// Dispose of the pipeline elements.
			for (ISink sink : sinkList) {
				sink.dispose();
			}

			// Proactively shutdown the executors service
			ExecutorsHelper.getInstance().shutdown();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
