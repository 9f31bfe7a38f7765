/*
 * Implements ServerHTTP for a server reached through the TIP settings of DBConnectionInfo. Each
 * request is authenticated with a Basic header plus the session cookies gathered at login. The
 * constructor builds the URL prefixes, logs in, then creates a DataViewContentClient on this
 * object. The file, stylesheet and transaction methods go through that client and log IOExceptions
 * instead of throwing them.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.localize.install.Base64Converter;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class EWasRemoteHTTP implements ServerHTTP {

  private String host="";
  private String userName="";
  private String password="";
  /**
   * Accumulated name=value pairs, each ending in a semicolon, sent as the Cookie header.
   */
  private String cookies="";
  private String dataBase="";
  private String urlPrefix="";
  private String urlPrefixDB="";
  private String baseUrl;
  private DataViewContentClient client;


  /**
   * Connects and logs in to the TIP server.
   * @param info connection details of the TIP server
   */
  public EWasRemoteHTTP(DBConnectionInfo info)
  {
	userName = info.getTIPUser();
	password = info.getTIPPW();
	dataBase=info.getTIPDB();
	host=info.getTIPHost()+":"+info.getTIPPort();


	urlPrefix = "http://"+  host + "/";
	urlPrefixDB = urlPrefix+dataBase+"/";
	baseUrl=urlPrefixDB;

	try {
		login();
		// A login IOException is logged and rethrown as a RuntimeException carrying only its
		// message, so the client is not created.
		client = new DataViewContentClient(this);
	}
	catch (IOException e) {
		Logging.warning(e.getMessage(),e);
		throw new RuntimeException(e.getMessage());
	}


	}
  /**
   * The connection is opened but not connected, so callers can still set the method and headers.
   */
  public HttpURLConnection getLoggedInConnection(URL url) throws IOException
  {
  	   return setupConnection((HttpURLConnection)url.openConnection());
  }


	 private HttpURLConnection setupConnection(HttpURLConnection con) {
	    con.setRequestProperty("Authorization", getBasicAuthenicationHeader());
	    con.setRequestProperty("Cookie", getCookieHeader());
	    return con;
	  }

	  // collects new cookies from the response headers
	  private HttpURLConnection processConnection(HttpURLConnection con){
	  	// Only the part before the first semicolon is kept, so JSESSIONID=abc; Path=/ adds
	  	// JSESSIONID=abc; unless that text is already present. A new value for the same name is
	  	// appended beside the old one.
	  	if(con.getHeaderFields().containsKey("Set-Cookie")){
	  	List cList = (List)con.getHeaderFields().get("Set-Cookie");
	  	Iterator it = cList.iterator();
	  	while(it.hasNext()){
	  		String newCookie = it.next().toString();
	  		if(newCookie!=null&&cookies.indexOf(newCookie.split(";")[0])==-1){
	  			cookies += newCookie.split(";")[0]+";";
	  		}
	  	}

	  	}
	  	return con;
	  }

	  private String getBasicAuthenicationHeader() {

	    // Base64 of user:password, rebuilt on every request.
	    return "Basic " + new String(Base64Converter.encode(userName + ":" + password));

	  }
	  private String getCookieHeader() {

	    return cookies;

	  }


 public static void printConnection(HttpURLConnection con)
	  	throws IOException {
	  	ToolkitHTTP.logConnection(con);
	  }

  public   HttpURLConnection openConnection(String urlSuffix, boolean doBase)
     throws IOException
 {
 	if(urlSuffix.startsWith("/")){
 		urlSuffix = urlSuffix.substring(1);
 	}
 	String prefix = null;
 	if(doBase){
 		prefix = urlPrefixDB;
 	} else {
 		prefix=urlPrefix;
 	}

 	Logging.debug("Opening Connection:"+prefix+urlSuffix);
 	URL url = new URL(prefix + urlSuffix);
 	HttpURLConnection con = getLoggedInConnection(url);

 	return con;
 }


  /**
   * Defaults to the database prefix.
   */
  public HttpURLConnection openConnection(String urlSuffix)
  	throws IOException
  {
  	return openConnection(urlSuffix,true);
  }


  /**
   * There is nothing to restart for this server type; the method only satisfies ServerHTTP.
   */
  public void restartSilverStream()
     throws IOException
 {
 	//do nothing we are EWAS
 }


  public String getType() {

    return "EWAS";

  }
  	/**
  	 * The target path is ssPath followed directly by the file name, so ssPath needs its own
  	 * trailing separator.
  	 */
  	public void writeSilverStreamStyleSheet(String ssPath, String cssPath){

  		try {
  			File fil = new File(cssPath);
  			String name = fil.getName();
  			FileInputStream fin = new FileInputStream(fil);
  			Logging.debug("Writing File:"+cssPath+"   to:"+ssPath+fil.getName());
  			client.putFile(ssPath+fil.getName(),fin);
  			fin.close();
  		}catch (IOException e) {
  			Logging.warning(e.getMessage(),e);
  		}


  	}
   /**
    * Logs in to the server and keeps the session cookies from the response headers
    */
   private void login()
   	throws IOException
   {
   	URL url=new URL(baseUrl + "/PROVISO/DataView/TBOService");

   	HttpURLConnection con = setupConnection((HttpURLConnection)url.openConnection());
   	con.connect();
   	con=processConnection(con);
   	// The credential step runs only when the first request returns 200 with a body that is not
   	// declared empty; an unknown length of -1 also qualifies.
   	if (con.getResponseCode()!=HttpURLConnection.HTTP_UNAUTHORIZED
   			&& con.getResponseCode()!=HttpURLConnection.HTTP_FORBIDDEN
   			&& con.getResponseCode()==HttpURLConnection.HTTP_OK
   			&& con.getContentLength()!=0)
   	{
   		url=new URL(baseUrl + "/j_security_check?j_username="+URLEncoder.encode(userName, "UTF-8")
   				+"&j_password="+URLEncoder.encode(password, "UTF-8"));


   		con = setupConnection(((HttpURLConnection)url.openConnection()));
   		// Redirects are not followed, so the Set-Cookie headers of the security check response
   		// itself reach processConnection.
   		con.setInstanceFollowRedirects(false);
   		con.addRequestProperty("Referer",baseUrl + "/PROVISO/DataView/TBOService");
   		con.connect();
   		con=processConnection(con);

   		// The service is requested again with the new cookies, and the cookies from this response
   		// are collected as well.
   		url = new URL(baseUrl + "/PROVISO/DataView/TBOService");
   		con =setupConnection((HttpURLConnection)url.openConnection());
   		con.connect();
   		con=processConnection(con);
   		if (con.getResponseCode() == HttpURLConnection.HTTP_OK && con.getContentLength() > 0) {
   			// logged in
   		}
   	}
   }


   public void writeLocalizationFile(File file) {

   	try {
   		FileInputStream fin = new FileInputStream(file);
   		client.putFile("WEB-INF/lib/DVAppPackBundles.jar",fin);
   		fin.close();
   	}catch (IOException e) {
   		Logging.warning(e.getMessage(),e);
   	}
   }



   public void readLocalizationFile(File file) {

   		try {
   			client.getFile("WEB-INF/lib/DVAppPackBundles.jar",file);
   		} catch (FileNotFoundException e){
   			Logging.info("Localization jar not found on server");
   		} catch (IOException e) {
   			Logging.warning(e.getMessage(),e);
   		}
   	}


   public void readCssFile(String file, File fil) {

   			try {
   				client.getFile(file,fil);
   			} catch (IOException e) {
   				Logging.warning(e.getMessage(),e);
   			}
   		}


   public void writeCSStoServer(String fileName,File file){

   		try {
               FileInputStream fin = new FileInputStream(file);
               Logging.debug("Writing File:"+file.getName()+"   to:"+fileName);
               client.putFile(fileName,fin);
               fin.close();
           }catch (IOException e) {
           	Logging.warning(e.getMessage(),e);
           }

   	}


  @Override
  public String toString() {

    return "cookie: '"+cookies+"'";

  }


public void startTransaction() {
	try {
		client.startTransaction();
	}
	catch (IOException e) {
		Logging.warning(e.getMessage(),e);
	}
}

public void commit() {
		try {
			client.commit();
		}
		catch (IOException e) {
			Logging.warning(e.getMessage(),e);
		}
}

}
