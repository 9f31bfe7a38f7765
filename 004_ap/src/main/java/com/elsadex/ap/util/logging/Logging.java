/*
 * Static front end for one shared Logger, with custom levels and three handlers. The static block
 * routes records only to handlers added here, sets the logger to FINEST and builds the console
 * handler without attaching it. setConsolOut attaches the console handler, and setLogFile creates
 * the file handler. setLogFile should be called before setDebug, setDBLogging or setTiming, or the
 * file handler misses those settings. By default, error() ends the process.
 */
package com.elsadex.ap.util.logging;

import com.elsadex.ap.util.ToolKitData;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles using the Log classes (used to avoid having to reference java logger
 * elsewhere).
 */
public class Logging
{

   /**
    * ERROR uses SEVERE's value, 1000, which is above INFO's 800, so the handlers' filter always
    * lets it through.
    */
   static public final Level ERROR = new LogLevels("ERROR", Level.SEVERE
         .intValue());
   static public final Level WARNING = Level.WARNING;
   static public final Level INFO = Level.INFO;
   /**
    * DEBUG uses FINER's value, 400, which is below INFO, so handlers drop it unless setDebug
    * enabled it.
    */
   static public final Level DEBUG = new LogLevels("DEBUG",Level.FINER
         .intValue());
   /**
    * DATABASE is 300 + 1 = 301, which keeps it distinct from TIMING.
    */
   static public final Level DATABASE = new LogLevels("DATABASE",Level.FINEST
         .intValue() +
         1);
   static public final Level TIMING = new LogLevels("TIMING", Level.FINEST.intValue() );
   static public final Level OFF = Level.OFF;

   /**
    * Stays null until setLogFile succeeds; the setters, getLogFileContents and isDebug check for
    * null.
    */
   private static ErrorHandler handler;
   private static APConsoleHandler consoleHandler;

   private static Logger localLogger = APLogger.getLogger("com.elsadex.ap.util.logging.Logging");

   private static LocalFormatter localFormatter = new LocalFormatter();
   private static LogFileFormatter logFileFormat = new LogFileFormatter();

   /**
    * Only warning(String) increments this; warning(String, Exception) does not.
    */
   private static int warnings;

   private static WarningPopupHandler waringPopupHandler;

   private static boolean errorExit;

   static
   {

      // Without this, records would also reach the parent handlers and be printed a second time.
      localLogger.setUseParentHandlers(false);
      // The logger passes every level, so the filtering happens in the handlers.
      localLogger.setLevel(Level.FINEST);

      consoleHandler = new APConsoleHandler();
      consoleHandler.setFormatter(logFileFormat);

      waringPopupHandler = new WarningPopupHandler();

      // set default for errors to exit.
      errorExit = true;
   }

   static public void setLogFile(String file)
   {
      try
      {
         handler = new ErrorHandler(file);
         handler.setFormatter(logFileFormat);
         localLogger.addHandler(handler);
         // Make sure the handler and logger are on the same level
         handler.setLevel(localLogger.getLevel());

         // The handler is already attached at this point, so the version becomes the first entry
         // in the new file.
         info("Version " + ToolKitData.getVersion());
      }
      catch (SecurityException securityexception)
      {
         // If the constructor throws, handler keeps its previous value, possibly null.
         warning("Java Exception encountered:"
               + securityexception.getMessage());
      }
      catch (IOException ioexception)
      {
         warning("Java Exception encountered:" + ioexception.getMessage());
      }
   }

   public static void setConsolOut(boolean consolOut)
   {
      if (consolOut)
      {
         localLogger.addHandler(consoleHandler);

      }
      else
      {
         localLogger.removeHandler(consoleHandler);
      }
   }

   public static void info(String msg)
   {
      localLogger.info(msg);
   }

   public static void warning(String msg)
   {
      warnings++;
      localLogger.warning(msg);
   }

   public static void debug(String msg)
   {
      localLogger.log(DEBUG, msg);

   }



   public static void dataBase(String msg)
   {
      localLogger.log(DATABASE, msg);
   }

   public static void error(String msg)
   {
      localLogger.log(ERROR, msg);
      System.err.println(msg);
      // When errorExit is false, this overload returns normally, unlike error(String, Throwable),
      // which throws.
      if( errorExit) System.exit( -1);
   }

   public static void error(String msg, Throwable t)
   {
      localLogger.log(ERROR, msg);
      // The stack trace is logged at DEBUG, so it appears only where DEBUG is enabled.
      localLogger.log(DEBUG, "Error Info", t);
      System.err.println(msg);
      if( errorExit) {
         System.exit(-1);
      }else {
          // Wrapping the cause keeps the trace available and still stops the caller.
          throw new RuntimeException(msg, t);
      }
   }

   public static void error(Throwable t){
      error( t.getMessage(), t);
   }

