package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.application.PackParameters;
import com.elsadex.ap.install.classloader.PackInputStream;
import com.elsadex.ap.io.AppPackZipFile;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.files.XMLFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * One pack, built from a jar entry, a standalone file, or given parameters only. Which fields are
 * set depends on the constructor used.
 */
public class AppPackData implements Comparable {
  private JarFile jar;
  private JarEntry jarEntry;
  private JarEntry supportZipEntry;
  private JarEntry mibJarEntry;
  private JarEntry styleSheetZipJarEntry;
  private File file;
  private String fileName;
  private String mibFileName;
  private String supportZipName;
  private boolean fromJar;
  private APModel model;
  private boolean selected;
  private PackParameters packParameters;

  /**
   * Shared by all instances. It holds each outer jar whose files/delivery.xml was written, plus
   * the string "POC" once poc files are written, so each set is written once per run.
   */
  private static List written;


  public AppPackData(JarFile jar, JarEntry zipEntry) throws IOException {
    selected = true;
    fromJar = true;
    this.jar = jar;
    this.jarEntry = zipEntry;
    fileName = zipEntry.getName();
    PackInputStream in;

    Logging.info("Loading pack:" + fileName);
    in = new PackInputStream(jar.getInputStream(zipEntry));
    try {
      // Sibling names come from the entry name: "packs/Foo.ap" gives "packs/FooMibs.zip" here and
      // "packs/Foo.zip" below. A name without '.' makes substring throw; here that is only logged.
      String mibZipName = fileName.substring(0, fileName.lastIndexOf("."))
          + "Mibs.zip";
      mibJarEntry = jar.getJarEntry(mibZipName);
      if (mibJarEntry != null) {
        mibFileName = mibJarEntry.getName();
        Logging.info("Mib zip found:" + mibFileName);
      } else {
        Logging.info("Mib zip not found:" + mibZipName);
      }
    } catch (Exception ex) {
      Logging.error(ex.getMessage(), ex);
    }
    /**
     * if this is from a jar, set a refrence to it in the AppPackZipFile so
     * jar entries can be extracted as a zip file
     */

    try {
      // Class-level state, set before the model is built. mibJarEntry may be null at this point.
      AppPackZipFile.setJarFile(jar);
      AppPackZipFile.setZipName(mibJarEntry);
      model = new APModel(in, zipEntry.getName());
    } catch (Exception ex) {
      // Any model failure is rethrown as the declared IOException, keeping the message and stack
      // trace.
      IOException e = new IOException(ex.getMessage());
      e.setStackTrace(ex.getStackTrace());
      throw e;
    }
    // Unlike the mib lookup, a name without '.' throws out of the constructor here.
    String supportZipName = fileName.substring(0, fileName.lastIndexOf("."))
        + ".zip";
    supportZipEntry = jar.getJarEntry(supportZipName);
    if (supportZipEntry != null) {
      this.supportZipName = supportZipEntry.getName();
      Logging.info("Support zip Found:" + this.supportZipName);
    }
    else {
      Logging.info(
          "No additional supporting zip found for pack:" +
          getTitle());
    }

    // Fixed path in the same jar; null when the jar lacks it.
    styleSheetZipJarEntry = (JarEntry) jar.getEntry("data/APSyleSheets.zip");
  }

  public AppPackData(File file) {
    fromJar = false;
    this.file = file;
    //	set default state of selected to true
    selected = true;
    // Any load failure becomes a RuntimeException naming the file.
    try {
      model = new APModel(new FileInputStream(file), fileName);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("Could not load pack: " + file, e);
    }
    this.fileName = file.getName();
    // Same derivation as for jar packs: "Foo.ap" gives "FooMibs.zip" and "Foo.zip". Existence is
    // not checked.
    this.mibFileName = fileName.substring(0, fileName.lastIndexOf("."))
        + "Mibs.zip";
    this.supportZipName = fileName.substring(0, fileName.lastIndexOf("."))
        + ".zip";
  }

