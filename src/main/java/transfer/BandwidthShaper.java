package transfer;

import java.io.RandomAccessFile;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BandwidthShaper
{
	String[] days = new String[] {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
	boolean isAll = false;
	boolean isWeekday = false;
	double currentBW = 0;
	Vector forToday = new Vector();
	Hashtable limits = new Hashtable();

	Timer timer = new Timer();
	public class FetchBandwidth extends TimerTask
	{
		public void run() 
		{	//get new bandwidth limit, and reschedule this task
			if (forToday.isEmpty())
				forToday = getEntries();

			// No entry for today: no limit until the day changes.
			if (forToday.isEmpty())
			{
				currentBW = 0;
				scheduleNext(untilEnd(rightNow(), "00:00:00"));
				return;
			}
			Entry e = (Entry)forToday.get(0);
			forToday.remove(0);

			long next = e.getDuration();

			Time now = rightNow();
			Time start = Time.valueOf(e.start);
			// The entry has not started yet, so the wait is stretched by the gap up to its start.
			if (now.compareTo(start) < 0)
			{//it's currently between the end of one entry and the start of 
				//this one
				next += (start.getTime()-now.getTime());
			}
			currentBW = e.bandwidth.doubleValue();

			System.out.println("****fetch next: "+next+" (ms)****");
			scheduleNext(next);
		}
	}

	public BandwidthShaper(String bFile)
	{
 		parse(bFile);
		// find the entry that covers the current time
		forToday = getEntries();
		Time now = rightNow();
		Entry ety;
		long next = 0;
		boolean found = false;
		// Entries are tried in file order. The first one covering now sets currentBW. If none
		// matches, currentBW is left at the last entry tried and next stays 0, so the task fires
		// at once.
		while ( (!found) && (!forToday.isEmpty()) )
		{
			ety = (Entry)forToday.get(0);
			forToday.remove(0);
			
			currentBW = ety.bandwidth.doubleValue();
			Time s = Time.valueOf(ety.start);
			Time e = Time.valueOf(ety.end);
			int diff = e.compareTo(s);

			if (diff == 0)
			{//all day
				if (now.compareTo(s) <= 0)
				{//now is before the start
					// The all-day entry starts later today. Its 24-hour window ends one day after
					// that start.
					next = s.getTime() - now.getTime()+86400000;
				}
				else
					next = untilEnd(now, ety.end);
				found = true;
			}
			else if (diff > 0)
			{
				if ((now.compareTo(s) >= 0) && (now.compareTo(e) < 0))
				{//now is in the range 
					next = e.getTime() - now.getTime();
					found = true;
				}

			}
			else if (diff < 0)
			{
				// The range wraps past midnight, for example 22:00:00-06:00:00. Only the part from
				// start to midnight is matched here, not the early-morning part.
				if (now.compareTo( s) >= 0)
				{//now is after the start but before midnight
					next = untilEnd(now, ety.end);
					found = true;
				}
			}

		}//while
		timer.schedule(new FetchBandwidth(), next);
	}

	public BandwidthShaper(double max)
	{//just a plain limit
		currentBW	 = max;
	}

	/**
	 * Example with now 23:00:00 and end 02:00:00: 3600000 plus 7200000 gives 10800000 ms.
	 */
	private long untilEnd(Time rightNow, String end)
	{//until end of the day, plus the time from midnight to end
		long time = Time.valueOf("23:59:60").getTime()-rightNow.getTime();
		time += Time.valueOf(end).getTime()-Time.valueOf("0:0:0").getTime();
		return time;
	}

	private void printEntries()
 	{
		String s;
		Vector v;
		Enumeration e = limits.keys();
		while (e.hasMoreElements())
		{
 			s = (String)e.nextElement();
			System.out.println("---> "+s+" <---");
			v = (Vector)limits.get(s);
			for (int i=0; i<v.size(); i++)
			{
				Entry ety = (Entry)v.get(i);
				System.out.println(ety.start+"-"+ety.end+"   "+ety.bandwidth.toString());
			}
		}
	}

	public long calculateDelay(long blocks, double timeUsed) //the last input
    {
        //timeUsed unit is second; we calculate the next EndBlock based on
        //the currently assigned bandwidth and the last input
        //return: delay time in millisecond
 
        double delay = 0.0;
        double b, p;
        if (timeUsed > 0.0) 
        {
            // The rate is measured in MB/s with 1 MB = 1048576 bytes. 3000000 over 2.0 s is about
            // 1.43 MB/s.
            b = blocks/(timeUsed*FileTransferClient.MB);//in MB/sec
            p = currentBW/b;
            // A delay is added only when the limit is below the measured rate. With p = 0.5 and
            // timeUsed = 2, delay = (1-0.5)*2/0.5*1000 = 2000 ms, which halves the average rate.
            if ((p>0.0) && (p<1.0))
                delay = (1.0-p)*timeUsed/p*1e3;
        }

         Date date = Calendar.getInstance().getTime();
         System.out.println(date.toString()+"   "+currentBW+" MB/sec");

 
        return (long)delay;
    }

   private boolean checkDay(String aDay)
	 {
			day = "";
			boolean isGood = false;
			if ( aDay.equalsIgnoreCase("All") )
			{
					isGood = true;
					// These flags are never reset, so after a single All line map always returns
					// "All", whatever days were parsed.
					isAll = true;
					day = "All";
			}
			else if ( aDay.equalsIgnoreCase("Weekday") )
			{
					isGood = true;
					isWeekday = true;
					day = "Weekday";
			}
			else if ( aDay.equalsIgnoreCase("Weekend") )
			{
					isGood = true;
					isWeekday = true;
					day = "Weekend";
			}
			else
			{
					for (int i=0; i<days.length; i++)
					{
							day = days[i];
							if (day.equalsIgnoreCase(aDay))
							{
									isGood = true;
									break;
							}
					}
			}
			
			return isGood;
   }

	String start = "";
	String end = "";
	String day = "";

	private boolean checkRange(String range)
  {
     	start = "";
      end = "";


			String[] splited = range.split("-");
			start = splited[0];
			if (splited.length > 1)
				end = splited[1];
		
			if (!start.equals("") && !end.equals(""))
				return true;
			else
				return false;
				
	}
	private void sendError(String file, String line, String msg)
	{
		System.out.println ("An Error was Found in this line of file ("+file+"): "+line);
		System.out.println(msg);
		// Any malformed line ends the whole process.
		System.exit(1);

	}

	public void parse(String bFile)
	{
		//day  time range  bandwidth 
		// #starts a comment line
		// allowed days: "Sun", "Mon", "Tue", "Wed","Thu","Fri","Sat"
		//               "Weekend", "Weekday", "All"
		//time in this 24hours format

			try
			{
				RandomAccessFile file = new RandomAccessFile(bFile, "r");
				String line = "";
				while (line != null)
				{
					line = file.readLine();
					// Blank lines are skipped like comments; any other line must have three
					// whitespace-separated tokens.
					if ( line != null && !line.startsWith("#") && line.trim().length() > 0)
					{
						StringTokenizer st = new StringTokenizer(line);
							if (st.countTokens() < 3)
								this.sendError(bFile, line, "A line needs a day, a time range and a bandwidth.");
							String dayToken = st.nextToken();
							String range = st.nextToken();
							String bw = st.nextToken();

							if ( dayToken != null && !checkDay(dayToken) )
							{
								this.sendError(bFile, line, "The value of the day is not correct.");
							}

							if ( (range != null) && (!checkRange(range)) )
							{ 
								this.sendError(bFile, line, "The time range is not correct.");
							}
							if (bw != null)
							{
								try
								{
									Double.valueOf(bw);
								} catch (NumberFormatException nfe) {
									System.out.println(nfe.toString());
									this.sendError(bFile, line, "The value of bandwidth is not correct.");
								}
							}

						// The line is Ok so far
							Entry e = new Entry(start, end, bw);
							// Entries are grouped by day key in file order. That order is the
							// order the scheduler walks.
							if (limits.containsKey(day))
							{
								Vector v = (Vector)limits.get(day);
								v.add(e);
							}
							else
							{
								Vector v = new Vector();
								v.add(e);
								limits.put(day, v);
							}

					}
				}
				file.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private String map(String today) //map today's name to the key used in limits
	{
		if (isAll)
			return "All";
		if (isWeekday)
		{
			if (today.equals("Sun") || today.equals("Sat"))
				return "Weekend";
			return "Weekday";
		}
		return today;	
	}

	public Vector getEntries()
	{
		Date date = Calendar.getInstance().getTime();

		Vector v;
		// This takes the English three-letter day prefix from Date.toString, which matches the
		// days array.
		String today = date.toString().substring(0,3);

		String key = map(today);

		v = (Vector)limits.get(key);
		if (v == null)
			return new Vector();
		// A clone is returned so that removing entries from the result leaves limits unchanged.
		return (Vector)v.clone();
	}


	public Time rightNow()
	{
			Calendar rightNow = Calendar.getInstance();
			int h, m, s, am_pm;
			String t;
			h = rightNow.get(Calendar.HOUR);
			m = rightNow.get(Calendar.MINUTE);
			s = rightNow.get(Calendar.SECOND);
			am_pm = rightNow.get(Calendar.AM_PM);
			// HOUR runs from 0 to 11, so adding 12 for PM gives a 24-hour value from 0 to 23.
			if (am_pm == Calendar.PM)
				h = h+12;
			t = Integer.toString(h)+":"+Integer.toString(m)+":"+Integer.toString(s);
			return Time.valueOf(t);
	}

	private void scheduleNext(long delay)
	{
			timer.schedule(new FetchBandwidth(), delay);
	}


	public class Entry
	{
		public String start;//hh:mm:ss
		public String end;
		public Double bandwidth;
		public Entry(String s, String e, String bw)
		{
			start = s;
			end = e;
			bandwidth = Double.valueOf(bw);
		}

		public long getDuration()
		{
			long d = 0;
			Time s = Time.valueOf(start);
			Time e = Time.valueOf(end);
			int diff = s.compareTo(e); 

			if (diff < 0)
	 		{
				d = e.getTime()-s.getTime(); 
			}
			else if (diff == 0)
			{//in case start=end, it means the entire day

			d = 86400000;
			}
			else //diff > 0
			{
				// When the range wraps midnight, the duration is start-to-midnight plus
				// midnight-to-end.
				d = Time.valueOf("23:59:60").getTime()- 
				s.getTime();
				d += e.getTime()-
						Time.valueOf("00:00:00").getTime();

			}

			return d;
		}
	}

	public static void main(String[] args)
	{
		BandwidthShaper bs = new BandwidthShaper("/home/shared/jdoe/b1.txt");

		long x = bs.calculateDelay(3000000, 2.0);
		System.out.println("Wait = "+x+" millisec");
		System.exit(0);
	
	}

}
