/*
 * Console handler that always passes records at INFO or above. Records below INFO pass only when
 * their exact level has been enabled through setLogLevelEnabled, as Logging does for debug,
 * database and timing output.
 */
package com.elsadex.ap.util.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class APConsoleHandler extends ConsoleHandler {

    private java.util.HashSet setLevels = new java.util.HashSet();

    public synchronized void publish(LogRecord record) {
        Level level = record.getLevel();
        // super.publish still applies the handler's own level and filter after this check.
        if (setLevels.contains(level) || level.intValue() >= Level.INFO.intValue()) {
            super.publish(record);
        }
        if (level == Logging.ERROR) {
        }
    }

    public synchronized void setLevel(java.util.logging.Level newLevel) throws SecurityException {
        super.setLevel(newLevel);
    }

    public void setLogLevelEnabled(Level level, boolean set) {
        if (set) {
            setLevels.add(level);
        } else {
            setLevels.remove(level);
        }
    }
}
