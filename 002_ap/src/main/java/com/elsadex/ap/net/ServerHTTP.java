/*
 * Abstracts an HTTP server: opening connections relative to its URL, optionally under a base
 * prefix, restarting it, and naming its type.
 */
package com.elsadex.ap.net;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface ServerHTTP {
	public HttpURLConnection openConnection(String urlSuffix,boolean doBaseUrl)
	      throws IOException;
	  public void restartSilverStream() throws IOException;

	public HttpURLConnection openConnection(String urlSuffix)
     throws IOException;

  public String getType() ;


}
