package com.elsadex.ap.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JOptionPane;

// ************************************************************
//
//	EventLog.java
//
//	Defines the methods for handling event logging.
//
// ************************************************************


// ************************************************************
//	Class definition
// ************************************************************

public class EventLog
{
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int DEBUG = 3;
	public static final int TIMING = 4;
	public static final int SHOWWARN	= 5;
	public static final int INFO	= 6;

	private static boolean sendInfoToConsole = false;
	private static boolean debug = false;
	private static boolean timing = false;

	private static boolean warningsIssued = false;
	private static boolean showWarnings = false;
	private static String eventLogName;
	private static PrintWriter eventLog;
	private static OutputStreamWriter socketOut;


	// ----------------------------------------------------------------------------
	//	Date format for log file. static, but should initialise first
	// ----------------------------------------------------------------------------

	private static SimpleDateFormat df = new SimpleDateFormat ("yyyyMMdd HHmmss");


  // *******************************************************
  //  EventLog::init()
  // *******************************************************
 /**
  * Initialises the event logging.
  */

  public static void init()
  {
    debug = false;
    timing = false;
	eventLog = new PrintWriter(System.out, true);
  } // init()




  // *******************************************************
  //  EventLog::init()
  // *******************************************************
 /**
  * Initialises the event logging.
  * @param fPath a path to the event log file.
  * @param d <CODE>true</CODE> in debugging mode.
  * @param t <CODE>true</CODE> in timing mode.
  */

	public static void init(
		String fPath,
		boolean d,
		boolean t
	)
	{
		eventLogName = fPath;
		debug = d;
		timing = t;
		// if passed null, then use output stream instead of a file
		if (fPath == null)
		{
			eventLog = new PrintWriter(System.out, true);
			return;
		}

		try
		{
			FileWriter fis = new FileWriter(eventLogName);
			eventLog = new PrintWriter(fis);

		}
		catch (IOException ex)
		{
			System.out.println(
				"EventLog: failed opening event.log with " + ex);
			System.exit(1);
		}

	} // init(String, boolean, boolean)


  // *******************************************************
  //  EventLog::openFile()
  // *******************************************************
 /**
  * Opens a file for logging, or if the file path is null or of zero length,
  * does nothing.
  * @param fPath a path to the event log file.
  */

	public static void openFile(String fPath)
	{
		eventLogName = fPath;
		if ((fPath == null) || (fPath.length() == 0))
		{
			return;
		}

		try
		{
			FileWriter fis = new FileWriter(eventLogName);
			eventLog = new PrintWriter(fis);

		}
		catch (IOException ex)
		{
			System.out.println(
				"EventLog: failed opening " + fPath
				+ " with " + ex);
			System.exit(1);
		}

	} // openFile(String)


  // *******************************************************
  //  EventLog::useSocket()
  // *******************************************************
 /**
  * Use an existing socket for messages.
  * @param sock a reference to the socket.
  */

	public static void useSocket(Socket sock)
	{
		try
		{
			socketOut = new OutputStreamWriter(sock.getOutputStream());
		}
		catch (Exception ex)
		{
			// can only write this to log file
			writeLog("Opening communications socket: " + ex.getMessage(), ERROR) ;
			
		}


		return;
	} // useSocket(Socket)

  // *******************************************************
  // EventLog::infoToConsole(boolean b)
  // *******************************************************

	public static void infoToConsole(boolean b)
	{
		sendInfoToConsole = b;
	} // infoToConsole


  // *******************************************************
  //  EventLog::setDebug()
  // *******************************************************
 /**
  * Turns on/off debug messages
  * @param b turn debug messages on, <code>false</code> to turn off.
  */


	public static void setDebug(boolean b)
	{
		debug = b;
	} // setDebug

  // *******************************************************
  //  EventLog::setTiming()
  // *******************************************************
 /**
  * Turns on/off timing messages
  * @param b turn timing messages on, <code>false</code> to turn off.
  */


	public static void setTiming(boolean b)
	{
		timing = b;
	} // setTiming

  // *******************************************************
  //  EventLog::warningsIssued()
  // *******************************************************
 /**
  * Returns true if warnings were issued while
  * running, false otherwise.
  * @return warningsIssued <CODE>true</CODE> if warnings were issued
  * while running, <CODE>false</CODE> otherwise.
  */

	public static boolean warningsIssued()
	{
		return warningsIssued;
	} // warningsIssued()

