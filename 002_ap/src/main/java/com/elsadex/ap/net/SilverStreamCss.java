/*
 * Uploads a local CSS stylesheet to a server object store, optionally only when the local copy has
 * a higher version number than the server's. The constructor loads the file text, and
 * getFromServer replaces that text with the server copy. getVersion reads the number after a
 * STYLESHEET_VERSION= marker and caches it. The checking writeToServer builds a second instance
 * for the server copy, compares versions, then calls the plain writeToServer, which either
 * delegates to the connection for EWAS servers or sends the text by HTTP PUT.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.util.files.TextFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class SilverStreamCss {

    private static final String STYLESHEET_VERSION = "STYLESHEET_VERSION=";
    /**
     * Joined with the file name to give the remote object path, so "x.css" becomes this prefix
     * followed by "x.css".
     */
    private static final String CSSPATH = "SilverStream/Objectstore/General/";
    private final File file;
    private String text;
    
    /**
     * Filled on the first getVersion call and never cleared by setText, so the text must be final
     * before that call.
     */
    private Integer version;
    
    public SilverStreamCss(File file) throws IOException {
        this.file = file;
        
        TextFile textFile = new TextFile(file.getCanonicalPath());
        setText(textFile.getText());
    }
        
    private void setText(String text) {
        // Null text becomes empty, so getVersion's indexOf finds no marker and reports version 0.
        if (text== null) text = "";
        this.text = text;
    }
    
    public void writeToServer(ToolkitHTTP connection, boolean checkForUpdates) throws Exception {
        
        if (checkForUpdates) {
            try {
                // The server copy starts from the same file so it shares the file name and remote
                // path; its text is replaced by the download before its version is read.
                SilverStreamCss fromServer = new SilverStreamCss(file);
                fromServer.getFromServer(connection);
                Logging.debug("Retrieved " + file.getCanonicalPath() + " from server");
                if (this.isNewer(fromServer)) {
                    Logging.info("Updating  " + this.getFileName() + " Version from: " + fromServer.getVersion() + "  to: " + this.getVersion());
                    writeToServer(connection);
                } else {
                    Logging.info(this.getFileName() + " not updated.  Server Version: " + fromServer.getVersion() + "  Local Version: " + this.getVersion());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { 
            writeToServer(connection);
        }
    }
    
    private boolean isNewer(SilverStreamCss fromServer) {
        // Server 3 and local 4 gives true and an upload; equal versions or a higher server version
        // give false.
        boolean newer = fromServer.getVersion() < this.getVersion(); 
        // When neither side has a version marker, both read 0 and the file is uploaded anyway.
        if (!newer && fromServer.getVersion()== 0 && this.getVersion() == 0) {
            Logging.debug("No css versions set: updating ");
            return true;
        }
        return newer;
    }

    public int getVersion() {
        
        if (version == null) {
            int versionIndex = getText().indexOf(STYLESHEET_VERSION);
            if (versionIndex > -1 ) {
                versionIndex += STYLESHEET_VERSION.length();
                
                // The number is taken from just after the marker up to the next space, so
                // "STYLESHEET_VERSION=7 " yields 7.
                int nextSpace = getText().indexOf(" ", versionIndex);
                version = new Integer(getText().substring(versionIndex , nextSpace));
            } else {
                // Text without the marker counts as version 0.
                version = new Integer(0);
            }
        }
        
        return version;
    }
    
    public void writeToServer(ToolkitHTTP connection) throws Exception {
        if (connection.isEWAS()) {
            connection.writeCSStoServer(this.CSSPATH + this.getFileName(),this.file);
        } else {
            Logging.debug("Uploading css :" + file.getCanonicalPath());
            
            // The bytes use the platform default charset, and their count, not the character
            // count, fills Content-Length.
            byte[] bytes = text.getBytes();
            
            
            HttpURLConnection httpCon = connection.openConnection(this.CSSPATH + this.getFileName());
    
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("PUT");
            httpCon.setRequestProperty("Accept", "*,*");
            httpCon.setRequestProperty("Accept_Language", "enUS;q=1.0");
            httpCon.setRequestProperty("Content-Type","text/css");
            httpCon.setRequestProperty("Content-Length",bytes.length + "");
            ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
            Logging.debug("Byte to copy:" + bytes.length);
            // copy closes the request stream, which ends the body before the response is logged.
            this.copy(byteInput,httpCon.getOutputStream());
            
    
            ToolkitHTTP.logConnection(httpCon);
            httpCon.disconnect();
        }
    }

    public void getFromServer(ToolkitHTTP connection) throws Exception {
        
        if (connection.isEWAS()) {
            
            // EWAS reads go through a temporary file, which is loaded into text and then deleted.
            File serverCopy = File.createTempFile("css", null);
            connection.readCssFile(this.CSSPATH + this.getFileName(),serverCopy);
            this.setText(new TextFile(serverCopy.getCanonicalPath()).getText());
            serverCopy.delete();
            
        } else {
            Logging.debug("Down Loading css :" + file.getCanonicalPath());
            
            
            
            
            HttpURLConnection httpCon = connection.openConnection(this.CSSPATH + this.getFileName());
    
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Accept", "*,*");
            httpCon.setRequestProperty("Accept_Language", "enUS;q=1.0");
            httpCon.setRequestProperty("Content-Type","text/css");
            
            BufferedInputStream bufIn = new BufferedInputStream(httpCon.getInputStream());
            
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(baos);
            
            int c = bufIn.read();
            while (c != -1) {
                bos.write(c);
                c = bufIn.read();
            }
            bos.flush();
            baos.flush();
            bufIn.close();
            bos.close();
            
            // The downloaded bytes are decoded with the platform default charset, matching how
            // uploads encode them.
            this.setText(new String(baos.toByteArray()));
    
            ToolkitHTTP.logConnection(httpCon);
            httpCon.disconnect();
        }
    }
    
    /**
     * Streams in 1024-byte chunks and closes both streams when done, so callers must not reuse
     * either one.
     */
    private void copy(InputStream inputStream, OutputStream outPutStream) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        int total = 0;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            total +=bytesRead;
            outPutStream.write(buffer, 0, bytesRead);
        }
        Logging.debug("Copied bytes:" + total);
        inputStream.close();
        outPutStream.close();
        
    }
        
    private String getText() {
        return text;
    }

    private String getFileName() throws IOException {
        String fileName = file.getCanonicalPath();
        fileName = fileName.substring(file.getParentFile().getCanonicalPath().length() + 1);
        return fileName;
    }
    
    /**
     * Uploads one fixed local stylesheet with version checking, using default connection settings
     * and a set host.
     */
    public static void main(String[] args) {
        DBConnectionInfo dbconnect = new DBConnectionInfo();
        dbconnect.setDefaults();
        dbconnect.setSsHost("css-server.example");
        
        ToolkitHTTP connection = dbconnect.getToolkitHTTP();
        
        File file = new File("C:\\APBuild\\APRelease\\APStyleSheets\\DVAppPacks.css");
        
        try {
            SilverStreamCss css = new SilverStreamCss(file);
            css.writeToServer(connection,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
