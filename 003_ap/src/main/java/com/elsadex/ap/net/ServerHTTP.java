/*
 * Contract for a server-specific HTTP backend: open connections to paths, restart the server,
 * report a type string, and bracket work with startTransaction and commit.
 */
package com.elsadex.ap.net;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface ServerHTTP {

	public HttpURLConnection openConnection(String path, boolean dbConnect)
			throws IOException;

	public void restartSilverStream() throws IOException;

	public HttpURLConnection openConnection(String path) throws IOException;

	public String getType();

	public void startTransaction();

	public void commit();
}
