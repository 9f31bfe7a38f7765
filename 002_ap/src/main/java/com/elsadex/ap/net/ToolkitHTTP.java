/*
 * Picks and wraps the HTTP back end for a server. The constructor probes the configured
 * SilverStream host, and then the TIP host if the first reply has no Server header. It matches
 * that header exactly against two known values to build either a SilverStreamHTTP or an
 * EWasRemoteHTTP, and any other result throws. Later connection, restart and transfer calls
 * delegate to that one wrapped object; the file, stylesheet, CSS and transaction methods cast it
 * to EWasRemoteHTTP, so they work only once isEWAS() is true. The static helpers dump a
 * connection's status and headers to the log or the console.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * @brief Handles connection to SilverStream+EWAS server
 * ToolkitHTTP
 */
public class ToolkitHTTP {
	/**
	 * Header name read from the probe responses in testConnection.
	 */
	private static final String SERVER_KEY = "Server";
	/**
	 * Compared with equals, so only this exact text selects the EWAS back end; a reply of
	 * "WebSphere Application Server/7.0", for example, falls through to the exception in the
	 * constructor.
	 */
	private static final String EWAS_HEADER = "WebSphere Application Server/6.1";
	private static final String SILVERSTREAM_HEADER = "SilverStream Server/100.0";
	public static final String EWAS = "EWAS";
	public static final String SILVERSTREAM = "SILVERSTREAM";
	
	/**
	 * Set once by the constructor and never null after it returns, since every branch that does
	 * not assign it throws.
	 */
	private ServerHTTP httpConnetion;

	/**
	 * Constructor determines the server type
	 * @param info
	 */
	public ToolkitHTTP(DBConnectionInfo info){
		// When an IOException occurs, testConnection returns the exception message instead of a
		// header. That message matches neither constant, so the constructor throws the "Error
		// Connecting" exception with the message in its text.
		String serverType = testConnection(info);
		if ( serverType!=null){
			if ( serverType.equals(SILVERSTREAM_HEADER) ){
				this.httpConnetion =  new SilverStreamHTTP(info);
			} else
				if ( serverType.equals(EWAS_HEADER)){
					this.httpConnetion =  new EWasRemoteHTTP(info);
					Logging.debug(info.toString());
					Logging.debug(httpConnetion.toString());
				} else throw new RuntimeException("Error Connecting to SilverStream Server:"+serverType+"\n"+info.toString());
		} else			
			throw new RuntimeException("Connection to Data View Could not be established:\n"+info.toString());
	}
	
	
	public void resetConnection(){
	}
	
	public HttpURLConnection openConnection(String urlString) throws IOException{
		return httpConnetion.openConnection(urlString);
	}

	public HttpURLConnection  openConnection(String urlString, boolean doOutput) throws IOException{
		return httpConnetion.openConnection(urlString,doOutput);
	}

	public void restartSilverStream() throws IOException{
		httpConnetion.restartSilverStream();
	}
	
	
	/**
	 * Logs the status at info level and each header at debug level; getResponseCode sends the
	 * request if it has not been sent yet.
	 */
	public static void logConnection(HttpURLConnection httpCon) throws IOException{
		Logging.info("\nConnect Info:-----------------------------------");
		Logging.info(httpCon.toString());
		Logging.info("Response Code:"+httpCon.getResponseCode());
		Logging.info(httpCon.getResponseMessage());

		Map headerFields =   httpCon.getHeaderFields();
		Iterator i = headerFields.keySet().iterator();
		Logging.debug("Head Info");
		while(i.hasNext()){
			Object o = i.next();
			Logging.debug(o+" = "+headerFields.get(o));
		}
		
	}
	/**
	 * Gives the same report as logConnection but on System.out, then prints the body. For a 4xx or
	 * 5xx response getInputStream throws an IOException, so the body is printed only for
	 * successful replies.
	 */
	public static void printConnection(HttpURLConnection httpCon) throws IOException{
		System.out.println("\nConnect Info:-----------------------------------");
		System.out.println(httpCon.toString());
		System.out.println("Response Code:"+httpCon.getResponseCode());
		System.out.println(httpCon.getResponseMessage());

		 Map headerFields =   httpCon.getHeaderFields();
		 Iterator i = headerFields.keySet().iterator();
		 System.out.println("Head Info");
		 while(i.hasNext()){
			 Object o = i.next();
			 System.out.println(o+" = "+headerFields.get(o));
		 }

		InputStream in =    httpCon.getInputStream();
		int bytesread=0;
		byte[] buffer = new byte[1024];
		// Reads up to 1024 bytes per pass and prints each chunk on its own line, decoded with the
		// platform default charset, until read returns -1 at end of stream.
		while( (bytesread = in.read(buffer) ) != -1){
			System.out.println(new String(buffer,0,bytesread));   
		}
		in.close();
	}

