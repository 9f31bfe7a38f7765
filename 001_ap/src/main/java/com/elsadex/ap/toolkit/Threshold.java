/*
 * Holds one row of the THRSH_DESC table as a map from column name to value. The map is filled from
 * a JDOM element in either XML layout, or copied from another Threshold. The metric, group and
 * resource index columns identify a threshold. reIndex rewrites the metric and group ids,
 * writeDatabaseRecord inserts the row only when no row with the same metric and group exists, and
 * toElement serialises the row back into either layout. Reads go through getColumnString, which
 * turns a missing value into an empty string, or into null when asked.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Every column value lives in valueMap, keyed by the column-name constants below, so adding a
 * column means adding a constant and listing it in the arrays that follow.
 */
public class Threshold extends ContentObject {
    /**
     * These names are at once valueMap keys, XML element or attribute names and database column
     * names.
     */
    public static final String IDX_METRIC = "IDX_METRIC";
    public static final String IDX_GROUP = "IDX_GROUP";
    public static final String IDX_RESOURCE = "IDX_RESOURCE";
    public static final String DTE_DATE = "DTE_DATE";
    public static final String INT_MODE = "INT_MODE";
    public static final String INT_THR_STAT = "INT_THR_STAT";
    public static final String INT_THR_CALC = "INT_THR_CALC";
    public static final String DBL_THR_CALC_VALUE = "DBL_THR_CALC_VALUE";
    public static final String DBL_BRST_CRTCL_LEVEL = "DBL_BRST_CRTCL_LEVEL";
    public static final String DBL_BRST_WRNNG_LEVEL = "DBL_BRST_WRNNG_LEVEL";
    public static final String INT_BRST_CRTCL_TIME = "INT_BRST_CRTCL_TIME";
    public static final String INT_BRST_WRNNG_TIME = "INT_BRST_WRNNG_TIME";
    public static final String INT_BRST_GEN_EVENT = "INT_BRST_GEN_EVENT";
    public static final String DBL_PRD_CRTCL_LEVEL = "DBL_PRD_CRTCL_LEVEL";
    public static final String DBL_PRD_WRNNG_LEVEL = "DBL_PRD_WRNNG_LEVEL";
    public static final String INT_PRD_CRTCL_TIME = "INT_PRD_CRTCL_TIME";
    public static final String INT_PRD_WRNNG_TIME = "INT_PRD_WRNNG_TIME";
    public static final String INT_PRD_PERIOD = "INT_PRD_PERIOD";
    public static final String INT_PRD_GEN_EVENT = "INT_PRD_GEN_EVENT";
    public static final String INT_BRST_ENABLED = "INT_BRST_ENABLED";
    public static final String INT_PRD_ENABLED = "INT_PRD_ENABLED";
    public static final String INT_AT_ENABLED = "INT_AT_ENABLED";
    public static final String STR_USER = "STR_USER";
    public static final String STR_ORIGIN = "STR_ORIGIN";
    public static final String INT_AT_BL_MAX_DAYS = "INT_AT_BL_MAX_DAYS";
    public static final String INT_AT_BL_MIN_DAYS = "INT_AT_BL_MIN_DAYS";
    public static final String INT_AT_BL_MODE = "INT_AT_BL_MODE";
    public static final String INT_AT_GEN_EVENT = "INT_AT_GEN_EVENT";
    public static final String INT_AT_LCL = "INT_AT_LCL";
    public static final String INT_AT_MODE = "INT_AT_MODE";
    public static final String INT_AT_TIME = "INT_AT_TIME";
    public static final String INT_AT_UCL = "INT_AT_UCL";

