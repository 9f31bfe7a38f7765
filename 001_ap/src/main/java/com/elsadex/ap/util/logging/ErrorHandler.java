/*
 * File log handler that writes to a file in the working directory and filters like the console
 * handler: INFO and above always, lower levels only when enabled in its level set. getSetLevels
 * hands out that same set, which SnapShotHandler then shares. The constructor registers the
 * handler as a shutdown hook whose run closes the file and deletes its lock file.
 */
package com.elsadex.ap.util.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ErrorHandler extends FileHandler implements Runnable {

    private String fileName;

    public ErrorHandler(String file) throws IOException, SecurityException {
        // The path is user.dir joined with the given name, so "/home/app" and "ap.log" give
        // "/home/app/ap.log". It is kept in fileName for reading the log back and for locating the
        // lock file.
        super(new StringBuffer().append(System.getProperty("user.dir")).append(File.separatorChar).append(file).toString());
        fileName = new StringBuffer().append(System.getProperty("user.dir")).append(File.separatorChar).append(file).toString();
        //closes the log file and removes its lock file on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(this));

    }
    private java.util.HashSet setLevels = new java.util.HashSet();

    public synchronized void publish(LogRecord record) {
        Level level = record.getLevel();
        if (setLevels.contains(level) || level.intValue() >= Level.INFO.intValue()) {
            super.publish(record);
        }
        if (level == Logging.ERROR) {
        }

    }

    public synchronized void setLevel(java.util.logging.Level newLevel) throws SecurityException {
        super.setLevel(newLevel);
    }

    public boolean isLogLevelEnabled(Level level) {
        return setLevels.contains(level);
    }

    public void setLogLevelEnabled(Level level, boolean set) {
        if (set) {
            setLevels.add(level);
        } else {
            setLevels.remove(level);
        }
    }

    protected void finalize() throws Throwable {
        close();
        try {
            (new File(new StringBuffer().append(fileName).append(".lck").
                toString())).delete();
        } catch (Exception e) {
            Logging.warning(new StringBuffer().append(
                "Java Exception encountered:").append(e.getMessage()).toString());
        }
        super.finalize();
    }

    public void run() {
        try {
            finalize();
        } catch (Throwable e) {
            System.out.println("could not finalize");
        }

    }

    public String getFileContents() {
        StringBuffer buff = new StringBuffer();
        try {
            File file = new File(fileName);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String text = null;
            while ((text = reader.readLine()) != null) {
                // Lines are rejoined with "\n" whatever the file's original line endings. On
                // failure, a warning is logged and the text read so far is returned.
                buff.append(text).append("\n");
            }
            reader.close();
        } catch (Exception e) {
            Logging.warning(new StringBuffer().append(
                "Java Exception encountered:").append(e.getMessage()).toString());
        }
        return buff.toString();
    }

    public HashSet getSetLevels() {
        // Returns the live set, not a copy, so level changes made through a SnapShotHandler built
        // from it also change this handler's filtering.
        return setLevels;

    }
}
