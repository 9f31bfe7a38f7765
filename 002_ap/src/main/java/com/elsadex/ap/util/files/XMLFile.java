/*
 * Parses an XML source into a JDOM document when constructed, then exposes its root element. A
 * path, file or stream can be given. Parse and read failures reach the caller unchanged as
 * JDOMException or IOException.
 */
package com.elsadex.ap.util.files;

import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class XMLFile {
    private Document xmlDoc;
    private File file;

    /**
     * The path is wrapped in a File, so a relative path is resolved against the working directory.
     */
    public XMLFile(String file) throws JDOMException, IOException {
        this(new File(file));
    }

    public XMLFile(File file) throws JDOMException, IOException {
        SAXBuilder builder;
        try {
            // The second argument turns validation off, so only well-formedness is checked.
            builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
            Logging.info("Reading reference file " + file.getPath());
            xmlDoc = builder.build(file);
        } catch(JDOMException e) {
            throw e;
        } catch(IOException e) {
            throw e;
        }
    }

    public XMLFile(InputStream is) throws JDOMException, IOException {
        SAXBuilder builder;
        try {
            builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
            xmlDoc = builder.build(is);

        } catch(JDOMException e) {
            throw e;
        } catch(IOException e) {
            throw e;
        }
    }

    public Element getRootElement(){
        return xmlDoc.getRootElement();
    }
}