  /**
   * No model is loaded, so everything read from the pack comes from params.
   */
  public AppPackData(JarFile jar, PackParameters params) {
    this.jar = jar;
    this.packParameters = params;
  }

  public void validate() {
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean value) {
    selected = value;
  }

  public String getDescription() {
    return getPackParameters().getDescription();
  }

  public String getTitle() {
    return getPackParameters().getDisplayName();
  }

  public PackParameters getPackParameters() {
    // Built from the model on first use unless setPackParameters supplied one.
    if (packParameters == null) {
      packParameters = model.getPackParameters();
    }
    return packParameters;
  }

  public boolean isVisible() {
    // True only for "true" in any case; null or any other text gives false.
    return Boolean.valueOf(getPackParameters().getVisible()).booleanValue();
  }

  public String getPackContentName() {
    return getPackParameters().getPackName();
  }

  /**
   * Opens a new stream on each call, which the caller must close. Returns null when there is no
   * source or opening fails.
   */
  public InputStream getFileStream() {
    InputStream fis = null;
    if (file != null) {
      try {
        fis = new FileInputStream(file);
      } catch (FileNotFoundException e) {
        e.printStackTrace();

      }
    } else if ( (jar != null) && (jarEntry != null)) {
      try {
        fis = new PackInputStream(jar.getInputStream(jarEntry));
      } catch (IOException e) {
        e.printStackTrace();

      }
    }

    return fis;

  }

  public JarFile getJar() {
    return jar;
  }

  public JarEntry getMibJarEntry() {
    return mibJarEntry;
  }

  public ZipInputStream getPackZip() throws IOException {
    // Call only when hasSupportZip() is true.
    return new ZipInputStream(jar.getInputStream(supportZipEntry));
  }

  /**
   * whether or not this pack has a supporting zip file
   *
   * @return boolean
   */
  public boolean hasSupportZip() {
    return supportZipEntry != null;
  }

  /**
   * the name of the supporting zip file
   *
   * @return String
   */
  public String getZipFileName() {
    return supportZipEntry.getName();
  }

  /**
   * the name of the ap file
   *
   * @return String
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * invoked by actions where a new model is loaded, sets instance knowledge
   * about thew containing jar file and mib zip for the new pack loaded by the model
   */
  public void setModelMibInfo() {
    if (fromJar) {
      AppPackZipFile.setJarFile(this.getJar());
      JarEntry mibJarEntry = this.getMibJarEntry();
      // With no mib zip, the class-level zip name is left as it was.
      if (mibJarEntry != null) {
        AppPackZipFile.setZipName(this.getMibJarEntry());
      }
    } else {
      AppPackZipFile.setZipName(file.getParent() + File.separatorChar +
                                this.mibFileName);
    }

  }

  /**
   * writes the previously named supportZipName file to the local directory
   */
  public void copySupportZipLocal() {
    try {
      // supportZipName is a relative entry path, resolved against the working directory. Missing
      // parent directories are created and an existing file is overwritten.
      File output = new File(this.supportZipName);
      output = output.getCanonicalFile();
      output.getParentFile().mkdirs();

      FileOutputStream outStream = new FileOutputStream(output);
      InputStream inStream = this.jar.getInputStream(this.supportZipEntry);
      // 1020 * 2 gives a 2040-byte buffer, which only sets the copy chunk size.
      byte[] bytes = new byte[1020 * 2];
      int amtRead = 0;
      while ( (amtRead = inStream.read(bytes)) > 0) {
        outStream.write(bytes, 0, amtRead);
       }
      outStream.close();
      inStream.close();
    } catch (FileNotFoundException ex) {
      Logging.error(ex);
      Logging.warning("Could not copy " + this.supportZipName + " to local local directory.");
    } catch (IOException ex) {
      Logging.error(ex);
    }
  }

  public JarEntry getStyleSheetZipJarEntry() {
    return this.styleSheetZipJarEntry;
  }

  public int getBuildNumber() {
    try {
      // A null build also throws NumberFormatException and so becomes 0.
      return (new Integer(this.getPackParameters().getBuild())).intValue();
    }
    catch (NumberFormatException ex) {
      // if the build number does not specify an integer value, make it zero
      return 0;
    }
  }

