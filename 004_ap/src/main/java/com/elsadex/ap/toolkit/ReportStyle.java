/*
 * Models a chart style record from table APP_STYLE_DESC. It is built from a JDOM record element
 * whose URL-encoded STR_DEFINITION is decoded and parsed into an XML document. It can then be
 * compared, cloned and written back, either to a database through DatabaseAccess, where an
 * existing row is diffed so only changed columns are updated, or to a flat XML file. On insert and
 * in flat output, a second APP_GRP_STYLE_MEMBER record ties the style to its parent ReportGroup
 * with its order. Series colours are read from and written into the parsed definition, and writing
 * them regenerates the definition string.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.DiffWriter;
import com.elsadex.ap.util.debug.ElementPrinter;
import com.elsadex.ap.util.logging.Logging;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A content file object for reporter styles.
 */
public class ReportStyle extends ContentObject implements DatabaseRecord {
  /**
   * Columns selected when useWildcard is false.
   */
  private static final String [] COLUMN_NAMES = { "IDX_IND", "STR_NAME",
                                                  "STR_COMMENT", "INT_STYLE_TYPE", "STR_DEFINITION" };

  /**
   * Both stay null and are returned as they are by getIndexColumnNames and getUpdateColumnNames.
   */
  private static String [] INDEX_COLUMN_NAMES = null;
  private static String [] UPDATE_COLUMN_NAMES = null;

  private static final String TABLE = "APP_STYLE_DESC";
  private static final String INDEX_NAME = "IDX_IND";
    
  protected String str_comment;
  protected String int_style_type;
  protected String str_definition;
  /**
   * Parsed form of str_definition; null when decoding or parsing failed, and on bare instances
   * made from an index alone.
   */
  protected Document definitionDoc;
  /**
   * Position of the style within its parent group, written to the APP_GRP_STYLE_MEMBER record.
   */
  protected String int_order;
  /**
   * Source record element, kept here and cloned by deepClone.
   */
  protected Element thisElement;

  /**
   * Builds the style from a record element; ord is the style's position in its group and is not
   * read from the element. A definition that cannot be decoded or parsed leaves definitionDoc
   * null, which later makes equalsContent treat the definition as unchanged.
   */
  public ReportStyle(Element el, String ord) {
    super(el);

    str_comment = el.getChildTextTrim("STR_COMMENT");
    int_style_type = el.getChildTextTrim("INT_STYLE_TYPE");

    // A missing STR_DEFINITION child gives null here; the decode below then throws, and the catch
    // handles it like a parse error.
    str_definition = el.getChildTextTrim("STR_DEFINITION");
    try {
      // Decoding with ISO8859_1 turns each %XX escape into one character and each '+' into a space
      // before parsing.
      definitionDoc = parseDefinition(URLDecoder.decode(str_definition, "ISO8859_1"));
    } catch (Exception ex) {
     Logging.warning(ex.getMessage() + " in definition of chart style " + toString());
    definitionDoc = null;
    }
    int_order = ord;
    thisElement = el;
  }

  /**
   * Creates a bare style holding only the index; deepClone uses it and fills every other field
   * itself.
   */
  public ReportStyle(String id) {
    idx_ind = id;
  }

  public String getComment() {
    return str_comment;
  }

  public String getDefinition() {
    return str_definition;
  }

