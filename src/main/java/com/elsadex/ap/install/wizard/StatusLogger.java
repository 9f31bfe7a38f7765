package com.elsadex.ap.install.wizard;

/**
 * Status listener of the command line installer: prints the install status to
 * stdout, as DefaultStatusMonitor does.
 */
public class StatusLogger extends DefaultStatusMonitor
{
}