  public String getVersion() {
    return this.getPackParameters().getVersion();
  }

  /**
   * compares 2 package data objects, based upon their version and build
   * number
   *
   * @return boolean
   */
  public boolean isNewerThan(AppPackData pd) {

    // Segments compare numerically, so "1.10.0" is newer than "1.9.5". A non-numeric segment
    // throws NumberFormatException.
    String[] thisVersionNumSegments = this.getVersion().split("\\.");
    String[] inVersionNumSegments = pd.getVersion().split("\\.");

    if (thisVersionNumSegments.length != inVersionNumSegments.length) {
      Logging.warning("Version number check error: " +
          "\n" + this.getPackContentName() + " version:" +
          this.getVersion() + "\n" +
          pd.getPackContentName() + " version:" +
          pd.getVersion());
      return thisVersionNumSegments.length == 4 ? true : false;
    }

    for (int i = 0; i < thisVersionNumSegments.length; ++i) {
      int thisParse = Integer.valueOf(thisVersionNumSegments[i]);
      int inParse = Integer.valueOf(inVersionNumSegments[i]);
      if (thisParse != inParse) {
        return thisParse > inParse;
      }
    }
    // Build decides only when every segment matches: equal versions with builds 7 and 5 give true.
    int thisBuildInt = this.getBuildNumber();
    int inBuildInt = pd.getBuildNumber();

    if (thisBuildInt != inBuildInt) {
      return thisBuildInt > inBuildInt;
    } else {
      // Equal version and build also count as newer.
      return true;
    }
  }

  /**
   * ordering based upon the visibility and the title
   *
   * @param obj Object
   * @return int
   */
  public int compareTo(Object obj) {
    // A bundle wrapper orders before whatever it meets. Otherwise invisible packs come before
    // visible ones, then case-sensitive title order.
    AppPackData pd = (AppPackData) obj;
    if (this.isBundleWrap()) {
      return -1;
    }

    if (pd.isVisible() == isVisible()) {
      return this.getTitle().compareTo( ( (AppPackData) obj).getTitle());
    } else {
      return isVisible() ? 1 : -1;
    }
  }

  /**
   * sets the cached pack parameters object for this instance
   *
   * @param packParameters PackParameters
   */
  public void setPackParameters(PackParameters packParameters) {
    this.packParameters = packParameters;
  }

  /**
   * true if this refers to a stand alone wrapper for a targeted pack
   *
   * @return boolean
   */
  public boolean isStandAloneWrap() {
    return InstallType.isStandAloneWrapper(this.jar);
  }

  /**
   * true if this refers to a bundle wrapper for a number of packs
   *
   * @return boolean
   */
  public boolean isBundleWrap() {
    return InstallType.isBundleWrapper(this.jar);
  }

  /**
   * returns the input stream for the supplimental pack ap file for the given
   * instance of a targeted or bundle file (null otherwise)
   *
   * @return InputStream
   */
  public InputStream getMiniPackInputStream() throws IOException {
    // Takes the first entry in jar order starting with "supplemental" whose name contains the pack
    // name anywhere. packParameters must already be set.
    Enumeration enumer = jar.entries();
    while (enumer.hasMoreElements()) {
      JarEntry e = (JarEntry) enumer.nextElement();
      String name = e.getName();
      if (name.startsWith("supplemental") && name.indexOf(packParameters.getPackName()) !=
          -1) {
        return jar.getInputStream(e);
      }
    }
    return null;
  }

  /**
   * returns the outter most jar
   *
   * @return JarFile
   */
  public JarFile getOutterJar() {
    JarFile jar = this.jar;
    // Climbs MemoryJarFile parents to the real jar, which is the key stored in written.
    while (jar instanceof MemoryJarFile) {
      MemoryJarFile memoryFile = (MemoryJarFile) jar;
      jar = memoryFile.getParent();
    }
    return jar;
  }

