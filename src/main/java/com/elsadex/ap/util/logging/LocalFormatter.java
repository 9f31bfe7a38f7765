package com.elsadex.ap.util.logging;

import java.util.logging.LogRecord;

/**
 * Debug formatter: as the log file formatter, with the class and method that
 * logged the record.
 */
public class LocalFormatter extends LogFileFormatter
{
   protected String source(LogRecord record)
   {
      return " [" + record.getSourceClassName() + "." + record.getSourceMethodName() + "]";
   }
}
