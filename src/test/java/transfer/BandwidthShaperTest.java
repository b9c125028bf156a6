/*
 * Tests the bandwidth schedule. A temporary config with a limit that ends seconds from now checks
 * that the shaper takes the entry in force and moves to the next one at its end. Main is run in
 * its own JVM against a good config and against malformed ones at a fixed path. A config with no
 * entry for today must give no delay.
 */
package transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Time;
import java.util.Date;

import org.junit.Assume;
import org.junit.Test;

public class BandwidthShaperTest {

	@Test
	public void takesLimitInForceNowAndSwitchesAtItsEnd() throws Exception
	{
		BandwidthShaper probe = new BandwidthShaper(1);
		Time now = probe.rightNow();
		Time end = new Time(now.getTime() + 3000);
		// Time.toString gives hh:mm:ss, so the string comparison shows whether adding 3 s wrapped
		// past midnight; in that case the test is skipped, not failed.
		Assume.assumeTrue(end.toString().compareTo(now.toString()) > 0);	// not across midnight
		// Date.toString starts with the three-letter weekday, the form the config's day field
		// uses. The other day's line must be ignored.
		String today = new Date().toString().substring(0, 3);
		String other = today.equals("Mon") ? "Tue" : "Mon";
		File conf = File.createTempFile("bandwidth", ".conf");
		// The config holds a comment, a line for another day, a blank line, then today's 1 MB/s
		// until end and 4 MB/s from end onward.
		Files.write(conf.toPath(), ("# MB/s\n" + other + " 00:00:00-00:00:00 9\n\n"
				+ today + " " + now + "-" + end + " 1\n"
				+ today + " " + end + "-" + end + " 4\n").getBytes());

		BandwidthShaper bs = new BandwidthShaper(conf.getPath());
		assertEquals(1.0, bs.currentBW, 0);
		// 3,000,000 bytes in 2 s is 1.43 MB/s: the pause brings it down to 1 MB/s.
		assertEquals(861, bs.calculateDelay(3000000, 2.0));

		// Five seconds passes the end of the first range by about two, so the shaper must have
		// switched to 4 MB/s without any call from the test.
		Thread.sleep(5000);
		assertEquals(4.0, bs.currentBW, 0);
		// At 4 MB/s the 1.43 MB/s achieved is already under the limit, so no pause is added.
		assertEquals(0, bs.calculateDelay(3000000, 2.0));
	}

	@Test
	public void mainPrintsWaitAndEndsOnMalformedLine() throws Exception
	{
		File conf = new File("/home/shared/jdoe/b1.txt");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), "# all day\nAll 00:00:00-00:00:00 1\n".getBytes());
		// With a valid all-day 1 MB/s config, main must print the wait it computed and exit with
		// status 0.
		assertTrue(RunMain.run("transfer.BandwidthShaper").contains("Wait = 861 millisec"));

		Files.write(conf.toPath(), "All 08:00:00 5\nAll 00:00:00-00:00:00 1\n".getBytes());
		// A range without a dash must make main exit with status 1. It prints the file path, the
		// bad line and the reason, and stops before computing any wait.
		String out = RunMain.run("transfer.BandwidthShaper", 1);
		assertTrue(out, out.contains("(/home/shared/jdoe/b1.txt): All 08:00:00 5\nThe time range is not correct."));
		assertTrue(out, !out.contains("Wait"));

		// The leading blank line is skipped. A line with only two fields is rejected with its own
		// message.
		Files.write(conf.toPath(), "\nAll 10\nAll 00:00:00-00:00:00 1\n".getBytes());
		out = RunMain.run("transfer.BandwidthShaper", 1);
		assertTrue(out, out.contains("(/home/shared/jdoe/b1.txt): All 10\nA line needs a day, a time range and a bandwidth."));
	}

	@Test
	public void noLimitOnDayWithoutEntry() throws Exception
	{
		String today = new Date().toString().substring(0, 3);
		File conf = File.createTempFile("bandwidth", ".conf");
		// The only entry is for another day, so no limit applies today and the delay is 0.
		Files.write(conf.toPath(), ((today.equals("Mon") ? "Tue" : "Mon") + " 00:00:00-00:00:00 1\n").getBytes());
		assertEquals(0, new BandwidthShaper(conf.getPath()).calculateDelay(3000000, 2.0));
	}
}
