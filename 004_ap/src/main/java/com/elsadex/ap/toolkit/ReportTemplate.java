/*
 * Maps one APP_DESC row to and from JDOM elements and writes it either to the database or to a
 * flat XML file. The element constructor reads the row's children, URL-decodes RAW_PROPERTIES as
 * ISO8859_1 and parses it into definitionDoc. If parsing fails, it logs a warning and leaves
 * definitionDoc null. writeDatabaseRecord looks up the stored row through DatabaseAccess and
 * inserts the full element when none exists. Otherwise it rebuilds a ReportTemplate from the
 * stored row and sends only what diffElement reports as changed.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.SQLException;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ReportTemplate extends ReportStyle {
  private static final String [] COLUMN_NAMES = { "IDX_IND", "STR_NAME",
                                            "STR_URL", "INT_APP_TYPE",
                                            "RAW_PROPERTIES", "STR_COMMENT",
                                            "STR_TYPE", "IDX_OWNER",
                                            "STR_ALIAS", "STR_ORIGIN",
                                            "STR_USER", "INT_DATE_U" };
  private static final String TABLE = "APP_DESC";
  private static final String INDEX_NAME = "IDX_IND";

  private String str_url;

  public ReportTemplate() {
    super("");
    str_url = "NA";
    int_style_type = "0";
  }

  /**
   * Creates a ReportTemplate from an APP_DESC row element.
   * @param el Element
   * @param ord String
   */
  public ReportTemplate(Element el, String ord) {
    super(el, ord);

    str_url = el.getChildTextTrim("STR_URL");
    str_comment = el.getChildTextTrim("STR_COMMENT");
    int_style_type = el.getChildTextTrim("INT_APP_TYPE");
    str_definition = el.getChildTextTrim("RAW_PROPERTIES");
   // A bad or unparsable definition does not stop construction; the raw string stays in
   // str_definition, so toElement still writes it out.
   try {
      definitionDoc = parseDefinition(URLDecoder.decode(str_definition, "ISO8859_1"));
    } catch (Exception ex) {
      Logging.warning(ex.getMessage() + " in definition of chart style " + toString());
      definitionDoc = null;
    }
    int_order = ord;
  }

    public Element toElement(boolean xmlFormat) {
       Element el = new Element(TABLE);
       // True puts the index in a child element, as writeDatabaseRecord does for inserts; false
       // puts it in an attribute, as writeFlatXml does.
       if (xmlFormat) {
         addSubElement(INDEX_NAME, idx_ind, null, el);
       } else {
         el.setAttribute(INDEX_NAME, idx_ind);
       }

       addSubElement("STR_NAME", str_name, null, el);
       addSubElement("STR_URL", str_url,  null, el);
       addSubElement("INT_APP_TYPE", int_style_type, null, el);
       addSubElement("RAW_PROPERTIES", str_definition, null, el);
       addSubElement("STR_COMMENT", str_comment, null, el);
       // STR_TYPE is written as the fixed value DVRS, whatever the object holds.
       addSubElement("STR_TYPE", "DVRS", null,  el);
       return el;
     }


  public void setStr_comment(String str_comment) {
    this.str_comment = str_comment;
  }

  public void setStr_definition(String str_definition) {
    this.str_definition = str_definition;
  }


  @Override
  public boolean writeDatabaseRecord(DatabaseAccess dba)
      throws SQLException {
       boolean dbChanged = false;
       Element el = dba.getRecordAsXML(this);
       if (el == null) {
         Logging.debug("Inserting " + toString());
         dba.insertRecordAsXML(this, toElement(true));
       } else {
         Logging.debug("Testing for update Updating" + toString());
         // The stored row is rebuilt with this object's order, so the comparison is made between
         // two ReportTemplate objects.
         ReportTemplate dbStyle = new ReportTemplate(el, int_order);
         el = diffElement(dbStyle);
         if (el != null) {
           Logging.debug("Updating " + toString());
           dba.updateRecordAsXML(this, el);
           // Only an update sets the flag; an insert returns false.
           dbChanged = true;
         }
       }
       return dbChanged;
     }

     @Override
    public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
                             throws IOException {
       outXml.output(toElement(false), outFile);
       outFile.newLine();
     }

    protected Element diffElement(ReportTemplate other) {
        Element el = new Element(TABLE);

        // A mismatch is only logged; the update element still carries this object's index.
        if (!idx_ind.equals(other.idx_ind)) {
            Logging.error(toString() + " has different index value from " + other.toString());
        }
        
        addSubElement(INDEX_NAME, idx_ind, null, el);
        addSubElement("STR_NAME", str_name, other.str_name, el);
        addSubElement("STR_COMMENT", str_comment, other.str_comment, el);

        // Definitions are compared as whole strings, so any textual difference resends the full
        // RAW_PROPERTIES value.
        if (!equalsContent(other)) {
          addSubElement("RAW_PROPERTIES", str_definition, null, el);
        }
       
        // The index child accounts for one entry, so a size of 1 means no field was added; null
        // then tells writeDatabaseRecord to skip the update.
        if (el.getContentSize() > 1) {
          return el;
        } else {
          return null;
        }
      }

  /**
   * Builds a group-member row that links this style's index at order 1; the IDX_GROUP child is
   * added with no text.
   */
  protected Element appGroupMemberElement(boolean xmlFormat) {
    Element el = new Element("APP_GRP_STYLE_MEMBER");

       Element subEl = new Element("IDX_GROUP");
       el.addContent(subEl);

    subEl = new Element("IDX_STYLE");
    el.addContent(subEl.addContent(idx_ind));

    subEl = new Element("INT_ORDER");
    el.addContent(subEl.addContent("1"));
    return el;
  }


  public void setDefinition(String definition) {
     str_definition = definition;
  }

   @Override
   public String getTableName() {
       return TABLE;
   }
    
  @Override
  public String[] getColumnNames() {
    return COLUMN_NAMES ;
  }

  /**
   * Compares the two getDefinition values with String.equals, calling it on the other object's
   * definition.
   */
  public boolean equalsContent (ReportTemplate him){
      return him.getDefinition().equals(this.getDefinition());
  }

}
