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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A Threshold descriptor node, giving all the information to describe a set of Thresholds at
 * various times and occurances.
 *
 */
public class Threshold extends ContentObject {
    /**
     * The formula ID for a Threshold record.
     * (part of the unique index)
     */
    public static final String IDX_METRIC = "IDX_METRIC";
    /**
     * The group ID for a Threshold record.
     * (part of the unique index)
     */
    public static final String IDX_GROUP = "IDX_GROUP";
    /**
     * The NUMBER value corresponding to a RESOURCE ID.
     * (part of the unique index)
     */
    public static final String IDX_RESOURCE = "IDX_RESOURCE";
    /**
     * The date and time string
     */
    public static final String DTE_DATE = "DTE_DATE";
    /**
     * Threshold mode constant:
     *
     */
    public static final String INT_MODE = "INT_MODE";
    /**
     * Threshold state constant:
     *
     */
    public static final String INT_THR_STAT = "INT_THR_STAT";
    /**
     * Threshold calculation constant:
     *
     */
    public static final String INT_THR_CALC = "INT_THR_CALC";
    /**
     * Threshold calc value (?):
     *
     */
    public static final String DBL_THR_CALC_VALUE = "DBL_THR_CALC_VALUE";
    /**
     * Burst critical level constant:
     *
     */
    public static final String DBL_BRST_CRTCL_LEVEL = "DBL_BRST_CRTCL_LEVEL";
    /**
     * Burst warning level constant:
     *
     */
    public static final String DBL_BRST_WRNNG_LEVEL = "DBL_BRST_WRNNG_LEVEL";
    /**
     * Burst critical time constant:
     *
     */
    public static final String INT_BRST_CRTCL_TIME = "INT_BRST_CRTCL_TIME";
    /**
     * Burst warning time constant:
     *
     */
    public static final String INT_BRST_WRNNG_TIME = "INT_BRST_WRNNG_TIME";
    /**
     * Burst generated event constant:
     *
     */
    public static final String INT_BRST_GEN_EVENT = "INT_BRST_GEN_EVENT";
    /**
     * Period critical level constant:
     *
     */
    public static final String DBL_PRD_CRTCL_LEVEL = "DBL_PRD_CRTCL_LEVEL";
    /**
     * Period warning level constant:
     *
     */
    public static final String DBL_PRD_WRNNG_LEVEL = "DBL_PRD_WRNNG_LEVEL";
    /**
     * Period critical time constant:
     *
     */
    public static final String INT_PRD_CRTCL_TIME = "INT_PRD_CRTCL_TIME";
    /**
     * Period warning time constant:
     *
     */
    public static final String INT_PRD_WRNNG_TIME = "INT_PRD_WRNNG_TIME";
    /**
     * Period constant:
     *
     */
    public static final String INT_PRD_PERIOD = "INT_PRD_PERIOD";
    /**
     * Period generated event constant:
     *
     */
    public static final String INT_PRD_GEN_EVENT = "INT_PRD_GEN_EVENT";
    /**
     * Burst enabled constant:
     *
     */
    public static final String INT_BRST_ENABLED = "INT_BRST_ENABLED";
    /**
     * Period enabled constant:
     *
     */
    public static final String INT_PRD_ENABLED = "INT_PRD_ENABLED";
    /**
     * Autothreshold enabled constant:
     *
     */
    public static final String INT_AT_ENABLED = "INT_AT_ENABLED";
    /**
     * Threshold user constant:
     *
     */
    public static final String STR_USER = "STR_USER";
    /**
     * Threshold origin constant:
     *
     */
    public static final String STR_ORIGIN = "STR_ORIGIN";
    /**
     * Threshold AT baseline max days constant:
     *
     */
    public static final String INT_AT_BL_MAX_DAYS = "INT_AT_BL_MAX_DAYS";
    /**
     * Threshold AT baseline min days constant:
     *
     */
    public static final String INT_AT_BL_MIN_DAYS = "INT_AT_BL_MIN_DAYS";
    /**
     * Threshold AT baseline mode:
     *
     */
    public static final String INT_AT_BL_MODE = "INT_AT_BL_MODE";
    /**
     * Autothreshold generated event constant:
     *
     */
    public static final String INT_AT_GEN_EVENT = "INT_AT_GEN_EVENT";
    /**
     *  Autothreshold:
     *
     */
    public static final String INT_AT_LCL = "INT_AT_LCL";
    /**
     *  Autothreshold mode:
     *
     */
    public static final String INT_AT_MODE = "INT_AT_MODE";
    /**
     *  Autothreshold time:
     *
     */
    public static final String INT_AT_TIME = "INT_AT_TIME";
    /**
     *  Autothreshold:
     *
     */
    public static final String INT_AT_UCL = "INT_AT_UCL";
    
