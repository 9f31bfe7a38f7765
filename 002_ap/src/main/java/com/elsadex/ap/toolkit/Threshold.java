/*
 * Holds one THRSH_DESC row as a map from column name to value. It is built from a JDOM element or
 * copied from another Threshold, and written back out as flat XML or as a database insert. The
 * three index columns (metric, group, resource) identify the row, and reIndex can rewrite metric
 * and group through an IdMapList before writing. writeDatabaseRecord builds a where clause from
 * the index values, asks DatabaseAccess for matching rows and inserts only when none match.
 * equals, compareTo and diffEquals each match rows on index columns, but compareTo looks only at
 * metric and group.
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
   Class to provide a generalized representation of a THRSH_DESC record.
*/
public class Threshold extends ContentObject
{
    public static final String IDX_METRIC 		= "IDX_METRIC"  ;
    public static final String IDX_GROUP 		= "IDX_GROUP"   ;
    public static final String IDX_RESOURCE		= "IDX_RESOURCE";
    public static final String DTE_DATE 			= "DTE_DATE"    ;

    public static final String INT_MODE 			= "INT_MODE"    ;
    public static final String INT_THR_STAT 		= "INT_THR_STAT";
    public static final String INT_THR_CALC 		= "INT_THR_CALC";
    public static final String DBL_THR_CALC_VALUE = "DBL_THR_CALC_VALUE";

    // Burst stuff
    public static final String DBL_BRST_CRTCL_LEVEL 	= "DBL_BRST_CRTCL_LEVEL";
    public static final String DBL_BRST_WRNNG_LEVEL 	= "DBL_BRST_WRNNG_LEVEL";
    public static final String INT_BRST_CRTCL_TIME 		= "INT_BRST_CRTCL_TIME" ;
    public static final String INT_BRST_WRNNG_TIME 		= "INT_BRST_WRNNG_TIME" ;
    public static final String INT_BRST_GEN_EVENT 		= "INT_BRST_GEN_EVENT"  ;

    // Periodic stuff
    public static final String DBL_PRD_CRTCL_LEVEL = "DBL_PRD_CRTCL_LEVEL";
    public static final String DBL_PRD_WRNNG_LEVEL = "DBL_PRD_WRNNG_LEVEL";
    public static final String INT_PRD_CRTCL_TIME  = "INT_PRD_CRTCL_TIME" ;
    public static final String INT_PRD_WRNNG_TIME  = "INT_PRD_WRNNG_TIME" ;
    public static final String INT_PRD_PERIOD 		= "INT_PRD_PERIOD"     ;
    public static final String INT_PRD_GEN_EVENT 	= "INT_PRD_GEN_EVENT"  ;

    // Enable periodic and burst
    public static final String INT_BRST_ENABLED = "INT_BRST_ENABLED";
    public static final String INT_PRD_ENABLED  = "INT_PRD_ENABLED";

    // AT thresh description table
    public static final String INT_AT_ENABLED     = "INT_AT_ENABLED"    ;
    public static final String STR_USER           = "STR_USER"          ;
    public static final String STR_ORIGIN         = "STR_ORIGIN"        ;
    public static final String INT_AT_BL_MAX_DAYS = "INT_AT_BL_MAX_DAYS";
    public static final String INT_AT_BL_MIN_DAYS = "INT_AT_BL_MIN_DAYS";
    public static final String INT_AT_BL_MODE     = "INT_AT_BL_MODE"    ;
    public static final String INT_AT_GEN_EVENT   = "INT_AT_GEN_EVENT"  ;
    public static final String INT_AT_LCL         = "INT_AT_LCL"        ;
    public static final String INT_AT_MODE        = "INT_AT_MODE"       ;
    public static final String INT_AT_TIME        = "INT_AT_TIME"       ;
    public static final String INT_AT_UCL         = "INT_AT_UCL"        ;

