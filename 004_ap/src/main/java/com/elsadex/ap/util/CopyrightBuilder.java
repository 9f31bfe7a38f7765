package com.elsadex.ap.util;

import com.elsadex.ap.util.files.TextFile;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

public class CopyrightBuilder {
  private static final String PACKINSTDIST = "packinstdist";
  private static final String INSTALLBIN = "installbin";
  private static final String BUILD = "build";
  
  static String COPYRIGHT =
      "Licensed Materials - Property of Acme Widgets\n" +
      "5724-P55, 5724-P57, 5724-P58, 5724-P59, 5724-P66, 5724-P67, 5724-P68, 5724-P69\n" + 
      "\u00a9 Copyright Acme Widgets 2005, 2008. All Rights Reserved.\n" +
      "US Government Users Restricted Rights- Use, duplication or disclosure\n" +
      "restricted by GSA ADP Schedule Contract with Acme Widgets.\n\n" +
      "This JAR file contains the following classes:\n";

  public CopyrightBuilder(String base) throws IOException {
    File build = new File(base, BUILD);
    File installBin = new File(build, INSTALLBIN);
    // installbin is the root of the files to list.
    TreeSet set = new TreeSet();
    listFiles(installBin, set);
    Iterator iterator = set.iterator();
    while (iterator.hasNext()) {
      // Appends to the shared static text, so each construction adds its entries after any earlier
      // ones.
      COPYRIGHT = COPYRIGHT + "  " + iterator.next() + "\n";
    }
    
    File cr = new File(build, PACKINSTDIST);
    cr = new File(cr, "Copyright.txt");
    // An IOException results if packinstdist is missing.
    cr.createNewFile();
    TextFile textFile = new TextFile(cr);
    textFile.writeText(COPYRIGHT);
  }

  /**
   * The first runtime argument is the base directory that contains the
   * build directory.
   * 
   * @param args
   */
  public static void main(String[] args) {
    try {
      if (args != null && args.length > 0) {
        new CopyrightBuilder(args[0]);
      } else {
        // A relative "tmp" has no parent, so null is passed and build resolves against the working
        // directory.
        new CopyrightBuilder(new File("tmp").getParent());
      }
    } catch (Exception e) {
    }

  }

  private static void listFiles(File dir, TreeSet set) {
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (!files[i].isDirectory()) {
        set.add(getClassName(files[i]));
      } else {
        listFiles(files[i], set);
      }
    }
  }

  private static Object getClassName(File file) {
    String path = null;
    try {
      path = file.getCanonicalPath();
      // add 1 for the separator
      path = path.substring(path.indexOf(INSTALLBIN) + INSTALLBIN.length() + 1);
      path = path.replaceAll("\\\\", ".");
    } catch (IOException e) {
      e.printStackTrace();
    }

    return path;
  }

}
