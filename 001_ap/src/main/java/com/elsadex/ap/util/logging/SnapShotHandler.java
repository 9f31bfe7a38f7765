/*
 * In-memory handler that collects formatted records into a buffer, read back with getSnapShotText.
 * It passes INFO and above, plus any level in a set shared with the given ErrorHandler.
 */
package com.elsadex.ap.util.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class SnapShotHandler extends Handler {
  private java.util.HashSet setLevels = new java.util.HashSet();
  private StringBuffer buff;

  public SnapShotHandler(ErrorHandler handler) {
    setLevels = handler.getSetLevels();
    buff = new StringBuffer();
  }

  public synchronized void publish(LogRecord record) {
    Level level = record.getLevel();
    if (setLevels.contains(level) || level.intValue() >= Level.INFO.intValue()) {
      // A formatter must be set before the first record arrives; Logging.createSnapShotHandler
      // sets one.
      buff.append(getFormatter().format(record));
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

  /**
   * There is nothing to flush or release, and the buffer stays readable after close.
   */
  public void flush() {  }

  public void close() throws SecurityException {  }

  public String getSnapShotText() {
    return buff.toString();
  }
}
