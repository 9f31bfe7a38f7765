package com.elsadex.ap.silverstream;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.io.AppPackZipFile;
import com.elsadex.ap.net.SilverStreamHTTP;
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
 * Retrieves an image from a SilverStream dept and creates a view of that image in XML
 */
public class SilverStreamImage {

	private String path;
	private String name;
	private long dtm;
	private byte [] imageData;
	
	/**
	 * Create a file reference to a SilverStream image
	 * @param aUrl the path within SilverStream to the file
	 */
	public SilverStreamImage(String aName, String aUrl, DBConnectionInfo dbInfo) throws IOException {
		path = aUrl;
		name = aName;
		SilverStreamHTTP ss = new SilverStreamHTTP(dbInfo);
		URLConnection ssConn = ss.openConnection(path);
		dtm = ssConn.getLastModified();
		int fileSize = ssConn.getContentLength();
		InputStream iStream = ssConn.getInputStream();
		if (fileSize < 0) {
			// No content length supplied, so read until the end of the stream
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = iStream.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			imageData = buf.toByteArray();
			fileSize = imageData.length;
		} else {
			imageData = new byte[fileSize];
		}
		Logging.debug("Creating image from file " + name + ", length = " + fileSize);
		// A single read may return fewer bytes than requested
		int offset = 0;
		int bytesRead;
		while (offset < fileSize && (bytesRead = iStream.read(imageData, offset, fileSize - offset)) != -1) {
			offset += bytesRead;
		}
		iStream.close();	
	}
	
	public long getDtm() {
		return dtm;
	}
	
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Writes the AP Content for this image to the XML and ZIP file
	 * 
	 * @param xmlOutput the object for writing the XML
	 * @param bw the BufferedWriter object 
	 * @param zipout the ZIP file to write to
	 * @throws IOException
	 */
	public void writeAPContent(XMLOutputter xmlOutput, BufferedWriter bw, AppPackZipFile zipout) throws IOException {
		//write the xml tree with all filenames, urls and dates etc
		xmlOutput.output(toElement(), bw);
		bw.newLine();
		writePackZipFile(zipout);
	}

	/**
	 * Write the image data into the ZIP file
	 */
	public void writePackZipFile(AppPackZipFile zout) throws IOException {
		Logging.debug("Found " + path);
		zout.addFile(path, dtm, imageData);
	}
	
	private Element toElement() {
		Element el = new Element("SILVERSTREAM_IMAGE_FILE");
		APTreeNode.addSubElement("PATH", path, null, el);
		APTreeNode.addSubElement("FILE_DATE", String.valueOf(dtm), null, el);
		APTreeNode.addSubElement("FILE_NAME", name, null, el);
		return el;
	}
		
}