    /**
     * Names of all columns, in the correct order, returned by getColumnNames
     */
    private static final String[] ALL_COLUMN_NAMES = {
        DTE_DATE,
        IDX_METRIC,
        IDX_GROUP,
        IDX_RESOURCE,
        INT_MODE,
        INT_THR_STAT,
        INT_THR_CALC,
        DBL_THR_CALC_VALUE,
        DBL_BRST_CRTCL_LEVEL,
        DBL_BRST_WRNNG_LEVEL,
        INT_BRST_CRTCL_TIME,
        INT_BRST_WRNNG_TIME,
        INT_BRST_GEN_EVENT,
        DBL_PRD_CRTCL_LEVEL,
        DBL_PRD_WRNNG_LEVEL,
        INT_PRD_CRTCL_TIME,
        INT_PRD_WRNNG_TIME,
        INT_PRD_PERIOD,
        INT_PRD_GEN_EVENT,
        INT_BRST_ENABLED,
        INT_PRD_ENABLED,
        INT_AT_ENABLED,
        STR_USER,
        STR_ORIGIN,
        INT_AT_BL_MAX_DAYS,
        INT_AT_BL_MIN_DAYS,
        INT_AT_BL_MODE,
        INT_AT_GEN_EVENT,
        INT_AT_LCL,
        INT_AT_MODE,
        INT_AT_TIME,
        INT_AT_UCL
    };
    
    /**
     * Names of columns, in the correct order, used in toElement method and writeFlatXML method
     */
    private static final String[] INDEX_COLUMN_NAMES = {
        IDX_METRIC,
        IDX_GROUP,
        IDX_RESOURCE
    };
    
    private static final String[] COLUMN_NAMES = {
        DTE_DATE,
        INT_MODE,
        INT_THR_STAT,
        INT_THR_CALC,
        DBL_THR_CALC_VALUE,
        DBL_BRST_CRTCL_LEVEL,
        DBL_BRST_WRNNG_LEVEL,
        INT_BRST_CRTCL_TIME,
        INT_BRST_WRNNG_TIME,
        INT_BRST_GEN_EVENT,
        DBL_PRD_CRTCL_LEVEL,
        DBL_PRD_WRNNG_LEVEL,
        INT_PRD_CRTCL_TIME,
        INT_PRD_WRNNG_TIME,
        INT_PRD_PERIOD,
        INT_PRD_GEN_EVENT,
        INT_BRST_ENABLED,
        INT_PRD_ENABLED,
        INT_AT_ENABLED,
        STR_USER,
        STR_ORIGIN,
        INT_AT_BL_MAX_DAYS,
        INT_AT_BL_MIN_DAYS,
        INT_AT_BL_MODE,
        INT_AT_GEN_EVENT,
        INT_AT_LCL,
        INT_AT_MODE,
        INT_AT_TIME,
        INT_AT_UCL
    };
    
    private static ArrayList REQUIRED_FIELDS;
    
    static {
        REQUIRED_FIELDS = new ArrayList();
        REQUIRED_FIELDS.add(DTE_DATE);
        REQUIRED_FIELDS.add(INT_MODE);
        REQUIRED_FIELDS.add(INT_THR_STAT);
        REQUIRED_FIELDS.add(INT_BRST_ENABLED);
        REQUIRED_FIELDS.add(INT_PRD_ENABLED);
        REQUIRED_FIELDS.add(INT_AT_ENABLED);
    }
    
    private static final String TABLE = "THRSH_DESC";
    
    private Map valueMap = new HashMap();
    
    public Threshold() {}
    