  /**
   * Parses without DTD validation. The string becomes bytes in the platform default charset, so
   * the parser sees whatever that encoding produces. Both JDOM and I/O failures become a
   * ParseException at offset 0, so callers catch one type.
   */
  protected Document parseDefinition(String strDef) throws ParseException {
    Document doc = null;

    byte[] ba = strDef.getBytes();
    ByteArrayInputStream sbis = new ByteArrayInputStream(ba);
    SAXBuilder builder = new SAXBuilder(false);
    // Keep external entities out of the definition.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    try {
      doc = builder.build(sbis);
    } catch (JDOMException ex) {
      throw new ParseException(ex.getMessage(), 0);
    } catch (IOException ex) {
     throw new ParseException(ex.getMessage(), 0); 
    }
    return doc;
  }

  @Override
  public void diff(APDiffable diffable, DiffModel diffModel) {
    ReportStyle rpt = (ReportStyle)diffable;
    diffKeys(rpt, diffModel);

    diffModel.diffNonKeyValue("Comment", this,
                      getComment(), rpt, rpt.getComment());
    diffModel.diffNonKeyValue("Definition", this,
                      getDefinition(), rpt, rpt.getDefinition());
  }

  /**
   * Lists, comma separated, each Reporter in rTree whose raw properties refer to this style's
   * index. lineLength starts at 9, the length of "Used in: ", and continuation lines are indented
   * nine spaces to match; the ", " separators are not counted.
   */
  public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
    boolean startOfLine = true;
    ReportTree reports = (ReportTree)rTree;
    StringBuffer sb = new StringBuffer("Chart Style: ");
    sb.append(toString());
    sb.append("\n");
    sb.append("Used in: ");
    int lineLength = 9;
    Iterator it = reports.objectIterator();
    while (it.hasNext()) {
        ContentObject obj = (ContentObject)it.next();
        if (obj instanceof Reporter) {
          Reporter rep = (Reporter)obj;
          ReportRawProperties rrp = rep.getRawProperties();

          if (rrp != null && rrp.containsStyle(idx_ind)) {
            // The wrap is checked before appending, so a line can pass 60 by one name. Example:
            // after names of 30 and 25 characters lineLength is 64, so the next name starts a new
            // line and lineLength resets to 9.
            if (lineLength > 60) {
                sb.append(",\n         ");
                lineLength = 9;
                startOfLine = true;
            }
            lineLength += rep.toString().length();
            if (startOfLine) {
                sb.append(rep.toString());
                startOfLine = false;
            } else {
                sb.append(", ");
                sb.append(rep.toString());
            }
          } // if the property has a reference to this style
        } // if the object is a reporter
    } // while there are more objects
    // lineLength still at 9 means no name was appended, so the last 9 characters are exactly "Used
    // in: "; they are cut and replaced by the message.
    if (lineLength == 9) {
      sb.setLength(sb.length() - 9);
      sb.append("Not used in any loaded reporter.");
      Logging.debug(toString() + " is not used in any loaded reporter");
    }
    return sb.toString();
  }

  /**
   * Compares the two parsed definitions as trees. If either side failed to parse, the result is
   * true, so such definitions never count as changed. DiffWriter output opened here is discarded
   * when the trees match and flushed when they differ.
   */
  public boolean equalsContent(ReportStyle him) {
    boolean defsEqual = true;
    if (definitionDoc == null || him.definitionDoc == null) {
      return true;
    }
    
    Element myEl = definitionDoc.getRootElement();
    Element hisEl = him.definitionDoc.getRootElement();

    DiffWriter.begin(toString());
    // The roots are compared on their own first because subtreesEqual only compares children.
    if (elementsEqual(myEl, hisEl)) {
      if (!subtreesEqual(myEl, hisEl)) {
       defsEqual = false;
      }
    } else {
      defsEqual = false;
      Logging.info("Root element changed to " + ancestors(hisEl));
    }
    
    if (defsEqual) {    
      DiffWriter.cancel();
    } else {
      DiffWriter.flush();
    }
    return defsEqual;
  }

  /**
   * Compares one element pair's trimmed text and attributes, not its children. Attributes are
   * checked from this side (missing or different value), then from his side (extra attribute). The
   * first difference is recorded and checking stops, so each call writes at most one DiffWriter
   * entry.
   */
  private boolean elementsEqual(Element myEl, Element hisEl) {
    boolean elsEqual = true;

    if (!myEl.getTextTrim().equals(hisEl.getTextTrim())) {
      DiffWriter.append("ELEMENT " + ancestors(myEl),
          myEl.getTextTrim(), hisEl.getTextTrim());
      return false;
    }

    List myAtts = myEl.getAttributes();
    Iterator it = myAtts.iterator();
    while (it.hasNext()) {
      Attribute myAtt = (Attribute)it.next();
      Attribute hisAtt = hisEl.getAttribute(myAtt.getName());
      if (hisAtt == null) {
        elsEqual = false;
        DiffWriter.lineRemoved("ATTRIBUTE "+ myAtt.getName() + " in " + ancestors(myEl),
                        myAtt.getValue());
        break;
      } else {
        if (!myAtt.getValue().equals(hisAtt.getValue())) {
          elsEqual = false;
          DiffWriter.append("ELEMENT " + ancestors(myEl) + " ATTRIBUTE " + myAtt.getName(),
                            myAtt.getValue(), hisAtt.getValue());
          break;
        }
      }
    }
    // Runs only when every attribute here matched, so the reverse pass only has to find attributes
    // his element adds.
    if (elsEqual) {
      it = hisEl.getAttributes().iterator();
      while (it.hasNext()) {
        Attribute hisAtt = (Attribute)it.next();
        if (myEl.getAttribute(hisAtt.getName()) == null) {
          elsEqual = false;
          DiffWriter.lineInserted("ATTRIBUTE " + hisAtt.getName() + " in " + ancestors(hisEl),
                          hisAtt.getValue());
          break;
        }
      }
    }
    return elsEqual;
  }

  /**
   * Matches children by position, not by name, so reordered children count as a change. Each pair
   * is compared with elementsEqual and then recursively, and the walk stops at the first
   * difference. A surplus child here is reported as removed; after the loop, the first surplus
   * child of his is reported as inserted.
   */
  private boolean subtreesEqual(Element myEl, Element hisEl) {
    boolean elsEqual = true;
    List myKids = myEl.getChildren();

    Iterator myIt = myKids.iterator();

    List hisKids = hisEl.getChildren();
    Iterator hisIt = hisKids.iterator();
    while (myIt.hasNext()) {
      Element myChild = (Element)myIt.next();
      if (!hisIt.hasNext()) {
          elsEqual = false;
          DiffWriter.lineRemoved("ELEMENT " + ancestors(myChild), "");
          break;
      } else {
        Element hisChild = (Element)hisIt.next();

        if (!elementsEqual(myChild, hisChild)) {
          elsEqual = false;
          break;
        } else {
          if (!subtreesEqual(myChild, hisChild)) {
            elsEqual = false;
            break;
          }
        }
      }
    } // more known nodes

    // Still some new nodes?
    if (elsEqual && hisIt.hasNext()) {
      // Only the first extra child is reported; any further ones are not examined.
      hisEl = (Element)hisIt.next();

      DiffWriter.lineInserted("ELEMENT " + ancestors(hisEl), "");
      elsEqual = false;
    }
    return elsEqual;
  }

  /**
   * Builds a path from the root down by prepending each parent's name and "~"; a line element
   * under view, views and a root named chart gives "chart~views~view~line".
   */
  private String ancestors(Element el) {
    StringBuffer sb = new StringBuffer(el.getName());
    Element par = el.getParentElement();
    while (par != null) {
      sb.insert(0, "~");
      sb.insert(0, par.getName());
      par = par.getParentElement();
    }
    return sb.toString();
  }

  @Override
  public APTreeNode deepClone() {
    ReportStyle newrep = new ReportStyle(idx_ind);
    newrep.str_name = str_name;
    newrep.str_definition = str_definition;
    newrep.definitionDoc = (definitionDoc == null) ? null : (Document) definitionDoc.clone();
    newrep.int_style_type = int_style_type;
    newrep.str_comment = str_comment;
    newrep.int_order = int_order;
    newrep.thisElement = (Element) thisElement.clone();
    return newrep;
  }

  /**
   * With no stored record, inserts the style plus a member row linking it to the parent group.
   * Otherwise it rebuilds a style from the stored record and updates only the columns diffElement
   * reports. The member row is written only on insert. Returns true when any write was issued.
   */
  public boolean writeDatabaseRecord(DatabaseAccess dba)
                                      throws SQLException {
    boolean dbChanged = false;
    Element el = dba.getRecordAsXML(this);
    if (el == null) {
      Logging.debug("Inserting " + toString());
      dba.insertRecordAsXML(this, toElement(true));
      // Now link the style to its group.
      DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
      dbr.setTableName("APP_GRP_STYLE_MEMBER");
      dba.insertRecordAsXML(dbr, appGroupMemberElement(true));
      dbChanged = true;
    } else {
      // The stored copy takes this style's order, since order is not part of the comparison.
      ReportStyle dbStyle = new ReportStyle(el, int_order);
      el = diffElement(dbStyle, true);
      if (el != null) {
        Logging.debug("Updating " + toString());
        dba.updateRecordAsXML(this, el);
        dbChanged = true;
      }
    }
    return dbChanged;
  }

  /**
   * Writes the style and its group member record as two elements, each followed by a newline, with
   * indexes as attributes. parent must be a ReportGroup or the cast throws.
   */
  public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
                          throws IOException {
    outXml.output(toElement(false), outFile);
    outFile.newLine();

    // Now link the style to its group.
    Element subEl = new Element("APP_GRP_STYLE_MEMBER");
    subEl.setAttribute("IDX_GROUP", ((ReportGroup)parent).getIndexValue());
    subEl.setAttribute("IDX_STYLE", idx_ind);
    Element elOrder = new Element("INT_ORDER");
    // The order is written as a CDATA section rather than as escaped character data.
    elOrder.addContent(new CDATA(int_order));
    subEl.addContent(elOrder);
    outXml.output(subEl, outFile);
    outFile.newLine();
  }

  /**
   * xmlFormat true puts IDX_IND in a child element, as used for database inserts; false makes it
   * an attribute for flat output. INT_STYLE_TYPE is written as "0" whatever int_style_type holds.
   */
  private Element toElement(boolean xmlFormat) {
    Element el = new Element("APP_STYLE_DESC");
    if (xmlFormat) {
      addSubElement("IDX_IND", idx_ind, null, el);
    } else {
      el.setAttribute("IDX_IND", idx_ind);
    }
    addSubElement("STR_NAME", str_name, null, el);
    addSubElement("STR_COMMENT", str_comment, null, el);
    addSubElement("INT_STYLE_TYPE", "0", null, el);
    addSubElement("STR_DEFINITION", str_definition, null, el);
    return el;
  }

  /**
   * Builds an update element holding the index plus changed columns, or returns null when nothing
   * beyond the index would be written. A mismatched index is only logged, and this style's index
   * is still used. The definition is included when equalsContent finds a structural difference,
   * not when only the strings differ, and INT_STYLE_TYPE never enters an update.
   */
  private Element diffElement(ReportStyle other, boolean xmlFormat) {
    Element el = new Element("APP_STYLE_DESC");
    if (!idx_ind.equals(other.idx_ind)) {
        Logging.error(toString() + " has different index value from " + other.toString());
    }
    if (xmlFormat) {
      addSubElement("IDX_IND", idx_ind, null, el);
    } else {
      el.setAttribute("IDX_IND", idx_ind);
    }
    addSubElement("STR_NAME", str_name, other.str_name, el);
    addSubElement("STR_COMMENT", str_comment, other.str_comment, el);
    if (!equalsContent(other)) {
      addSubElement("STR_DEFINITION", str_definition, null, el);
    }
    // In XML form the IDX_IND child always counts as one content item, so more than one means a
    // column was added; in attribute form IDX_IND adds no content, so any content means a change.
    if ((xmlFormat && el.getContentSize() > 1) ||
        ((!xmlFormat) && el.getContentSize() > 0)) {
      return el;
    } else {
      return null;
    }
  }

  /**
   * Group and style indexes become attributes or child elements depending on xmlFormat, while
   * INT_ORDER is always a child element; parent must be a ReportGroup.
   */
  private Element appGroupMemberElement(boolean xmlFormat) {
    Element el = new Element("APP_GRP_STYLE_MEMBER");

    if (!xmlFormat) {
      el.setAttribute("IDX_GROUP", ((ReportGroup)parent).getIndexValue());
      el.setAttribute("IDX_STYLE", idx_ind);
    } else {
      Element subEl = new Element("IDX_GROUP");
      subEl.addContent(((ReportGroup)parent).getIndexValue());
      el.addContent(subEl);
      subEl = new Element("IDX_STYLE");
      el.addContent(subEl.addContent(idx_ind));
    }

    Element subEl = new Element("INT_ORDER");
    el.addContent(subEl.addContent(int_order));
    return el;
  }

  @Override
  public String[] getColumnNames() {
    String [] all = { "*" };

    if (useWildcard) {
      return all;
    }
    return COLUMN_NAMES;
  }

  @Override
  public String[] getIndexColumnNames() {
    return INDEX_COLUMN_NAMES;
  }

  @Override
  public String getTableName() {
    return TABLE;
  }

  @Override
  public String[] getUpdateColumnNames() {
    return UPDATE_COLUMN_NAMES;
  }

  /**
   * Reads one Color per child of the first view under views, from the r, g and b attributes of its
   * line/color child. A failure inside the loop, such as a missing child, a non-integer attribute
   * or no view at all, is logged, and the colours gathered so far are returned in series order.
   */
  public List getColorList() {
     Element rootEl = definitionDoc.getRootElement();
     List colorList = new ArrayList();

     List views = rootEl.getChild("views").getChildren("view");
     try {
        Element viewEl = (Element)views.get(0);
        List serieList = viewEl.getChildren();
        Iterator it = serieList.iterator();

        while (it.hasNext()) {
          Element serieEl = (Element)it.next();

          int red = serieEl.getChild("line").getChild("color").getAttribute("r").getIntValue();
          int green = serieEl.getChild("line").getChild("color").getAttribute("g").getIntValue();
          int blue = serieEl.getChild("line").getChild("color").getAttribute("b").getIntValue();

          colorList.add(new Color(red,green,blue));
        }
     } catch (Exception ex) {
     Logging.warning(ex.getMessage() + " from ReportStyleExt.getColorList " + toString());
     }
     return colorList;
  }

   /**
    * Writes colours into the series of the first view in order, stopping when either runs out, so
    * extra colours are ignored and extra series keep theirs. str_definition is then regenerated
    * from the edited root, even when the loop stopped on an exception, and true is returned in
    * every case.
    */
   public boolean setColorList(List colorList) {
      Element rootEl = definitionDoc.getRootElement();
      List views = rootEl.getChild("views").getChildren("view");
      try {
        Element viewEl = (Element)views.get(0);
        List serieList = viewEl.getChildren();
        Iterator it = serieList.iterator();
        Iterator colorIt = colorList.iterator() ;

        while (it.hasNext() && colorIt.hasNext()) {
          Element serieEl = (Element)it.next();
          Color color = (Color)colorIt.next() ;

          Element colorEl = serieEl.getChild("line").getChild("color");
          colorEl.getAttribute("r").setValue(color.getRed()+"");
          colorEl.getAttribute("g").setValue(color.getGreen()+"") ;
          colorEl.getAttribute("b").setValue(color.getBlue()+"");
        }
     } catch (Exception ex) {
     Logging.warning(ex.getMessage() + " from ReportStyleExt.getColorList " + toString());
     }
     str_definition = ElementPrinter.elementToString(rootEl);
     return true;
  }
}
