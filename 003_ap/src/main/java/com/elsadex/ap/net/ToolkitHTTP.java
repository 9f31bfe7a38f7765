/*
 * Sends a plain HTTP request to a host and reads the Server response header, then wraps either a
 * SilverStream or a WebSphere-backed ServerHTTP implementation. Which host is probed depends on
 * isTIPVersion. A missing or unrecognized header aborts construction with a RuntimeException.
 * After that, connection, restart, transaction and commit calls are forwarded to the wrapped
 * backend. The file and stylesheet methods cast the backend to the WebSphere implementation, so
 * they only work when the probe found WebSphere. Static helpers dump a connection's status and
 * headers to the log or the console.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.database.DatabaseAccess;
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
 * Manages the connection to the http server.
 * If the host is a SilverStream server its simply opens a http connection with login and password.
 */
public class ToolkitHTTP {
    private static final String SERVER_KEY = "Server";
    private static final String EWAS_HEADER = "WebSphere Application Server";
    private static final String SILVERSTREAM_HEADER = "SilverStream Server/100.0";
    public static final String EWAS = "EWAS";
    public static final String SILVERSTREAM = "SILVERSTREAM";


    
    /**
     * Set once in the constructor. After a successful construction it is never null, because every
     * other outcome throws.
     */
    private ServerHTTP httpConnetion;

    public ToolkitHTTP(DBConnectionInfo info) {

    	String serverType= testConnection(info);
    	if ( serverType != null ) {
    		// The SilverStream header must match exactly, but the WebSphere check is a prefix
    		// test, so a header such as "WebSphere Application Server/7.0" still selects the
    		// WebSphere backend.
    		if ( serverType.equals(SILVERSTREAM_HEADER)) {
    			httpConnetion = new SilverStreamHTTP(info);
    		}
    		else if(serverType.startsWith(EWAS_HEADER)) {
    			httpConnetion = new EWasRemoteHTTP(info);
    			Logging.debug(info.toString());
    			Logging.debug(httpConnetion.toString());
    		}
    		else {
    			// Also reached when the probe failed with a non-null IOException message, because
    			// testConnection returns that message in place of a header.
    			throw new RuntimeException("Error Connecting to SilverStream Server:"+serverType+"\n"+info.toString());
    		}
    	}
    	else {
    		throw new RuntimeException("Connection to Data View Could not be established:\n"+info.toString());
    	}
    }

    public HttpURLConnection openConnection(String path) throws IOException {
    	return httpConnetion.openConnection(path);
    }

    public HttpURLConnection openConnection(String path, boolean dbConnect)
            throws IOException {
    	return httpConnetion.openConnection(path, dbConnect);
    }

    public void restartSilverStream() throws IOException {
    	httpConnetion.restartSilverStream();
    }