    public Threshold(Element el) {
        this();
        
        List attributes = el.getAttributes();
        
        for (int i = 0; i < INDEX_COLUMN_NAMES.length; i++) {
            // Any attribute marks the flat format written by toElement(false), where the index
            // columns are attributes; otherwise they are read as child elements. A missing
            // attribute or child stores null, which getColumnString later reads as "".
            if(attributes.isEmpty()) {
                valueMap.put(INDEX_COLUMN_NAMES[i], el.getChildTextTrim(INDEX_COLUMN_NAMES[i]));
            } else {
                valueMap.put(INDEX_COLUMN_NAMES[i], el.getAttributeValue(INDEX_COLUMN_NAMES[i]));
            }
        }
        
        // Non-index columns are always child elements in both formats.
        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            valueMap.put(COLUMN_NAMES[i], el.getChildTextTrim(COLUMN_NAMES[i]));
        }
    }
    
    protected Threshold(Threshold th){
        this();
        // Values are copied through getColumnString, so nulls in the source become "" in the
        // clone, and only keys in the two name arrays are carried over.
        for(int i = 0; i < INDEX_COLUMN_NAMES.length; i++){
            valueMap.put(INDEX_COLUMN_NAMES[i], th.getColumnString(INDEX_COLUMN_NAMES[i]));
        }
        
        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            valueMap.put(COLUMN_NAMES[i], th.getColumnString(COLUMN_NAMES[i]));
        }
        
    }
    
    /**
     * Formula and group ids found in the map are replaced by their static id; ids not in the map
     * and the resource are left unchanged.
     */
    public void reIndex(IdMapList indexMap){
        if(indexMap.containsKey(getColumnString(IDX_METRIC))){
            IdMapping idMap = (IdMapping)indexMap.get(getColumnString(IDX_METRIC));
            valueMap.put(IDX_METRIC, idMap.getStatic());
        }
        
        if(indexMap.containsKey(getColumnString(IDX_GROUP))){
            IdMapping idMap = (IdMapping)indexMap.get(getColumnString(IDX_GROUP));
            valueMap.put(IDX_GROUP, idMap.getStatic());
        }
    }
    
    /**
     * Writes this record to the database, if not already present.
     *
     * @param dba the DatabaseAccess used to access the database
     * @throws SQLException if an exception occurs while storing the record to the database.
     * @return true if the database was in fact changed by this method, false otherwise
     */
    public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException{
        boolean dbChanged = false;
        
        //construct a where clause on formula id, group id and resource id, then look for record
        StringBuffer sb = new StringBuffer(INDEX_COLUMN_NAMES[0]);
        // Each index value goes through toNumericLiteral, so only a parsed long, never the raw
        // text, is put into the SQL clause.
        sb.append(" = ");
        sb.append(toNumericLiteral(getColumnString(INDEX_COLUMN_NAMES[0])));
        sb.append(" AND ");
        sb.append(INDEX_COLUMN_NAMES[1]);
        sb.append(" = ");
        sb.append(toNumericLiteral(getColumnString(INDEX_COLUMN_NAMES[1])));
        // A blank resource drops the third condition, so the lookup then matches any row with the
        // same formula and group ids. getColumnString never returns null here, so trim is always
        // safe.
        if (getColumnString(INDEX_COLUMN_NAMES[2]).trim().length() > 0) {
            sb.append(" AND ");
            sb.append(INDEX_COLUMN_NAMES[2]);
            sb.append(" = ");
            sb.append(toNumericLiteral(getColumnString(INDEX_COLUMN_NAMES[2])));
        }
        // Assigned before getRecordsAsXML, which is passed this record; the lookup runs after the
        // clause is in place.
        whereClause = sb.toString();
        
        List matchingRequests = dba.getRecordsAsXML(this);
        
        if(matchingRequests.isEmpty()){ //if no rows then no match on the key, we can add
            Logging.debug("Inserting " + toString());
            // The user and origin are overwritten only on insert and before toElement(true), so
            // the inserted element carries these values rather than those read from input.
            valueMap.put(STR_USER, "APDev");
            valueMap.put(STR_ORIGIN, "APinstall");
            dba.insertRecordAsXML(this, toElement(true));
            dbChanged = true;
        } else { //else something in DB has same key, this one is already there
            dba.fireRecordIgnored(this);
            Logging.debug(toString() + " already up to date");
        }
        return dbChanged;
    }
    
    /**
     * Normalises to a plain long, e.g. " 007 " becomes "7". An empty or non-numeric value, such as
     * "", "abc" or one beyond the long range, becomes an SQLException so the caller sees a
     * database error.
     */
    private static String toNumericLiteral(String value) throws SQLException {
        try {
            return Long.toString(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid numeric index value: " + value);
        }
    }
    
    /**
     * Writes this object to the XML file in the format perform understands.
     * @param xmlOutput - The XMLOutputter that knows how to format the strings
     * @param bw - The BufferedWriter that actually does the writing
     * @throws IOException if there is an I/O problem writing XML
     * @see ContentTree#writeXml
     * @see PropertyBlock#writeXml
     */
    public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
        // The flat format puts the index columns in attributes; the newline keeps one record per
        // line.
        xmlOutput.output(toElement(false), bw);
        bw.newLine();
    }
    
    public APTreeNode deepClone(){
        return new Threshold(this);
    }
    
    public String getProvisoPath(){
        Logging.warning("ThresholdRequest::getProvisoPath: not implemented");
        return null;
    }
    
    public String[] getIndexColumnNames() {
        return INDEX_COLUMN_NAMES;
    }
    
    /**
     * Date comes first, then the three index columns, then the remaining columns in COLUMN_NAMES
     * order.
     */
    public String[] getColumnNames() {
        return ALL_COLUMN_NAMES;
    }
    
    public String getTableName() {
        return TABLE;
    }
    
    public boolean equals(Object obj){
        // Equality uses only the three index columns, compared as exact strings, so "7" and "007"
        // differ.
        if(obj != null && obj.getClass() == getClass()){
            Threshold tr = (Threshold)obj;
            for(int i = 0; i < INDEX_COLUMN_NAMES.length; i++){
                if(!getColumnString(INDEX_COLUMN_NAMES[i]).equals(tr.getColumnString(INDEX_COLUMN_NAMES[i]))){
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The resource is left out, so two thresholds differing only by resource print the same.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer("Formula ID = ");
        sb.append(getColumnString(IDX_METRIC));
        sb.append(", Group ID = ");
        sb.append(getColumnString(IDX_GROUP));
        return sb.toString();
    }
    
    public String getColumnString(String columnName) {
        return getColumnString(columnName, false);
    }
    
    public String getColumnString(String columnName, boolean allowNull) {
        Object value = valueMap.get(columnName);
        // A missing or null value reads as "".
        String strValue = (value != null) ? value.toString() : "";
        if(allowNull){
            // With allowNull an empty value is returned as null, e.g. "" becomes null.
            strValue = (strValue.length() > 0) ? strValue : null;
        }
        return strValue;
    }
    
    public org.jdom.Element toElement(boolean newXMLFormat) {
        Element el = new Element(TABLE);
        
        for (int i = 0; i < INDEX_COLUMN_NAMES.length; i++) {
            if(newXMLFormat) {
                // Index columns use the default getColumnString, so they are written as "" and
                // never null; only non-index columns below may pass null.
                addSubElement(INDEX_COLUMN_NAMES[i], getColumnString(INDEX_COLUMN_NAMES[i]), null, el);
            } else {
                // Attributes here are what the Element constructor detects to pick the flat
                // format.
                el.setAttribute(INDEX_COLUMN_NAMES[i], getColumnString(INDEX_COLUMN_NAMES[i]));
            }
        }
        
        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            addSubElement(COLUMN_NAMES[i], getColumnString(COLUMN_NAMES[i], true), null, el);
        }
        
        return el;
    }
    
    public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
        // The new format is used so the index columns appear as children and are listed here too.
        Element element = toElement(true);
        StringBuffer sb = new StringBuffer();
        sb.append(element.getName());
        sb.append(":\n");
        
        for (Iterator iter = element.getChildren().iterator(); iter.hasNext();) {
            Element subElement = (Element)iter.next();
            sb.append("\t");
            sb.append(subElement.getName());
            sb.append(":");
            
            // Formula and group ids are wrapped in parentheses, e.g. "\tIDX_METRIC:(12)".
            if (subElement.getName().equals(IDX_METRIC) || subElement.getName().equals(IDX_GROUP)) {
                sb.append("(");
            }
            sb.append(subElement.getText());
            
            if (subElement.getName().equals(IDX_METRIC) || subElement.getName().equals(IDX_GROUP)) {
                sb.append(")");
            }
            sb.append("\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Diff this Threshold with another Threshold and and add the differences
     * to a DiffModel.
     *
     * @param diffable used to compare to this Threshold.
     * @param diffModel used to add differences to.
     */
    public void diff(APDiffable diffable, DiffModel diffModel) {
        Threshold compThreshold = (Threshold)diffable;
        
        // Only formula and group are passed as key values; the resource takes no part in the diff.
        diffModel.diffKeyValue("Formula ID", this, getColumnString(IDX_METRIC), compThreshold, compThreshold.getColumnString(IDX_METRIC));
        diffModel.diffKeyValue("Group ID", this, getColumnString(IDX_GROUP), compThreshold, compThreshold.getColumnString(IDX_GROUP));
        // Just these five non-key columns are compared; the levels, times and other columns do not
        // produce differences.
        diffModel.diffNonKeyValue("Mode", this, getColumnString(INT_MODE), compThreshold, compThreshold.getColumnString(INT_MODE));
        diffModel.diffNonKeyValue("State", this, getColumnString(INT_THR_STAT), compThreshold, compThreshold.getColumnString(INT_THR_STAT));
        diffModel.diffNonKeyValue("Burst Enabled", this, getColumnString(INT_BRST_ENABLED), compThreshold, compThreshold.getColumnString(INT_BRST_ENABLED));
        diffModel.diffNonKeyValue("PRD Enabled", this, getColumnString(INT_PRD_ENABLED), compThreshold, compThreshold.getColumnString(INT_PRD_ENABLED));
        diffModel.diffNonKeyValue("AT Enabled", this, getColumnString(INT_AT_ENABLED), compThreshold, compThreshold.getColumnString(INT_AT_ENABLED));
    }

    /**
     * Compare this and another Threshold object.
     * Order uses the formula id, then the group id, then the resource.
     * @param obj the other APDiffable object.
     * @return the order of the two thresholds, or -1 if the other object is null
     * or not a Threshold of the same class.
     */
    public int compareTo(Object obj) {
        int retVal = -1;
        // Both ids are parsed before the null and class checks, so an empty or non-numeric id
        // throws NumberFormatException even when obj is null.
        long myMetric = Long.parseLong(getColumnString(IDX_METRIC));
        long myGroup = Long.parseLong(getColumnString(IDX_GROUP));
        
        if (obj != null) {
            if (obj.getClass() == getClass()) {
                Threshold t2 = (Threshold)obj;
                long hisMetric = Long.parseLong(t2.getColumnString(IDX_METRIC));
                long hisGroup = Long.parseLong(t2.getColumnString(IDX_GROUP));
                // Ids compare numerically, e.g. metric 9 sorts before metric 10.
                if (myMetric != hisMetric) {
                    retVal = (myMetric < hisMetric) ? -1 : 1;
                } else if (myGroup != hisGroup) {
                    retVal = (myGroup < hisGroup) ? -1 : 1;
                } else {
                    // The resource compares as text, so "10" sorts before "9".
                    retVal = getColumnString(IDX_RESOURCE).compareTo(t2.getColumnString(IDX_RESOURCE));
                }
            }
        }
        return retVal;
    }
    
    public boolean diffEquals(APDiffable diffable) {
        // Same key as equals, but the class check comes from the diffable itself.
        if(diffable == null || ! this.getClass().equals(diffable.getClass())) {
            return false;
        }
        
        Threshold threshold = (Threshold) diffable;
        return
                this.getColumnString(IDX_GROUP).equals(threshold.getColumnString(IDX_GROUP)) &&
                this.getColumnString(IDX_METRIC).equals(threshold.getColumnString(IDX_METRIC)) &&
                this.getColumnString(IDX_RESOURCE).equals(threshold.getColumnString(IDX_RESOURCE));
    }
    
    public void setColumnString(String columnName, String value) {
        valueMap.put(columnName, value);
    }
    
}
