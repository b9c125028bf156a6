/*
 * Runs the native-host agent from start to finish, then checks its echo method. The first test
 * puts source files, a name list and a clean log at the fixed paths the agent's main reads. It
 * runs main in its own JVM, then checks the log, the server-side copies and the report's last
 * line. The second test captures standard output while the agent's test method prints its
 * arguments.
 */
package jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

import transfer.RunMain;

public class TransferAgentTest {

	/**
	 * The native host's part, with the list, files and gzipped proxy at the paths main names.
	 */
	@Test
	public void mainSendsBatchesLogsThemAndStops() throws Exception
	{
		List<String> names = Arrays.asList("t1.dat", "t2.dat", "t3.dat", "t4.dat");
		List<String> paths = new ArrayList<String>();
		new File("/opt/visbrick").mkdirs();
		for (String n : names) {
			// Each name gets 3000 random bytes. Any server-side copy left from an earlier run is
			// deleted first, so the byte comparison below can only pass on a copy made by this
			// run.
			byte[] b = new byte[3000];
			new Random().nextBytes(b);
			Files.write(new File("/opt/visbrick/" + n).toPath(), b);
			Files.deleteIfExists(new File("/scr1/transfer-server/incoming/visbrick/" + n).toPath());
			paths.add("/opt/visbrick/" + n);
		}
		// The list holds bare names, one per line. The log is deleted so that afterwards it holds
		// only this run's entries.
		Files.write(new File("/home/jdoe/files").toPath(), names);
		new File("/tmp/transfer.log").delete();

		RunMain.run("jni.TransferAgent");

		// The log must hold the full source paths, in the order the names were listed.
		assertEquals(paths, Files.readAllLines(new File("/tmp/transfer.log").toPath()));
		for (String n : names)
			assertArrayEquals(Files.readAllBytes(new File("/opt/visbrick/" + n).toPath()),
					Files.readAllBytes(new File("/scr1/transfer-server/incoming/visbrick/" + n).toPath()));
		assertTrue(new String(Files.readAllBytes(new File("/tmp/bgftp_report").toPath())).endsWith("\nData Transfer System is stopped.\n"));
	}

	@Test
	public void testPrintsWhatItWasHanded()
	{
		// Standard output is swapped for a buffer and put back in finally, so later tests print
		// normally even if the call throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			new TransferAgent(new String[]{"host", "proxy"}).test(new String[]{"x"}, new Vector(Arrays.asList("a", "b")));
		} finally {
			System.setOut(stdout);
		}
		assertEquals("String Array's value 0 = x\nTEST TEST TEST - Vector's value = a\nTEST TEST TEST - Vector's value = b\n", out.toString());
	}
}
