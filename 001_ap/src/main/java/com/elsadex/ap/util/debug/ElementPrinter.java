/*
 * Renders JDOM elements as indented text for debugging and writes three kinds of dump files: an ID
 * map, a content tree and a list of names. elementToString recurses over child elements, indenting
 * three spaces per depth level. Each dump method opens a file writer, writes its content and
 * flushes, and routes any IOException to Logging.error, which by default ends the process.
 */
package com.elsadex.ap.util.debug;

import com.elsadex.ap.toolkit.APTreeNode;
import com.elsadex.ap.toolkit.ContentTree;
import com.elsadex.ap.toolkit.IdMapList;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ElementPrinter {

    public static String elementToString(Element element) {
        return elementToString(element,0);
    }
    
    /**
     * Builds the opening tag with its attributes, then either the recursively rendered child
     * elements or the trimmed text, then the closing tag, and starts every call with a newline.
     * For example <a><b>x</b></a> at level 0 yields "\n<a>\n   <b>\n      x\n   </b>\n</a>".
     */
    public static String elementToString(Element element, int level) {

        StringBuffer sb = new StringBuffer();
        StringBuffer tab = new StringBuffer();
        // Three spaces per level, so level 2 gives six spaces.
        for (int i = 0; i < level; i++) {
            tab.append("   ");
        }
        sb.append("\n");
        sb.append(tab);
        sb.append("<");
        sb.append(element.getName());
        List attributes = element.getAttributes();
        Iterator iter = attributes.iterator();
        while (iter.hasNext()) {
            sb.append(" ");
            Attribute attribute = (Attribute) iter.next();
            sb.append(attribute.getName());
            sb.append("=\"");
            sb.append(attribute.getValue());
            sb.append("\"");
        }
        sb.append(">");
        List childern = element.getChildren();
        // When an element has child elements, its own text is not printed, so text mixed in among
        // children is left out.
        if(childern.size()>0) {
            Iterator iter1 = childern.iterator();
            while(iter1.hasNext()) {
                Element childelement = (Element)iter1.next();
                sb.append(elementToString(childelement,level+1));
            }            
            sb.append("\n");
            // Puts the closing tag on its own line at this element's indentation, below the last
            // child.
            sb.append(tab);
        } else {
            String text = element.getTextTrim();
            // A leaf whose trimmed text is empty renders as open and close tags on one line. Text
            // is indented by the tab twice, which at level 0 means no indentation.
            if(text!=null && text.length()>0) {
                sb.append("\n");
                sb.append(tab);
                sb.append(tab);
                sb.append(text);        
                sb.append("\n");
                sb.append(tab);
            }
        }
        sb.append("</");
        sb.append(element.getName());
        sb.append(">");
        return sb.toString();
    }

    public static void dumpIds(String fileName, IdMapList ids) {
        Format fmt = Format.getPrettyFormat();
        fmt.setLineSeparator(System.getProperty("line.separator"));
        XMLOutputter xmlOutput = new XMLOutputter(fmt);

        try {
            //write to file
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.newLine();
            // The ID map writes its own XML through the pretty-printing outputter, after the
            // declaration written here.
            ids.write(1, xmlOutput, bw);
            bw.newLine();
            bw.flush();
        } catch (IOException ex) {
            Logging.error("Error dumping ID map ",ex);
        }
    }

    public static void dumpTree(String fileName, ContentTree aTree) {

        org.jdom.output.Format fmt = org.jdom.output.Format.getPrettyFormat();
        fmt.setLineSeparator(System.getProperty("line.separator"));
        org.jdom.output.XMLOutputter xmlOutput = new org.jdom.output.XMLOutputter(fmt);

        try {
            //write to file
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.newLine();
            bw.write("<APContent>");
            bw.newLine();
            // The root must be an APTreeNode. Its flat XML is wrapped in an APContent element so
            // the file has a single root.
            Object obj = aTree.getRoot();
            ((APTreeNode) obj).writeFlatXml(xmlOutput, bw);
            bw.write("</APContent>");
            bw.newLine();
            bw.flush();
        } catch (IOException ex) {
            Logging.error("Error writing save file ",ex);
        }
    }

    public static void dumpNames(String fileName,Collection stuff) {
 
        try {
            //write to file
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
            Iterator it = stuff.iterator();
            while(it.hasNext()) {
                // Every element of the collection must be a String, and each goes on its own line
                // in iteration order.
                bw.write((String)it.next());
                bw.newLine();
            }
            bw.flush();
            bw.close();
        } catch (IOException ex) {
            Logging.error("Error writing file ",ex);
        }
    }
}
