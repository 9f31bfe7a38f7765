package com.elsadex.ap.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This is an extention to Logger class. This class helps in that we can get more
 * information on what method and line number the logging point is called from.
 */
public class APLogger extends Logger {
    
    /**
     * Use APLogger.getLogger(name) to obtain an instance.
     *
     * @param name
     * @param resourceBundleName
     */
    protected APLogger(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }

   
    /**
     * Returns the existing logger with the given name, or creates and
     * registers a new APLogger if there is none.
     *
     * @param name
     * @return
     */
    public static synchronized Logger getLogger(String name) {
        Logger result;
        LogManager manager = LogManager.getLogManager();
        result = manager.getLogger(name);
        if(result==null){
            result = new APLogger(name,null);
            manager.addLogger(result);
            result = manager.getLogger(name);
        }

        return result; 
    }

    /**
     * This  method adds the given handler to the exisitng handler.
     * @param handler - this handler that needs to be added to the handler list
     */
    public synchronized void addHandler(Handler handler) throws SecurityException {
        super.addHandler(handler);
    }


    /**
     * This method runs through all the elements in the stack and tries to find the
     * caller method, class and line number.
     * @param logRecord - this is a the log record that needs to have the details added
     *                      to it.
     */
    public void log(LogRecord logRecord) {
        setCallingClassAndMethod(logRecord);
        super.log(logRecord);
    }

    /*
    * this method does all the work finding the right place in the stack trace
    * @param logRecord -  this is a the log record that needs to have the caller details
    */
    private void setCallingClassAndMethod(LogRecord logRecord) {
        StackTraceElement[] stack = (new Throwable()).getStackTrace();
        int top = 0;

        // Find the last frame that belongs to the logging classes.
        for (int ix = 0; ix < stack.length; ix++) {
            StackTraceElement s = stack[ix];
            String cname = s.getClassName();
            if (cname.equals("com.elsadex.ap.util.logging.Logging") ||
                cname.equals("com.elsadex.ap.validation.Validation") )  {
                top = ix;
            }
        }

        // The first frame from there on that is not a logging class is the caller.
        for (; top < stack.length; top++) {
            StackTraceElement callingElement = stack[top];

            String cname = callingElement.getClassName();
            if (!cname.equals("com.elsadex.ap.util.logging.Logging") &&
                !cname.equals("com.elsadex.ap.validation.Validation")) {
                logRecord.setSourceClassName(cname);
                String callingClass = cname;

                // Try to pull out a simple class name.
                if (callingClass.indexOf('.') > -1) {
                    callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
                }
                logRecord.setSourceMethodName(callingElement.getMethodName() + "(" + callingClass
                                              + ".java:" + callingElement.getLineNumber() + ")");
                return;
            }
        }
    }

}
