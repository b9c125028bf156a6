/*
 * Follows the Submit and Show Report paths. The test writes files and a list at the form's default
 * paths, then calls update and polls until the client is idle. It compares the server-side copies
 * and captures what getStatus prints to standard output.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Submit and Show Report as the window's buttons call them, with the form's default fields: the
 * list /tmp/files.list of files under /tmp/test/, sent to /scr2/transfer-server/data/ on the local
 * GridFTP server, paced by /tmp/bandwidth.conf.
 */
public class DataTransferUITest {

	static byte[] write(String name, int size) throws Exception
	{
		byte[] b = new byte[size];
		// The seed is the size, so the content is repeatable. The old server-side copy is deleted
		// so the comparisons reflect this run.
		new Random(size).nextBytes(b);
		File f = new File("/tmp/test/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		Files.deleteIfExists(new File("/scr2/transfer-server/data/" + name).toPath());
		return b;
	}

	@Test(timeout = 120000)
	public void submitSendsListedFilesAndShowReportPrintsStatus() throws Exception
	{
		byte[] one = write("one.txt", 45);
		byte[] two = write("sub/two.dat", 1000000);
		new File("/tmp/test/dir").mkdirs();
		// The list names two files and a directory. Only the two files may appear as transferred.
		Files.write(new File("/tmp/files.list").toPath(), Arrays.asList("one.txt", "sub/two.dat", "dir"));
		// An all-day limit of 50 MB/s, high enough that pacing adds little time.
		Files.write(new File("/tmp/bandwidth.conf").toPath(), Arrays.asList("# all day", "All 00:00:00-00:00:00 50"));

		DataTransferUI ui = new DataTransferUI();
		ui.update();
		// update returns before sending ends, so the test polls isBusy.
		while (ui.client.isBusy())
			Thread.sleep(100);

		assertArrayEquals(one, Files.readAllBytes(new File("/scr2/transfer-server/data/one.txt").toPath()));
		assertArrayEquals(two, Files.readAllBytes(new File("/scr2/transfer-server/data/sub/two.dat").toPath()));

		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			assertTrue(ui.client.getStatus());
		} finally {
			System.setOut(stdout);
		}
		String s = out.toString();
		// Once every send is done, the input list is empty and both full paths are in the
		// transferred list.
		assertTrue(s, s.contains("The input files in the list: (none)\n"
				+ "The files have been transferred: (2)\n    /tmp/test/one.txt\n    /tmp/test/sub/two.dat\n"));
		assertTrue(s, s.contains("There is no activity during the last 24 hours."));
	}
}
