package com.elsadex.ap.util.logging;

import java.util.HashSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This is an extension of ConsoleHandler that allows specific logging levels to
 * be logged to the console.
 * This is the project home made console handler. This is used by the Logging class.
 * Everything at level INFO or above is printed; lower levels (e.g. debug, timing,
 * database) are only printed when they have been enabled.
 */
public class APConsoleHandler extends ConsoleHandler{
    private HashSet setLevels = new HashSet();

    /**
     * this is the contructor for the console handler class. This sets the defaults Logging level
     * to FINEST. Which of the lower levels are printed is controlled through the Logging
     * class eg Logging.setDebug(true), Logging.setTiming(true) etc.
     *
     */
    public APConsoleHandler() {
        super();
        setLevel(Level.FINEST);
    }

    /**
     * This method is called whenever there is something to be logged. If this is an error or
     * something that is above the Level info or if its something that the user specifically wants
     * to log eg timing. This will be then printed to the console
     *
     * @param logRecord -  this is the information about the logging message.
     */  
    public synchronized void publish(LogRecord logRecord) {
        Level level = logRecord.getLevel();
        if (setLevels.contains(level) || level.intValue()>= Level.INFO.intValue()) {
            //printOnConsole   
            super.publish(logRecord);
        }
        if (level == Logging.ERROR) {
        }
    }

    /**
     * Sets the level of this handler.
     * @param level -  the new level
     * @throws SecurityException
     */
    public synchronized void setLevel(Level level) throws SecurityException {
        super.setLevel(level);
    }

    /**
     * Enables or disables printing of the given level
     * @param level - the level to change
     * @param set - set the level to be on or off(log or not log)
     */
    public void setLogLevelEnabled(Level level,boolean set) {
        if(set) {
            setLevels.add(level);
        } else {
            setLevels.remove(level);
        }
    }
}