    /**
     * Index and non-index columns together, as reported by getColumnNames; DTE_DATE is listed
     * ahead of the index columns here.
     */
    private static final String[] ALL_COLUMN_NAMES = {
        DTE_DATE, IDX_METRIC, IDX_GROUP, IDX_RESOURCE,
        INT_MODE, INT_THR_STAT, INT_THR_CALC, DBL_THR_CALC_VALUE, 
        DBL_BRST_CRTCL_LEVEL, DBL_BRST_WRNNG_LEVEL, INT_BRST_CRTCL_TIME,
        INT_BRST_WRNNG_TIME, INT_BRST_GEN_EVENT, DBL_PRD_CRTCL_LEVEL,
        DBL_PRD_WRNNG_LEVEL, INT_PRD_CRTCL_TIME, INT_PRD_WRNNG_TIME,
        INT_PRD_PERIOD, INT_PRD_GEN_EVENT, INT_BRST_ENABLED,
        INT_PRD_ENABLED, INT_AT_ENABLED, STR_USER, STR_ORIGIN,
        INT_AT_BL_MAX_DAYS, INT_AT_BL_MIN_DAYS, INT_AT_BL_MODE,
        INT_AT_GEN_EVENT, INT_AT_LCL, INT_AT_MODE, INT_AT_TIME, INT_AT_UCL
    };
    
    /**
     * The old XML layout stores these as attributes of the root element and the new one as child
     * elements; equals and diffEquals compare all three, while the duplicate check in
     * writeDatabaseRecord uses only metric and group.
     */
    private static final String[] INDEX_COLUMN_NAMES = {IDX_METRIC, IDX_GROUP, IDX_RESOURCE};
    
    /**
     * Non-index columns, which are always read from and written to child elements whatever the
     * layout.
     */
    private static final String[] COLUMN_NAMES = {
        DTE_DATE, 
        INT_MODE, INT_THR_STAT, INT_THR_CALC, DBL_THR_CALC_VALUE, 
        DBL_BRST_CRTCL_LEVEL, DBL_BRST_WRNNG_LEVEL, INT_BRST_CRTCL_TIME,
        INT_BRST_WRNNG_TIME, INT_BRST_GEN_EVENT, DBL_PRD_CRTCL_LEVEL,
        DBL_PRD_WRNNG_LEVEL, INT_PRD_CRTCL_TIME, INT_PRD_WRNNG_TIME,
        INT_PRD_PERIOD, INT_PRD_GEN_EVENT, INT_BRST_ENABLED,
        INT_PRD_ENABLED, INT_AT_ENABLED, STR_USER, STR_ORIGIN,
        INT_AT_BL_MAX_DAYS, INT_AT_BL_MIN_DAYS, INT_AT_BL_MODE,
        INT_AT_GEN_EVENT, INT_AT_LCL, INT_AT_MODE, INT_AT_TIME, INT_AT_UCL
    };
    
    private static ArrayList REQUIRED_FIELDS = new ArrayList();
    
    static {
        REQUIRED_FIELDS.add(DTE_DATE);
        REQUIRED_FIELDS.add(INT_MODE);
        REQUIRED_FIELDS.add(INT_THR_STAT);
        REQUIRED_FIELDS.add(INT_BRST_ENABLED);
        REQUIRED_FIELDS.add(INT_PRD_ENABLED);
        REQUIRED_FIELDS.add(INT_AT_ENABLED);
    }
    
    /**
     * Used both as the table name and as the name of the element built by toElement.
     */
    private static final String TABLE = "THRSH_DESC";

    /**
     * A value may be null when the source XML lacked that child; getColumnString hides this by
     * returning "" (or null with allowNull).
     */
    private Map valueMap = new HashMap();
    
    public Threshold() {
    }
    
    public Threshold(Element el) {
        this();
        List attributes = el.getAttributes();
        for (int i = 0; i < Threshold.INDEX_COLUMN_NAMES.length; ++i) {
            // Any attribute on the element marks the old layout, so the index columns come from
            // attributes; with no attributes they come from child element text.
            if (attributes.isEmpty()) {
                valueMap.put(Threshold.INDEX_COLUMN_NAMES[i], el.getChildTextTrim(Threshold.INDEX_COLUMN_NAMES[i]));
            } else {  // for old version of xml.
                valueMap.put(Threshold.INDEX_COLUMN_NAMES[i], el.getAttributeValue(Threshold.INDEX_COLUMN_NAMES[i]));
            }
        }
        for (int i = 0; i < Threshold.COLUMN_NAMES.length; ++i) {
            // A missing child element stores null here, which later reads as "".
            valueMap.put(Threshold.COLUMN_NAMES[i], el.getChildTextTrim(Threshold.COLUMN_NAMES[i]));
        }
    }
    
