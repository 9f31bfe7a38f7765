package com.elsadex.ap.application;

import com.elsadex.ap.util.logging.Logging;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This Writer collects the text written to it and, when closed, parses it
 * as XML and adds the parsed content to the given document.
 */
public class XMLDocumentWriter extends Writer {

	/**
	 * This is the doument to write to
	 */
	private Document document;
	StringBuffer buff;
	/**
	 * @param document Document to add the parsed content to
	 */
	public XMLDocumentWriter(Document document) {
		super(document);
		this.document = document;
		buff = new StringBuffer();
	}
	
	/* (non-Javadoc)
	 * @see java.io.Writer#close()
	 */
	public void close() throws IOException {
		StringReader reader = new StringReader(buff.toString());
		SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser",false);
		// External entities are resolved to empty content
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			Document tempdoc = builder.build(reader);
			document.addContent(tempdoc.cloneContent());
		}catch (JDOMException e) {
			Logging.warning("Java Exception encountered:"+e.getMessage());
		}catch (IOException e) {
			Logging.warning("Java Exception encountered:"+e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#flush()
	 */
	public void flush() throws IOException {
		
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#write(char[], int, int)
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {

		String string=new String(cbuf,off,len);
		buff.append(string);

	}

}
