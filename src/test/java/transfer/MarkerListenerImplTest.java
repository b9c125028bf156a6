/*
 * Feeds restart and performance markers to the listener by hand and checks the static totals on
 * the client and the report. initTransfer first sets up the static client, whose last reply shows
 * whether the listener sent a restart command.
 */
package transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import org.globus.ftp.GridFTPRestartMarker;
import org.globus.ftp.PerfMarker;
import org.junit.Test;

public class MarkerListenerImplTest {
	static final String NL = System.getProperty("line.separator");

	static PerfMarker perf(double stamp, long bytes)
	{
		// Builds the text of a single-stripe performance marker with the platform's line
		// separator.
		return new PerfMarker("Perf Marker" + NL + " Timestamp: " + stamp + NL + " Stripe Index: 0" + NL
				+ " Stripe Bytes Transferred: " + bytes + NL + " Total Stripe Count: 1" + NL + "112 End.");
	}

	@Test
	public void markersFeedTotalsAndResetRestartMarker() throws Exception
	{
		new FileTransferClient("transfer-server.example").initTransfer();
		FileTransferClient.Report = new Reporter(File.createTempFile("report", ".txt").getPath());
		MarkerListenerImpl m = new MarkerListenerImpl();

		m.markerArrived(new GridFTPRestartMarker("Range Marker 0-1000"));
		m.markerArrived(new GridFTPRestartMarker("Range Marker 1000-3000"));
		// The adjacent ranges 0-1000 and 1000-3000 merge into one.
		assertEquals("0-3000", m.list.toFtpCmdArgument());

		m.markerArrived(perf(100.0, 0));
		m.markerArrived(perf(102.5, 4000));
		m.markerArrived(perf(103.0, 6000));
		// Bytes come from the latest marker, 6000. Time is the latest stamp minus the first: 103.0
		// - 100.0 = 3.0 s.
		assertEquals(6000, FileTransferClient.bytesTransferred);
		assertEquals(3.0, FileTransferClient.time, 1e-6);
		assertEquals(6000, FileTransferClient.Report.bytesTransferred);

		// 250 performance markers with no restart marker leave the client alone; the next resets it
		for (int i = 3; i < 250; i++)
			m.markerArrived(perf(104.0, 6000));
		// 350 is the FTP reply to a restart (REST) command, so the reply code shows whether the
		// listener sent one.
		assertNotEquals(350, FileTransferClient.client.getLastReply().getCode());
		m.markerArrived(perf(104.0, 6000));
		assertEquals(350, FileTransferClient.client.getLastReply().getCode());
		// The count goes back to 0 after the reset, and the report keeps 6000 with nothing added
		// twice.
		assertEquals(0, m.perfMarkerCount);
		assertEquals(6000, FileTransferClient.Report.bytesTransferred);
	}
}
