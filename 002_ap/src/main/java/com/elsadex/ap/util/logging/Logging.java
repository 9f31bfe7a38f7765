/*
 * Provides a static front end over a single java.util.logging logger shared by the whole program.
 * A static block builds the logger, the formatters, the console handler and the popup handler, and
 * setLogFile later adds a file handler. The setDebug, setTiming and setDBLogging switches enable
 * their level on each handler separately, while the logger itself stays at FINEST. Errors are
 * logged and echoed to standard error, and by default they end the process. A warning counter and
 * an exit flag are shared by all callers.
 */
package com.elsadex.ap.util.logging;

import com.elsadex.ap.util.ToolKitData;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {
    
    /**
     * The custom levels reuse standard integer values. ERROR equals SEVERE (1000), DEBUG equals
     * FINER (400), TIMING equals FINEST (300) and DATABASE sits one above it at 301, so all of
     * them pass the logger's FINEST threshold.
     */
    public final static Level ERROR = new LogLevels("ERROR", Level.SEVERE.intValue());
    public final static Level WARNING = Level.WARNING;
    public final static Level INFO = Level.INFO;
    public final static Level DEBUG = new LogLevels("DEBUG", Level.FINER.intValue());
    public final static Level DATABASE = new LogLevels("DATABASE",
            Level.FINEST.intValue() + 1);
    public final static Level TIMING = new LogLevels("TIMING", Level.FINEST.intValue());
    public final static Level OFF = Level.OFF;

    /**
     * File handler. It stays null until setLogFile succeeds, which is why several methods check
     * for null first.
     */
    private static ErrorHandler handler;
    private static APConsoleHandler consoleHandler;
    private static Logger localLogger;
    private static LocalFormatter localFormatter;
    private static LogFileFormatter logFileFormat;
    private static WarningPopupHandler waringPopupHandler;
    private static int warnings;
    private static boolean errorExit;
    
    
    public static void setLogFile(String logFile) {
        try {
               // Creating the handler can throw IOException or SecurityException. Either one is
               // logged as a warning, and logging carries on without a file. Copying the logger
               // level starts the handler at the same FINEST threshold.
               handler = new ErrorHandler(logFile);
               handler.setFormatter(logFileFormat);
               localLogger.addHandler(handler);
               handler.setLevel(localLogger.getLevel());
               info("Version " + ToolKitData.getVersion());
        } catch(SecurityException e) {
            Logging.warning("Java Exception encountered:" + e.getMessage());
        } catch(IOException e) {
            Logging.warning("Java Exception encountered:" + e.getMessage());
        }
    }
    
    static {
        localFormatter = new LocalFormatter();
        logFileFormat = new LogFileFormatter();
        localLogger = APLogger.getLogger("com.elsadex.ap.util.logging.Logging");
        // Parent handlers are cut off so that records are not printed a second time by the root
        // logger's default console handler.
        localLogger.setUseParentHandlers(false);
        localLogger.setLevel(Level.FINEST);
        consoleHandler = new APConsoleHandler();
        consoleHandler.setFormatter(logFileFormat);
        waringPopupHandler = new WarningPopupHandler();
        // Errors end the process until setErrorExit(false) is called.
        errorExit = true;
    }
    
    public static void setConsolOut(boolean set) {
        if(set) {
            localLogger.addHandler(consoleHandler);
        } else {
            localLogger.removeHandler(consoleHandler);
        }
    }
    
    public static void info(String msg) {
        localLogger.info(msg);
    }
    
    public static void warning(String msg) {
        warnings++;
        localLogger.warning(msg);
    }

    
    public static void debug(String msg) {
        localLogger.log(Logging.DEBUG, msg);
    }
    
    public static void dataBase(String msg) {
           localLogger.log(Logging.DATABASE, msg);
    }
    
    public static void error(String msg) {
        localLogger.log(Logging.ERROR, msg);
        // The message is echoed to standard error so it shows even when no console handler is
        // attached.
        System.err.println(msg);
        // With errorExit off, this overload just returns, while the two-argument overload throws a
        // RuntimeException instead.
        if (errorExit) {
            System.exit(-1);
        }
    }
    
    public static void error(String msg,Throwable t) {
        localLogger.log(Logging.ERROR, msg);
        // The stack trace is logged at DEBUG, so it appears only on handlers where that level is
        // enabled.
        localLogger.log(Logging.DEBUG, "Error Info", t);
        System.err.println(msg);
        if (errorExit) {
            System.exit(-1);
        }else{
            throw new RuntimeException(msg, t);
        }
    }
    
    public static void error(Throwable t) {
        error(t.getMessage(), t);
    }
    
    public static void timing(String msg) {
        localLogger.log(Logging.TIMING, msg);
    }
    
    public static boolean warningsIssued() {
        return warnings>0;
    }
    
    public static void setDBLogging(boolean enable) {
        if(handler != null) {
            handler.setLogLevelEnabled(Logging.DATABASE, enable);
        }
        if(consoleHandler != null) {
            consoleHandler.setLogLevelEnabled(Logging.DATABASE,enable);
        }
      
    }
    
    public static void setDebug(boolean enable) {
        if(handler != null) {
            handler.setLogLevelEnabled(Logging.DEBUG, enable);
        }
        if(consoleHandler != null) {
            // The file handler is enabled first and the console last. So the environment dump and
            // "DEBUG ON" reach the file, but the console shows them only if DEBUG was already on
            // there. Disabling debug leaves the detailed formatter in place.
            if(enable){
                consoleHandler.setFormatter(localFormatter);
                logEnvInfo();
                debug("DEBUG ON");
            }
            consoleHandler.setLogLevelEnabled(Logging.DEBUG,enable);
        }
    }
  
    private static void logEnvInfo() {
        debug("======= Java Env ======");
        Properties properties = System.getProperties();
        Iterator iterator = properties.keySet().iterator();
        String type;
        while (iterator.hasNext()){
            type = (String)iterator.next();
            debug(type + " = " + properties.getProperty(type));
        }
        debug("======= System Env ====");
        String[] env = ToolKitData.getEnv();
        for (int i = 0; i<env.length;i++) {
            debug(env[i]);
        }
    }
    
    public static void setTiming(boolean enable) {
        if(handler != null) {
            handler.setLogLevelEnabled(Logging.TIMING, enable);
        }
        if(consoleHandler != null) {
            consoleHandler.setLogLevelEnabled(Logging.TIMING, enable);
        }
    }

    
    public static void setWarningPopupsEnabled(boolean set) {
        waringPopupHandler.setEnabled(set);
        if(set) {
            localLogger.addHandler(waringPopupHandler);
        } else {
           localLogger.removeHandler(waringPopupHandler);
        }
    }
    
    public static boolean isWarningPopupsEnabled(){
        return waringPopupHandler.isEnabled();
    }
    
    public static Level getLogLevel() {
        return localLogger.getLevel();
    }
    
    public static String getLogFileContents() {
        if(handler != null) {
            return handler.getFileContents();
        }
        return "Log file not initalized";
    }
    
    public static boolean isDebug() {
        // Only the file handler is checked, so this is false whenever no log file has been set.
        return handler != null && handler.isLogLevelEnabled(Logging.DEBUG);
    }
    
    public static void removeHandler(Handler handler) {
        localLogger.removeHandler(handler);  
    }
    public static void addHandler(Handler handler) {
        localLogger.addHandler(handler);      
    }
    
    public static SnapShotHandler createSnapShotHandler() {
        // This receives the current file handler, which is null before setLogFile. The detailed
        // formatter is used only while debug is on.
        SnapShotHandler snapShothandler = new SnapShotHandler(handler);
        snapShothandler.setLevel(localLogger.getLevel());
        if(isDebug()) {
            snapShothandler.setFormatter(Logging.localFormatter);
        } else {
            snapShothandler.setFormatter(Logging.logFileFormat);
        }
        return snapShothandler;
        
    }
    
    public static void setErrorExit(boolean errorExit){
       Logging.errorExit = errorExit;
    }
    
    public static void logValidation(Level level, String msg) {
        localLogger.log(level, msg);
    }

    public static void debug(String string, Exception e) {
        localLogger.log(DEBUG, string,e);
    }

    public static void warning(String string, Exception e) {
        // Unlike warning(String), this does not raise the warning count. The exception itself is
        // logged only at DEBUG.
        localLogger.log(WARNING, string);
        localLogger.log(DEBUG, string,e);
    }
}
