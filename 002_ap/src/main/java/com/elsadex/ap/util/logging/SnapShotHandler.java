package com.elsadex.ap.util.logging;

import java.util.HashSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class SnapShotHandler extends Handler{
    
    //this set stores the lower logging levels that have been enabled
    private HashSet setLevels = new HashSet();
    private StringBuffer buff;

    public SnapShotHandler(ErrorHandler handler) {
        setLevels = handler.getSetLevels();
        buff = new StringBuffer();
    }
    /**
     * This is the  method that is called when there is a new message to be logged.
     * This method will figure out if this message should be added to the snapshot
     * text or not. Anything with a level of info or above is always added.
     * @param logRecord - the Log object that needs to be added to the snapshot.
     */
    public synchronized void publish(LogRecord logRecord) {
        Level level = logRecord.getLevel();
        if (setLevels.contains(level) || level.intValue()>= Level.INFO.intValue()) {
            buff.append(this.getFormatter().format(logRecord));
        }
        if (level == Logging.ERROR) {
        }
    }

    /**
     * Sets the level of this handler.
     * @param level -
     * @throws SecurityException - this excpetion is throw if the user does not have
     *      permission to make the settings.
     */
    public synchronized void setLevel(Level level) throws SecurityException {
        super.setLevel(level);
    }


    /**
     * This method is used to change the status of the Logging levels of the class
     * @param level - level to change the status for
     * @param set  -  true to enable the level, false to disable it
     */
    public void setLogLevelEnabled(Level level, boolean set) {
        if(set) {
            setLevels.add(level);
        } else {
            setLevels.remove(level);
        }
    }



    public void close() throws SecurityException {
    }

    public void flush() {

    }

    public String getSnapShotText() {
        return buff.toString();
    }
}
