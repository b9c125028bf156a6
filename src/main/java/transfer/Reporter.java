package transfer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Maintain the status of each data transfer and 
 * generate a report periodically showing the past bandwidth usage
 * <p>
 * Usage: create an object of the Reporter class, then start the data transfer,
 * meanwhile the reporting service will be started. 
 * <p>
 * As files are transferred, continuously update the reporting service,
 * particularly the usage of network bandwidth will be updated.
 * When the data transfer is about to complete or some errors terminate the transfer,
 * stop the reporting service.
 * <p>
 * At any point of the data transfer process, it is possible to query the status
 * with or without createing a report.
 *  
 */

public class Reporter {

	private String theFile = ""; // report file name
	public Vector inputList = new Vector(); // the input files specified in the list
	public Vector transferred = new Vector(); // a list of transferred files.
	public Vector badFiles = new Vector(); // a list rejected files (e.g., zero size). 
	volatile int numInputFiles = 0; // the number of files specifed for transfer 
	volatile long bytesTransferred = 0; // the number of Bytes tranferred in this round
	Vector avgInput = new Vector(25);  // hourly number of input files specified
	Vector avgBandwidth = new Vector(25); // hourly network bandwith (KB/s)
	Timer timer = new Timer();
	ReportTask task = new ReportTask();
  
	public Reporter(String name) {
		theFile = name;
	}
	
	public void start() {
		Date date = Calendar.getInstance().getTime();
		writeln("\n" + date.toString() + ", Data Transfer System is started.");
		// The first report is written one hour after start, then once an hour. The Timer thread
		// runs ReportTask alongside the transfer threads.
		timer.schedule(task, 3600000, 3600000); // every hour
	}
	
	public void stop() {
		// The task and the Timer's own thread end here.
		task.cancel();
		timer.cancel();
		Date date = Calendar.getInstance().getTime();
		writeln(date.toString() + "\nData Transfer System is stopped.");	
	}
  
	public void writeln(String s){
		try {
		// Opens the report in append mode and closes it again on every line. Lines survive across
		// calls and across setName changes, at the cost of reopening the file each time.
		BufferedWriter out = new BufferedWriter(new FileWriter(theFile, true));
		out.write(s + "\n");
		out.flush();
		out.close();
		} 
		catch (IOException ie){ie.printStackTrace();}
	}

	public void setName(String name){
		theFile = name;
	}

	public void updateInputList(Vector fileList) {
		// add thread lock
		synchronized(inputList){
			inputList.addAll(fileList);
		}
		numInputFiles += fileList.size();	
	}

	public void updateTransferredList(String aFile) {
		transferred.add(aFile);
		inputList.remove(aFile);
	}

	public void updateBadFilelist(String badFile) {
		badFiles.add(badFile);
	}
  
  	/**
  	 * Averages the last interval hourly values in v.
  	 */
  	public String computeRate(int interval, Vector v, String prefix, String suffix) {
	  	String msg = prefix + " for the last " + Integer.toString(interval) + " hours";
	  	int size = v.size();
  		// Until at least interval hourly samples exist, no partial average is given; the message
  		// says it is not available instead.
  		if (interval <= size) {
  			double total = 0.0;
  			// Walks backwards from the newest entry, so the average covers the most recent
  			// interval hours. With size 5 and interval 3 it reads indexes 4, 3 and 2.
  			for (int i=size-1; i>size-1-interval; i--) {
  				// Every element must be a String that parses as a number; other element types fail
  				// the cast here.
  				String element = (String)v.get(i);
  				total += Double.parseDouble(element);
  			}
  			double rate = total/interval;
  			String s = Double.toString(rate);
  			msg += " = " + s + suffix;
  		}
  		else {
  			msg += " is not available.";
  		}
  		return msg;
  	}
  
