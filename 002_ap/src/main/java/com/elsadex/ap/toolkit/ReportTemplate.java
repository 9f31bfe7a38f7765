package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.SQLException;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 *  Manage application templates held in the APP_DESC table and generate
 *  updates to their database representation.
 *
 *  This class extends the <code>ReportStyle</code> class.
 *  The definition of the template is held in the <code>RAW_PROPERTIES</code>
 *  column and parsed into the <code>definitionDoc</code> field.
 */
public class ReportTemplate extends ReportStyle {
  
  private static final String[] COLUMN_NAMES = {
    "IDX_IND",
    "STR_NAME",
    "STR_URL",
    "INT_APP_TYPE",
    "RAW_PROPERTIES",
    "STR_COMMENT",
    "STR_TYPE",
    "IDX_OWNER",
    "STR_ALIAS",
    "STR_ORIGIN",
    "STR_USER",
    "INT_DATE_U"
  };

  private static final String TABLE = "APP_DESC";

  private static final String INDEX_NAME = "IDX_IND";

  private String str_url;

  public ReportTemplate() {
    super("");
    str_url = "NA";
    int_style_type = "0";
  }

  /** Creates a new instance of ReportTemplate */
  public ReportTemplate(Element el, String ord) {
    super(el, ord);
    str_url = el.getChildTextTrim("STR_URL");
    str_comment = el.getChildTextTrim("STR_COMMENT");
    int_style_type = el.getChildTextTrim("INT_APP_TYPE");
    str_definition = el.getChildTextTrim("RAW_PROPERTIES");
    try {
      definitionDoc = parseDefinition(URLDecoder.decode(str_definition,
              "ISO8859_1"));
    } catch (Exception ex) {
      Logging.warning(ex.getMessage()
              + " in definition of chart style " + toString());
      definitionDoc = null;
    }
    int_order = ord;
  }

  public Element toElement(boolean xmlFormat) {
    Element el = new Element("APP_DESC");
    if (xmlFormat) {
      addSubElement("IDX_IND", idx_ind, null, el);
    } else {
      el.setAttribute("IDX_IND", idx_ind);
    }
    addSubElement("STR_NAME", str_name, null, el);
    addSubElement("STR_URL", str_url, null, el);
    addSubElement("INT_APP_TYPE", int_style_type, null, el);
    addSubElement("RAW_PROPERTIES", str_definition, null, el);
    addSubElement("STR_COMMENT", str_comment, null, el);
    addSubElement("STR_TYPE", "DVRS", null, el);
    return el;
  }

  public void setStr_comment(String str_comment) {
    this.str_comment = str_comment;
  }

  public void setStr_definition(String str_definition) {
    this.str_definition = str_definition;
  }

  public boolean writeDatabaseRecord(final DatabaseAccess dba)
          throws SQLException {
    boolean dbChanged = false;
    Element el = dba.getRecordAsXML(this);
    if (el == null) {
      Logging.debug("Inserting " + toString());
      dba.insertRecordAsXML(this, toElement(true));
      dbChanged = true;
    } else {
      Logging.debug("Testing for update Updating" + toString());
      ReportTemplate dbStyle = new ReportTemplate(el, int_order);
      el = diffElement(dbStyle);
      if (el != null) {
        Logging.debug("Updating " + toString());
        dba.updateRecordAsXML(this, el);
        dbChanged = true;
      }
    }
    return dbChanged;
  }

  public void writeFlatXml(final XMLOutputter outXml,
                           final BufferedWriter outFile) throws IOException {
    outXml.output(toElement(false), outFile);
    outFile.newLine();
  }

  /**
   * Construct an element for the difference between this template
   * and another, unless there is no difference, in which case return null.
   */
  protected Element diffElement(final ReportTemplate other) {
    Element el = new Element("APP_DESC");
    if (!idx_ind.equals(other.idx_ind)) {
      Logging.error(toString() + " has different index value from "
              + other.toString());
    }
    addSubElement("IDX_IND", idx_ind, null, el);
    addSubElement("STR_NAME", str_name, other.str_name, el);
    addSubElement("STR_COMMENT", str_comment, other.str_comment, el);
    if (!equalsContent(other)) {
      addSubElement("RAW_PROPERTIES", str_definition, null, el);
    }
    if (el.getContentSize() > 1) {
      return el;
    } else {
      return null;
    }
  }

  /**
   * Build an XML record for the APP_GRP_STYLE_MEMBER table
   * with an empty group and order 1.
   *
   * @param xmlFormat not used
   */
  protected Element appGroupMemberElement(final boolean xmlFormat) {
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
    this.str_definition = definition;
  }

  /**
   * Get the table name for this element.
   *
   * @return the table name
   */
  public String getTableName() {
    return TABLE;
  }

  /**
   * Get the array of column names for an element.
   *
   * @return the array of column names
   */
  public String[] getColumnNames() {

    return COLUMN_NAMES;
  }

  public boolean equalsContent(ReportTemplate him) {
    if ((him.getDefinition()).equals(this.getDefinition())) {
      return true;
    }
    return false;
  }

}
