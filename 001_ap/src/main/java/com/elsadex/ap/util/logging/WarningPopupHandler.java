/*
 * Shows the message of each WARNING record in a modal Swing dialog while enabled, and ignores
 * other levels. Off the event dispatch thread it waits through invokeAndWait, so the logging
 * thread blocks until the dialog is dismissed.
 */
package com.elsadex.ap.util.logging;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class WarningPopupHandler extends Handler {
    private boolean enabled = true;

    public void close() throws SecurityException {
 
    }
    
    public void flush() {
       
    }
    
    public void publish(final LogRecord record) {
        if(record.getLevel().equals(Logging.WARNING)&& enabled) {
            // On the event dispatch thread the dialog is shown directly, since invokeAndWait may
            // not be called from that thread.
            if(SwingUtilities.isEventDispatchThread()) {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), 
                    record.getMessage(),"Warning",JOptionPane.WARNING_MESSAGE);
            } else {
                // If the wait is interrupted or the dialog code throws, the warning is dropped.
                try {
                    SwingUtilities.invokeAndWait(new Runnable (){
                        public void run() {
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), 
                                record.getMessage(),"Warning",JOptionPane.WARNING_MESSAGE);
                        }
                    });
                } catch (InterruptedException e) {
                    //nothing to do.  messages will be lost
                } catch (InvocationTargetException e) {
                    //nothing to do.  messages will be lost
                }
            }
        }
    }    
 
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