	/**
	 * @param args ignored
	 */
	public static void main( String[] args ){
		// Manual check: loads the default connection settings, gets a ToolkitHTTP from them and
		// writes one stylesheet from a local .meta file to the database.
		try {
			Logging.setLogFile("HTTPtest.xml");
			Logging.setConsolOut(true);
			
			DBConnectionInfo connection = new DBConnectionInfo();
			connection.setDefaults();
			
			ToolkitHTTP serverHTTP = connection.getToolkitHTTP();
			
			SilverStreamStyleSheet ss = new SilverStreamStyleSheet("D:\\APBuild\\APRelease\\APStyleSheets\\PVLs_AP_8ResTimeSeries.html.meta",serverHTTP);
			ss.writeToDB();
		}
		catch(Exception e){
			e.printStackTrace();
			Logging.error(e.getMessage(), e);
		}
	}
	
	/**
	 * @return the Server header of the SilverStream host, or of the TIP host if that has none
	 */
	private String testConnection(DBConnectionInfo info){
		String serverType ;
		   try {
			  URL url = new URL("http://"+info.getSsHost()+":"+info.getSsPort()+"/");
		      HttpURLConnection httpCon = (HttpURLConnection)    url.openConnection();
		      serverType = httpCon.getHeaderField(SERVER_KEY);
		      // Falls back to the TIP host only when the SilverStream host answered without a
		      // Server header.
		      if ( serverType==null){
			      url = new URL("http://"+info.getTIPHost()+":"+info.getTIPPort()+"/");
			      httpCon = (HttpURLConnection)    url.openConnection();
			      serverType = httpCon.getHeaderField(SERVER_KEY);
		      }

		  } catch (IOException e) {
			  Logging.error(e.getMessage(),e);
			  return e.getMessage();
		  }
		return serverType;
	}

	/**
	 * @return the type of server to which we are connecting
	 */
	public String getType(){
		// Returns "" rather than null when no back end is set.
		String type = "";
		if ( httpConnetion!=null)
			type=httpConnetion.getType();
		
		return type;
	}
	
	/**
	 * Read the localisation file from the server
	 * @param file
	 */
	public void readLocalizationFile(File file){
		((EWasRemoteHTTP)this.httpConnetion).readLocalizationFile( file);
	}
	
	/**
	 * Like the other file and transaction methods, this casts to EWasRemoteHTTP and throws
	 * ClassCastException when the SilverStream back end was chosen.
	 */
	public void writeSilverStreamStyleSheet(String absoluteDBName,String args){
		((EWasRemoteHTTP)this.httpConnetion).writeSilverStreamStyleSheet( absoluteDBName, args);

	}
	/**
	 * Write the localisation file to the server
	 * @param file
	 */
	public void writeLocalizationFile(File file){
		((EWasRemoteHTTP)this.httpConnetion).writeLocalizationFile( file);
	}

	/**
	 * @param file
	 */
	public void readCssFile(String absoluteDBName, File file){
		((EWasRemoteHTTP)this.httpConnetion).readCssFile(absoluteDBName, file);
	}

	
	/**
	 * @param dbAbsolutePath
	 * @param cssSource
	 */
	public void writeCSStoServer(String dbAbsolutePath,File cssSource){
		((EWasRemoteHTTP)this.httpConnetion).writeCSStoServer(dbAbsolutePath,cssSource);
	}
	

	/**
	 * Asks the wrapped back end for its type rather than rereading the Server header.
	 */
	public boolean isEWAS(){
		return httpConnetion.getType().equals(ToolkitHTTP.EWAS);
	}


	/**
	 * Start a transaction
	 */
	public void setTransaction(){
		((EWasRemoteHTTP)this.httpConnetion).startTransaction();
	}


	/**
	 * Commits the transaction begun by setTransaction(); both calls need the EWAS back end.
	 */
	public void commit() {
		((EWasRemoteHTTP)this.httpConnetion).commit();
	}
	
	
}