    /**
     * Warning : This is a protected constructor
     * designed for deep cloning. It requires a usable
     * object as the argument ref..
     */
    protected Threshold(Threshold th) {
        this();
        // Copying through getColumnString means null entries from the source become "" in the
        // clone rather than null.
        for (int i = 0; i < Threshold.INDEX_COLUMN_NAMES.length; ++i) {
            valueMap.put(Threshold.INDEX_COLUMN_NAMES[i], th.getColumnString(Threshold.INDEX_COLUMN_NAMES[i]));
        }
        for (int i = 0; i < Threshold.COLUMN_NAMES.length; ++i) {
            valueMap.put(Threshold.COLUMN_NAMES[i], th.getColumnString(Threshold.COLUMN_NAMES[i]));
        }
    }
    
    /**
     * Re-index the formula and group ids this threshold
     * refers to.
     */
    public void reIndex(IdMapList indexMap) {
        // for formula
        if (indexMap.containsKey(this.getColumnString(IDX_METRIC))) {
            // The lookup key is the current metric string ("" if unset); for example a mapping
            // from "12" whose static id is "40" turns IDX_METRIC "12" into "40". IDX_RESOURCE is
            // never remapped.
            IdMapping idMap = (IdMapping) indexMap.get(this.getColumnString(IDX_METRIC));
            this.valueMap.put(IDX_METRIC, idMap.getStatic());
        }

        if (indexMap.containsKey(this.getColumnString(IDX_GROUP))) {
            IdMapping idMap = (IdMapping) indexMap.get(this.getColumnString(IDX_GROUP));
            this.valueMap.put(IDX_GROUP, idMap.getStatic());
        }
    }
    
    /**
     * If no record with the same metric and group exists
     * in the table, insert this one.
     * Returns true if the Threshold was saved, i.e. it wasn't
     * already in the db.
     */
    public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException {
        // Stays false when a matching row is found, so callers can tell whether the database was
        // changed.
        boolean dbChanged = false;
        // construct where clause for duplicate check : check uniqueness of (IDX(s)) fields.
        StringBuffer sb = new StringBuffer(IDX_METRIC);
        // Ids are parsed to longs first, so an empty or non-numeric id throws SQLException before
        // any database call; metric "7" and group "3" give "IDX_METRIC = 7 AND IDX_GROUP = 3".
        sb.append(" = ");
        sb.append(parseIndexValue(IDX_METRIC));
        sb.append(" AND ");
        sb.append(IDX_GROUP);
        sb.append(" = ");
        sb.append(parseIndexValue(IDX_GROUP));
        whereClause = sb.toString();
        // whereClause must be assigned before this lookup, which receives this object. Because the
        // resource is not in the clause, a second threshold differing only by resource is not
        // inserted.
        List matchingRequests = dba.getRecordsAsXML(this);
        if (matchingRequests.isEmpty()) {
            Logging.debug("Inserting " + toString());

            // record user and origin
            valueMap.put(STR_USER, "APDev");
            valueMap.put(STR_ORIGIN, "APinstall");
            // insert new
            dba.insertRecordAsXML(this, toElement(true));
            dbChanged = true;
        }
        
        return dbChanged;
    }
    
    /**
     * Return the numeric value of the given index column.
     */
    private long parseIndexValue(String columnName) throws SQLException {
        String value = getColumnString(columnName);
        try {
            // Trimming accepts ids with surrounding whitespace; an empty value fails parsing and
            // is reported as SQLException naming the column.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid " + columnName + " value: " + value);
        }
    }

