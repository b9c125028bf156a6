/*
 * TransferAgent hands batches of file names to a FileTransferClient and returns whatever the
 * client's jniUpdate call gives back. The constructor takes the host and proxy certificate, and
 * setParams fills the five-slot input array that update forwards. setParams must run before the
 * first update, or the array still holds nulls. update builds and initializes one client on first
 * use and reuses it afterwards. main reads a file list, sends it in batches of three and appends
 * each returned name to a log.
 */
package jni;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.globus.ftp.exception.ServerException;

import transfer.FileTransferClient;

public class TransferAgent
{

    FileTransferClient client = null;
    String host = "";
    String srcDir = "";
    String desDir = "";
    String proxyCert = "";
	String[] input = new String[5];

	/**
	 * params needs at least two elements: index 0 is the host and index 1 is the proxy certificate
	 * path.
	 */
	public TransferAgent(String[] params)
	{
		host = params[0];
		proxyCert = params[1];

	}

	public void test(String[] str, Vector v)
	{
		String s1, s2;
		int size = str.length;
		for (int i=0; i<size; i++)
		{
			System.out.println("String Array's value "+i+" = "+str[i]);
		}

		s1 = "1";
		s2 = "2";
		if (v != null && !v.isEmpty())
		{
			s1=(String)v.firstElement();
			s2=(String)v.get(1);
		}

		System.out.println("TEST TEST TEST - Vector's value = "+s1);
		System.out.println("TEST TEST TEST - Vector's value = "+s2);


	}

	public void stop()
	{
		// The client exists only after update has run once, so calling stop earlier does nothing.
		if (this.client != null)
		    this.client.stop();
	}

	public void setParams(String[] params)
	{
		this.srcDir = params[0];
		this.desDir = params[1];

		// A trailing slash is added when missing, so "/opt/visbrick" becomes "/opt/visbrick/". A
		// path that already ends in "/" is left unchanged.
		if (!srcDir.endsWith("/"))
		    srcDir = srcDir.concat("/");
		if (!desDir.endsWith("/"))
		    desDir = desDir.concat("/");
		input[0] = this.srcDir;
		input[1] = this.desDir;
		input[2] = params[2]; //filename for bgftp to output
		input[3] = params[3]; //filename to get bandwidth requirements
		input[4] = params[4]; //interval for setting bandwidth

	}

	/**
	 * Transfer the files in the vector files.
	 * Return the files that successfully transferred
	 */
	public Vector update(Vector files)
	{
	
		if( client == null )
        {
            try
            {
				client = new FileTransferClient(host);
				client.setProxyCert(proxyCert);
				client.initTransfer();
			} catch (Exception e) {
				if (e instanceof ServerException) {
					ServerException se = (ServerException) e;
					int code = se.getCode();
					System.out.println(se.getCodeExplanation(code));
				}
				System.out.println(e.toString());
				System.out.println(e.getMessage());
				e.printStackTrace();
				// Any setup failure ends the JVM, so the jniUpdate call below only runs once a
				// client is set.
				System.exit(1);
			}
		}

		return (client.jniUpdate(input, files));

	}

	public static void main(String[] msg)
	{
		System.out.println("Started: TransferAgent.java main ...");
		String[] p = new String[2];
		p[0] = "transfer-server.example";
		p[1] = "/home/jdoe/x509up_u22615";
		TransferAgent agent = new TransferAgent(p);
		String[] v = new String[5];
		v[0] = "/opt/visbrick";
		v[1] = "/scr1/transfer-server/incoming/visbrick";
		v[2] = "/tmp/bgftp_report";
		v[3] = "/home/jdoe/carma/carma_build/conf/archive/bandwidth.conf";
		v[4] = "10";
		agent.setParams(v);

		String inlist="/home/jdoe/files";
		String s = "";
		Vector in = new Vector();
		try
		{
			BufferedReader b = new BufferedReader(new FileReader(inlist));
			while ((s = b.readLine()) != null)
			{
				in.add(s);
			}
			b.close();
		} catch (Exception e)  {
				System.out.println(e.toString());
				System.out.println(e.getMessage());
				e.printStackTrace();
				System.exit(1);
		}
		int begin = 0;
		int end = 3;
		int size = in.size();
		int i = 0, length = 0;
		String done = "/tmp/transfer.log";
		Vector aBatch = new Vector();
		BufferedWriter out;
		Vector ret;
		while (begin < size)
		{
			aBatch.clear();
			// end is capped at size. For 7 names, the batches cover indices 0–2, 3–5, then 6
			// alone.
			if (end > size) end = size;
			for (i = begin; i < end; i++)
			{
				aBatch.add(in.get(i));
			}
			ret = agent.update(aBatch);
			length = ret.size();
			if (length > 0)
			{
				try {
					// The true flag opens the log for appending, so names from every batch and
					// every run accumulate.
					out = new BufferedWriter(new FileWriter(done, true));
					for(i = 0; i < length; i++)
					{
						s = (String)ret.get(i);
						out.write(s+"\n");
						System.out.println(">>>>>Transferred: "+s);
					}
					out.flush();
					out.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
			begin = end;
			end += 3;
		}//while
		agent.stop();
		System.exit(0);

	}


}