  // *****************************************************************
  //	EventLog::showWarnings
  // *****************************************************************
  /**
	* 	Show warning messages in a dialog box
	*
	* 	@param  b
	* 						<code>true</code> to show warning messages
	*/


	public static void showWarnings(boolean b)
	{
		showWarnings = b;
	} // showWarnings()




  // *******************************************************
  //  EventLog::writeLog(Object, String, int)
  // *******************************************************
 /**
  * Writes an event message to the log file.
  * @param caller the object calling the method.
  * @param message The message to apear in the log file.
  * @param msgType The message type. Valid types are:
  * <code>
  *		ERROR			(fatal error - log the error and terminate the program)<br>
  *		WARNING			(warning, log the event and continue)<br>
  *		DEBUG			(debugging message)<br>
  *		TIMING			(timing message)<br>
  *		SHOWWARN		(show warning message in GUI)
  * </code>
  */

	public static void writeLog(
		Object caller,
		String message,
		int msgType)
	{
		String callClass = caller.getClass().getName() ;
		StringBuffer cc = new StringBuffer();
		int lastDot = callClass.lastIndexOf(".");
		if (lastDot == -1)
			cc.append(callClass) ;
		else
			cc.append(callClass.substring(lastDot + 1)) ;
		String cm = (String) EventLog.getFieldValue(caller, "activeMethod") ;
		if (cm != null)
		{
			cc.append("::") ;
			cc.append(cm) ;
		}
		cc.append(": ") ;
		cc.append(message) ;

    writeLog(cc.toString(), msgType, true);
	if (socketOut != null)
		writeSocket(message, msgType) ;

	// Send some info to console
	if (sendInfoToConsole && msgType == INFO)
		System.out.println(message) ;

	} // writeLog


 // *******************************************************
  //  EventLog::writeLog(String, int)
  // *******************************************************
 /**
  * Writes an event message to the log file without a caller.
  * @param message The message to apear in the log file.
  * @param msgType The message type. Valid types are:
  * <code>
  *		ERROR			(fatal error - log the error and terminate the program)<br>
  *		WARNING			(warning, log the event and continue)<br>
  *		DEBUG			(debugging message)<br>
  *		TIMING			(timing message)<br>
  *		SHOWWARN		(show warning message in GUI)
  * </code>
  */

	public static void writeLog(
		String message,
		int msgType)
	{

		writeLog(message, msgType, true) ;
		if (socketOut != null)
			writeSocket(message, msgType) ;

		// Send some info to console
		if (sendInfoToConsole && msgType == INFO)
			System.out.println(message) ;

	} // writeLog(String, int) 


  // *******************************************************
  //  EventLog::writeLog(String, int, boolean)
  // *******************************************************
 /**
  * Writes an event message to the log file.
  * @param message The message to apear in the log file.
  * @param msgType The message type. Valid types are:
  * <code>
  *		ERROR			(fatal error - log the error and terminate the program)<br>
  *		WARNING			(warning, log the event and continue)<br>
  *		DEBUG			(debugging message)<br>
  *		TIMING			(timing message)<br>
  *		SHOWWARN		(show warning message in GUI)
  * </code>
  * @param dummy unused; only distinguishes this overload from the public one.
  */


	private static void writeLog(
		String message,
		int msgType,
		boolean dummy
	)
	{
		StringBuffer theLine = null ;
		Date timeNow = new Date();
		theLine = new StringBuffer(df.format(timeNow) + " ");

		switch (msgType)
		{
			case ERROR:
				theLine.append("ERROR: " + message);
				eventLog.println(theLine.toString());
				eventLog.close();
				System.out.println("Fatal error: " + message);
				System.out.println("Please read " + eventLogName
					+ " for more details.");
				System.exit(1);
			break;

			case WARNING:
				theLine.append("WARNING: " + message);
				eventLog.println(theLine.toString());
				warningsIssued = true;
				if (showWarnings)
				{
		  		JOptionPane.showMessageDialog(null, theLine.toString(), "Warning",
  										JOptionPane.WARNING_MESSAGE) ;
				}
			break;

			case DEBUG:
				if (! debug) return;
				theLine.append("DEBUG: " + message);
				eventLog.println(theLine.toString());
			break;

			case TIMING:
				if (! timing) return;
				theLine.append("TIMING: " + message);
				eventLog.println(theLine.toString());
			break;

			case SHOWWARN:
		  	JOptionPane.showMessageDialog(null, message, "Warning",
  										JOptionPane.WARNING_MESSAGE) ;
				break;

			case INFO:
    		theLine.append("INFO: " + message);
    		eventLog.println(theLine.toString());
    	break ;

			default:
			System.out.println("EventLog::writeLog: unknown message type "
				+ msgType + ", message is " + message);
			eventLog.write("Program terminated");
			eventLog.flush();
			eventLog.close();
			System.exit(1);
		}

		eventLog.flush();

	} // writeLog(String, int, boolean)

