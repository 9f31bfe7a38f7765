/*
 * Console handler that prints every record at INFO or above, and below INFO only records whose
 * level matches one enabled through setLogLevelEnabled. Its own level is set to FINEST so that the
 * base handler's level check does not drop the lower records before this filter sees them.
 */
package com.elsadex.ap.util.logging;

import java.util.HashSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Console Handler that filters Log Messages
 */
public class APConsoleHandler extends ConsoleHandler {

	private HashSet setLevels = new HashSet();

	public APConsoleHandler() {
		super();
		setLevel(Level.FINEST);
	}

	public synchronized void publish(LogRecord logrecord) {
		Level loglevel = logrecord.getLevel();
		// Levels enabled in the set take precedence, so DEBUG can pass even though it is below
		// INFO.
		if (setLevels.contains(loglevel)) {
			super.publish(logrecord);
		} else if (loglevel.intValue() >= Level.INFO.intValue()) {
			super.publish(logrecord);
		}

		if (loglevel == Logging.ERROR) {
		}
	}

	public synchronized void setLevel(Level level) throws SecurityException {
		super.setLevel(level);
	}

	public void setLogLevelEnabled(Level level, boolean enable) {
		if (enable) {
			setLevels.add(level);
		} else {
			setLevels.remove(level);
		}
	}
}