    /**
     * Every column, index ones included, as returned by getColumnNames; it holds the same 32 names
     * as INDEX_COLUMN_NAMES and COLUMN_NAMES together.
     */
    private static final String[] ALL_COLUMN_NAMES = {
        DTE_DATE         		,
        IDX_METRIC       		,
        IDX_GROUP        		,
        IDX_RESOURCE     		,
        INT_MODE         		,
        INT_THR_STAT     		,
        INT_THR_CALC     		,
        DBL_THR_CALC_VALUE 	,
        DBL_BRST_CRTCL_LEVEL 	,
        DBL_BRST_WRNNG_LEVEL 	,
        INT_BRST_CRTCL_TIME  	,
        INT_BRST_WRNNG_TIME  	,
        INT_BRST_GEN_EVENT  	,
        DBL_PRD_CRTCL_LEVEL 	,
        DBL_PRD_WRNNG_LEVEL 	,
        INT_PRD_CRTCL_TIME   	,
        INT_PRD_WRNNG_TIME   	,
        INT_PRD_PERIOD 		,
        INT_PRD_GEN_EVENT 	,
        INT_BRST_ENABLED 		,
        INT_PRD_ENABLED  		,
        INT_AT_ENABLED     		,
        STR_USER           	  	,
        STR_ORIGIN         	  	,
        INT_AT_BL_MAX_DAYS 		,
        INT_AT_BL_MIN_DAYS 		,
        INT_AT_BL_MODE     		,
        INT_AT_GEN_EVENT   		,
        INT_AT_LCL         	  	,
        INT_AT_MODE        		,
        INT_AT_TIME        		,
        INT_AT_UCL
    };

    /**
     * Positions 0, 1 and 2 are hard-coded in writeDatabaseRecord as metric, group and resource, so
     * reordering this array changes the generated where clause.
     */
    private static final String[] INDEX_COLUMN_NAMES = {
        IDX_METRIC  ,
        IDX_GROUP   ,
        IDX_RESOURCE
    };

    /**
     * Non-index columns: the constructors read them from child elements and toElement always
     * writes them as sub-elements, whatever the format flag.
     */
    private static final String[] COLUMN_NAMES = {
        DTE_DATE         		,
        INT_MODE             	,
        INT_THR_STAT         	,
        INT_THR_CALC         	,
        DBL_THR_CALC_VALUE   	,
        DBL_BRST_CRTCL_LEVEL 	,
        DBL_BRST_WRNNG_LEVEL 	,
        INT_BRST_CRTCL_TIME  	,
        INT_BRST_WRNNG_TIME  	,
        INT_BRST_GEN_EVENT  	,
        DBL_PRD_CRTCL_LEVEL 	,
        DBL_PRD_WRNNG_LEVEL 	,
        INT_PRD_CRTCL_TIME   	,
        INT_PRD_WRNNG_TIME   	,
        INT_PRD_PERIOD 		,
        INT_PRD_GEN_EVENT 	,
        INT_BRST_ENABLED 		,
        INT_PRD_ENABLED  		,
        INT_AT_ENABLED     	,
        STR_USER           	,
        STR_ORIGIN         	,
        INT_AT_BL_MAX_DAYS 	,
        INT_AT_BL_MIN_DAYS 	,
        INT_AT_BL_MODE     	,
        INT_AT_GEN_EVENT   	,
        INT_AT_LCL         	,
        INT_AT_MODE        	,
        INT_AT_TIME        	,
        INT_AT_UCL
    };

    private static ArrayList REQUIRED_FIELDS = new ArrayList();
    static {
        REQUIRED_FIELDS.add(DTE_DATE        );
        REQUIRED_FIELDS.add(INT_MODE        );
        REQUIRED_FIELDS.add(INT_THR_STAT    );
        REQUIRED_FIELDS.add(INT_BRST_ENABLED);
        REQUIRED_FIELDS.add(INT_PRD_ENABLED );
        REQUIRED_FIELDS.add(INT_AT_ENABLED  );
    }
    /**
     * Used as the element name in toElement and returned by getTableName; ThresholdSet finds child
     * elements by this name.
     */
    private static final String TABLE = "THRSH_DESC";


    /**
     * Keys are column names; values may be null when the source element lacked a child, and
     * getColumnString turns those into empty strings.
     */
    private Map          valueMap  = new HashMap();