    /**
     * getResponseCode connects the connection if it has not connected yet, so this call sends the
     * request. Status and message go to info level, and each header name with its value list goes
     * to debug level.
     */
    public static void logConnection(HttpURLConnection httpCon)
            throws IOException {
        Logging.info("\nConnect Info:-----------------------------------");
        Logging.info(httpCon.toString());
        Logging.info("Response Code:" + httpCon.getResponseCode());
        Logging.info(httpCon.getResponseMessage());       
        Map headerFields = httpCon.getHeaderFields();
        Iterator iterator = headerFields.keySet().iterator();
        Logging.debug("Head Info");
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Logging.debug(key + " = " + headerFields.get(key));
        }
    }

    /**
     * Same dump as logConnection but to standard output, followed by the whole response body, read
     * in 1024-byte chunks and printed one chunk per line using the platform default charset.
     */
    public static void printConnection(HttpURLConnection httpCon)
            throws IOException {
        System.out.println("\nConnect Info:-----------------------------------");
        System.out.println(httpCon.toString());
        System.out.println("Response Code:" + httpCon.getResponseCode());
        System.out.println(httpCon.getResponseMessage());       
        Map headerFields = httpCon.getHeaderFields();
        Iterator iterator = headerFields.keySet().iterator();
        System.out.println("Head Info");
        while (iterator.hasNext()) {
            Object key = iterator.next();
            System.out.println(key + " = " + headerFields.get(key));
        }
       
        InputStream inputStream = httpCon.getInputStream();

        int bytesRead = 0;
        byte[] buffer = new byte[1024];
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            System.out.println(new String(buffer, 0, bytesRead));
        }
        inputStream.close();

    }

    /**
     * Manual check: builds connection info with defaults and a test host, lets it create the
     * toolkit, probes again, then calls readLocalizationFile with a freshly created local file,
     * which needs the WebSphere backend.
     */
    public static void main(String[] args) {
        try {
            Logging.setLogFile("HTTPtest.log");
            Logging.setDebug(true);
            DBConnectionInfo connection=new DBConnectionInfo();
            connection.setDefaults();
            
            connection.setPvHost("tiphost.example");
            connection.setTIPHost("tiphost.example");
            connection.setTIPPort("16315");
            connection.initDBA();
            ToolkitHTTP serverHTTP = connection.getToolkitHTTP();

            System.out.println("Testing Connection");
            serverHTTP.testConnection(connection);
            File file=new File("f:/tmp","loc2.jar");
            file.createNewFile();
            serverHTTP.readLocalizationFile(file);
            
            System.out.println("Test complete");
        } catch (Exception e) {
            e.printStackTrace();
            Logging.error(e.getMessage(),e);
        }
    }
 
    
    /**
     * Probes either the TIP host and port or the SilverStream host and port, both at the root
     * path. Reading the header field opens the connection. The result is null when the server
     * sends no Server header.
     */
    private String testConnection(DBConnectionInfo info) {
        try {
        	
        	if(isTIPVersion()) {
        		 URL url=new URL("http://"+info.getTIPHost()+ ":" + info.getTIPPort()+"/");             
                 HttpURLConnection connection=(HttpURLConnection)url.openConnection();        
                 String connectionType=connection.getHeaderField(SERVER_KEY);                
                 return connectionType;
        	} else {
        	
	            URL url=new URL("http://"+info.getSsHost()+ ":" + info.getSsPort()+"/");             
	            HttpURLConnection connection=(HttpURLConnection)url.openConnection();        
	            String connectionType=connection.getHeaderField(SERVER_KEY);                
	            return connectionType;
        	}
        } catch (IOException e) {

        	// Returns the exception message instead of null, so the constructor reports it as an
        	// unrecognized server. Only a null message leads to the "could not be established"
        	// error.
        	Logging.error(e.getMessage(),e);
        	return e.getMessage();
            
        }        
    }
    
    
    /**
     * Reads the version from the DatabaseAccess singleton, so that must be set up first. These are
     * prefix tests: "5.2" and "1.3.1" give true, while "4.0" and "1.2" give false; "1.30" also
     * gives true.
     */
    public static boolean isTIPVersion() {
    	String version=DatabaseAccess.getInstance().getProvisoVersion();
    	Logging.info("Proviso Version = " + version);
    	return (version.startsWith("5") || version.startsWith("1.3") ); 
    }

   
	/**
	 * Returns the empty string only when no backend is set.
	 */
	public String getType() {
		String type="";
		if(httpConnetion!=null) {
			type=httpConnetion.getType();
		}
		return type;
	}

	/**
	 * This method and the next four cast the backend to EWasRemoteHTTP, so they throw
	 * ClassCastException when the SilverStream backend was chosen. Check isEWAS first.
	 */
	public void readLocalizationFile(File file) {
		((EWasRemoteHTTP)httpConnetion).readLocalizationFile(file);
		
	}

	public void writeSilverStreamStyleSheet(String ssPath, String fileName) {
		((EWasRemoteHTTP)httpConnetion).writeSilverStreamStyleSheet(ssPath,fileName );
		
	}
	
	public void writeLocalizationFile(File file) {
		((EWasRemoteHTTP)httpConnetion).writeLocalizationFile(file);
		
	}

	public void readCssFile(String cssName, File file) {
		((EWasRemoteHTTP)httpConnetion).readCssFile(cssName, file);
		
	}

	public void writeCSStoServer(String cssPath, File file) {
		((EWasRemoteHTTP)httpConnetion).writeCSStoServer(cssPath, file);
		
	}
    
	/**
	 * Compares the backend's own type string with EWAS.
	 */
	public boolean isEWAS(){
		return (httpConnetion.getType().equals(EWAS));				
	}

	public void resetConnection() {
		
		
	}

	/**
	 * Starts a transaction on the backend; pair it with commit.
	 */
	public void setTransaction() {
		
		httpConnetion.startTransaction();
	}	
	
	public void commit(){
		httpConnetion.commit();
	}
}
