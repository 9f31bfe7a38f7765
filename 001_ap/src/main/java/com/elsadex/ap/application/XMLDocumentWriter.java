package com.elsadex.ap.application;

import com.elsadex.ap.util.logging.Logging;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

	/**
 * Collects XML text written to it and, on close, parses that text and adds its
 * content to a Document.
 **/
public class XMLDocumentWriter extends java.io.Writer
{
	private Document document;
	StringBuffer buff;

	/**
	 * This constructor creates a new XMLDocumentWriter to write XML to the specified document.
	 * @param document The specified document.
	 */
	public XMLDocumentWriter(Document document) 
	{
		super(document);
		this.document = document;
		buff = new StringBuffer();
	}

	/**
	 * Creates an XML version of the input text.  Builds this into a XML document and 
	 * adds it to the Document previously specified.  Parse errors are logged.
	 */
	public void close() throws IOException 
	{
		StringReader reader = new StringReader(buff.toString());
		SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
		
		try 
		{
			Document tempdoc = builder.build(reader);
			document.addContent(tempdoc.cloneContent()); 
		}
		catch(JDOMException e)
		{
			Logging.warning("Java Exception encountered:" + e.getMessage());
		}
		catch(IOException e)
		{
			Logging.warning("Java Exception encountered:" + e.getMessage());	
		}
		
	}

	/**
	 * Does nothing; the buffered text is only processed on close.
	 */
	public void flush() throws IOException 
	{
	}

	/**
	 * Appends the given characters to the internal buffer.
	 *  @param  cbuf Array of characters
     *
     *  @param  off  Offset from which to start reading characters
     *
     *  @param  len  Number of characters to write
     *
     *  @exception  IOException  If an I/O error occurs
 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		String string = new String(cbuf, off, len);
		buff.append(string);
	}
	
}
