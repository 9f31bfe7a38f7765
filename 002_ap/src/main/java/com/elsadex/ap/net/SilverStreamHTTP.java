/*
 * Opens HttpURLConnections to a server built from host, port, database and credentials, adding a
 * Basic Authorization header to each. Both constructors derive the same two URL prefixes, one with
 * the database segment and one without, and openConnection picks between them. A restart request
 * and a static logger of status and headers use these connections.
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

public class SilverStreamHTTP implements ServerHTTP {

    
    private String userName;
    private String password;

    private String host;
    private String dataBase;
    private String usernamePassword;
    private String urlPrefixDB;
    private String urlPrefix;
    
    
    public SilverStreamHTTP(DBConnectionInfo info) {
        userName = info.getSsUser();
        password = info.getSsPW();
        dataBase = info.getSsDB();
        host = info.getSsHost() + ":" + info.getSsPort();
        
        usernamePassword = userName + ":" + password;
        
        urlPrefix = "http://" + host +"/";
        urlPrefixDB = urlPrefix + dataBase +"/";
        
        
    }
    
    public SilverStreamHTTP(String user,String pw, String hostPort,String db) {
        userName = user;
        password = pw;
        dataBase = db;
        host = hostPort;        
        usernamePassword = userName + ":" + password;   
        urlPrefix = "http://" + host +"/";
        urlPrefixDB = urlPrefix + dataBase +"/";
    }

    public HttpURLConnection openConnection(String path) throws IOException {
        return openConnection(path, true);
    }

    public HttpURLConnection openConnection(String path,boolean dbConnect) throws IOException {

        // A single leading slash is dropped, so '/x' and 'x' map to the same URL after the
        // prefix's own trailing slash.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String prefix = null;
        if (dbConnect) prefix = urlPrefixDB; else prefix = urlPrefix;
        
        Logging.debug("Opening Connection:" + prefix + path);
        URL url = new URL(prefix + path);
        URLConnection connection = url.openConnection();
        // The 'user:password' pair is encoded by Base64Converter for the Basic scheme; the cast
        // below holds because every prefix begins with http.
        connection.setRequestProperty("Authorization","Basic " + Base64Converter.encode(usernamePassword));
        return (HttpURLConnection) connection;
    }

    public void restartSilverStream() throws IOException {
        Logging.info("Restarting Silver Stream");
        HttpURLConnection connection = openConnection("SilverStream/Administration?action=restart",false);
        connection.setDoOutput(true);
        // No request body is written; the POST is only sent when logConnection asks for the
        // response code.
        connection.setRequestMethod("POST");
        logConnection(connection);
    }
    
    public String getHostString() {
        return this.host;
    }
    
    /**
     * Logs the response status and header fields of the connection.
     * 
     * @param httpCon
     * @throws IOException
     */
    public static void logConnection(HttpURLConnection httpCon)
            throws IOException {

        Logging.info("\nConnect Info:-----------------------------------");
        Logging.info(httpCon.toString());
        Logging.info("Response Code:" + httpCon.getResponseCode());
        Logging.info(httpCon.getResponseMessage());
        
        // In HttpURLConnection the map's null key, when present, holds the status line, so it is
        // logged with the key 'null'.
        Map headerFields = httpCon.getHeaderFields();
        
        Iterator iterator = headerFields.keySet().iterator();
        Logging.debug("Head Info");
        
        Object key;
        while (iterator.hasNext()) {
            key = iterator.next();
            Logging.debug(key + " = " + headerFields.get(key));
        }

    }
    
    public String getType() {
        return "SILVERSTREAM";
    }
 }