    /**
       Empty constructor.
    */
    public Threshold() {

    }

    /**
       Instantiate from an Element
       @param el the element to transform
    */
    public Threshold(Element el) {
        this();
        List attributes = el.getAttributes();
        for (int i = 0; i < INDEX_COLUMN_NAMES.length; i++) {
            // Any attribute on the element, even an unrelated one, switches all index columns to
            // attribute lookup (the flat format toElement(false) writes); a missing attribute then
            // stores null.
            if (attributes.isEmpty()) {
                valueMap.put(INDEX_COLUMN_NAMES[i], el.getChildTextTrim(INDEX_COLUMN_NAMES[i]));
            } else {
                valueMap.put(INDEX_COLUMN_NAMES[i], el.getAttributeValue(INDEX_COLUMN_NAMES[i]));
            }
        }

        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            // getChildTextTrim yields trimmed text, or null when the child is absent, so every
            // column name becomes a key even for sparse input.
            valueMap.put(COLUMN_NAMES[i], el.getChildTextTrim(COLUMN_NAMES[i]));
        }
    }

    protected Threshold(Threshold source) {
        this();
        for (int i = 0; i < INDEX_COLUMN_NAMES.length; i++) {
            // Copying through getColumnString stores empty strings where the source held null;
            // toElement later passes these back as null because it reads with allowNull true.
            valueMap.put(INDEX_COLUMN_NAMES[i], source.getColumnString(INDEX_COLUMN_NAMES[i]));
        }

        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            valueMap.put(COLUMN_NAMES[i], source.getColumnString(COLUMN_NAMES[i]));
        }
    }

    /**
       Fix metric and group references using indexMap
    */
    public void reIndex(IdMapList indexMap) {
        // Lookups use the current id string exactly as stored, so ids absent from indexMap are
        // left unchanged; IDX_RESOURCE is never remapped.
        if (indexMap.containsKey(getColumnString(IDX_METRIC))) {
            IdMapping idMap = (IdMapping)indexMap.get(getColumnString(IDX_METRIC));
            valueMap.put(IDX_METRIC, idMap.getStatic());
        }
        if (indexMap.containsKey(getColumnString(IDX_GROUP))) {
            IdMapping idMap = (IdMapping)indexMap.get(getColumnString(IDX_GROUP));
            valueMap.put(IDX_GROUP, idMap.getStatic());
        }
    }

    /**
       Copy the Threshold to the database.
       @return true if the database was updated, false otherwise
    */
    public boolean writeDatabaseRecord(DatabaseAccess dba)
        throws SQLException {

        boolean dbChanged = false;
        // For metric " 012", group "7" and a blank resource this builds "IDX_METRIC = 12 AND
        // IDX_GROUP = 7"; a non-numeric value throws SQLException before the database is touched.
        StringBuffer sb = new StringBuffer(INDEX_COLUMN_NAMES[0]);
        sb.append(" = ");
        sb.append(indexValue(getColumnString(INDEX_COLUMN_NAMES[0])));
        sb.append(" AND ");
        sb.append(INDEX_COLUMN_NAMES[1]);
        sb.append(" = ");
        sb.append(indexValue(getColumnString(INDEX_COLUMN_NAMES[1])));
        // getColumnString without allowNull never returns null, so trim is safe; a blank resource
        // leaves its condition out of the where clause entirely.
        if (getColumnString(INDEX_COLUMN_NAMES[2]).trim().length() > 0) {
            sb.append(" AND ");
            sb.append(INDEX_COLUMN_NAMES[2]);
            sb.append(" = ");
            sb.append(indexValue(getColumnString(INDEX_COLUMN_NAMES[2])));
        }
        // The clause is stored on the object just before the object itself is passed to
        // getRecordsAsXML.
        whereClause = sb.toString();
        List matchingRequests = dba.getRecordsAsXML(this);
        if (matchingRequests.isEmpty()) {
            Logging.debug("Inserting " + toString());
            // These two values are written into the object's own map, so they stay on it after the
            // insert and show up in any later toElement output.
            valueMap.put(STR_USER, "APDev");
            valueMap.put(STR_ORIGIN, "APinstall");
            // The insert uses the new format, with index columns as sub-elements rather than
            // attributes.
            dba.insertRecordAsXML(this, toElement(true));
            dbChanged = true;
        } else {
            // When any row already matches, nothing is updated; the record is only reported as
            // ignored and false is returned.
            dba.fireRecordIgnored(this);
            Logging.debug(toString() + " already up to date");
        }
        return dbChanged;
    }

    private static String indexValue(String value) throws SQLException {
        try {
            // Parsing normalises the value, so "  042 " becomes "42"; anything that is not a long
            // is reported as an SQLException naming the raw value.
            return Long.toString(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid index value: " + value);
        }
    }

    /**
       Write in flat XML format.
    */
    public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw)
        throws IOException {
        // Writes the flat format (index columns as attributes), and the newline keeps one record
        // per line.
        xmlOutput.output(toElement(false), bw);
        bw.newLine();
    }

    /**
       Return a new Threshold via nondefault constructor.
    */
    public APTreeNode deepClone() {
        return new Threshold(this);
    }

    public String getProvisoPath() {
        Logging.warning("ThresholdRequest::getProvisoPath: not implemented");
        return null;
    }

    public String[] getIndexColumnNames() {
        return INDEX_COLUMN_NAMES;
    }

    public String[] getColumnNames() {
        return ALL_COLUMN_NAMES;
    }

    public String getTableName() {
        return TABLE;
    }

    public boolean equals(Object obj) {
        // Compares the three index columns as strings, so "012" and "12" differ here although
        // compareTo treats them as equal; a non-Threshold argument throws ClassCastException
        // instead of returning false.
        if (obj.getClass() == getClass()) {
            Threshold tr = (Threshold)obj;
            for (int i = 0; i < INDEX_COLUMN_NAMES.length; i++) {
                if (!getColumnString(INDEX_COLUMN_NAMES[i]).equals(tr.getColumnString(INDEX_COLUMN_NAMES[i]))) {
                    return false;
                }
            }
            return true;
        } else {
            throw new ClassCastException("Cannot compare " + getClass().getName() + " to " + obj.getClass().getName());
        }
    }

    /**
     * Metric "12" and group "7" give "12 (7)"; the resource is not shown.
     */
    public String toString() {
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

    /**
     * With allowNull true, an empty or missing value comes back as null; otherwise both give "".
     */
    public String getColumnString(String columnName, boolean allowNull) {
        Object value = valueMap.get(columnName);
        String strValue = (value != null)?value.toString():"";
        if (allowNull) {
            strValue = (strValue.length() > 0)?strValue:null;
        }
        return strValue;
    }

    /**
       Convert to an element.
       @param newXMLFormat if true, use new XML format
    */
    public Element toElement(boolean newXMLFormat) {
        Element el = new Element(TABLE);
        for (int i = 0; i < INDEX_COLUMN_NAMES.length; i++) {
            // True places index columns as sub-elements (the form writeDatabaseRecord inserts);
            // false places them as attributes, which the Element constructor recognises on
            // reading.
            if (newXMLFormat) {
                APTreeNode.addSubElement(INDEX_COLUMN_NAMES[i], getColumnString(INDEX_COLUMN_NAMES[i]), null, el);
            } else {
                el.setAttribute(INDEX_COLUMN_NAMES[i], getColumnString(INDEX_COLUMN_NAMES[i]));
            }
        }

        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            // Empty values are passed as null.
            addSubElement(COLUMN_NAMES[i], getColumnString(COLUMN_NAMES[i], true), null, el);
        }

        return el;
    }

    public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
        StringBuffer sb = new StringBuffer();
        sb.append("Threshold Def\n\n");

        sb.append("Group:");
        sb.append(getColumnString(IDX_GROUP));
        sb.append("\n");
        // The group id is resolved in gTree and the metric id in fTree; rTree is only passed on,
        // and ids not found add nothing beyond the header lines.
        ContentObject co = gTree.getObjectById(getColumnString(IDX_GROUP));
        if (co != null) {
            sb.append(co.getDetails(fTree, rTree, gTree));
        }

        sb.append("\n\nFormula:");
        sb.append(getColumnString(IDX_METRIC));
        sb.append("\n");
        co = fTree.getObjectById(getColumnString(IDX_METRIC));
        if (co != null) {
            sb.append(co.getDetails(fTree, rTree, gTree));
        }

        return sb.toString();
    }

    /**
       Generate diffs between this and diffable.
       @param diffable the Diffable to compare to
       @param diffModel the DiffModel to add differences to
       @throws ClassCastException if diffable is not a Threshold
    */
    public void diff(APDiffable diffable, DiffModel diffModel) {
        Threshold compThreshold = (Threshold) diffable;

        // Metric and group are compared as keys and only five mode, state and enable columns as
        // non-key values; levels, times, resource and the other columns are never reported.
        diffModel.diffKeyValue("Formula ID", this,
                               getColumnString(IDX_METRIC), compThreshold,
                               compThreshold.getColumnString(IDX_METRIC));

        diffModel.diffKeyValue("Group ID", this,
                               getColumnString(IDX_GROUP), compThreshold,
                               compThreshold.getColumnString(IDX_GROUP));

        diffModel.diffNonKeyValue("Mode", this,
                                  getColumnString(INT_MODE), compThreshold,
                                  compThreshold.getColumnString(INT_MODE));

        diffModel.diffNonKeyValue("State", this,
                                  getColumnString(INT_THR_STAT), compThreshold,
                                  compThreshold.getColumnString(INT_THR_STAT));

        diffModel.diffNonKeyValue("Burst Enabled", this,
                                  getColumnString(INT_BRST_ENABLED), compThreshold,
                                  compThreshold.getColumnString(INT_BRST_ENABLED));

        diffModel.diffNonKeyValue("PRD Enabled", this,
                                  getColumnString(INT_PRD_ENABLED), compThreshold,
                                  compThreshold.getColumnString(INT_PRD_ENABLED));

        diffModel.diffNonKeyValue("AT Enabled", this,
                                  getColumnString(INT_AT_ENABLED), compThreshold,
                                  compThreshold.getColumnString(INT_AT_ENABLED));
    }

    public int compareTo(Object obj) {
        int retVal = -1;
        // Both of this object's ids are parsed before the argument is checked, so a non-numeric
        // metric or group throws NumberFormatException even when obj is null.
        long myMetric = Long.parseLong(getColumnString(IDX_METRIC));
        long myGroup = Long.parseLong(getColumnString(IDX_GROUP));
        if (obj != null && obj.getClass() == getClass()) {
            Threshold other = (Threshold)obj;
            long hisMetric = Long.parseLong(other.getColumnString(IDX_METRIC));
            long hisGroup = Long.parseLong(other.getColumnString(IDX_GROUP));
            // Orders by metric, then group: (12, 7) against (12, 9) gives -1 and (13, 1) against
            // (12, 9) gives 1. Resource is ignored, so ThresholdSet.diff pairs rows that differ
            // only in resource.
            if (myMetric != hisMetric) {
                retVal = (myMetric < hisMetric) ? -1 : 1;
            } else {
                retVal = (myGroup < hisGroup) ? -1 : ((myGroup == hisGroup) ? 0 : 1);
            }
        }
        // A null or non-Threshold argument yields -1.
        return retVal;
    }

    public boolean diffEquals(APDiffable diffable) {
        if (diffable != null && getClass().equals(diffable.getClass())) {
            Threshold threshold = (Threshold)diffable;
            // Unlike compareTo, this also requires an equal resource, and compares all three as
            // exact strings; a null or different-class argument gives false.
            return (getColumnString(IDX_GROUP).equals(threshold.getColumnString(IDX_GROUP))
                    && getColumnString(IDX_METRIC).equals(threshold.getColumnString(IDX_METRIC))
                    && getColumnString(IDX_RESOURCE).equals(threshold.getColumnString(IDX_RESOURCE)));
        }
        return false;
    }

    public void setColumnString(String columnName, String value) {
        // Any key is accepted, but only names in the column arrays are copied by the copy
        // constructor or written by toElement.
        valueMap.put(columnName, value);
    }

}
