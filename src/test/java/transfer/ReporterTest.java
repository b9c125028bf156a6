/*
 * Tests the report file. start writes a timestamped line, each run of the hourly task writes the
 * lists and the averages, and stop closes the file. Main is run in its own JVM and its sample
 * report at a fixed path is checked.
 */
package transfer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ReporterTest {

	@Test
	public void reportFileHoldsStartHourlyStatusAndStop() throws Exception
	{
		File file = File.createTempFile("report", ".txt");
		Reporter r = new Reporter(file.getPath());
		r.start();
		// Three inputs: one is transferred and one is bad. The input list must drop only the
		// transferred file, leaving b and c.
		r.updateInputList(new Vector(Arrays.asList("/in/a", "/in/b", "/in/c")));
		r.updateTransferredList("/in/a");
		r.updateBadFilelist("/in/c");
		// The byte count is set directly. For this count the test expects 1000.0 KB/sec over the
		// hour and a third of that over three hours.
		r.bytesTransferred = 3774873600L;
		// Each run of the task stands for one hour. The 3-hour averages only become available
		// after the third run.
		r.task.run();
		r.task.run();
		r.task.run();
		r.stop();

		String s = new String(Files.readAllBytes(file.toPath()));
		// The report opens with a newline, then the timestamped start line.
		assertTrue(s, s.matches("(?s)\n[^\n]*, Data Transfer System is started\\.\n.*"));
		assertTrue(s, s.contains("Input files in the list: (2)\n    /in/b\n    /in/c\n"));
		assertTrue(s, s.contains("Files transferred in the last hour: (1)\n    /in/a\n"));
		assertTrue(s, s.contains("Bad files found in the last hour: (1)\n    /in/c\n"));
		assertTrue(s, s.contains("The average network bandwidth achieved for the last hour = 1000.0 KB/sec\n"
				+ "The average network bandwidth achieved for the last 3 hours is not available."));
		// Three inputs in one hour; over three hours that gives 3 / 3 = 1.0 per hour.
		assertTrue(s, s.contains("The number of input files specified for the last hour = 3 Files/hour"));
		// the third hour has no transfer, but the first one keeps the 3-hour averages going
		assertTrue(s, s.contains("The average network bandwidth achieved for the last 3 hours = 333.3333333333333 KB/sec"));
		assertTrue(s, s.contains("The average rate of input files specified for the last 3 hours = 1.0 Files/hour"));
		assertTrue(s, s.endsWith("\nData Transfer System is stopped.\n"));
	}

	@Test
	public void mainWritesSampleReportAndEnds() throws Exception
	{
		// Main writes to this fixed path. Deleting the file first makes the read show only this
		// run's output.
		File file = new File("/tmp/report-9-28");
		file.delete();
		RunMain.run("transfer.Reporter");
		String s = new String(Files.readAllBytes(file.toPath()));
		assertTrue(s, s.contains("Input files in the list: (2)\n    input1.txt\n    input2.txt\n"));
		assertTrue(s, s.contains("The average rate of input files specified for the last 3 hours = 43.333333333333336 Files/hour"));
		assertTrue(s, s.contains("The average network bandwidth achieved for the last 6 hours is not available."));
	}
}
