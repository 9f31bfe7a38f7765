/*
 * Reads license text from an XML document whose root holds Text, Unique and Date children, either
 * from the class-path resource APLicense.xml or from a given stream. A shared default instance is
 * built from the resource when the class loads. Further licenses can be attached, and getLicense
 * joins the main text with every attached license's supplemental text and date.
 */
package com.elsadex.ap.install;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class License {
	public static final String TEXT="Text";
	public static final String UNIQUE="Unique";
	public static final String DATE="Date";

	private final String licenseText;
	private final String supplimentalText;
	private final String date;
	private ArrayList additionalLicenses;
	/**
	 * Built during class initialisation, so a parse failure makes loading License itself fail.
	 */
	private static final License defaultLicense=new License();

	private License() {
		ClassLoader classLoader=getClass().getClassLoader();
		InputStream resourceAsStream=classLoader.getResourceAsStream("APLicense.xml");
		Element rootNode=getLicenseRoot(resourceAsStream);
		// JDOM's getChildText gives null for a missing child, leaving the field null.
		licenseText=rootNode.getChildText(TEXT);
		supplimentalText=rootNode.getChildText(UNIQUE);
		date=rootNode.getChildText(DATE);
	}

	public License(InputStream inputStream) {
		Element rootNode= getLicenseRoot(inputStream);
		licenseText=rootNode.getChildText(TEXT);
		supplimentalText=rootNode.getChildText(UNIQUE);
		date=rootNode.getChildText(DATE);
	}

	private Element getLicenseRoot(InputStream inStream) {
		Document xmlDoc= null;
		Element rootEl= null;
		// The parser is picked by class name, so that class must be on the class path; the false
		// turns validation off.
		SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
		// external entities are never fetched
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			xmlDoc= builder.build(inStream);
			rootEl= xmlDoc.getRootElement();
		} catch(Exception e) {
			throw new RuntimeException("Could not load license file: ", e);
		}
		return rootEl;
	}

	/**
	 * The list is created on first use; duplicates are kept, and insertion order sets the output
	 * order of getLicense.
	 */
	public void addLicense(License license) {
		if(additionalLicenses==null)
			additionalLicenses=new ArrayList();
		additionalLicenses.add(license);
	}
	public String getLicenseText() {
		return licenseText;
	}

	public String getSupplimentalText() {
		return supplimentalText;
	}

	public String getDate() {
		return date;
	}
	/**
	 * Only the supplemental text and date of attached licenses are used: with Text T, Unique U and
	 * Date D plus one attached license with U2 and D2, the result is "T\nU\nU2\nD\nD2".
	 */
	public String getLicense() {
		StringBuffer buff=new StringBuffer(licenseText);
		buff.append("\n").append(supplimentalText);
		if(additionalLicenses!=null) {
			Iterator iter=additionalLicenses.iterator();
			while(iter.hasNext()) {
				License license=(License)iter.next();
				buff.append("\n").append(license.getSupplimentalText());
			}
		}
		buff.append("\n").append(date);
		if(additionalLicenses!=null) {
			Iterator iter=additionalLicenses.iterator();
			while(iter.hasNext()) {
				License license=(License)iter.next();
				buff.append("\n").append(license.getDate());
			}
		}
		return buff.toString();
	}

	/**
	 * True only when all three parts are empty strings.
	 */
	public boolean isEmpty() {
		String total= licenseText+supplimentalText+date;
		return total.length()==0;
	}

	public static License getDefaultLicense() {
		return defaultLicense;
	}

	/**
	 * Same text as getLicense, but without any attached licenses.
	 */
	public String toString() {
		String txt= new StringBuffer().append(licenseText).append("\n").append(supplimentalText).append("\n").append(date).toString();
		if(txt==null)
			new Exception().printStackTrace();
		return txt;
	}
}
