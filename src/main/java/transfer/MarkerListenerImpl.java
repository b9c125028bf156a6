/*
 * Handles markers sent during GridFTP transfers: restart markers are merged into a byte-range
 * list, and performance markers update FileTransferClient's static byte count and elapsed time as
 * well as the reporter's running byte total. Once performance markers outnumber restart markers by
 * more than 250, the gathered ranges are passed to the client through
 * FileTransferClient.resetMarker. Performance markers with a nonzero byte count need
 * FileTransferClient.Report to be set.
 */
package transfer;

import org.globus.ftp.ByteRangeList;
import org.globus.ftp.GridFTPRestartMarker;
import org.globus.ftp.Marker;
import org.globus.ftp.MarkerListener;
import org.globus.ftp.PerfMarker;
import org.globus.ftp.exception.PerfMarkerException;

public class MarkerListenerImpl implements MarkerListener
{
    //  range list to accumulate all restart markers.
    public ByteRangeList list;

	/**
	 * Byte count from the previous performance marker, so the reporter is given only the increase.
	 */
	private long lastBytes = 0;

	//to calculate elapsed transfer time.
	private double firstStamp;

	int restartMarkerCount = 0;
	int perfMarkerCount = 0;

    public MarkerListenerImpl() {
        //  create empty ByteRangeList
        list = new ByteRangeList();
    }


    //  callback method that gets called by the client
    //  when a marker has arrived
    public void markerArrived(Marker m) {
        if (m instanceof GridFTPRestartMarker){
        	restartMarkerCount++;
            restartMarkerArrived((GridFTPRestartMarker) m);
        }
        else if (m instanceof PerfMarker){
        	perfMarkerCount++;
        	perfMarkerArrived((PerfMarker) m);
    	}
        else {
            System.out.println("Received unsupported marker type.");
        }
    }

    private void restartMarkerArrived(GridFTPRestartMarker marker) {
        list.merge(marker.toVector());

		// A restart marker zeroes both counts, which starts the 250-marker window again.
		restartMarkerCount = 0;
		perfMarkerCount = 0;
    }

    /**
     * Called before each put so that ranges from an earlier file are dropped.
     */
    public void reset() {
        list = new ByteRangeList();
    }

    private void perfMarkerArrived(PerfMarker marker) {
        double timeStamp = marker.getTimeStamp();

        if (marker.hasStripeBytesTransferred()){
        	try {
        		long bytes = marker.getStripeBytesTransferred();

        		// A zero-byte marker sets the starting time; with stamps 100.0 and then 104.5,
        		// time becomes 4.5 seconds.
        		if (bytes == 0)
        			firstStamp = timeStamp;
        		else{
					FileTransferClient.bytesTransferred = bytes;
					FileTransferClient.time = timeStamp - firstStamp;

					FileTransferClient.Report.bytesTransferred += bytes - lastBytes;
        		}

        		lastBytes = bytes;

            } catch(PerfMarkerException e) {
                System.out.println(e.toString());
            }
        }

        //reset the restart marker when too many perf markers arrive without a restart marker.
  		if (perfMarkerCount - restartMarkerCount > 250) {

  			try{
			    restartMarkerCount = 0;
			    perfMarkerCount = 0;

				FileTransferClient.resetMarker(list)	;
			}
			catch (Exception e){
				e.printStackTrace();
				System.out.println("## MarkerListenerImpl: Marker Reset");
			}
		}
    }
}
