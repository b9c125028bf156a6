/*
 * Tests the GridFTP client, whose destination paths are local directories. The cases cover batch
 * sending with a missing entry, cleanup after a failed credential setup, paced chunked sending
 * with a second list queued, and recovery after a failed upload. Each test that sends connects
 * through initTransfer first. The report is a static field shared by all clients.
 */
package transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the local GridFTP server, whose side of the transfer is this machine's file system.
 */
public class FileTransferClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] write(File f, int size) throws Exception
	{
		byte[] b = new byte[size];
		// Seeding with the size makes the content repeatable for each size. Parent directories are
		// created so nested names such as o/d.txt work.
		new Random(size).nextBytes(b);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return b;
	}

	static Vector list(String... names)
	{
		// Builds a raw Vector, the list type that update and jniUpdate take.
		return new Vector(Arrays.asList(names));
	}

	@Before
	public void noReport()
	{
		// the report is shared by all clients: each test starts its own
		FileTransferClient.Report = null;
	}

	FileTransferClient connect() throws Exception
	{
		FileTransferClient c = new FileTransferClient("transfer-server.example");
		c.initTransfer();
		return c;
	}

	@Test(timeout = 120000)
	public void sendsBatchIntoNewDirectoriesAndSkipsMissingFile() throws Exception
	{
		String src = tmp.newFolder("in").getPath() + "/";
		String des = tmp.newFolder("out").getPath() + "/";
		byte[] a = write(new File(src + "a.dat"), 45);
		byte[] d = write(new File(src + "o/d.txt"), 1000000);
		String report = tmp.getRoot() + "/report.txt";

		FileTransferClient c = connect();
		// The fifth parameter is the limit in MB/s, as the chunked test's 2 MB/s shows. The list
		// mixes a bare name, a full path and a missing file. Only the two existing files, as full
		// paths and in list order, may come back.
		Vector sent = c.jniUpdate(new String[]{src, des, report, "", "50"}, list("a.dat", src + "o/d.txt", "gone.dat"));

		assertEquals(list(src + "a.dat", src + "o/d.txt"), sent);
		assertArrayEquals(a, Files.readAllBytes(new File(des + "a.dat").toPath()));
		assertArrayEquals(d, Files.readAllBytes(new File(des + "o/d.txt").toPath()));
		// The upload goes to a name ending in .write and must be renamed when done, leaving no
		// such file.
		assertFalse(new File(des + "o/d.txt.write").exists());
		assertEquals(list(src + "gone.dat"), FileTransferClient.Report.badFiles);
		assertEquals(sent, FileTransferClient.Report.transferred);
		assertTrue(new String(Files.readAllBytes(new File(report).toPath())).contains("Data Transfer System is started."));
		// A second stop must not throw.
		c.stop();
		c.stop();
	}

	@Test
	public void setupFailureLeavesNoUnzippedProxy() throws Exception
	{
		File gz = tmp.newFile("proxy.gz");
		// The gzip holds bytes that are not a credential, so initTransfer must fail. Afterwards
		// the unzipped copy at tmpCert must no longer exist.
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
		out.write("not a credential".getBytes());
		out.close();
		FileTransferClient c = new FileTransferClient("transfer-server.example");
		c.setProxyCert(gz.getPath());
		try {
			c.initTransfer();
			fail();
		} catch (Exception e) { }
		assertFalse(new File(c.tmpCert).exists());
	}

	@Test(timeout = 120000)
	public void sendsLargeFileInChunksUnderLimitThenWaitingList() throws Exception
	{
		String src = tmp.newFolder("in").getPath() + "/";
		String des = tmp.newFolder("out").getPath() + "/";
		// Just over 10 MB, so the file is sent in chunks paced at 2 MB/s.
		byte[] big = write(new File(src + "big.dat"), 10 * FileTransferClient.MB + 1);
		byte[] next = write(new File(src + "next.dat"), 100);
		String[] params = {src, des, tmp.getRoot() + "/report.txt", "", "2"};
		FileTransferClient c = connect();

		long start = System.currentTimeMillis();
		// update returns while the file is still being sent. The second list, given during that
		// time, must be sent after the first.
		c.update(params, list("big.dat"));
		assertTrue(c.isBusy());
		c.update(params, list("next.dat"));
		while (c.isBusy())
			Thread.sleep(100);

		// 10 MB at 2 MB/s take at least 5 s
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertArrayEquals(big, Files.readAllBytes(new File(des + "big.dat").toPath()));
		assertArrayEquals(next, Files.readAllBytes(new File(des + "next.dat").toPath()));
	}

	@Test(timeout = 120000)
	public void reconnectsAfterFailedSendAndSendsAgain() throws Exception
	{
		String src = tmp.newFolder("in").getPath() + "/";
		String des = tmp.newFolder("out").getPath() + "/";
		byte[] r = write(new File(src + "r.dat"), 2000);
		// the upload's name on the server is taken by a directory until the client has failed
		final File blocker = new File(des + "r.dat.write");
		// A directory under the upload's temporary name makes the first attempt fail. The thread
		// removes it after 5 s so that a later attempt can succeed.
		blocker.mkdir();
		new Thread() {
			public void run()
			{
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) { }
				blocker.delete();
			}
		}.start();

		long start = System.currentTimeMillis();
		Vector sent = connect().jniUpdate(new String[]{src, des, tmp.getRoot() + "/report.txt", "", "50"}, list("r.dat"));

		// At least 30 s must pass, so the resend is only expected after a pause of that length,
		// followed by reconnecting.
		assertTrue(System.currentTimeMillis() - start >= 30000);
		assertEquals(list(src + "r.dat"), sent);
		assertArrayEquals(r, Files.readAllBytes(new File(des + "r.dat").toPath()));
	}
}
