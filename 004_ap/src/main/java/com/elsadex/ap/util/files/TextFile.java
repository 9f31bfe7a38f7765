/*
 * Reads and writes a text file found either by a bare name or by a parent directory plus a name.
 * getFile resolves that location on every call, so getText, write and getCanonicalPath all act on
 * the same file. writeText encodes the string in the platform default charset and streams the
 * bytes through write.
 */
package com.elsadex.ap.util.files;

import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read and Write to text files
 */
public class TextFile
{
   private final String name;
   /**
    * Null unless the directory-plus-name constructor is used, in which case getFile resolves the
    * name alone.
    */
   private final File path;

   public TextFile(String name)
   {
      this.name = name;
      this.path = null;
   }

   public TextFile(File path, String name)
   {
      this.path = path;
      this.name = name;
   }

   public TextFile(File f)
   {
      String tName = null;
      this.path = null;
      try {
         // If the canonical path cannot be resolved, name stays null.
         tName = f.getCanonicalPath();
      }
      catch (IOException e) {}

      this.name = tName;
   }

   /**
    * Return a String represenation of this file
    */
   public String getText() throws IOException
   {
      File f = getFile();
      FileReader reader = new FileReader(f);
      BufferedReader bReader = new BufferedReader(reader);
      StringBuffer buffer = new StringBuffer();
      String line = null;

      try {
         while ( (line = bReader.readLine()) != null)
         {
            // readLine drops line terminators, so "\r\n" comes back as "\n" and a last line
            // without a newline gains one.
            buffer.append(line).append("\n");
         }
      }
      finally {
         bReader.close();
      }

      return buffer.toString();
   }

   /**
    * Get the underlying file
    */
   private File getFile()
   {
      File f = null;
      if (path != null)
      {
         f = new File(path, name);
      }
      else
      {
         f = new File(name);
      }
      return f;
   }
   /**
    * Create or Update a file
    */
   public void writeText(String text)
   {
      write(new ByteArrayInputStream(text.getBytes()));
   }

   /**
    * Create or Update a file
    */
   public void write(InputStream is)
   {
      try {
         File f = getFile();
         // createNewFile does nothing if the file exists; FileOutputStream then truncates it, so
         // old content is replaced.
         f.createNewFile();
         FileOutputStream out = new FileOutputStream(f);
         byte[] bytes = new byte[2040];
         int read = 0;
         while ( (read = is.read(bytes)) > -1)
         {
            out.write(bytes, 0, read);
         }
         out.close();
      }
      catch (Exception e)
      {
         // Failures are printed and logged, not thrown, so callers cannot tell that a save failed.
         e.printStackTrace();
         Logging.warning("Error saving file:" );
      }
   }

   /**
    * return the canonical path
    */
   public String getCanonicalPath() {
      try {
         return getFile().getCanonicalPath();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }
}
