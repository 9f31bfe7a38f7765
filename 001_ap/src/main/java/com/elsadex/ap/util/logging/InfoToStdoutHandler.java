/*
 * Prints only the raw message of INFO records to standard output, ignoring the formatter and all
 * other levels.
 */
package com.elsadex.ap.util.logging;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class InfoToStdoutHandler extends StreamHandler {

      public void publish(LogRecord record) {
          if(record.getLevel().equals(Logging.INFO)) {
              System.out.println(record.getMessage());
          }
      }
}
