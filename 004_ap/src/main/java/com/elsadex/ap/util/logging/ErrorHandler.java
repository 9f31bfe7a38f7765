/*
 * File handler that applies the same filter as the console handler: everything at INFO or above,
 * plus lower levels only when enabled in its set. It registers itself as a JVM shutdown hook, so
 * that at exit run() closes the file and deletes the ".lck" lock file that FileHandler keeps
 * beside the log. getFileContents re-reads the finished log from disk.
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

	/**
	 * The path given to FileHandler, kept because it is needed to locate both the log file and its
	 * lock file.
	 */
	private String fileName;
	private HashSet setLevels = new HashSet();

	public ErrorHandler(String fileName) throws SecurityException, IOException {
		super(fileName);
		this.fileName = fileName;
		// A shutdown hook must be a Thread, which is why this class implements Runnable.
		Runtime.getRuntime().addShutdownHook(new Thread(this));
	}

	public synchronized void publish(LogRecord logrecord) {
		Level loglevel = logrecord.getLevel();
		if (setLevels.contains(loglevel)) {
			super.publish(logrecord);
		} else if (loglevel.intValue() >= Level.INFO.intValue()) {
			super.publish(logrecord);
		}

		if (loglevel == Logging.ERROR) {
		}
	}

	public synchronized void setLevel(Level loglevel) throws SecurityException {
		super.setLevel(loglevel);
	}

	public boolean isLogLevelEnabled(Level level) {
		return setLevels.contains(level);
	}

	public void setLogLevelEnabled(Level level, boolean enable) {
		if (enable) {
			setLevels.add(level);
		} else {
			setLevels.remove(level);
		}
	}

	protected void finalize() throws Throwable {
		close();

		try {
			// FileHandler names its lock file by appending ".lck" to the log path.
			File lckFile = new File(fileName + ".lck");
			lckFile.delete();
		} catch (Exception exception) {
			Logging.warning("Java Exception encountered:"
					+ exception.getMessage());
		}
		super.finalize();
	}

	public void run() {
		try {
			// The shutdown hook calls finalize directly, so closing and cleanup happen at JVM exit
			// rather than waiting on the garbage collector.
			finalize();
		} catch (Throwable throwable) {
			System.out.println("could not finalize");
		}
	}

	/**
	 * Reads the file line by line and ends each line with "\n". If reading fails, it logs a
	 * warning and returns whatever text was gathered before the failure.
	 */
	public String getFileContents() {
		StringBuffer tb = new StringBuffer();
		try {
			File file = new File(fileName);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String text;
			while ((text = br.readLine()) != null)
				tb.append(text).append("\n");
			br.close();
		} catch (Exception exception) {
			Logging.warning("Java Exception encountered:"
					+ exception.getMessage());
		}
		return tb.toString();
	}

	/**
	 * Returns the live set, so any change a caller makes alters what publish lets through.
	 */
	public HashSet getSetLevels() {
		return setLevels;
	}
}
