/*
 * Maps an APP_DESC row whose STR_TYPE is DVRS to a template object and back again. The element
 * constructor reads the row's columns, URL-decodes RAW_PROPERTIES and parses it. toElement writes
 * the columns out in either child-element or attribute form. writeDatabaseRecord either inserts a
 * new row under a freshly issued id, or rebuilds the stored row as a second template and sends
 * only what diffElement reports as changed. writeFlatXml emits the attribute form for flat export.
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

/**
 * @see APTreeNode
 */

public class ReportTemplate extends ReportStyle
{

    /**
     * Columns are addressed by position elsewhere in this class (0 IDX_IND, 1 STR_NAME, 2 STR_URL,
     * 3 INT_APP_TYPE, 4 RAW_PROPERTIES, 5 STR_COMMENT, 6 STR_TYPE), so reordering entries changes
     * what toElement and diffElement write; entries after index 6 are returned by getColumnNames
     * but never written here.
     */
    private static final String[] COLUMN_NAMES =
        {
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

    /**
     * Default constructor
     */
    public ReportTemplate()
    {
        super("");
        // A template not built from a row gets the placeholder URL NA and style type 0.
        str_url = "NA";
        int_style_type = "0";
    }

    public ReportTemplate(Element el, String ord)
    {
        super(el, ord);
        str_url = el.getChildTextTrim("STR_URL");
        str_comment = el.getChildTextTrim("STR_COMMENT");
        int_style_type = el.getChildTextTrim("INT_APP_TYPE");

        str_definition = el.getChildTextTrim("RAW_PROPERTIES");
        try
        {
            String collapsedDef = str_definition;
            // RAW_PROPERTIES is held URL-encoded, so it is decoded as UTF-8 before parsing; a
            // missing column or a bad escape or parse error is logged and leaves definitionDoc
            // null, while str_definition keeps the encoded text.
            collapsedDef = URLDecoder.decode(collapsedDef, "UTF-8");
            definitionDoc = parseDefinition(collapsedDef);
        }
        catch (Exception ex)
        {
            Logging.warning(
                ex.getMessage() + " in definition of chart style " + this.toString());
            definitionDoc = null;
        }

        int_order = ord;
    }

    /**
     * With xmlFormat true the key IDX_IND becomes a child element, as used for the database
     * insert; with false it becomes an attribute, as used by writeFlatXml. STR_TYPE is always
     * written as DVRS, which is the value ReportTree filters on to find templates.
     */
    public Element toElement(boolean xmlFormat)
    {
        Element el = new Element(TABLE);
        if (xmlFormat)
        {
            addSubElement(COLUMN_NAMES[0], idx_ind, null, el);
        }
        else
        {
            el.setAttribute(COLUMN_NAMES[0], idx_ind);
        }
        addSubElement(COLUMN_NAMES[1], str_name, null, el);
        addSubElement(COLUMN_NAMES[2], str_url, null, el);
        addSubElement(COLUMN_NAMES[3], int_style_type, null, el);
        addSubElement(COLUMN_NAMES[4], str_definition, null, el);
        addSubElement(COLUMN_NAMES[5], str_comment, null, el);
        addSubElement(COLUMN_NAMES[6], "DVRS", null, el);

        return el;
    }

    public void setStr_comment(String str_comment)
    {
        this.str_comment = str_comment;
    }

    public void setStr_definition(String str_definition)
    {
        this.str_definition = str_definition;
    }

    /* (non-Javadoc)
     * @see
     * ReportStyle#writeDatabaseRecord(DatabaseAccess)
     */
    public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException
    {
        // Returns true only when an existing row was updated; a fresh insert returns false.
        boolean dbChanged = false;

        Element el = dba.getRecordAsXML(this);

        if (el == null)
        {
            Logging.debug("Inserting " + this.toString());
            String nextId = dba.getNextMetricId();
            // The new id must be set before toElement so the inserted row carries it as IDX_IND.
            this.setIndexValue(nextId);
            dba.insertRecordAsXML(this, this.toElement(true));
        }
        else
        {
            Logging.debug("Testing for update " + "Updating" + this.toString());
            // The stored row is rebuilt with this template's order so only stored content differs
            // in the comparison below.
            ReportTemplate dbStyle = new ReportTemplate(el, int_order);
            // A null diff means nothing changed, so no update is sent.
            el = this.diffElement(dbStyle);

            if (el != null)
            {
                Logging.debug("Updating " + this.toString());
                dba.updateRecordAsXML(this, el);
                dbChanged = true;
            }
        }
        return dbChanged;
    }

    public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException
    {
        outXml.output(toElement(false), outFile);
        outFile.newLine();
    }

    /**
     * IDX_IND is always added as the update key, even when the indexes differ (that case is only
     * logged); name and comment are passed with the stored value alongside, and the definition is
     * added whole when equalsContent fails. A result holding just the key (content size 1) means
     * no change and yields null.
     */
    protected Element diffElement(ReportTemplate other)
    {
        Element el = new Element(TABLE);

        if (!this.idx_ind.equals(other.idx_ind))
        {
            Logging.error(this.toString() + " has different index value from "
                    + other.toString());
        }
        addSubElement(COLUMN_NAMES[0], idx_ind, null, el);
        addSubElement(COLUMN_NAMES[1], str_name, other.str_name, el);
        addSubElement(COLUMN_NAMES[5], str_comment, other.str_comment, el);
        
        if (!this.equalsContent(other))
        {
            addSubElement(COLUMN_NAMES[4], str_definition, null, el); // New definition
        }

        if (el.getContentSize() > 1)
        {
            return el;
        }
        return null;
    }

    protected Element appGroupMemberElement(boolean xmlFormat)
    {
        // IDX_GROUP is left empty; IDX_STYLE is this template's index and INT_ORDER is fixed at 1.
        Element el = new Element("APP_GRP_STYLE_MEMBER");

        Element subEl = new Element("IDX_GROUP");
        el.addContent(subEl);

        subEl = new Element("IDX_STYLE");
        el.addContent(subEl.addContent(idx_ind));

        subEl = new Element("INT_ORDER");
        el.addContent(subEl.addContent("1"));

        return el;
    }

    public void setDefinition(String definition)
    {
        str_definition = definition;
    }

    /* (non-Javadoc)
     * @see DatabaseRecord#getTableName
     */
    public String getTableName()
    {
        return TABLE;
    }

    /* (non-Javadoc)
     * @see DatabaseRecord#getColumnNames
     */
    public String[] getColumnNames()
    {
        return COLUMN_NAMES;
    }

    /**
     * @param him the report template to compare with
     * @return true if definition is the same
     */
    public boolean equalsContent(ReportTemplate him)
    {
        // Compares only the definitions; name, URL and comment are not considered.
        return him.getDefinition().equals(this.getDefinition());
    }

}
