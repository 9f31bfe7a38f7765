package com.elsadex.ap.net;

import com.elsadex.ap.util.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.zip.Adler32;

/**
 * Data View Content Client
 *
 * Provides functionality for getting, putting and managing files on a TBO Dataview server, or other
 * compliant server. This client communicates using HTTP over an EWAS server. Connections are
 * opened through the given EWasRemoteHTTP.
 *
 * This class is basically an interface between the server connection and the Dataview Content Servlet.
 */
public class DataViewContentClient {

  private EWasRemoteHTTP server;
  private static String servletUrl = "PROVISO/DataView/content";
  private String transactionId = null;

  public DataViewContentClient(EWasRemoteHTTP server)
    throws IOException
  {
    this.server = server;
  }

  /**
   * Start a transaction.
   * The content servlet on the server distributes a transaction id, which is sent along with
   * any following put and delete calls until commit() or rollback() is called.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public void startTransaction()
    throws IOException
  {
    this.transactionId = readStream(getConnection(servletUrl + "?operation=transaction").getInputStream());
  }

  /**
   * Commits the current transaction.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public void commit()
    throws IOException
  {
    if ( this.transactionId == null )
      return;

    InputStream in = getConnection(servletUrl + "?operation=commit&transactionId=" + this.transactionId).getInputStream();
    in.close();
    this.transactionId = null;
  }

  /**
   * Rolls back the current transaction.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public void rollback()
    throws IOException
  {
    if ( this.transactionId == null )
      return;

    InputStream in = getConnection(servletUrl + "?operation=rollback&transactionId=" + this.transactionId).getInputStream();
    in.close();
    this.transactionId = null;
  }

  /**
   * Saves the content of the given filename to the specified file.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public void getFile(String filename, File file)
    throws IOException
  {
    InputStream in = getFile(filename);
    if ( in != null )
    {
      FileOutputStream out = new FileOutputStream(file);
      copyStream(in, out);
      in.close();
      out.close();
    }
  }

  /**
   * Returns the InputStream of the given filename.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public InputStream getFile(String targetfile)
    throws IOException
  {
    String url = servletUrl + "?operation=get&filename=" + URLEncoder.encode(targetfile, "UTF-8");
    InputStream ins = getConnection(url).getInputStream();
    return ins;
  }

  /**
   * Returns a String representation of the given filename.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public String getFileAsString(String filename)
    throws IOException
  {
    return readStream(getFile(filename));
  }

  /**
   * Returns the hash of the given filename.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public String getHash(String filename)
    throws IOException
  {
    return readStream(getConnection(servletUrl + "?operation=hash&filename=" + URLEncoder.encode(filename, "UTF-8")).getInputStream()).trim();
  }

  /**
   * Returns the checksum of the given filename.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public long getChecksum(String filename)
    throws IOException
  {
    Adler32 checksum = new Adler32();
    checksum.update(getBytes(getFile(filename)));
    return checksum.getValue();
  }

  /**
   * Uploads the given stream to the server under the given remote name.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public void putFile(String filename, InputStream input)
    throws IOException
  {
    putFile(filename, input, null);
  }

  /**
   * Uploads the given stream to the server under the given remote name.
   *
   * @param filename name of the destination file
   * @param input stream to upload
   * @param fileType type of the file to upload, may be null
   * @throws IOException if any of the IO operations fail.
   */
  public void putFile(String filename, InputStream input, String fileType)
    throws IOException
  {
    if(filename.indexOf("\\")!=-1)
    {
    	filename = filename.replace('\\','/');
    }

    String url = servletUrl + "?operation=put&filename=" + URLEncoder.encode(filename, "UTF-8");
    if ( this.transactionId != null )
      url = url + "&transactionId=" + transactionId;
    if(fileType!=null && !fileType.equalsIgnoreCase("")){
    	url = url + "&fileType=" + fileType;
    }

      HttpURLConnection connection = getConnection(url);
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);

      copyStream(input, connection.getOutputStream());
      connection.getOutputStream().close();

    ToolkitHTTP.logConnection(connection);
    input.close();
  }


  /**
   * Deletes a file on the server.
   *
   * @throws IOException if any of the IO operations fail.
   */
  public void deleteFile(String filename)
    throws IOException
  {
    String url = servletUrl + "?operation=delete&filename=" + URLEncoder.encode(filename, "UTF-8");
    if ( this.transactionId != null )
      url = url + "&transactionId=" + transactionId;

    InputStream in = getConnection(url).getInputStream();
    in.close();
  }

  /* Utility methods */

  private HttpURLConnection getConnection(String url)
   throws IOException
  {
     return setupConnection(server.openConnection(url));
  }

  private HttpURLConnection setupConnection(HttpURLConnection con)
  {
    return con;
  }

  private String readStream(InputStream in)
    throws IOException
  {
    return new String(getBytes(in));
  }

  private byte[] getBytes(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyStream(in, out);
    return out.toByteArray();
  }

  private void copyStream(InputStream in, OutputStream out)
    throws IOException
  {
    int n = 0;
    byte[] b = new byte[2048];

    int total = 0;

    while ( (n = in.read(b)) != -1 )
    {
      out.write(b, 0, n);
      total += n;
    }
    Logging.debug("Total bytes written: " + total);
  }

  public static void main(String[] args)
    throws IOException
  {
  }

}
