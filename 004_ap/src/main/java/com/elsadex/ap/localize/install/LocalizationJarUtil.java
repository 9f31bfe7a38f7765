/*
 * Moves one jar between a local file and a fixed server path over HTTP. Each transfer gets a fresh
 * HttpURLConnection from createConnection, which builds it through SilverStreamHTTP from the
 * stored connection info. writeJarToFile uses the connection's default GET and streams the body
 * into the file. writeJarToServer sends the file's bytes with PUT and logs whatever the server
 * replies. main uploads the local jar, creating an empty one first if absent, then asks the server
 * to restart.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.net.SilverStreamHTTP;
import com.elsadex.ap.util.logging.Logging;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * LocalizationJarUtil.java
 * Wraps up all the code for writing the jar to a file and writing
 * the jar to the server.
 */
public class LocalizationJarUtil
{
	/**
	 * Supplies the host details for every connection and the user name shown when an upload is
	 * refused.
	 */
	private final DBConnectionInfo dbc;
	private URLConnection openConnection;

	public LocalizationJarUtil(DBConnectionInfo dbc)
	{
		this.dbc = dbc;
	}

	public void writeJarToFile(File aFile)
	{
		try
		{			
			HttpURLConnection connection = createConnection();
			
			// The stream is requested before the file is created, so an error status, which makes
			// getInputStream throw, leaves no new empty file behind.
			InputStream is = connection.getInputStream();
			aFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(aFile);
		    int bytesRead;
		    
		    byte [] buffer = new byte[1024];		    
		    // Copies in 1024-byte chunks and writes only the bytes actually read, so a 2500-byte
		    // jar is written as 1024, 1024 and 452 bytes.
		    while ((bytesRead = is.read(buffer)) != -1) 
		    {		    	
		    	fos.write(buffer, 0, bytesRead);
		    }
		    
		    fos.close();
		    is.close();
		    
			connection.disconnect();			
			
		}
		catch (IOException e)
		{			
			// Wraps the checked IOException so callers need not declare it, keeping the file name
			// in the message.
			throw new RuntimeException("Unable to write jar to file " + aFile, e);
		}		
	}

	public void writeJarToServer(File aFile) 
		throws IOException
	{	
		try
		{
			// Create a connection
			HttpURLConnection connection = createConnection();
			
			// Output must be enabled before getOutputStream is called, or the connection refuses
			// to give one.
			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");		    					

			PrintStream ps = new PrintStream( connection.getOutputStream() );
			
			// Read contents and send to server
			int bytesRead;
			byte [] buffer = new byte[1024];
			
			FileInputStream ddvInputStream = new FileInputStream(aFile);
			
			while ((bytesRead = ddvInputStream.read(buffer)) != -1)
			{
				ps.write(buffer, 0, bytesRead);
			}
			
			ps.close();
			ddvInputStream.close();
			
			// Log the server's response to the upload
			connection.getOutputStream().close();
			// Asking for the input stream completes the request; an error status throws
			// IOException here and reaches the handler below.
			DataInputStream errors = new DataInputStream(connection.getInputStream());

			while (( bytesRead = errors.read(buffer)) != -1)
			{
				// Each chunk is decoded and logged on its own, so one long reply may appear as
				// several log entries.
				String results = new String (buffer, 0, bytesRead);
				Logging.info( results );
			}

			errors.close();

			connection.disconnect();			

		}
		catch (IOException e)
		{
			// HttpURLConnection reports error statuses in the exception text, so any message
			// containing 403 is turned into a permission message naming the configured user; other
			// failures are rethrown unchanged.
			if (e.getMessage().indexOf("403") != -1)
			{
				throw new IOException("Permissions for user '" + dbc.getSsUser()+"'"+ " are insufficient to write jar to server");
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Returns a new, not yet connected connection to the jar path on every call.
	 */
	public HttpURLConnection createConnection() 
		throws IOException
	{
		SilverStreamHTTP ssServer = new SilverStreamHTTP(dbc);
		URLConnection openConnection = ssServer.openConnection("SilverStream/Classes/Jars/DVAppPackBundles.jar");
		return (HttpURLConnection) openConnection;
	}
	
	public static void main(String[] args)
	{		 
		try
		{			
			File aFile = new File("DVAppPackBundles.jar");
			aFile.createNewFile();
			
			DBConnectionInfo dbc = new DBConnectionInfo();
			dbc.setDefaults();			
			dbc.setSsHost("build-server.example");
			dbc.setSsPort("8080");
			
			LocalizationJarUtil dvu = new LocalizationJarUtil(dbc);
			dvu.writeJarToServer(aFile);
			
			SilverStreamHTTP ssServer = new SilverStreamHTTP(dbc);
			ssServer.restartSilverStream();						
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}		
	}	
}