	/**
	 * Prints the elements of v to the report file or to standard output.
	 */
	public void printList(Vector v, String prefix, boolean report) {
		// Takes a snapshot of the vector, so the loop does not see elements added or removed while
		// it prints.
		Object[] obj = v.toArray();
		if (report) {
			for (int i=0; i<obj.length; i++){
				String s = obj[i].toString();
				writeln(prefix + s);
			}
			writeln("------------------------------------------");
		}
		else {
			for (int i=0; i<obj.length; i++){
				String s = obj[i].toString();
				System.out.println(prefix + s);
			}
			System.out.println("------------------------------------------");
		}
	}
  
  public void query() {
	  	Date date = Calendar.getInstance().getTime();
	  	System.out.println("\n-------- " + date.toString() + " --------");
	  	
	  	// Any non-zero value in avgInput will suggest activity
		boolean hasValue = false;
		for (int i=0; i<avgInput.size(); i++) {
			String v = (String)avgInput.get(i);
			int count = Integer.parseInt(v);
			if (count > 0) {
				hasValue = true;
				break;
			}
		}

  		// 1) general information
		int size = inputList.size();
		if (size > 0){
			System.out.println("The input files in the list: (" + size + ")");
			printList(inputList, "    ", false);
		}
		else 
			System.out.println("The input files in the list: (none)");
		
		size = transferred.size();
		if (size > 0) {
			System.out.println("The files have been transferred: (" + size + ")");
			printList(transferred, "    ", false);
		}
		else 
			System.out.println("The files have been transferred: (none)");
		
  		// 2) bandwidth rate KB/s (past 1, 3, 6, 12, 24 hours)
		// Note that this is just an average, not an actual measured value!
		String prefix = "The average network bandwidth achieved";
		String s1 = prefix + " for the last hour = ";
		String s2 = "";
		if (hasValue){
			// This is safe from an empty vector only because hasValue is true just when avgInput
			// has an entry. avgBandwidth gains its entry in the same timer run, so both vectors
			// grow together.
			s2 = (String)avgBandwidth.lastElement();
			System.out.println(s1 + s2 + " KB/sec");
			s2 = computeRate(3, avgBandwidth, prefix, " KB/sec");
			System.out.println(s2);
			s2 = computeRate(6, avgBandwidth, prefix, " KB/sec");
			System.out.println(s2);
			s2 = computeRate(12, avgBandwidth, prefix, " KB/sec");
			System.out.println(s2);
			s2 = computeRate(24, avgBandwidth, prefix, " KB/sec");
			System.out.println(s2);
		}
		
  		// 3) average input rate (files/hour) for 1, 3, 6, 12, 24 hours
		prefix = "The average rate of input files specified";
		s1 = "The number of input files specified for the last hour = ";
		if (hasValue){
			s2 = (String)avgInput.lastElement();
			System.out.println(s1 + s2 + " Files/hour");
			s2 = computeRate(3, avgInput, prefix, " Files/hour");
			System.out.println(s2);
			s2 = computeRate(6, avgInput, prefix, " Files/hour");
			System.out.println(s2);
			s2 = computeRate(12, avgInput, prefix, " Files/hour");
			System.out.println(s2);
			s2 = computeRate(24, avgInput, prefix, " Files/hour");
			System.out.println(s2);
		}
		else {
			System.out.println("There is no activity during the last 24 hours.");
		}
  	}
  
  
	// a timer task that writes the hourly transfer status to the report file
	public class ReportTask extends TimerTask {

