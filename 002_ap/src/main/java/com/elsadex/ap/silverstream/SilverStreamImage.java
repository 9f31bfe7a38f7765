package com.elsadex.ap.silverstream;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.io.AppPackZipFile;
import com.elsadex.ap.net.ToolkitHTTP;
import com.elsadex.ap.toolkit.APTreeNode;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 *<P> A Byte array representing a  Image in a SilverStream Data base (GIF, etc).  
 *The image is read using HTTP
 *and you must check the integrity manually
 *</P> 
 */
public class SilverStreamImage {
	private long dtm;
	private String path;
	private String name;
	private byte[] imageData;

  /**
   * Create the image by reading its bytes from the server over HTTP
   *
   * @param aName name of the file
   * @param aUrl path of the file on the server
   * @param dbInfo connection settings for the server
   * @throws IOException
   */
  public SilverStreamImage ( String aName, String aUrl,
		  DBConnectionInfo dbInfo) throws IOException {
    InputStream iStream;
    int fileSize;
    URLConnection ssConn;
    path = aUrl;  
    name = aName;
    
    ToolkitHTTP ss = dbInfo.getToolkitHTTP();
    ssConn = ss.openConnection(path);

    dtm = ssConn.getLastModified();
    fileSize = ssConn.getContentLength();
    iStream = ssConn.getInputStream();
    if (fileSize < 0) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = iStream.read(buf)) != -1)
        bos.write(buf, 0, n);
      imageData = bos.toByteArray();
      fileSize = imageData.length;
    } else
      imageData = new byte[fileSize];
    
    Logging.debug("Creating image from file "+name+", length = "+fileSize);
    int offset = 0;
    int bytesRead;
    while (offset < fileSize && (bytesRead = iStream.read(imageData, offset, fileSize - offset)) != -1)
      offset += bytesRead;
    
    iStream.close();
    
  }


  /**
   * getDtm.
   *
   * @return a long containing the files' version timestamp
   */
  public long getDtm() {
    return dtm;
  }

  /**
   * getName.
   *
   * @return a String containing the name of the file
   */
  public String getName() {
    return name;
  }
  /**
   * getPath.
   *
   * @return a String containing the Path of the file including its name
   */
  public String getPath() {
    return path;
  }

  /**
   * Write the XML description of this image and add the image to the zip file
   * @param xmlOutput
   * @param bw
   * @param zipout
   * @throws IOException
   */
  public void writeAPContent (
      XMLOutputter xmlOutput, BufferedWriter bw,
      AppPackZipFile zipout
      ) throws IOException {
    
        xmlOutput.output(toElement(), bw);
        bw.newLine();            
        
        writePackZipFile( zipout);
    
   
  } // end writeAPContent
  

  /**
   * Add this file to the appPack zip file
   *
   * @param zout AppPackZipFile
   *
   * @throws IOException
   */
  public void writePackZipFile (AppPackZipFile zout) throws IOException {
    Logging.debug("Found "+getPath());

    zout.addFile(path, dtm, imageData);
   
  } // end writePackZipFile

  /** @return Element containing XML of the image path, date and name  */
  private Element toElement() {
    Element el  = new Element ("SILVERSTREAM_IMAGE_FILE");
    APTreeNode.addSubElement ("PATH", getPath (), null, el);
    APTreeNode.addSubElement ("FILE_DATE", String.valueOf(dtm), null, el);
    APTreeNode.addSubElement ("FILE_NAME", name, null, el);
    return el;
  } // end toElement


 
  
}
