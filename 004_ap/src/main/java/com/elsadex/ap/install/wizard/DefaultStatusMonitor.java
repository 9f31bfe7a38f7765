/*
 * A status listener that writes status text and percentages to standard output; all the other
 * callbacks do nothing.
 */
package com.elsadex.ap.install.wizard;

import com.elsadex.ap.util.APStatusListener;

public class DefaultStatusMonitor implements APStatusListener
{
    public void advanceStatus()
    {
    }

    public void setStatusText(String newStatus)
    {
        System.out.println(newStatus);
    }

    public void setStatusMax(int max)
    {
    }

    public void setStatusPercent(int percent)
    {
        System.out.println(percent);
    }

    public void setStatus(String statusText, int percentComplete)
    {
    }
}
