package com.elsadex.ap.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class EventLog {
	// constants to indicate type of message
	public static final int ERROR	= 1;
	public static final int WARNING	= 2;
	public static final int DEBUG	= 3;
	public static final int TIMING	= 4;
	public static final int SHOWWARN	= 5;
	public static final int INFO	= 6;
	
	// if set, will also send INFO messages to the console
	private static boolean sendInfoToConsole;
	
	// objects for monitoring settings, names
	private static boolean debug;
	private static boolean timing;
	private static boolean warningsIssued;
	private static boolean showWarnings; // change this if you want JOptionPane warnings
	private static String eventLogName;
	
	// the log file object
	private static PrintWriter eventLog;
	
	// Socket reference
	private static OutputStreamWriter socketOut;
	
	// formatter to prepend date/time to each message
	private static SimpleDateFormat df =
		new SimpleDateFormat("yyyyMMdd HHmmss");
	
	// opens event log
	public static void init() {
		debug = false;
		timing = false;
		eventLog = new PrintWriter(System.out, true);
	} // end init, no params
	
	// Opens event log
	public static void init(String fPath, boolean d, boolean t) {
		eventLogName = fPath;
		debug = d;
		timing = t;
		
		// if no event log specified, send all output to console
		if (fPath == null) {
			eventLog = new PrintWriter(System.out, true);
			return;
		} // end if no event log specified
		
		// some other file - try to open it
		try {
			FileWriter fis = new FileWriter(eventLogName);
			eventLog = new PrintWriter(fis);
		} catch (IOException ex) {
			System.out.println("EventLog: failed opening event.log with " + ex);
			System.exit(1);
		} // end exception opening file
	} // end init, with filepath and debug & timing flags
	
	// opens an output file, used to reset event file on second run
	public static void openFile(String fPath) {
		eventLogName = fPath;
		if (fPath == null) return;
		if (fPath.length() == 0) return;
		try {
			FileWriter fis = new FileWriter(eventLogName);
			eventLog = new PrintWriter(fis);
		} catch (IOException ex) {
			System.out.println("EventLog: failed opening " + fPath + " with " + ex);
			System.exit(1);
		} // end exception opening file
	} // end openFile
	
	// opens a socket object to receive log output
	public static void useSocket(Socket sock) {
		try {
			socketOut = new OutputStreamWriter(sock.getOutputStream());
		} catch (Exception ex) {
			writeLog("Opening communications socket: " + ex.getMessage(), ERROR);
		} // end exception
	} // end useSocket
	
	// turns on printlines to standard output
	public static void infoToConsole(boolean b) {
		sendInfoToConsole = b;
	} // end infoToConsole
     
	// sets debug flag
	public static void setDebug(boolean b) {
		debug = b;
	} // end setDebug
	
	// sets timing flag
	public static void setTiming(boolean b) {
		timing = b;
	} // end setTiming
	
	// returns value of property
	public static boolean warningsIssued() {
		return warningsIssued;
	} // end warningsIssued

	// if true, shows warning dialogs
	public static void showWarnings(boolean b) {
		showWarnings = b;
	} // end showWarnings
	
	// writes a log message with information on which object issued the message
	public static void writeLog(Object caller, String message, int msgType) {
		String callClass = caller.getClass().getName();

		// get the class name, strip package information
		StringBuffer cc = new StringBuffer();
		int lastDot = callClass.lastIndexOf(".");
		if (lastDot == -1) cc.append(callClass);
		else cc.append(callClass.substring(lastDot+1));
		
		// get the active method
		String cm = (String)getFieldValue(caller, "activeMethod");
		if (cm != null) {
			cc.append("::");
			cc.append(cm);
		} // end if active method found
		
		// finish it off
		cc.append(": ");
		cc.append(message);
		
		// write it
		writeLog(cc.toString(), msgType, true);
		
		if (socketOut != null) writeSocket(message, msgType);
		if (sendInfoToConsole && msgType == INFO) {
			System.out.println(message);
		} // end need to send to console
	} // end writeLog (with form caller class : called method : message)
	
	// writes a string to the log, marked with MSGTYPE
	public static void writeLog(String message, int msgType) {
		writeLog(message, msgType, true);
		if (socketOut != null) writeSocket(message, msgType);
		if (sendInfoToConsole && msgType == INFO) {
			System.out.println(message);
		} // end need to send to console
	} // end EventLog::writeLog
	
	// internal function to do the work.  Private ensures only this class can
	// call it.  Each message type has its own prefix
	private static void writeLog(String message, int msgType, boolean dummy) {
		StringBuffer theLine = null;
		
		// create timestamped line for all message types
		Date timeNow = new Date();					
		theLine = new StringBuffer(df.format(timeNow) + " ");
		// process depending upon message type
		switch (msgType) {
			case ERROR: // transfer to the event log, close it and abort
						// used for serious errors that obviate running
				theLine.append("ERROR: " + message);
				eventLog.println(theLine.toString());
				eventLog.close();
				System.out.println("Fatal error: " + message);
				System.out.println("Please read " + eventLogName + " for more details.");
				System.exit(1);
				break;
			case WARNING: // transfer to the event log, remember it happened
						// used for non-fatal errors like Table already exists
				theLine.append("WARNING: " + message);
				eventLog.println(theLine.toString());
				warningsIssued = true;
				if (showWarnings) {
					JOptionPane.showMessageDialog(null, theLine.toString(),
												  "Warning",
												  JOptionPane.WARNING_MESSAGE);
				} // end if display message
				break;
			case DEBUG:	// debugging messages, sent to event log only if debug is true
				if (!debug) return;
				theLine.append("DEBUG: " + message);
				eventLog.println(theLine.toString());
				break;
			case TIMING:	// timing information, sent to event log only if timing is true
				if (!timing) return;
				theLine.append("TIMING: " + message);
				eventLog.println(theLine.toString());
				break;
			case SHOWWARN:	// pops up an information window, does not exit
							// message can be long, contain newlines
				JOptionPane.showMessageDialog(null, message, "Warning",
											  JOptionPane.WARNING_MESSAGE);
				break;
			case INFO:
				theLine.append("INFO: " + message);
				eventLog.println(theLine.toString());
				break;
			default: // the caller passed msgType that we don't know,
					 // close the log and exit
				System.out.println("EventLog::writeLog: unknown message type " +
								   msgType + ", message is " + message);
				eventLog.write("Program terminated");
				eventLog.flush();
				eventLog.close();
				System.exit(1);
				break;
		} // end switch on msgType
		
		eventLog.flush();
	} // end writeLog
	
	// write a message to the socket output stream
	private static void writeSocket(String message, int msgType) {
		StringBuffer sb = new StringBuffer();
		
		// set color for message type
		switch (msgType) {
			case ERROR:
				sb.append("<font color=red>");
				break;
			case WARNING:
				sb.append("<font color=purple>");
				break;
			case DEBUG:
				sb.append("<font color=gray>");
				break;
			default:
				sb.append("<font color=black>");
				break;
		} // end switch on message type
		
		sb.append(message);
		sb.append("\n");
		
		try {
			socketOut.write(sb.toString(), 0, sb.length());
			socketOut.flush();
		} catch (IOException ex) {
			writeLog("Cannot write to socket " + ex.getMessage(), WARNING, true);
		} // end exception
	} // end writeSocket
	
	// shows exception message and gets recourse from user
	public static void showMessage(Object caller, Exception ex) {
		// get the caller's class name
		StringBuffer cc = new StringBuffer(caller.getClass().getName());
		// get the active method
		String cm = (String)getFieldValue(caller, "activeMethod");
		if (cm != null) {
			cc.append("::");
			cc.append(cm);
		} // end if active method found
		
		// finish it off
		cc.append(": ");
		showMessage(cc.toString(), ex, true);
	} // end showMessage(Object, Exception)
	
	private static void showMessage(String caller, Exception e, boolean dummy) {
		Object[] message = new Object[4];
		message[0] = e.getClass().getName();
		message[1] = e.getMessage();
		message[2] = "";
		message[3] = "Raised in " + caller;
		
		String[] options = new String[2];
		options[0] = "Resume";
		options[1] = "Quit";
		
		if (e instanceof SQLException) {
			StringBuffer temp = new StringBuffer("SQL error code ");
			int ec = ((SQLException)e).getErrorCode();
			temp.append(Integer.toString(ec));
			message[2] = temp.toString();
		} // end if it's an SQL exception
		
		int result = JOptionPane.showOptionDialog(null, message, "Installer",
												  JOptionPane.DEFAULT_OPTION,
												  JOptionPane.WARNING_MESSAGE,
												  null,
												  options, options[0]);
		// close the log and quit, if requested
		if (result == 1) System.exit(1);
		// otherwise write the message to console and exit as well
		else {
			System.out.println(message);
			System.exit(1);
		} // end else did not quit
	} // end showMessage(String, Exception)
	
	private static Object getFieldValue(Object caller, String fieldName) {
		Field f = null;
		Object objectValue = null;
		
		try {
			f = caller.getClass().getField(fieldName);
			if (f == null) return null;
			
			// get a value from the field
			objectValue = f.get(caller);
		} catch (NoSuchFieldException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} // end exceptions
		
		return objectValue;
	} // end getFieldValue
} // end EventLog class
