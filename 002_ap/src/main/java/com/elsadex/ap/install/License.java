/*
 * Reads license wording from an XML document whose root holds Text, Unique and Date children,
 * parsing it with jdom through a SAXBuilder. A shared default instance is loaded once from the
 * APLicense.xml classpath resource when the class initializes. Other instances are built from any
 * supplied stream. Further License objects can be attached with addLicense, and getLicense then
 * joins this one's texts with the supplemental texts and dates of each attached license.
 */
package com.elsadex.ap.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * License text loaded from an XML license file, parsed with jdom.
 */
public class License{

    public static final String TEXT = "Text";
    public static final String UNIQUE = "Unique";
    public static final String DATE =  "Date";

    private final String licenseText;
    private final String supplimentalText;
    private final String date;
    /**
     * Created lazily by addLicense, so it stays null until the first attachment, which is why
     * getLicense checks for null before each loop.
     */
    private ArrayList additionalLicenses;

    /**
     * Built during class initialization, so a missing or unparsable resource lets the
     * RuntimeException from getLicenseRoot escape the static initializer and loading of the class
     * fails.
     */
    private static final License defaultLicense = new License();


    private License(){
        ClassLoader classLoader = getClass().getClassLoader();
        InputStream in = classLoader.getResourceAsStream("APLicense.xml");
        Element rootNode = getLicenseRoot(in);

        licenseText = rootNode.getChildText(TEXT);
        supplimentalText = rootNode.getChildText(UNIQUE);
        date = rootNode.getChildText(DATE);
    }

    public License(final InputStream inputStream){
        Element rootNode = getLicenseRoot(inputStream);

        licenseText = rootNode.getChildText(TEXT);
        supplimentalText = rootNode.getChildText(UNIQUE);
        date = rootNode.getChildText(DATE);
    }

    private Element getLicenseRoot(final InputStream inStream){
        Document xmlDoc = null;
        Element rootEl = null;

        // The second argument turns validation off, so the document only has to be well formed.
        SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);

        try{
            xmlDoc = builder.build(inStream);
            rootEl = xmlDoc.getRootElement();
        }catch (Exception e){
            // Wraps any failure as an unchecked exception, so the constructors need no throws
            // clause.
            throw new RuntimeException("Could not load license file: ", e );
        }
        return rootEl;
    }

    public void addLicense(final License license){
        if(additionalLicenses == null){
            additionalLicenses = new ArrayList();
        }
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
     * Output order is main text, own supplemental text, each attached supplemental text in
     * insertion order, own date, then each attached date. For attached A and B that gives Text,
     * Unique, A's Unique, B's Unique, Date, A's Date, B's Date, one per line. Attached licenses
     * contribute no main text.
     */
    public String getLicense() {
        StringBuffer buff = new StringBuffer(licenseText);
        buff.append("\n").append(supplimentalText);
        if(additionalLicenses != null){
            License license = null;
            Iterator iter = additionalLicenses.iterator();
            while(iter.hasNext()){
                license = (License) iter.next();
                buff.append("\n").append(license.getSupplimentalText());
            }
        }

        buff.append("\n").append(date);
        if(additionalLicenses != null){
            License license = null;
            Iterator iter = additionalLicenses.iterator();
            while(iter.hasNext()){
                license = (License) iter.next();
                buff.append("\n").append(license.getDate());
            }
        }
        return buff.toString();
    }

    public boolean isEmpty(){
        String total = licenseText + supplimentalText + date;
        return (total.length() == 0);
    }

    public static License getDefaultLicense(){
        return defaultLicense;
    }

    public String toString(){
        String txt = licenseText + "\n"
            + supplimentalText + "\n"
            + date;

        if (txt == null) new Exception().printStackTrace();

        return txt;
    }

    /**
     * For testing.
     * @param argv
     */
    public static void main(String[] argv) throws IOException {
        File f = new File("./APResources/build/AppPackRelease/APLicense.xml");
        System.out.println(f.getCanonicalPath());
        FileInputStream fin = new FileInputStream(f);
        new License(fin);
    }
}
