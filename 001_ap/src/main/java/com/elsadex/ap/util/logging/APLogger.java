/*
 * Logger subclass that, before each record is logged, replaces the record's source class and
 * method with the first stack frame outside the Logging and Validation facades, so output points
 * at the real caller. getLogger registers an instance with the global LogManager on first request
 * and returns the registered one afterwards.
 */
package com.elsadex.ap.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class APLogger extends Logger {

    public static synchronized Logger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        // If a logger of this name is already registered, even a plain Logger, it is returned as
        // is.
        Logger result = manager.getLogger(name);
        if (result == null) {
            result = new APLogger(name, null);
            manager.addLogger(result);
            result = manager.getLogger(name);
        }
        return result;
    }

    public synchronized void addHandler(Handler handler) throws SecurityException {
        super.addHandler(handler);
    }

    protected APLogger(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }

    public void log(LogRecord record) {
        setCallingClassAndMethod(record);
        super.log(record);
    }

    /**
     * Records the first stack frame outside the logging facade as the
     * source class and method of the log record.
     *
     * @param record a <code>LogRecord</code> value
     */
    private void setCallingClassAndMethod(LogRecord record) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int top = 0;
        // Finds the last, outermost frame belonging to either facade class; stack[0] is this
        // method itself.
        for (int ix = 0; ix < stack.length; ix++) {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            if (cname.equals(
                "com.elsadex.ap.util.logging.Logging") || cname.equals("com.elsadex.ap.validation.Validation")) {
                top = ix;
            }
        }
        // Walks outward from there to the first non-facade frame. For example, with frames
        // Logging.warning, Validation.check, Foo.bar, top lands on Validation.check and the record
        // gets Foo and "bar(Foo.java:42)". With no facade frame, top stays 0 and this method's own
        // frame is recorded.
        for (; top < stack.length; top++) {
            StackTraceElement frame = stack[top];
            String cname = frame.getClassName();
            if (!cname.equals("com.elsadex.ap.util.logging.Logging") && !cname.equals(
                "com.elsadex.ap.validation.Validation")) {

                record.setSourceClassName(cname);
                String name = cname;
                if (name.indexOf('.') > -1) {
                    name = name.substring(name.lastIndexOf('.') + 1);
                }
                record.setSourceMethodName(new StringBuffer().append(frame.getMethodName()).append("(").append(name).append(".java:").append(
                    frame.getLineNumber()).append(")").toString());
                return;
            }
        }
    }
}
