/*
 * Uploads local files to a GridFTP server over an authenticated session and checks each upload by
 * comparing a local MD5 with the MD5 the server reports. Callers pass file lists to update, which
 * schedules transfer on a timer thread, or to jniUpdate, which runs transfer on the calling
 * thread; input starts a batch in workingList when it is empty and otherwise queues files in
 * waitingList. transfer sends the head of workingList, creating destination directories through
 * checkDir and using one put for small files and chunked appends for large ones. The static
 * client, Report, time and bytesTransferred are shared with MarkerListenerImpl, which fills in the
 * last two from performance markers. initTransfer has to run before any transfer, since it creates
 * the client that the other methods use.
 */
package transfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.globus.ftp.ChecksumAlgorithm;
import org.globus.ftp.DataChannelAuthentication;
import org.globus.ftp.DataSource;
import org.globus.ftp.FileRandomIO;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.GridFTPSession;
import org.globus.ftp.RestartData;
import org.globus.ftp.exception.ClientException;
import org.globus.ftp.exception.ServerException;
import org.globus.ftp.vanilla.Reply;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.GlobusCredentialException;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class FileTransferClient {
	public static final int MB = 1048576;

	private static final int GRIDFTP_PORT = 2811;
	/**
	 * Files up to this size (10485760 bytes) go in a single put, and larger ones are appended in
	 * pieces of this size; it is also the size of the append buffer.
	 */
	private static final int CHUNK_SIZE = 10 * MB;	//10MB


	private MarkerListenerImpl mListener = new MarkerListenerImpl();

	/**
	 * The batch in progress; its first element is the current file and is removed only once that
	 * file is finished or rejected.
	 */
	private Vector workingList = new Vector();
	/**
	 * Files that arrive while a batch is running; transfer moves them into workingList when the
	 * batch ends.
	 */
	private Vector waitingList = new Vector();

	/**
	 * Local paths that passed the checksum check, cleared at the start of every transfer call,
	 * including the nested call made for the waiting list.
	 */
	private Vector transferredFiles = new Vector();
	public static Reporter Report = null;
	public static double time;
	/**
	 * Written by MarkerListenerImpl from performance markers and read here for logging and for the
	 * bandwidth delay.
	 */
	public static long bytesTransferred;

	String proxyCert="/tmp/x509up_u31128";
	String tmpCert="/tmp/proxyCert";
	String gzCert = "";
	/**
	 * Set by setProxyCert; when true, initTransfer unzips gzCert into tmpCert and deletes tmpCert
	 * afterwards.
	 */
	boolean certIsZipped = false;

	BandwidthShaper bwShaper = null;

	Timer timer = new Timer();
	/**
	 * Copy of the most recent params; it holds five entries, so input would throw for a longer
	 * params array.
	 */
	String[] inputParams = new String[5];
	String report;
	String srcDir;
	String desDir;
	String bwFile;
	double  maxBW;
	/**
	 * Set false by update when it schedules a transfer, and set back to true by transfer once both
	 * lists are empty.
	 */
	boolean isIdle = true;
	/**
	 * Last destination directory made sure to exist, so files that share a directory skip
	 * checkDir.
	 */
	String existingDir = "";
	String host = "";

	/**
	 * Static so that the static resetMarker, called from the marker listener, can reach it; each
	 * initTransfer replaces it.
	 */
	static GridFTPClient client=null;

	public FileTransferClient(String serverHost) throws IOException, ServerException
	{
		this.host = serverHost;
	}

	public boolean isBusy()
	{
		return !isIdle;
	}

	/**
	 * Decompresses gzCert into tmpCert in 512-byte blocks and returns tmpCert's path, which is
	 * returned even after an IOException is printed.
	 */
	private String unzipCert()
	{
		final int BUF_SIZE = 512;

		try {

			GZIPInputStream gs = new GZIPInputStream(new BufferedInputStream(new FileInputStream(gzCert)));
			FileOutputStream fout = new FileOutputStream(new File(tmpCert));
			BufferedOutputStream out = new BufferedOutputStream(fout, BUF_SIZE);
			byte[] b = new byte[BUF_SIZE];
			int len = 0;

			while ((len = gs.read(b, 0, BUF_SIZE)) != -1) {
			  out.write(b, 0, len);
			}

			out.flush();

			fout.close();
			gs.close();

		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return tmpCert;
	}

	/**
	 * Hands the restart ranges gathered by MarkerListenerImpl to the current client as its restart
	 * marker.
	 */
	public static void resetMarker(RestartData list) throws ServerException, IOException, InterruptedException
	{
		client.setRestartMarker(list);
	}

	public void setProxyCert(String cert)
	{
		gzCert = cert;
		certIsZipped = true;
	}

	/**
	 * Empties both queues under their own locks, so transfer's loop finds no head at its next
	 * check and ends; the reporter is stopped and dropped, and the next input creates a new one.
	 */
	public void stop()
	{
		synchronized(workingList){
			if (!workingList.isEmpty())
				workingList.removeAllElements();
		}

		synchronized(waitingList){
			if (!waitingList.isEmpty())
			waitingList.removeAllElements();
		}

		if (Report != null)
			Report.stop();
		Report = null;

	}

	/**
	 * params holds source dir, destination dir, report name, bandwidth file and maximum bandwidth,
	 * in that order. When no batch is running the files and params are taken at once; otherwise
	 * the files only join waitingList, and the params take effect when transfer picks that list
	 * up.
	 */
	private void input(String[] params, Vector files)
	{
		synchronized(workingList){
			if (workingList.isEmpty()){
				if (files == null || files.size() == 0)
					System.out.println("Input file list is empty.");
				else
					workingList.addAll(files);

				srcDir = params[0];
				desDir = params[1];
				report = params[2];
				bwFile = params[3];

				//Start reporting
				if (Report == null) {
					Report = new Reporter(report);
					Report.start();
				}
				//if destination has been changed, report to the new destination instead.
				else {
					// inputParams still holds the previous call's report name here, because the
					// copy happens at the end of this method.
					if (!report.equals(inputParams[2]))
						Report.setName(report);
				}

				Report.updateInputList(files);
				// Starts from 0 so that an unparsable params[4] selects the bandwidth-file shaper;
				// for example "2.5" gives BandwidthShaper(2.5), while "abc" is printed and gives
				// BandwidthShaper(bwFile). The shaper is only built once, while bwShaper is null.
				maxBW = 0;
				try{
					maxBW = Double.valueOf(params[4]).doubleValue() ;
				}
				catch(NumberFormatException nfe){
					System.out.println(nfe.toString());
				}

				if (bwShaper == null){
					if (maxBW > 0)
						bwShaper = new BandwidthShaper(maxBW);
					else
						bwShaper = new BandwidthShaper(bwFile);
				}
			}
			else{
				synchronized(waitingList){
					waitingList.addAll(files);
				}
			}
		}

		for (int i=0; i<params.length; i++){
			inputParams[i] = params[i];
		}

	}

	/**
	 * If a transfer is already running, that run takes in waitingList when its batch ends; only an
	 * idle client schedules a new TransferTask.
	 */
	public void update(String[] params, Vector files)
	{
		input(params, files);

		if (isIdle){
			isIdle = false;
			timer.schedule(new TransferTask(), 0);

		}
	}

	//for using this transfer program with jni.
	public Vector jniUpdate(String[] params, Vector files)
	{
		input(params, files);
		transfer();
		return (Vector)transferredFiles.clone();
	}

	/**
	 * Connects and sets up the session. It is called again after a failure to reconnect, and the
	 * unzipped certificate is deleted when setup ends, also when it fails.
	 */
	public void initTransfer() throws ClientException, ServerException, IOException, GlobusCredentialException, GSSException
	{
		client=new GridFTPClient(host, GRIDFTP_PORT);
		
		// Unzipped again on every call, since the finally block deletes the temporary copy.
		if (certIsZipped)
			proxyCert = unzipCert();
		
		try{
			GlobusCredential gcred = new GlobusCredential(proxyCert);
			// Builds a GSS credential from the proxy's private key and certificate chain, usable
			// both to initiate and to accept.
			GSSCredential cred = new GlobusGSSCredentialImpl(new X509Credential(gcred.getPrivateKey(), gcred.getCertificateChain()), GSSCredential.INITIATE_AND_ACCEPT);
			client.authenticate(cred);
			client.setType(GridFTPSession.TYPE_IMAGE);
			client.setMode(GridFTPSession.MODE_EBLOCK);
			client.setDataChannelAuthentication(DataChannelAuthentication.SELF);
			// Binary type and extended block mode are set, and the data channel is
			// self-authenticated with integrity protection.
			client.setDataChannelProtection(GridFTPSession.PROTECTION_SAFE);
			client.setPassive();
			client.setLocalActive();
			client.setLocalTCPBufferSize(5237760);
			client.setTCPBufferSize(5237760);
		}
		finally{
			if (certIsZipped)
				new File(tmpCert).delete();
		}
	}

	/**
	 * Creates dir on the server together with any missing ancestors. It walks up, trimming the
	 * last component until an existing path is found, then walks back down creating each level and
	 * setting mode 775 with SITE CHMOD. For "/a/b/c" where only "/a" exists, it trims to "/a/b"
	 * and then "/a", and creates "/a/b" and "/a/b/c". A chmod failure is only logged, but a
	 * failure in exists or makeDir ends the process with status 1.
	 */
	public void checkDir(String dir)
	{
		Stack dirs = new Stack();
		StringTokenizer st = new StringTokenizer(dir, "/");

		while(st.hasMoreTokens())
			dirs.push(st.nextToken());

		String path=dir;
		Stack tmp = new Stack();

		try{
			int index;

			while (!dirs.isEmpty()){
				if (client.exists(path)){
					break;
				}
				else{
					String subDir = (String) dirs.pop();
					tmp.push(subDir);

					// Cuts the trailing "/component" off path, for example "/a/b/c" becomes
					// "/a/b".
					index = path.lastIndexOf("/" +subDir);
					path = path.substring(0, index);
				}
			}

			while (!tmp.empty()){
				String s = (String) tmp.pop();
				path = path + "/" + s;
				client.makeDir(path);

				String arg = "CHMOD 775 " + path;
				Reply reply = null;
				try{
					reply = client.site(arg);
				}
				catch (ServerException sec){
					System.out.println(sec.getMessage());
					sec.printStackTrace();

					if (reply != null)
						System.out.println(reply.getMessage());
				}
				catch (IOException ioe){
					System.out.println(ioe.getMessage());
					ioe.printStackTrace();

					if (reply != null)
						System.out.println(reply.getMessage());
				}

			}

			// Recorded so that transfer skips this call for later files in the same directory.
			existingDir = dir;
		}
		catch (Exception e){
			if (e.getCause() != null)
				e.getCause().printStackTrace();
			else
				e.printStackTrace();
			System.out.println("Can't create directory " + path);
			System.exit(1);
		}
	}

	/**
	 * Sends the head of workingList until it is empty, then takes in waitingList and starts again.
	 * A file is dequeued only on success or when it is missing or unreadable locally, so a checksum
	 * mismatch retries the same file.
	 */
	public void transfer()
	{
		transferredFiles.clear();

		while (true){
			String name = "";
			// The head is read without being removed; it leaves the list only once it is finished
			// or rejected below.
			synchronized(workingList){
				if (!workingList.isEmpty())
					name = (String) workingList.firstElement();
				else{
					break;
				}
			}

			String local = "";
			String desFile = "";
			// A name that does not contain srcDir is taken as relative and both directories are
			// prefixed; otherwise srcDir inside it is replaced by desDir. With srcDir "/data/" and
			// desDir "/store/", both "x/f" and "/data/x/f" map to "/data/x/f" locally and to
			// "/store/x/f" on the server.
			if (srcDir.equals("") || !name.contains(srcDir)){
				local = srcDir + name;
				desFile = desDir + name;
			}
			else{
				local = name;
				desFile = name.replace(srcDir, desDir);
			}

			File f = new File(local);
			// Missing, non-regular or unreadable files are reported and dropped without a retry.
			if (!f.exists() || !f.isFile() || !f.canRead()){
				Report.updateBadFilelist(local);
				workingList.remove(0);
				System.out.println("Warning: " + local + " can't be transferred.");
				continue;
			}

			int index = desFile.lastIndexOf('/');
			if (index != -1){
				String dir = desFile.substring(0, index);
				if (!dir.equals(existingDir)){
					checkDir(dir);
				}
			}

			try{
				//add .write unless the path contains "transfer",
				//remove .write after transfer is finished.
				boolean mpData = local.contains("transfer");
				String oriName = desFile;

				if (!mpData)
					desFile = desFile + ".write";

				String checksum1 = getCheckSum(local);

				long size = f.length();
				System.out.println("\n>>>>> size of " + local + " = " + size);

				String checksum2 = "";
				if (size <= CHUNK_SIZE){
					checksum2 = putFile(local, desFile);
				}
				else{
					checksum2 = appendFile(local, desFile, f);
				}

				if (!checksum1.equals(checksum2)){
					client.deleteFile(desFile);
				}
				else{
					if (!mpData)
						client.rename(desFile, oriName) ;

					workingList.remove(0);
					Report.updateTransferredList(local);
					transferredFiles.add(local);
				}

			}
			catch (Exception e){
				// The head stays in place: the transfer is aborted and, after 30 seconds, the
				// session is rebuilt, and the loop then sends the same file again; if reconnecting
				// fails, the process exits with status 1.
				e.printStackTrace();

				try{
					//abort the current transfer
					client.abort();

					//wait before reconnecting.
					System.out.println("## Sleep 30 sec before reconneting. ##");
					Thread.sleep(30000);

					initTransfer();
				}
				catch (Exception exc){
					System.out.println(exc.getMessage());
					exc.printStackTrace();

					System.exit(1);
				}
			}
		}

		//If working list becomes empty now, go to check if waiting list exists.
		if (workingList.isEmpty() && waitingList.isEmpty()){
				isIdle = true;
		}
		else if (!waitingList.isEmpty()){
			System.out.println(">>>> Getting waiting list ...");
		    isIdle = false;

			synchronized(waitingList){
				workingList.addAll(waitingList);
				waitingList.removeAllElements();
			}

			srcDir = inputParams[0];
			desDir = inputParams[1];

			transfer();
		}
	}

	/**
	 * Treats each working entry as a directory name, skips names read from a done-list file at the
	 * start, and otherwise uploads every regular file directly inside that directory to the
	 * matching destination directory. Mismatched files are deleted and reported as bad but not
	 * retried, and the entry is removed once all its files have been tried. Unlike transfer there
	 * is no ".write" suffix and no reconnect, since any exception ends the process.
	 */
	public void transferMir()
	{
		transferredFiles.clear();
		String doneList = "/home/jdoe/done.list";

		try {
			RandomAccessFile file = new RandomAccessFile(doneList, "r");
			String line = "";
			while (line != null){
				line = file.readLine();
				if (line != null)
					transferredFiles.add(line);
			}

			file.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		while (true){
			String name = "";
			boolean good = true;

			synchronized(workingList){
				if (!workingList.isEmpty())
					name = (String) workingList.firstElement();
				else
					return;

					// check
					for (int n = 0; n < transferredFiles.size(); n++){
						String aDir = (String) transferredFiles.get(n);
						if (name.equals(aDir)){
							good = false;
							workingList.remove(0);
							System.out.println(name + "has already been transferred.");
							break;
						}
					}

			}

			if (!good){

			    continue;
			}

			String local = "";
			String desFile = "";
			String fullSrcDir = srcDir + name + "/";
			String fullDesDir = desDir + name + "/";

			checkDir(fullDesDir);

			// list returns null if the path is not a readable directory; the entry is then
			// reported and handled as empty, so it is still removed.
			String[] fileNames = new File(fullSrcDir).list();
			if (fileNames == null){
				Report.updateBadFilelist(fullSrcDir);
				System.out.println("Warning: " + fullSrcDir + " can't be transferred.");
				fileNames = new String[0];
			}
			for (int i=0; i<fileNames.length; i++){
				String s = fileNames[i];
				local = fullSrcDir + s;
				File f = new File(local);
				desFile = fullDesDir + s;

				// Subdirectories are skipped, so only one level is uploaded.
				if (!f.exists() || !f.isFile()){
					Report.updateBadFilelist(local);
					System.out.println("Warning: " + local + " can't be transferred.");
					continue;
				}

				try{
					String checksum1 = getCheckSum(local);

					long size = f.length();
					System.out.println("\n>>>>> size of " + local + " = " + size);

					String checksum2 = "";
					if (size <= CHUNK_SIZE){
						checksum2 = putFile(local, desFile);
					}
					else{
						checksum2 = appendFile(local, desFile, f);
					}

					if (!checksum1.equals(checksum2)){
						client.deleteFile(desFile);
						Report.updateBadFilelist(local);
					}
					else{
						Report.updateTransferredList(local);
					}
				}
				catch (Exception e){
					System.out.println(e.getMessage());
					e.printStackTrace();

					System.exit(1);
				}
			}

			workingList.remove(0);

		}
	}

	/**
	 * The listener is reset first so restart ranges from an earlier file are not reused;
	 * afterwards the server is asked for the MD5 of the whole file (offset 0, length -1). No
	 * bandwidth delay applies here, so delay is shown as 0.
	 */
	private String putFile(String localFile, String desFile) throws Exception
	{
		DataSource source = new FileRandomIO(new RandomAccessFile(localFile, "r"));
		mListener.reset();

		client.put(desFile, source, mListener);
		source.close();

		String csum = client.checksum(ChecksumAlgorithm.MD5, 0, -1, desFile);
		long delay = 0;

			System.out.println("--> PUT: " + desFile);
			System.out.println("--> PUT: bytes=" + bytesTransferred + " time=" + time + " (s)    delay=" + delay + " (ms)");

		return csum;
	}

	/**
	 * Deletes any existing destination so the appends start from an empty file, then copies each
	 * CHUNK_SIZE piece to a temporary file named after its byte range, appends it, deletes it, and
	 * sleeps for the delay the shaper works out from the latest marker figures. Needs bwShaper,
	 * which input creates. For 26214400 bytes there are 2 full chunks and a remainder of 5242880,
	 * so the pieces are 0-10485760, 10485760-20971520 and 20971520-26214400, and the next read
	 * returns -1.
	 */
	private String appendFile(String localFile, String desFile, File f) throws Exception
	{
		DataSource source = null;
		File tmp = null;

		if ( client.exists(desFile))
			client.deleteFile(desFile);

		//split into pieces to transfer...
		FileInputStream fin = new FileInputStream(f);

		long size = f.length();
        long numChunks= size/CHUNK_SIZE;
        // Below CHUNK_SIZE, so it fits in an int.
        int remainder= (int)(size-numChunks*CHUNK_SIZE); // mod operator

        int counter = 0;
        long offset=0;
        int numRead;

        byte[] bytes = new byte[CHUNK_SIZE];

        do {
        	// The last buffer is sized to the remainder; only the bytes read are written.
        	if (counter==numChunks && remainder > 0)
        		bytes = new byte[remainder];

			numRead = fin.read(bytes);

			if(numRead > 0) {
				String begin = Long.toString(offset);
				String end = Long.toString(offset+numRead);

				try{
					tmp = new File("/tmp/byte" + begin +"-" + end + ".tmp");
					FileOutputStream os = new FileOutputStream(tmp);
					os.write(bytes, 0, numRead);
					os.close();
				} catch (Exception e){
					e.printStackTrace();
				}

				offset = offset + numRead;
				counter++;

				//append it to ftp server
				source = new FileRandomIO(new RandomAccessFile(tmp, "rw"));
				mListener.reset();

				// The true flag makes this an append to desFile.
				client.put(desFile, source, mListener, true);
				source.close();

				tmp.delete();

				long delay = bwShaper.calculateDelay(bytesTransferred, time);

					System.out.println("--> APPEND: " + desFile);
					System.out.println("--> APPEND: bytes=" + bytesTransferred + " time=" + time + " (s)    delay=" + delay + " (ms)");

				if (delay > 0) {
					try {
						Thread.sleep(delay);
					}catch (InterruptedException e) { }
				}

			}

		} while(numRead != -1);

		fin.close();

		return client.checksum(ChecksumAlgorithm.MD5, 0, -1, desFile);
	}

	/**
	 * Hashes the file in 1 KB reads and returns the digest as lowercase hex; exceptions are
	 * printed, not thrown.
	 */
	private String getCheckSum(String file)
	{
		StringBuffer md5Hash = new StringBuffer(32);

		try{
			FileInputStream in = new FileInputStream(file);
			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] buffer = new byte[1024];
			int numRead;

			do{
				numRead = in.read(buffer);
				if (numRead > 0)
					md.update(buffer, 0, numRead);
			}while (numRead != -1);

			in.close();

			byte[] b = md.digest();
			for (int i = 0; i < b.length; i++) {
				// Each byte becomes two hex digits, for example 10 gives "0a" and -1 gives "ff".
				md5Hash.append(String.format("%02x", b[i]));
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

	    return md5Hash.toString();
	}

    /**
     * Returns false when there is no reporter, that is before the first input or after stop.
     */
    public boolean getStatus() {
		//Report status right now.
		if ( Report != null) {
			Report.query();
			return true;
		}

		return false;
	}

	/**
	 * Runs one transfer on the Timer's background thread; update schedules it with no delay.
	 */
	public class TransferTask extends TimerTask{
		public void run()
		{
			transfer();
		}
	}
}