		public void run() {
			Date date = Calendar.getInstance().getTime();
			writeln("\n--------- " + date.toString() + " ---------");	
			// 1) general information
			int size = inputList.size();
			if (size > 0){
				writeln("Input files in the list: (" + size + ")");
				printList(inputList, "    ", true);
			}
			else {
				writeln("The input files in the list: (none)");
				writeln("------------------------------------------");
			}
			size = transferred.size();
			if (size > 0) {
				writeln("Files transferred in the last hour: (" + size + ")");
				printList(transferred, "    ", true);
			}
			else {
				writeln("File transferred in the last hour: (none)");
				writeln("------------------------------------------");
			}
			size = badFiles.size();
			if (size > 0){
				writeln("Bad files found in the last hour: (" + size + ")");
				printList(badFiles, "    ", true);
			}
			// 2) bandwidth rate KB/s (past 1, 3, 6, 12, 24 hours)
			// Note that this is just an average, not an actual measured value!
			double mb = FileTransferClient.MB;
			// Converts the hour's byte count to a per-second rate: bytes * 1000 / (3600 *
			// 1048576). For example, 3,774,873,600 bytes gives 3774873600000 / 3774873600 = 1000.
			// So the value written as "KB/sec" is scaled by 1000 from a MB-based divisor.
			double bw = ((double)bytesTransferred)*1000/(3600*mb);
			String prefix = "The average network bandwidth achieved";
			String s1 = prefix + " for the last hour = ";
			String s2 = Double.toString(bw);
			avgBandwidth.add(s2);
			// Trimming right after the append keeps at most 24 entries, matching the longest
			// average that computeRate is asked for.
			if (avgBandwidth.size() > 24){
				avgBandwidth.remove(0);
			}
			// Any non-zero value in avgBandwidth will suggest activity
			boolean hasValue = false;
			for (int i=0; i<avgBandwidth.size(); i++) {
				String v = (String)avgBandwidth.get(i);
				double count = Double.parseDouble(v);
				if (count > 0) {
					hasValue = true;
					break;
				}
			}
			if (hasValue){
				writeln(s1 + s2 + " KB/sec");
				s2 = computeRate(3, avgBandwidth, prefix, " KB/sec");
				writeln(s2);
				s2 = computeRate(6, avgBandwidth, prefix, " KB/sec");
				writeln(s2);
				s2 = computeRate(12, avgBandwidth, prefix, " KB/sec");
				writeln(s2);
				s2 = computeRate(24, avgBandwidth, prefix, " KB/sec");
				writeln(s2);
			}
			// 3) average input rate (files/hour) for 1, 3, 6, 12, 24 hours
			prefix = "The average rate of input files specified";
			s1 = "The number of input files specified for the last hour = ";
			s2 = Integer.toString(numInputFiles);
			avgInput.add(s2);
			// The history keeps at most 24 hourly entries, oldest first, so index size-1 is always
			// the most recent hour and the 24-hour average covers the whole window.
			if (avgInput.size() > 24){
				avgInput.remove(0);
			}
			hasValue = false;
			for (int i=0; i<avgInput.size(); i++){
				String v = (String)avgInput.get(i);
				int count = Integer.parseInt(v);
				if (count > 0) {
					hasValue = true;
					break;
				}
			}
			if (hasValue){
				writeln(s1 + s2 + " Files/hour");
				s2 = computeRate(3, avgInput, prefix, " Files/hour");
				writeln(s2);
				s2 = computeRate(6,avgInput, prefix, " Files/hour");
				writeln(s2);
				s2 = computeRate(12, avgInput, prefix, " Files/hour");
				writeln(s2);
				s2 = computeRate(24, avgInput, prefix, " Files/hour");
				writeln(s2);
			}
			else {
				writeln("There is no activity during the last 24 hours.");
			}
			
			// Reset statistical variables
			numInputFiles = 0;
			bytesTransferred = 0;
			transferred.removeAllElements(); 
			badFiles.removeAllElements();
		}
	}
  
  	public static void main(String [] args) {
  		Reporter r = new Reporter("/tmp/report-9-28");
  		r.inputList.add("input1.txt");
  		r.inputList.add("input2.txt");
  	
  		r.transferred.add("transf1.txt");
  		r.transferred.add("transf2.txt");
	  	r.avgBandwidth.add(Double.toString(10.0));
		r.avgBandwidth.add(Double.toString(10.0));
		r.bytesTransferred = 7000000000L;
  	
		r.avgInput.add(Integer.toString(10));
		r.avgInput.add(Integer.toString(20));
  
		r.numInputFiles = 100;

		r.task.run();
		System.exit(0);
  	}
}
