package com.elsadex.ap.util.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This is an extension to FileHandler that writes the log messages to the log file.
 * Everything at level INFO or above is written; lower levels are only written
 * when they have been enabled.
 */
public class ErrorHandler extends FileHandler implements Runnable {
    private String fileName;

    //this set stores the lower logging levels that have been enabled
    private HashSet setLevels = new HashSet();

    /**
     * This constructer simple calls the FileHandler superclass constructer.
     * @param fileName -  this is the log Filename
     * @throws SecurityException - This  exception is throw if there are security
     *                          issues with the file
     * @throws IOException - this is the exception that needs to be thrown if there is a
     *                          IO exception wie the file requested
     */
    public ErrorHandler(String fileName) throws SecurityException, IOException {
        super(fileName);
        this.fileName = fileName;
        Runtime.getRuntime().addShutdownHook(new Thread(this));
    }

    /**
     * This is the  method that is called when there is a new message to be wrtten
     * to the log message. This method will figure out if this message should be
     * added to the log files or not. Are their is something with a level above info
     * then this will be logged irrespectlive of the Logging level set.
     * @param logRecord - the Log object that needs to be wrtten to the log file.
     */
    public synchronized void publish(LogRecord logRecord) {
        Level level = logRecord.getLevel();
        if (setLevels.contains(level) || level.intValue()>= Level.INFO.intValue()) {
            super.publish(logRecord);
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
     * This method checks to see if the given level is being reported on.
     * @param level - the level you wnt to query
     * @return boolean - true report on this level, false don't report on this.
     */
    public boolean isLogLevelEnabled(Level level) {
        return setLevels.contains(level);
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

    /**
     * This method closes the handler and removes the lock file
     * @throws Throwable
     */
    protected void finalize() throws Throwable{
        close();
        try {
            File file = new File(fileName + ".lck");
            file.delete();
        } catch(Exception e) {
            Logging.warning("Java Exception encountered:" + e.getMessage());        
        }
        super.finalize();
    }
    
    public void run() {
        try{
            finalize();
        } catch(Throwable throwable){
            System.out.println("could not finalize");
        }
    }

    public String getFileContents() {
        StringBuffer buff = new StringBuffer();
        try {
            File file = new File(fileName);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String text;
            while((text = reader.readLine()) != null) {
                buff.append(text).append("\n");
            }
            reader.close();
        } catch(Exception e) {
            Logging.warning("Java Exception encountered:" + e.getMessage());
        }
        return buff.toString();

    }

    public HashSet getSetLevels() {
        return setLevels;
    }
}