  // *******************************************************
  //  EventLog::writeSocket(String, int)
  // *******************************************************
 /**
  * Writes an event message, colour-tagged by type, to the socket.
  * @param message The message to be written to the socket.
  * @param msgType The message type. Valid types are:
  * <code>
  *		ERROR			(fatal error - log the error and terminate the program)<br>
  *		WARNING			(warning, log the event and continue)<br>
  *		DEBUG			(debugging message)<br>
  *		TIMING			(timing message)<br>
  *		SHOWWARN		(show warning message in GUI)
  * </code>
  */

	private static void writeSocket(
		String message,
		int msgType
	)
	{
		StringBuffer sb= new StringBuffer();

		switch (msgType)
		{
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
		}

		sb.append(message) ;
		sb.append("\n") ;

		try
		{
		  socketOut.write(sb.toString(), 0, sb.length()) ;
		  socketOut.flush() ;
		}
		catch (IOException ex)
		{
			writeLog("Cannot write to socket " + ex.getMessage(), WARNING, true) ;
		}

	} //writeSocket(String)


  // *****************************************************************
  //  EventLog::showMessage(Object, Exception)
  // *****************************************************************
 /**
  * Shows an exception in a dialog box and terminates the program.
  * @param caller the object calling the method.
  * @param ex an SQL or runtime exception
  */

	public static void showMessage(
		Object caller,
		Exception ex)
	{
		StringBuffer cc = new StringBuffer(caller.getClass().getName()) ;
		// This will work only for those classes having a public field
		// called activeMethod need to modify code accordingly for
		// others.
		String cm = (String) EventLog.getFieldValue(caller, "activeMethod") ;
		if (cm != null)
		{
			cc.append("::") ;
			cc.append(cm) ;
		}
		cc.append(": ") ;
		EventLog.showMessage(cc.toString(), ex, true) ;

	} //showMessage(Object, Exception)
  // *****************************************************************
  //  EventLog::showMessage(String, Exception, boolean)
  // *****************************************************************
 /**
  * Shows an exception in a dialog box and terminates the program.
  * @param caller a description of the caller.
  * @param e an SQL or runtime exception
  * @param bDummy unused; only distinguishes this overload from the public one.
  */

	private static void showMessage(
		String caller,
		Exception e,
		boolean bDummy)
	{
		Object[] message = new Object[4] ;
		message[0] = e.getClass().getName() ;
		message[1] = e.getMessage() ;
		message[2] = "" ;
		message[3] = "Raised in " + caller ;
		String[] options = { "Resume", "Quit" } ;

		// Check if the exception if an SQLException
		if (e instanceof SQLException)
		 message[2] = "SQL error code "
		 						+ Integer.toString(((SQLException)e).getErrorCode()) ;

			int result = JOptionPane.showOptionDialog(null, message, "Installer",
															JOptionPane.DEFAULT_OPTION,
															JOptionPane.WARNING_MESSAGE,
															null, options, options[0]) ;

		if (result == 1)
			System.exit(1) ;
		else
		{	// Just dump to console
			System.out.println(Arrays.toString(message)) ;
			System.exit(1) ;
		}

	} //showMessage(String, Exception, boolean)


	// *****************************************************************
	//	getFieldValue
	// *****************************************************************
	/**
	 * Gets the value of a public field of the given object.
	 *
	 * @param caller The object that has the field.
	 * @param fieldName The name of the field to be accessed.
	 * @return Object The object stored in the field, or null if there is none.
	 */

	private static Object getFieldValue(Object caller, String fieldName)
	{
		Field f = null ;
		try
		{
			f = caller.getClass().getField(fieldName) ;
			if (f == null)
				return null ;
			else
				return f.get(caller) ;
		}
		catch (NoSuchFieldException e)
		{
			return null ;
		}
		catch (IllegalAccessException e)
		{
			return null ;
		}

	} // getFieldValue(Object, String)



} // EventLog
