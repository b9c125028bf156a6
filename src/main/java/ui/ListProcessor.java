/*
 * Reads a list file line by line into a Vector. parse resolves each line against a root directory
 * and keeps only paths that are existing regular files, recording directories in a separate
 * message list. parseToList keeps every line unchanged. Both methods clear earlier results first.
 * The getters return the live vectors themselves.
 */
package ui;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ListProcessor {
	protected Vector list = new Vector();
    protected Vector msg  = new Vector();
    
    
    /**
     * A line that contains path anywhere is used as-is, and any other line gets path prepended.
     * With path "/tmp/test/", the line "a.txt" becomes "/tmp/test/a.txt". Lines that name neither
     * a file nor a directory are dropped without a message. An exception is printed, and the lines
     * accepted before it stay in list.
     */
    public void parse (String name, String path){
    	//parse a input list
    	if(!list.isEmpty())
    		list.removeAllElements();
    	if(!msg.isEmpty())
    		msg.removeAllElements();
	    try {
     		RandomAccessFile file = new RandomAccessFile(name, "r");
     		String line = "";
            while (line != null) {
            	line = file.readLine();
                if (line != null) {
                	String fullName = "";
                	if(line.contains(path))
                		fullName = line;
                	else 
                		fullName = path+line;
                	File aFile = new File (fullName);
                    if (aFile.isFile())
                       list.add(fullName);
                    else if(aFile.isDirectory()){
                    	msg.add(line+" is a directory.");
                    }
                }
            }
        	
        file.close();
	    } catch (Exception e) {
	    	e.printStackTrace();}
	}
    
    /**
     * Unlike parse, no path resolution or existence check is done, so blank lines are kept too.
     */
    public void parseToList(String name){
    	if(!list.isEmpty())
    		list.removeAllElements();
    	if(!msg.isEmpty())
    		msg.removeAllElements();
 	    try {
      		RandomAccessFile file = new RandomAccessFile(name, "r");
      		String line = "";
             while (line != null) {
             	line = file.readLine();
                 if (line != null) {
                     list.add(line);
                 }
             }
         	
         file.close();
 	    } catch (Exception e) {
 	    	e.printStackTrace();}
 	}
     public Vector getFilelist(){return list;}
     public Vector getMessages(){return msg;}
     
     public static void main(String[] args){
       ListProcessor lp = new ListProcessor();
       lp.parse("/scr/data/sample/transfer.list","/scr/data/sample/");
       
       Vector v = lp.list;
       for(int i=0;i<v.size();i++){
        	String s = (String)v.get(i);
        	System.out.println("File "+(i+1)+" = "+s);
        }
       v = lp.msg;
       for(int i=0;i<v.size();i++){
       	String s = (String)v.get(i);
       	System.out.println("Message "+(i+1)+" = "+s);
       }
       
       System.exit(0);
       
   }

}