  public void writeTargetedFiles() {
    // prevent the files from being written to the file system more than once
    if (written == null) {
      written = new ArrayList();
    }

    JarFile outter = getOutterJar();

    if (!written.contains(outter)) {
      ZipEntry ze = outter.getEntry("files/delivery.xml");

      if (ze != null) {
        writeFiles(ze);
        // Recorded even when writeFiles logged an error, so a failed write is not retried.
        written.add(outter);
      }
      else {
        Logging.info("No additional files to write to file system.");
      }
    }
  }

  private void writeFiles(ZipEntry ze) {
    try {
      JarFile outter = getOutterJar();
      InputStream deliverIn;
      XMLFile deliveryXml;
      deliverIn = outter.getInputStream(ze);
      deliveryXml = new XMLFile(deliverIn);
      List files = deliveryXml.getRootElement().getChildren("file");

      for (Iterator i = files.iterator(); i.hasNext(); ) {
        Element e = (Element) i.next();

        // get the source info
        String file = e.getChildTextTrim("source");
        ZipEntry filezip = outter.getEntry(file);

        if (filezip != null) {
          Element dest = e.getChild("destination");
          if (dest != null) {
            // 1. Get the path where the file is to be deposited
            String path = dest.getChildTextTrim("path");
            if (path == null) {
              path = ToolKitData.getEnvironmentVariable("PVMHOME");
            }
            if (path.startsWith("./")) {
              path = ToolKitData.getEnvironmentVariable("PVMHOME") +
                  path.substring(1);
            }

            // 2. Get the name the file is to become
            String destName = dest.getChildTextTrim("name");
            if (destName == null) {
              String[] split = file.split("/");
              // Take off the path of the file to get the default name
              destName = split[split.length - 1];
            }
            File destination = new File(path, destName);

            // 3. does the file called for by <destination> exist in the file
            // system.
            Attribute attr = e.getAttribute("createBackup");
            // Backup happens only when the target exists and createBackup reads true. An existing
            // .bak may block the rename.
            if (destination.exists() && attr != null &&
                attr.getBooleanValue()) {
              File bak = new File(path, destName + ".bak");
              Logging.info("Creating backup: " + bak.getCanonicalPath());
              destination.renameTo(bak);
            }

            // 4. take that file form the jar and write it to the destination
            Logging.info("Writing " + file + " to " +
                         destination.getCanonicalPath());
            InputStream is = outter.getInputStream(filezip);
            FileOutputStream fos = new FileOutputStream(destination);
            byte[] bytes = new byte[4000];
            int len = 0;
            while ( (len = is.read(bytes)) > 0) {
              fos.write(bytes, 0, len);
            }
            fos.close();
            is.close();
          }
        }
      }
    } catch (JDOMException ex) {
      Logging.debug("", ex);
      Logging.error(ex.getMessage());
    } catch (IOException ex) {
      Logging.debug("", ex);
      Logging.error(ex.getMessage());
    }

  }

  /**
   * writes the files contained in the poc directory of the wrapping jar
   * off to the file system according to its delivery.xml. Ensures
   * that the files are only written once
   */
  public void writePocFiles() {
    // prevent the files from being written to the file system more than once
    if (written == null) {
      written = new ArrayList();
    }

    JarFile outter = getOutterJar();

    // Keyed by a constant, not by jar, so poc files are written once per run across all outer
    // jars.
    if (!written.contains("POC")) {
      ZipEntry ze = outter.getEntry("poc/delivery.xml");

      if (ze != null) {
        writeFiles(ze);
        written.add("POC");
      }
      else {
        Logging.info("No additional files to write to file system.");
      }
    }
  }

  /**
   * if there is a support zip for the pack, returns a loaded zip file,
   * null otherwise
   *
   * @return ZipFile
   */
  public ZipFile getSupportZip() {
    MemoryZipFile mzf = null;
    if (this.supportZipEntry != null) {
      try {
        mzf = new MemoryZipFile(this.supportZipEntry, this.jar);
      } catch (Exception ex) {
        // A load failure returns null, the same as having no support zip.
        Logging.debug("Could not load Support Zip File", ex);
      }
    }
    return mzf;
  }
}
