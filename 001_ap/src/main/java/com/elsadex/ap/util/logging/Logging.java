/*
 * Static facade over one APLogger named after this class, used for logging at standard and custom
 * levels. The static block sets the logger to FINEST with no parent handlers and prepares a
 * console handler and a warning popup handler. Both stay detached until setConsolOut or
 * setWarningPopupsEnabled, and setLogFile attaches a file handler. Handlers always pass INFO and
 * above, while DEBUG, DATABASE and TIMING appear only after setDebug, setDBLogging or setTiming
 * enable them.
 */
package com.elsadex.ap.util.logging;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {

    /**
     * ERROR shares SEVERE's value of 1000 so it clears the INFO-or-above check. DEBUG is 400,
     * DATABASE 301 and TIMING 300, all below INFO's 800, so they show only when enabled.
     */
    public static final Level ERROR = new LogLevels("ERROR",Level.SEVERE.intValue());
    public static final Level WARNING = Level.WARNING;
    public static final Level INFO = Level.INFO;
    public static final Level DEBUG = new LogLevels("DEBUG",Level.FINER.intValue());
    public static final Level DATABASE = new LogLevels("DATABASE",Level.FINEST.intValue()+1);
    public static final Level TIMING = new LogLevels("TIMING",Level.FINEST.intValue());        
    public static final Level OFF = Level.OFF;

    /**
     * Stays null until setLogFile succeeds. Methods that use it check for null, except
     * createSnapShotHandler.
     */
    private static ErrorHandler handler = null;
    private static APConsoleHandler consoleHandler = null;
    private static Logger localLogger;
    private static LocalFormatter localFormatter = new LocalFormatter();
    private static LogFileFormatter logFileFormat = new LogFileFormatter();
    /**
     * Counts every call to warning, including those made here for setup failures, and is never
     * reset.
     */
    private static int warnings =0;
    private static WarningPopupHandler waringPopupHandler = null;
    private static boolean errorExit;

    static {
        localLogger = APLogger.getLogger("com.elsadex.ap.util.logging.Logging");
        // Without parent handlers, records do not also reach the root logger's console output.
        // FINEST lets every record reach the handlers, which do the filtering.
        localLogger.setUseParentHandlers(false);
        localLogger.setLevel(Level.FINEST);
        consoleHandler = new APConsoleHandler();				  
        consoleHandler.setFormatter(logFileFormat);
        waringPopupHandler = new WarningPopupHandler();
        errorExit = true;
    }

    public static void setLogFile(String logFile) {
        try {
            handler = new ErrorHandler(logFile);
            handler.setFormatter(logFileFormat);
            localLogger.addHandler(handler);
            // Matches the logger's FINEST level so the handler's own level does not drop enabled
            // debug, database or timing records.
            handler.setLevel(localLogger.getLevel());
        } catch (SecurityException e) {
            warning(new StringBuffer().append(
                "Java Exception encountered:").append(e.getMessage()).toString());
        } catch (IOException e) {
            warning(new StringBuffer().append(
                "Java Exception encountered:").append(e.getMessage()).toString());
        }
    }

    public static void setConsolOut(boolean set) {
        if (set) {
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
        localLogger.log(DEBUG, msg);
    }

    public static void dataBase(String msg) {
        localLogger.log(DATABASE, msg);
    }

    public static void error(String msg) {
        localLogger.log(ERROR, msg);
        System.err.println(msg);
        // With errorExit cleared, this overload just returns after logging, whereas the overload
        // taking a Throwable throws instead.
        if (errorExit) {
            System.exit(-1);
        }
    }

    public static void error(String msg, Throwable t) {
        localLogger.log(ERROR, msg, t);
        System.err.println(msg);
        if (errorExit) {
            System.exit(-1);
        } else {
            // Wraps the cause in a RuntimeException so the caller's flow still stops when exiting
            // is turned off.
            throw new RuntimeException(msg, t);

        }
    }

    public static void error(Throwable t) {
        error(t.getMessage(), t);
    }

    public static void timing(String msg) {
        localLogger.log(TIMING, msg);
    }

    public static boolean warningsIssued() {
        return warnings > 0;
    }

    public static void setDBLogging(boolean enable) {
        if (handler != null) {
            handler.setLogLevelEnabled(DATABASE, enable);
        }
        if (consoleHandler != null) {
            consoleHandler.setLogLevelEnabled(DATABASE, enable);
        }
    }

    public static void setDebug(boolean enable) {
        if (handler != null) {
            handler.setLogLevelEnabled(DEBUG, enable);
        }
        if (consoleHandler != null) {
            consoleHandler.setLogLevelEnabled(DEBUG, enable);
            if (enable) {
                // Enabling debug switches the console to the local formatter, and disabling debug
                // leaves that formatter in place.
                consoleHandler.setFormatter(localFormatter);
            }
        }
    }

    public static void setTiming(boolean enable) {
        if (handler != null) {
            handler.setLogLevelEnabled(TIMING, enable);
        }
        if (consoleHandler != null) {
            consoleHandler.setLogLevelEnabled(TIMING, enable);
        }
    }

    public static void setWarningPopupsEnabled(boolean set) {
        waringPopupHandler.setEnabled(set);
        if (set) {
            localLogger.addHandler(waringPopupHandler);
        } else {
            localLogger.removeHandler(waringPopupHandler);
        }
    }

    public static boolean isWarningPopupsEnabled() {
        return waringPopupHandler.isEnabled();
    }

    public static Level getLogLevel() {
        return localLogger.getLevel();
    }

    public static String getLogFileContents() {
        if (handler != null) {
            return handler.getFileContents();
        } else {
            return "Log file not initalized";
        }
    }

    public static boolean isDebug() {
        // Reflects only the file handler's set, so it is false without a log file even when
        // console debug is on.
        return handler != null && handler.isLogLevelEnabled(DEBUG);
    }

    public static void removeHandler(Handler handler) {
        localLogger.removeHandler(handler);
    }

    public static void addHandler(Handler handler) {
        localLogger.addHandler(handler);
    }

    public static SnapShotHandler createSnapShotHandler() {
        // Requires a log file, because the snapshot shares the file handler's level set and
        // follows the same debug, database and timing toggles. The result is not attached to the
        // logger; callers add it and later remove it through addHandler and removeHandler.
        SnapShotHandler snapShothandler = new SnapShotHandler(handler);
        snapShothandler.setLevel(localLogger.getLevel());
        if (isDebug()) {
            snapShothandler.setFormatter(localFormatter);
        } else {
            snapShothandler.setFormatter(logFileFormat);
        }
        return snapShothandler;

    }

    public static void setErrorExit(boolean errorExit) {
        Logging.errorExit = errorExit;
    }

    public static void logValidation(Level level, String msg) {
        localLogger.log(level, msg);
    }

    public static void debug(String message, Exception e) {
        localLogger.log(DEBUG, message, e);
    }
}
