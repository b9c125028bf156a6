/*
 * Builds a Swing form of seven labeled text fields and drives a file transfer from them. update
 * reads the fields, resolves the input list into files through ListProcessor, creates one
 * FileTransferClient on first use, then passes the settings and file list to that client. main
 * places the panel in a frame with three buttons: Submit calls update, Show Report asks the client
 * for its status, and Terminate exits unless the client is busy.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.globus.ftp.exception.ServerException;

import transfer.FileTransferClient;

public class DataTransferUI extends JPanel{

	static final long serialVersionUID = 1L;
	private JTextField[] fields;
	private ListProcessor parser = null;
	FileTransferClient client = null;
	
	public DataTransferUI(){
		super (new BorderLayout());
		// widths, labels and tips are parallel arrays read by the same index, so adding a field
		// means extending all three. setDefault and update address fields by these positions: 0
		// host, 1 list file, 2 input directory, 3 output directory, 4 report file, 5 maximum
		// bandwidth, 6 bandwidth configuration file.
		int []widths = {25,25,25,25,25,25,25};
		String[] labels = {"Destination Hostname","Input File List","Input Directory","Output Directory","Report File"," Maximum Bandwidth (MB/s)","Bandwidth Configuration File"}; 
		String[] tips = {"The host name of the GridFTP server","The file containing a list of data files to be transferred", "The root directory of the input files","The root directory on the destination host","The file name of the transfer report","The Maximum network bandwidth. Will take effect when greater than 0","Configuration file containing network bandwidth limit"}; 
		JPanel labelPanel = new JPanel(new GridLayout(labels.length,1));
		JPanel fieldPanel = new JPanel( new GridLayout(labels.length,1));
		add(labelPanel, BorderLayout.WEST);
		add(fieldPanel, BorderLayout.CENTER);
		fields = new JTextField[labels.length];
		for(int i=0;i<labels.length;i++)
			{
			fields[i]= new JTextField();
			fields[i].setToolTipText(tips[i]);
			fields[i].setColumns(widths[i]);
			JLabel lab = new JLabel(labels[i], SwingConstants.RIGHT);
			lab.setLabelFor(fields[i]);
			labelPanel.add(lab);
			JPanel p=new JPanel(new FlowLayout(FlowLayout.LEFT));
			p.add(fields[i]);
			fieldPanel.add(p);
			}
		setDefault();
	}
	
	/**
	 * Fills each field by index, so the order must match the labels array in the constructor.
	 */
	private void setDefault()
	{
		fields[0].setText("transfer-server.example");
		fields[1].setText("/tmp/files.list");
		fields[2].setText("/tmp/test/");
		fields[3].setText("/scr2/transfer-server/data/");
		fields[4].setText("/tmp/transfer-report.txt");
		fields[5].setText("0");
		fields[6].setText("/tmp/bandwidth.conf");
	}
	
	public void update()
	{
		String host= fields[0].getText();
		String fileList = fields[1].getText();
		String srcDir = fields[2].getText();
		String desDir = fields[3].getText();
		String report = fields[4].getText();
		String maxBW = fields[5].getText();
		String bwList = fields[6].getText();
		// A trailing slash is added because ListProcessor builds paths by plain concatenation:
		// "/tmp/test" becomes "/tmp/test/", so a list line "a.txt" resolves to "/tmp/test/a.txt"
		// rather than "/tmp/testa.txt".
		if (!srcDir.endsWith("/"))
			srcDir = srcDir.concat("/");
		if (!desDir.endsWith("/"))
			desDir = desDir.concat("/");
		// The parser is reused across submits, and each parse call clears the results of the
		// previous one.
		if (parser == null)
			parser = new ListProcessor();
		parser.parse(fileList, srcDir);
		// The client is created only on the first submit, so a host changed on a later submit is
		// ignored. If creating the client, initTransfer or checkDir fails, the error details are
		// printed and the program exits with status 1.
		if (client == null){
			try{
		client = new FileTransferClient(host);
		client.initTransfer();
		client.checkDir(desDir);
			}
		catch (Exception e) {
			if (e instanceof ServerException){
				ServerException se = (ServerException) e;
				int code = se.getCode();
				System.out.println(se.getCodeExplanation(code));}
			System.out.println(e.toString());
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
			}
		}
		// The positions in this array are what client.update receives. The order differs from the
		// field order because maxBW comes last.
		String[]input={srcDir,desDir,report,bwList,maxBW};
		client.update(input, parser.getFilelist());
	}
	
	public static void main(String args[]){
	
	    final DataTransferUI ui1 = new DataTransferUI();
		
	    JButton submit=new JButton("Submit");
	    final JButton query=new JButton("Show Report");
	    JButton close = new JButton("Terminate");
		
		JFrame frame= new JFrame("Data Transfer");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(ui1, BorderLayout.NORTH);
		submit.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
		     ui1.update();
		    }
		});
		
		query.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
		    	// The dialog appears when no client exists yet or when getStatus returns false. In
		    	// every other case the handler does nothing further.
		    	boolean rel=false;
		    	if(ui1.client!=null)
		    		rel=ui1.client.getStatus();
		    	if(rel==false){
		    		String msg = "System is inactive. No transfer status available.";
		    		JOptionPane.showMessageDialog(frame, msg, "Information",  JOptionPane.INFORMATION_MESSAGE);
		    	}
		    }
		});
		
		close.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
		    	
		    	// Terminate is refused while isBusy reports true. Before the first submit there is
		    	// no client, so the program exits at once.
		    	if(ui1.client!=null && ui1.client.isBusy()==true){
		    		String msg = "System is transferring files and cannot be terminated!";
		    		JOptionPane.showMessageDialog(frame, msg, "Error",  JOptionPane.ERROR_MESSAGE);
		    	}
		    	else
		    		System.exit(0);
		    }
		}); 
		
		JPanel buttons = new JPanel();
		buttons.add(submit);
		buttons.add(query);
		buttons.add(close);
		
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		frame.pack();
		frame.setVisible(true);
	
	}
	
}
