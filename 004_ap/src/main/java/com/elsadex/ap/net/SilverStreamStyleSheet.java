/*
 * Uploads a style sheet file to a SilverStream server. getParts reads the file, drops the header
 * before the first opening Part tag and anything after the last closing tag, and splits the rest
 * into SilverStreamSSPart objects. writeToDB then makes one session ID request and sends each part
 * in its own HTTP PUT through the shared SilverStreamHTTP helper, copying the part's content into
 * the request body.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.util.files.TextFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * This class abstracts a SilverStream Style Sheet object.
 * The writeToDB() method writes the style sheet parts to the
 * SilverStream database using the HTTP PUT method.
 */
public class SilverStreamStyleSheet {	
	
	private String fileName;
	private SilverStreamHTTP connection;
	
	public SilverStreamStyleSheet(String fileName, SilverStreamHTTP connection) throws IOException {
		this.fileName = fileName;
		this.connection = connection;
	}	
	
	
	/**
	 * Returns without any request when getParts gave null after logging a parse or load error;
	 * otherwise the session request is made once, before the PUTs.
	 */
	public void writeToDB() throws IOException {
		SilverStreamSSPart[] parts = getParts();
		if (parts == null) {
			return;
		}
		
		//Initialize the SilverStream Session
		HttpURLConnection httpCon;
		httpCon = (HttpURLConnection) connection.openConnection("SilverStream/SessionID",false);		
		httpCon.connect();
		SilverStreamHTTP.logConnection(httpCon);
		httpCon.disconnect();
		
		SilverStreamSSPart part;
		for (int i = 0; i < parts.length; i ++) {		
			part = parts[i];
			
			httpCon = (HttpURLConnection) connection.openConnection(part.getURL());
			//	Write the headers 
			httpCon.setDoOutput(true);		
			httpCon.setRequestMethod ("PUT");						
			httpCon.setRequestProperty("Accept","*,*");
			httpCon.setRequestProperty("Accept_Language","enUS;q=1.0");
			httpCon.setRequestProperty("Content-Type",part.getContentType());
			// The length comes from the part rather than from the bytes copied, so the part's
			// reported length and its stream contents have to agree.
			httpCon.setRequestProperty("Content-Length",part.getContentLength() + "");			
			copy(part.getContentInputStream(), httpCon.getOutputStream());			
			SilverStreamHTTP.logConnection(httpCon);		
			httpCon.disconnect();
		}
	}

	
	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams, which ends the
	 * PUT body; neither stream can be used again afterwards.
	 */
	private void copy(InputStream inputStream, OutputStream outPutStream) throws IOException {
		byte buffer[] = new byte[1024];
    	int bytesRead = 0;
    	
    	while ((bytesRead = inputStream.read(buffer)) != -1) {
    		outPutStream.write(buffer, 0, bytesRead);    
    	}
    		
    	inputStream.close();
    	outPutStream.close();
	}
	
	/**
	 * For header<Part isObject="true" >A</Part><Part isObject="true" >B</Part>tail, trimming and
	 * removing closing tags leaves <Part..>A<Part..>B, which splits into "", "A" and "B", giving
	 * two parts.
	 */
	private SilverStreamSSPart[] getParts() {
		String part = "<Part isObject=\"true\" >";
    	String endPart = "</Part>";
    	
    	SilverStreamSSPart ssParts[] = null;
    	try {
    		Logging.debug("Parsing Style Sheet:" + fileName);
    		TextFile sshw = new TextFile(fileName);
    		String text = sshw.getText();
    		Logging.debug("++Style Sheet Text length:" + text.length());
    		Logging.debug("++End of Header position:" + text.indexOf(part));
    		// With no opening Part tag, indexOf returns -1 and substring throws; the
    		// IndexOutOfBoundsException handler logs the error and null is returned.
    		text = text.substring(text.indexOf(part));
    		Logging.debug("++End of last Part postition:" + text.lastIndexOf(endPart) + endPart.length());
    		text = text.substring(0, text.lastIndexOf(endPart) + endPart.length());
    		text = text.replaceAll(endPart,"");
    		// split reads the tag as a regular expression, but all its characters are literal;
    		// because the text begins with the tag, element 0 is empty and the loop starts at 1.
    		String[] parts = text.split(part);	    		
    		ssParts = new SilverStreamSSPart[parts.length - 1];
    		for (int i = 1; i < parts.length; i ++) {    			
    			ssParts[i - 1] = new SilverStreamSSPart(parts[i]);    			
    		}
    	} catch (IndexOutOfBoundsException e) {
    		Logging.debug(e.getMessage(), e);
    		Logging.error("Error parsing Style Sheet Text File:" + fileName + "\n" + 
    				"File is possibly corrupt.  Recommend Deleteing folder \"PVMHOME/APStyleSheets\" and run install again. ");
    		
    	} catch (IOException e) {
    		Logging.debug(e.getMessage(), e);
    		Logging.error("Error loading StyleSheet" + fileName);
    		
    	}
    		
    	return ssParts;    	
	}
		
	/**
	 * Skips the 13 characters of APStyleSheets plus one separator, so
	 * C:\PVMHOME\APStyleSheets/PVLsPackOverview.html.meta yields PVLsPackOverview.html.meta.
	 */
	public String getName() {
		try {
			//Remove everything up to and including Styles Sheet directory
			String name = fileName.substring(fileName.indexOf("APStyleSheets") + 14); 
			return name;
		} catch (Exception e ) {
			return fileName;
		}
		
	}
	
	/**
	 * Manual run that uploads one fixed file to one fixed server, logging debug output to log.log
	 * and the console.
	 */
	public static void main(String[] args) throws IOException {
		DBConnectionInfo dbConn = new DBConnectionInfo();
		dbConn.setDefaults();
		dbConn.setSsHost("apdev-server.example");
		dbConn.setSsPort("8080");
		Logging.setLogFile("log.log");
		Logging.setDebug(true);
		Logging.setConsolOut(true);
		SilverStreamHTTP connection = new SilverStreamHTTP(dbConn);
		
		try {
			SilverStreamStyleSheet stylesheet = new SilverStreamStyleSheet("C:\\PVMHOME\\APStyleSheets/PVLsPackOverview.html.meta", connection);
			stylesheet.writeToDB();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