    /**
     * Write a chunk of output that represents an unwrapped data
     * object.
     */
    public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
        // Flat output uses the old layout, with the index columns as attributes, and writes a
        // newline so that each object sits on its own line.
        xmlOutput.output(toElement(false), bw);
        bw.newLine();
    }
    
    /**
     * Return a deep clone of this ContentObject that is independent
     * of this object.
     * @return ContentObject.
     */
    public APTreeNode deepClone() {
        // Cloning goes through the copy constructor, so the clone has its own valueMap.
        return new Threshold(this);
    }
    
    /**
     * Not implemented; logs a warning and returns null.
     */
    public String getProvisoPath() {
        Logging.warning("ThresholdRequest::getProvisoPath: not implemented");
        return null;
    }
    
    /**
     * Return the names of the columns used as the indexing
     * column(s) for this type of object.
     */
    public String[] getIndexColumnNames() {
        // Returns the static array itself, shared by all instances.
        return INDEX_COLUMN_NAMES;
    }
    
    public String[] getColumnNames() {
        // Unlike getIndexColumnNames, this includes the index columns.
        return ALL_COLUMN_NAMES;
    }
    
    /**
     * @return the name of the table holding thresholds
     */
    public String getTableName() {
        return TABLE;
    }
    
    /**
     * Compares only the index columns. Throws a ClassCastException
     * for objects of another class.
     */
    public boolean equals(Object obj) {
        // Only exact class matches are compared; any other class, including a subclass, throws
        // instead of returning false.
        if (obj.getClass() == this.getClass()) {
            Threshold tr = (Threshold) obj;
            for (int i = 0; i < Threshold.INDEX_COLUMN_NAMES.length; ++i) {
                // Comparison is by string, so ids "07" and "7" are unequal even though they parse
                // to the same number.
                if (!getColumnString(Threshold.INDEX_COLUMN_NAMES[i]).equals(tr.getColumnString(Threshold.INDEX_COLUMN_NAMES[i]))) {
                    return false;
                }
            }
            return true;
        } else {
            throw new ClassCastException("Cannot compare " + this.getClass().getName() + " to " + obj.getClass().getName());
        }
    }
    
    public String toString() {
        // Produces "metric (group)", e.g. "12 (3)", as used in the insert debug log.
        StringBuffer sb = new StringBuffer();
        sb.append(getColumnString(IDX_METRIC));
        sb.append(" (");
        sb.append(getColumnString(IDX_GROUP));
        sb.append(")");
        return sb.toString();
    }
    
    public String getColumnString(String columnName) {
        return getColumnString(columnName, false);
    }
    
    public String getColumnString(String columnName, boolean allowNull) {
        Object value = valueMap.get(columnName);
        // A missing key and a null value both read as ""; with allowNull, "" becomes null, so an
        // empty column and an absent one look the same to callers.
        String strValue = (value != null) ? value.toString() : "";
        if (allowNull) {
            strValue = strValue.length() > 0 ? strValue : null;
        }
        return strValue;
    }
    
    public Element toElement(boolean newXMLFormat) {
        Element el = new Element(TABLE);
        for (int i = 0; i < Threshold.INDEX_COLUMN_NAMES.length; ++i) {
            // true selects the new layout (child elements), false the old one (attributes on the
            // root element).
            if (newXMLFormat) {
                APTreeNode.addSubElement(Threshold.INDEX_COLUMN_NAMES[i], getColumnString(Threshold.INDEX_COLUMN_NAMES[i]), null, el);
            } else {
                el.setAttribute(Threshold.INDEX_COLUMN_NAMES[i], getColumnString(Threshold.INDEX_COLUMN_NAMES[i]));
            }
        }
        for (int i = 0; i < COLUMN_NAMES.length; ++i) {
            // allowNull is true here, so empty non-index values reach addSubElement as null rather
            // than "".
            addSubElement(COLUMN_NAMES[i], getColumnString(COLUMN_NAMES[i], true), null, el);
        }

        return el;
    }
    
    /**
     * Returns a String that describes the details of this
     * Threshold.
     * @param fTree a ContentTree of FormulaRule objects.
     * @param rTree a ContentTree of ODAResource objects.
     * @param gTree a ContentTree of group objects.
     * @return the description.
     */
    public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
        
        // The group is looked up in gTree and the formula in fTree by id; when either is absent
        // only its header line and id appear. rTree is only passed through to the nested
        // getDetails calls.
        StringBuffer sb = new StringBuffer();

        // first, the group details
        sb.append("Threshold Def\n\n");
        sb.append("Group:");
        sb.append(getColumnString(IDX_GROUP));
        sb.append("\n");
        // Nested objects describe themselves with the same three trees, so their details are
        // embedded inside this description.
        ContentObject co = gTree.getObjectById(getColumnString(IDX_GROUP));
        if (co != null) {
            sb.append(co.getDetails(fTree, rTree, gTree));
        }
       
        // now the formula details
        sb.append("\n\n");
        sb.append("Formula:");
        sb.append(getColumnString(IDX_METRIC));
        sb.append("\n");
        co = fTree.getObjectById(getColumnString(IDX_METRIC));
        if (co != null) {
            sb.append(co.getDetails(fTree, rTree, gTree));
        }
        
        return sb.toString();
    }
    
    public void diff(APDiffable diffable, DiffModel diffModel) {
        // The argument must be a Threshold or the cast fails. Metric and group are diffed as keys
        // and five state flags as non-keys; resource and the level and time columns are not
        // diffed.
        Threshold compThreshold = (Threshold) diffable;
        diffModel.diffKeyValue("Formula ID", this, this.getColumnString(IDX_METRIC), compThreshold, compThreshold.getColumnString(IDX_METRIC));
        diffModel.diffKeyValue("Group ID", this, this.getColumnString(IDX_GROUP), compThreshold, compThreshold.getColumnString(IDX_GROUP));
        diffModel.diffNonKeyValue("Mode", this, this.getColumnString(INT_MODE), compThreshold, compThreshold.getColumnString(INT_MODE));
        diffModel.diffNonKeyValue("State", this, this.getColumnString(INT_THR_STAT), compThreshold, compThreshold.getColumnString(INT_THR_STAT));
        diffModel.diffNonKeyValue("Burst Enabled", this, this.getColumnString(INT_BRST_ENABLED), compThreshold, compThreshold.getColumnString(INT_BRST_ENABLED));
        diffModel.diffNonKeyValue("PRD Enabled", this, this.getColumnString(INT_PRD_ENABLED), compThreshold, compThreshold.getColumnString(INT_PRD_ENABLED));
        diffModel.diffNonKeyValue("AT Enabled", this, this.getColumnString(INT_AT_ENABLED), compThreshold, compThreshold.getColumnString(INT_AT_ENABLED));
    }

    /**
     * Orders by the metric id, then the group id, then the resource;
     * returns -1 for null or objects of another class.
     */
    public int compareTo(Object obj) {
        // -1 is kept for a null argument or one of another class.
        int retVal = -1;
        // Both ids of this object are parsed before the argument is checked, so a non-numeric
        // metric or group throws NumberFormatException whatever obj is.
        long myMetric = Long.parseLong(getColumnString(IDX_METRIC));
        long myGroup = Long.parseLong(getColumnString(IDX_GROUP));
        if (obj != null && obj.getClass() == getClass()) {
            Threshold t2 = (Threshold) obj;
            long hisMetric = Long.parseLong(t2.getColumnString(IDX_METRIC));
            long hisGroup = Long.parseLong(t2.getColumnString(IDX_GROUP));
            // Numeric order, e.g. metric 5 with group 3 against metric 5 with group 9 yields -1;
            // only when both ids tie is the resource compared as a string.
            if (myMetric != hisMetric) {
                retVal = (myMetric < hisMetric) ? -1 : 1;
            } else if (myGroup != hisGroup) {
                retVal = (myGroup < hisGroup) ? -1 : 1;
            } else {
                retVal = getColumnString(IDX_RESOURCE).compareTo(t2.getColumnString(IDX_RESOURCE));
            }
        }
        return retVal;
    }

    public boolean diffEquals(APDiffable diffable) {
        // Unlike equals, a null argument or one of another class gives false instead of an
        // exception.
        if (diffable != null && this.getClass().equals(diffable.getClass())) {
            Threshold threshold = (Threshold) diffable;
            return (this.getColumnString(IDX_GROUP).equals(threshold.getColumnString(IDX_GROUP)) &&
                    this.getColumnString(IDX_METRIC).equals(threshold.getColumnString(IDX_METRIC)) &&
                    this.getColumnString(IDX_RESOURCE).equals(threshold.getColumnString(IDX_RESOURCE)));
        } else {
            return false;
        }
    }
}
