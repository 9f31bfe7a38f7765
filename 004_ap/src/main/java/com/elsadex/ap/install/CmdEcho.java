/*
 * Drains a child process stream on its own thread, which the constructor starts, logging each line
 * and passing it to an optional status listener. kill stops the loop after the current line, and
 * waitFor polls the done flag every 5 ms until the run loop has ended.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CmdEcho extends Thread {
  InputStream is;
  String type;
  private volatile boolean kill;

  private APStatusListener statusListehner;
  private volatile boolean done;

  public CmdEcho(InputStream is, String type) {
    this.is = is;
    this.type = type;
    start();
  }

  /**
   * A null first line ends the loop at once. done is set after end of stream, after kill, or after
   * an IOException, so waitFor returns in each of those cases.
   */
  public void run() {
    try {
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = br.readLine();
      do {
        if (line != null) {
          Logging.info(line);
          if(statusListehner!=null)
          {
          	statusListehner.setStatusText(line);
          	statusListehner.advanceStatus();
          }
          line = br.readLine();
        }
      } while (line != null && !kill);
    } catch (IOException ioe) {
      Logging.warning("Java Exception encountered:" + ioe.getMessage());
    }
    done = true;
  }

  public void kill() {
    kill = true;
  }

  public void setAPStatusListener(APStatusListener statusListener)
  {
  	this.statusListehner = statusListener;
  }

  public void waitFor()
  {
  	while(!done)
  	{

  		try
  		{
  			Thread.sleep(5);
  		} catch(InterruptedException ie)
  		{
  			ie.printStackTrace();
  		}
  	}
  }
}