   public static void timing(String msg)
   {
      localLogger.log(TIMING, msg);
   }

   public static boolean warningsIssued()
   {
      return (warnings > 0);
   }

   public static void setDBLogging(boolean enable)
   {
      // Before setLogFile runs, only the console handler is changed.
      if (handler != null)
      {
         handler.setLogLevelEnabled(DATABASE, enable);
      }
      if (consoleHandler != null)
      {
         consoleHandler.setLogLevelEnabled(DATABASE, enable);
      }
   }

   public static void setDebug(boolean enable)
   {
      if (handler != null)
      {
         handler.setLogLevelEnabled(DEBUG, enable);
      }
      if (consoleHandler != null)
      {
         if (enable)
         {
            // Turning debug off later does not restore logFileFormat on the console.
            consoleHandler.setFormatter(localFormatter);
            // These lines run before DEBUG is enabled on the console at the step below, so the
            // console drops them unless DEBUG was already on. The file handler, enabled just
            // above, receives them.
            logEnvInfo();
            debug("DEBUG ON");
         }
         consoleHandler.setLogLevelEnabled(DEBUG, enable);
      }
   }

   private static void logEnvInfo()
   {
      debug("======= Java Env ======");
      Properties p = System.getProperties();
      Iterator i = p.keySet().iterator();

      while (i.hasNext())
      {
         // The cast assumes every system property key is a String.
         String key = (String) i.next();
         debug(key + " = " + p.getProperty(key));
      }

      debug("======= System Env ====");
      String[] env = ToolKitData.getEnv();
      for (int c = 0; c < env.length; c++)
      {
         debug(env[c]);
      }

   }


   public static void setTiming(boolean enable)
   {
      if (handler != null)
      {
         handler.setLogLevelEnabled(TIMING, enable);
      }
       if (consoleHandler != null)
      {
         consoleHandler.setLogLevelEnabled(TIMING, enable);
      }
   }



   /**
    * Set whether warnings are also passed to the warning popup handler
    */
   public static void setWarningPopupsEnabled(boolean set)
   {
      // Sets the enabled flag and also attaches or detaches the handler, so both stay in step.
      waringPopupHandler.setEnabled(set);
      if (set == true)
      {
         localLogger.addHandler(waringPopupHandler);
      }
      else
      {
         localLogger.removeHandler(waringPopupHandler);
      }
   }

   /**
    * Is the warning popup handler enabled
    */
   public static boolean isWarningPopupsEnabled()
   {
      return waringPopupHandler.isEnabled();
   }

   /**
    * Get the Level of the Local Logger
    */
   public static Level getLogLevel()
   {
      return localLogger.getLevel();
   }

   /**
    * Get the contents of the log file
    */
   public static String getLogFileContents()
   {
      if (handler != null)
      {
         return handler.getFileContents();
      }
      return "Log file not initalized";
   }

   /**
    * Is debug logging enabled on the log file handler
    */
   public static boolean isDebug()
   {
      // Reports only the file handler's setting, so this returns false before setLogFile even if
      // console debug is on.
      return handler != null && handler.isLogLevelEnabled(DEBUG);
   }



   /**
    * Remove a log handler
    */
   public static void removeHandler(Handler h)
   {
      localLogger.removeHandler(h);
   }

   /**
    * Add a log handler
    */
   public static void addHandler(Handler h)
   {
      localLogger.addHandler(h);
   }

   public static SnapShotHandler createSnapShotHandler()
   {
      // Passes the current file handler, which is null if setLogFile has not run.
      SnapShotHandler snapShothandler = new SnapShotHandler(handler);
      snapShothandler.setLevel( localLogger.getLevel() );
      // The formatter follows the file handler's debug setting.
      if (isDebug())
      {
         snapShothandler.setFormatter(localFormatter);
      }
      else
      {
         snapShothandler.setFormatter(logFileFormat);
      }
      return snapShothandler;
   }

   /** errorExit Exit the system when an error Condition is triggered.
    *  Will cause the process to terminate
    */
   public static void setErrorExit( boolean errorExit) {
      Logging.errorExit = errorExit;
   }

   /**
    *  Log String for Validation.    This is a generic log message
    */
   public static void logValidation( Level l  ,String msg) {
      // The caller chooses the level, and the handlers still apply their filters to it.
      localLogger.log( l, msg );
   }

   public static void debug(String string, Exception e) {
      localLogger.log( DEBUG, string, e);
   }

   /**
    * Log warning, if debugging enabled also log exception
    * @param string String
    * @param e Exception
    */
   public static void warning( String string, Exception e) {
       // The message goes out at WARNING without the exception, while the exception is attached
       // only at DEBUG. This overload does not count toward warningsIssued.
       localLogger.log( WARNING, string);
       localLogger.log( DEBUG, string, e);
   }
}
