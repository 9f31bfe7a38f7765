package com.elsadex.ap.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log records for the log file and the console: date, level and message,
 * followed by the stack trace of an attached exception.
 */
public class LogFileFormatter extends Formatter
{
   private static final String LINE_SEPARATOR = System.getProperty("line.separator");

   private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   public synchronized String format(LogRecord record)
   {
      StringBuffer text = new StringBuffer();
      text.append(dateFormat.format(new Date(record.getMillis())));
      text.append(' ').append(record.getLevel().getName());
      text.append(source(record)).append(": ");
      text.append(formatMessage(record)).append(LINE_SEPARATOR);
      if (record.getThrown() != null)
      {
         StringWriter trace = new StringWriter();
         record.getThrown().printStackTrace(new PrintWriter(trace));
         text.append(trace);
      }
      return text.toString();
   }

   /** Where the record was logged from; the log file leaves it out. */
   protected String source(LogRecord record)
   {
      return "";
   }
}
