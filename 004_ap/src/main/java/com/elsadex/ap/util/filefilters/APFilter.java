package com.elsadex.ap.util.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter used by JFileChooser class.  Simple filter only handles extensions
 */
public class APFilter extends FileFilter
implements java.io.FileFilter
{

   private String filterType;
   private boolean showDir;
   private final String ignore;

   /**
    * Create APFilter that will allow directories and files with the extension
    * filterType.  A file whose name contains the default ignore string will
    * be ignored
    */
   public APFilter(String filterType)
   {
      this(filterType, true);
   }

   /**
    * Create APFilter that will allow directories (depending on the value of showDir)
    * and files with the extension filterType.  A file whose name contains the
    * default ignore string will be ignored
    */
   public APFilter(String filterType, boolean showDir)
   {
      this(filterType, showDir, "~.\\/");
   }

   /**
    * Create APFilter that will allow directories (depending on the value of showDir)
    * and files with the extension filterType.  A file will be ignored if its name
    * contains the string "ignore"
    */
   public APFilter(String filterType, boolean showDir, String ignore  )
   {
      this.filterType = filterType;
      this.showDir = showDir;
      this.ignore = ignore;
   }

   /**
    * Does f end with filterType, or is it a shown directory
    */
   public boolean accept(File f)
   {
      if (f.getName().endsWith(filterType )
            && f.getName().indexOf(ignore) == -1)
      {
         return true;
      }
      if (f.isDirectory() && showDir)
      {
         return true;
      }
      return false;
   }

   /**
     * Required by FileFilter.  Shown by JFileChooser
     */
   public String getDescription()
   {
      return new StringBuffer().append(filterType).append(" file filter")
            .toString();
   }

}
