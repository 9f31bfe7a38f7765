/*
 * Builds HTTP connections to a server named by host and port, each carrying a Basic Authorization
 * header made from the user name and password, and can post a restart request and log the
 * response. Both constructors derive the same prefix strings once. openConnection joins one of
 * those prefixes with a caller path. restartSilverStream depends on logConnection to send its
 * request, because reading the response code is what opens the connection.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.localize.install.Base64Converter;
import com.elsadex.ap.util.logging.Logging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

public class SilverStreamHTTP
{
	private String userName;
	private String password;
	private String host;
	private String dataBase;
	private String usernamePassword;
	private String urlPrefixDB;
	private String urlPrefix;

	public SilverStreamHTTP(DBConnectionInfo info)
	{
		this.userName = info.getSsUser();
		this.password = info.getSsPW();
		this.dataBase = info.getSsDB();
		this.host = info.getSsHost() + ":" + info.getSsPort();
		this.usernamePassword = userName + ":" + password;
		this.urlPrefix = "http://" + host + "/";
		this.urlPrefixDB = urlPrefix + dataBase + "/";
	}

	public SilverStreamHTTP(String user, String pw, String hostPort, String db)
	{
		this.userName = user;
		this.password = pw;
		this.dataBase = db;
		this.host = hostPort;
		this.usernamePassword = userName + ":" + password;
		this.urlPrefix = "http://" + host + "/";
		this.urlPrefixDB = urlPrefix + dataBase + "/";
	}

	public URLConnection openConnection(String path)
		throws IOException
	{
		return this.openConnection(path, true);
	}

	public URLConnection openConnection(String path, boolean dbConnect)
		throws IOException
	{
		// The leading slash throws off the dbPATH  Strip it.
		if (path.startsWith("/"))
		{
			// Only one leading slash is removed, so "/a/b" becomes "a/b" and the URL has no
			// doubled slash after the prefix.
			path = path.substring(1);
		}

		String prefix = null;
		if (dbConnect)
		{
			prefix = urlPrefixDB;
		}
		else
		{
			prefix = urlPrefix;
		}

		Logging.debug("Opening Connection:" + prefix + path);
		URL url = new URL(prefix + path);
		URLConnection connection = url.openConnection();

		// The header is set before the connection is returned, so callers can still change the
		// method or output mode before connecting.
		connection.setRequestProperty("Authorization",
			"Basic " + Base64Converter.encode(usernamePassword));

		return connection;
	}

	public void restartSilverStream() throws IOException
	{
		Logging.info("Restarting Silver Stream");
		HttpURLConnection connection =
			(HttpURLConnection) openConnection("SilverStream/Administration?action=restart", false);
		// No body is written here; the POST is sent only when logConnection asks for the response
		// code.
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");

		SilverStreamHTTP.logConnection(connection);
	}

	public String getHostString()
	{
		return host;
	}

	public static void logConnection(HttpURLConnection httpCon)
		throws IOException
	{
		Logging.info("\nConnect Info:-----------------------------------");
		Logging.info(httpCon.toString());
		// getResponseCode opens the connection if it is not yet open and throws IOException if the
		// request fails.
		Logging.info("Response Code:" + httpCon.getResponseCode());
		Logging.info(httpCon.getResponseMessage());

		// For HttpURLConnection the status line is listed under a null key, so one logged line may
		// read "null = [...]".
		Map headerFields = httpCon.getHeaderFields();
		Iterator iterator = headerFields.keySet().iterator();
		Logging.debug("Head Info");
		while (iterator.hasNext())
		{
			Object key = iterator.next();
			Logging.debug(key + " = " + headerFields.get(key));
		}
	}
}
