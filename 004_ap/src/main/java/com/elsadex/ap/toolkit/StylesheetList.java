/*
 * Builds one shared, lazily created list of StylesheetDefinition objects, one per child of the
 * root element of StylesheetDefinitions.xml. When PackDataSource.isJarSource is true, the
 * constructor parses the classpath resource without validation. Otherwise
 * findStylesheetDefinitions puts the XML and its XSD in the working directory, and the file is
 * parsed with schema validation. Callers reach the list through getInstance and look entries up by
 * name with get(String).
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.install.PackDataSource;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class StylesheetList extends ArrayList {
  
    /**
     * Stays null until the first getInstance call builds the list; every later call returns that
     * same object.
     */
    private static StylesheetList theInstance = null;

	private StylesheetList() {
        Element rootElement = null;
		try {
			if(PackDataSource.isJarSource()) {
				SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", false);
				InputStream instream = getClass().getClassLoader().getResourceAsStream("StylesheetDefinitions.xml");
				Document origDoc = builder.build(instream);
				rootElement = origDoc.getRootElement();
			} else {
				SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", true);	// Specify XML Schema Validation
				builder.setFeature("http://apache.org/xml/features/validation/schema", true);
				// Map the namespace tag to the location of the xsd for XML Schema Validation.
				builder.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
										"http://www.w3.org/2001/XMLSchema-instance StylesheetDefinitions.xsd");
                // The XSD is written beside the XML file, so the relative schema location above
                // names a file that exists when the build validates.
                File ssDefnFile = findStylesheetDefinitions();
				Document origDoc = builder.build(ssDefnFile);
	            rootElement = origDoc.getRootElement();
			}
        } catch (JDOMException e) {
            Logging.error("Input is not well-formed: " + e.getMessage(), e);
        } catch (IOException ioe){
        	Logging.error("IO Exception: " + ioe.getMessage(),ioe);
        }
        
        StylesheetDefinition ssDef;
        // Each child element, whatever its name, becomes one StylesheetDefinition, added in
        // document order.
        for(Iterator it = rootElement.getChildren().iterator(); it.hasNext(); ) {
            Element el = (Element)(it.next());
            ssDef = new StylesheetDefinition(el);
            add(ssDef);
        }
    }

    public static StylesheetList getInstance() {
        if (theInstance == null)
            theInstance = new StylesheetList();
        return theInstance;
    }

    /**
     * Overloads ArrayList.get(int) with a linear search by name. The first definition whose
     * getName equals ssName wins, and null is returned when none matches.
     */
    public StylesheetDefinition get(String ssName) {
        StylesheetDefinition ssDef;
        for(int i=0; i<size(); i++) {
            ssDef = (StylesheetDefinition)get(i);
            if (ssName.equals(ssDef.getName())) return ssDef;
        }
        return null;
    }
    
    private File findStylesheetDefinitions() throws IOException {
        File ssDefnXml = new File("StylesheetDefinitions.xml");
        File ssDefnXsd = new File("StylesheetDefinitions.xsd");
        InputStream resourceStream;
        // An existing StylesheetDefinitions.xml in the working directory is kept as is; the XML is
        // copied from the classpath only when that file is missing.
        if (!ssDefnXml.exists()){
            resourceStream = this.getClass().getClassLoader().getResourceAsStream("StylesheetDefinitions.xml");
            writeContentsToFile(ssDefnXml,resourceStream);
        }
        // always rewrite the XSD file from the resource
        resourceStream = this.getClass().getClassLoader().getResourceAsStream("StylesheetDefinitions.xsd");
	    writeContentsToFile( ssDefnXsd, resourceStream);
        return ssDefnXml;
    }
    
    /**
     * Copies the whole stream into outFile in 1024-byte chunks, replacing any earlier contents,
     * then closes both streams. A null stream means the resource was not found, and it raises an
     * IOException naming the target path before the file is touched.
     */
    private void writeContentsToFile(File outFile, InputStream resourceStream) throws IOException{
        if (resourceStream == null) {
            throw new IOException("Resource not found for file:"+outFile.getAbsolutePath());
        }
        if(!outFile.exists()) outFile.createNewFile();
            FileOutputStream out = new FileOutputStream(outFile);
            int bytesRead = -1;
            byte[] bytes = new byte[1024];
            while ((bytesRead = resourceStream.read(bytes)) > -1) {
                out.write(bytes,0,bytesRead);
            }
            out.flush();
            out.close();
            resourceStream.close();	        
    }
    
}
