/*
 * Loads stylesheet definitions from XML and keeps them as a list with one StylesheetDefinition for
 * each child of the root element. getInstance builds one shared list on first use. The constructor
 * reads the XML either as an unvalidated classpath resource, when the "Jar Data Source" system
 * property is set, or as a schema-validated file that findStylesheetDefinitions copies out of a
 * toolkit JAR on the class path into the working directory.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class StylesheetList extends ArrayList {

  private static StylesheetList theInstance;

  public String activeMethod;

  private StylesheetList() {

    Element rootElement = null;

    try {

      // Any value of this property, even an empty one, selects the classpath resource branch.
      if (System.getProperty("Jar Data Source") != null) {

        SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", false);
        InputStream instream = this.getClass().getClassLoader().getResourceAsStream("StylesheetDefinitions.xml");
        Document origDoc = builder.build(instream);

        rootElement = origDoc.getRootElement();

      } else {

        SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", true);

        builder.setFeature("http://apache.org/xml/features/validation/schema", true);
        // The named .xsd is the file that findStylesheetDefinitions also copies into the working
        // directory.
        builder.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", "http://www.w3.org/2001/XMLSchema-instance StylesheetDefinitions.xsd");
        File ssDefnFile = findStylesheetDefinitions();

        Document origDoc = builder.build(ssDefnFile);

        rootElement = origDoc.getRootElement();

      }

    } catch (JDOMException e) {

      Logging.error("Input is not well-formed: " +
          e.getMessage(), e);

    } catch (IOException e) {

      Logging.error("IO Exception: " +
          e.getMessage(), e);

    }

    // A parse or IO failure is only logged and leaves rootElement null, so the list ends up empty
    // instead of construction failing.
    Iterator it = (rootElement != null) ? rootElement.getChildren().iterator() : new ArrayList().iterator();

    while (it.hasNext()) {

      Element el = (Element) it.next();

      StylesheetDefinition ssDef = new StylesheetDefinition(el);
      add(ssDef);

    }

  }

  /**
   * Only the first call extracts and parses the files; later calls reuse that list, so definitions
   * changed afterwards are not reread.
   */
  public static StylesheetList getInstance() {

    if (theInstance == null) {

      theInstance = new StylesheetList();

    }

    return theInstance;

  }

  /**
   * @param ssName Name of the stylesheet definition to be returned.
   * @return The named stylesheet definition, or null if the stylesheet definition is not in this list.
   */
  public StylesheetDefinition get(String ssName) {

    // get(i) here is ArrayList's index lookup, not this overload; with duplicate names the first
    // match wins.
    for (int i = 0; i < size(); i++) {

      StylesheetDefinition ssDef = (StylesheetDefinition) get(i);

      if (ssName.equals(ssDef.getName())) {

        return ssDef;

      }

    }

    return null;

  }

  private File findStylesheetDefinitions() throws IOException {

    String classPath = System.getProperty("java.class.path");
    String jarFilePath = null;
    String savedMethod = activeMethod;

    activeMethod = "findStylesheetDefinitions";

    File ssDefnXml = new File("StylesheetDefinitions.xml");

    // Extract the StylesheetDefinitions file from the toolkit JAR file

    String[] jarPaths = classPath.split(System.getProperty("path.separator"));

    // The first entry ending in either JAR name is used, e.g. "lib/x.jar:lib/apngtk.jar" on Unix
    // splits into two paths and selects the second.
    for (int i = 0; i < jarPaths.length; i++) {

      if (jarPaths[i].endsWith("apngtk.jar") || jarPaths[i].endsWith("apinstall.jar")) {

        jarFilePath = jarPaths[i];
        break;

      }

    }

    if (jarFilePath == null) {

      throw new FileNotFoundException("Can't find apngtk.jar in classpath");

    }

    JarFile apngtkFile = new JarFile(jarFilePath);

    JarEntry apngtkEntry = apngtkFile.getJarEntry("StylesheetDefinitions.xml");

    if (apngtkEntry == null) {

      throw new FileNotFoundException("Can't find StylesheetDefinitions.xml in apngtk.jar");

    }

    // A missing local file reports lastModified 0, so the XML is copied on first run; after that
    // it is recopied only when the JAR entry is newer.
    if (apngtkEntry.getTime() > ssDefnXml.lastModified()) {

      readJarEntry(apngtkFile, apngtkEntry, "StylesheetDefinitions.xml");

    }

    apngtkEntry = apngtkFile.getJarEntry("StylesheetDefinitions.xsd");

    File ssDefnXsd = new File("StylesheetDefinitions.xsd");

    // Unlike the XML check, any timestamp difference recopies the schema.
    if (apngtkEntry.getTime() != ssDefnXsd.lastModified()) {

      readJarEntry(apngtkFile, apngtkEntry, "StylesheetDefinitions.xsd");

    }

    activeMethod = savedMethod;

    return ssDefnXml;

  }

  private void readJarEntry(JarFile jFile, JarEntry jEntry, String entryName) throws IOException {

    // Copies line by line in the platform default charset, so line endings become the platform
    // separator.
    BufferedReader br = new BufferedReader(new InputStreamReader(jFile.getInputStream(jEntry)));
    BufferedWriter bw = new BufferedWriter(new FileWriter(entryName));

    String aLine = br.readLine();

    while (aLine != null) {

      bw.write(aLine);
      bw.newLine();
      aLine = br.readLine();

    }

    br.close();
    bw.flush();
    bw.close();

    File newFile = new File(entryName);
    // Stamping the copy with the entry's time makes the timestamp checks in
    // findStylesheetDefinitions treat it as current on the next run.
    newFile.setLastModified(jEntry.getTime());

  }

}
