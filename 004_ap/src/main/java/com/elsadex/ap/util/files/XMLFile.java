package com.elsadex.ap.util.files;

import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 *  Represents an XML file
 */
public class XMLFile
{

   /**
    *  Resolves every external entity to empty content so none is loaded
    */
   private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
         return new InputSource(new StringReader(""));
      }
   };

   private Document xmlDoc;
   private java.io.File file;

   /**
    *  Load an XML file
    */
   public XMLFile(String xmlFilePath) throws org.jdom.JDOMException, java.io.IOException
   {
      this(new File(xmlFilePath));
   }

   /**
    *  Load an XML file
    */
   public XMLFile(File f) throws org.jdom.JDOMException, java.io.IOException {
      SAXBuilder builder = new SAXBuilder(
            "oracle.xml.parser.v2.SAXParser", false);
      builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
      Logging.info("Reading reference file " +  f.getPath() );
      xmlDoc = builder.build(f);
   }

   /**
    * Load an XML file
    */
   public XMLFile(InputStream iStream) throws JDOMException, IOException {
      SAXBuilder builder = new SAXBuilder(
            "oracle.xml.parser.v2.SAXParser", false);
      builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
      xmlDoc = builder.build(iStream);
   }

   /**
    * Get the root element contained in the XML file
    */
   public Element getRootElement()
   {
      return xmlDoc.getRootElement();
   }

}
