/*
 * Holds one calendar as two string arrays, one per table row, with the shared key kept in
 * idx_calendar and copied into both arrays. A calendar is built either from a pair of row elements
 * or from a flat element with nested CAL_GLOB and CAL_PLANNING children, the form that
 * writeFlatXml produces. It can then be re-keyed, written out as flat XML, inserted into the
 * database when its CAL_GLOB row is missing, or compared with another calendar through the diff
 * interface. Column reads and writes go through name lookups that map a column name to its array
 * slot.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A calendar, made of a row of the CAL_GLOB table and its CAL_PLANNING row.
 **/
public class PVCalendar implements Cloneable, APDiffable {
    
    /**
     * Key shared by both rows; setIndexValue keeps it equal to the IDX_IND slot of the CAL_GLOB
     * values and the IDX_CALENDAR slot of the CAL_PLANNING values.
     */
    private String idx_calendar;
    
    /** CAL_GLOB column names */
    final static String[] CAL_GLOB_COLUMN_NAMES = {
	"IDX_IND",	"STR_NAME",		"STR_STATE",
	"STR_ORIGIN",	"STR_USER",	"INT_PERIOD",
	"INT_DATE_U"
    };
    
    /** Current values for the columns of this record */
    String[] cal_glob_column_values = 
	new String[CAL_GLOB_COLUMN_NAMES.length];
    
    /** CAL_PLANNING column names */
    final static String[] CAL_PLAN_COLUMN_NAMES = {
	"IDX_CALENDAR",	
	"INT_PERIOD",	
	"INT_PERIOD_COMPLEMENT",
	"STR_COMMENT",
	"STR_FROM_DAY",
	"STR_FROM_TIME",
	"STR_TO_DAY",
	"STR_TO_TIME",
	"STR_WEEK_ENUMERATION",
	"INT_DATE_U"
    };
    
    /** Current values for the columns of this record */
    String[] cal_plan_column_values = 
	new String[CAL_PLAN_COLUMN_NAMES.length];
    
    
    /**
     * Table and key column used by writeDatabaseRecord to test whether the calendar already
     * exists.
     */
    final static String TABLE = "CAL_GLOB";
    final static String INDEX_NAME = "IDX_IND";
    
    
    /** 
     * Make a calendar record from the given CAL_GLOB and CAL_PLANNING elements 
     **/
    public PVCalendar(Element elGlob, Element elPlan) {
	// The key comes only from the CAL_GLOB element; the plan element's own IDX_CALENDAR child is
	// not read, and setIndexValue copies the glob key into the plan values instead.
	setIndexValue(elGlob.getChildTextTrim("IDX_IND"));
	
	setGlobColumnValue("STR_NAME", 
			   elGlob.getChildTextTrim("STR_NAME"));
	setGlobColumnValue("STR_STATE",
			   elGlob.getChildTextTrim("STR_STATE"));
	setGlobColumnValue("STR_ORIGIN", 
			   elGlob.getChildTextTrim("STR_ORIGIN"));
	setGlobColumnValue("STR_USER", 
			   elGlob.getChildTextTrim("STR_USER"));
	setGlobColumnValue("INT_PERIOD",
			   elGlob.getChildTextTrim("INT_PERIOD"));
	setGlobColumnValue("INT_DATE_U", 
			   elGlob.getChildTextTrim("INT_DATE_U"));
	
	// getChildTextTrim yields null for a missing child and trimmed text otherwise, and the setter
	// turns an empty result into null, so an absent child and a blank child end up stored the same
	// way.
	setPlanColumnValue("INT_PERIOD",
			   elPlan.getChildTextTrim("INT_PERIOD"));
	setPlanColumnValue("INT_PERIOD_COMPLEMENT",
			   elPlan.getChildTextTrim("INT_PERIOD_COMPLEMENT"));
	setPlanColumnValue("STR_COMMENT",
			   elPlan.getChildTextTrim("STR_COMMENT"));
	setPlanColumnValue("STR_FROM_DAY",
			   elPlan.getChildTextTrim("STR_FROM_DAY"));
	setPlanColumnValue("STR_FROM_TIME",
			   elPlan.getChildTextTrim("STR_FROM_TIME"));
	setPlanColumnValue("STR_TO_DAY",
			   elPlan.getChildTextTrim("STR_TO_DAY"));
	setPlanColumnValue("STR_TO_TIME",
			   elPlan.getChildTextTrim("STR_TO_TIME"));
	setPlanColumnValue("STR_WEEK_ENUMERATION",
			   elPlan.getChildTextTrim("STR_WEEK_ENUMERATION"));
	setPlanColumnValue("INT_DATE_U",
			   elPlan.getChildTextTrim("INT_DATE_U"));
    }
    
    /** 
     * Make a calendar record from the given flat XML element 
     **/
    public PVCalendar(Element el) {
	// In the flat form the key sits directly under the outer element, beside the nested row
	// elements, matching the layout that writeFlatXml writes.
	setIndexValue(el.getChildTextTrim("IDX_IND"));
	
	// Both nested children must be present: getChild returns null when there is no such child, and
	// the next getChildTextTrim call would then throw.
	Element elGlob = el.getChild("CAL_GLOB");
	setGlobColumnValue("STR_NAME", 
			   elGlob.getChildTextTrim("STR_NAME"));
	setGlobColumnValue("STR_STATE",
			   elGlob.getChildTextTrim("STR_STATE"));
	setGlobColumnValue("STR_ORIGIN", 
			   elGlob.getChildTextTrim("STR_ORIGIN"));
	setGlobColumnValue("STR_USER", 
			   elGlob.getChildTextTrim("STR_USER"));
	setGlobColumnValue("INT_PERIOD",
			   elGlob.getChildTextTrim("INT_PERIOD"));
	setGlobColumnValue("INT_DATE_U", 
			   elGlob.getChildTextTrim("INT_DATE_U"));
	
	Element elPlan = el.getChild("CAL_PLANNING");
	setPlanColumnValue("INT_PERIOD",
			   elPlan.getChildTextTrim("INT_PERIOD"));
	setPlanColumnValue("INT_PERIOD_COMPLEMENT",
			   elPlan.getChildTextTrim("INT_PERIOD_COMPLEMENT"));
	setPlanColumnValue("STR_COMMENT",
			   elPlan.getChildTextTrim("STR_COMMENT"));
	setPlanColumnValue("STR_FROM_DAY",
			   elPlan.getChildTextTrim("STR_FROM_DAY"));
	setPlanColumnValue("STR_FROM_TIME",
			   elPlan.getChildTextTrim("STR_FROM_TIME"));
	setPlanColumnValue("STR_TO_DAY",
			   elPlan.getChildTextTrim("STR_TO_DAY"));
	setPlanColumnValue("STR_TO_TIME",
			   elPlan.getChildTextTrim("STR_TO_TIME"));
	setPlanColumnValue("STR_WEEK_ENUMERATION",
			   elPlan.getChildTextTrim("STR_WEEK_ENUMERATION"));
	setPlanColumnValue("INT_DATE_U",
			   elPlan.getChildTextTrim("INT_DATE_U"));
    }
    
    /**
     * The name array and the value array share positions, so the slot index found in the name
     * array selects the value. For example, "INT_PERIOD" is at slot 5 in both arrays.
     */
    private String getGlobColumnValue(String name) {
	for (int i = 0; i < CAL_GLOB_COLUMN_NAMES.length; i++) {
	    if (CAL_GLOB_COLUMN_NAMES[i].equals(name))
		return cal_glob_column_values[i];
	}
	
	// A null return can mean either a column that is not set or a name that is not in the list;
	// only the second case is logged.
	Logging.error("Internal error, no column called "+name);
	return null;
    }
    
    private String getPlanColumnValue(String name) {
	for (int i = 0; i < CAL_PLAN_COLUMN_NAMES.length; i++) {
	    if (CAL_PLAN_COLUMN_NAMES[i].equals(name))
		return cal_plan_column_values[i];
	}
	
	Logging.error("Internal error, no column called "+name);
	return null;
    }
    
    /** 
     * Set a column value 
     **/
    private void setGlobColumnValue(String name, String value) {
	// Empty strings are stored as null so later lookups and comparisons see one value for "no
	// data". An unknown column name is ignored without logging, unlike the getter.
	if (value != null && value.length() == 0) value = null;
	
	for (int i = 0; i < CAL_GLOB_COLUMN_NAMES.length; i++) {
	    if (CAL_GLOB_COLUMN_NAMES[i].equals(name)) {
		cal_glob_column_values[i] = value;
		return;
	    }
	}
    }
    
    /** 
     * Set a column value 
     **/
    private void setPlanColumnValue(String name, String value) {
	if (value != null && value.length() == 0) value = null;
	
	for (int i = 0; i < CAL_PLAN_COLUMN_NAMES.length; i++) {
	    if (CAL_PLAN_COLUMN_NAMES[i].equals(name)) {
		cal_plan_column_values[i] = value;
		return;
	    }
	}
    }
    
    /**
     * Return the name of this calendar
     **/
    public String getName() {
	return getGlobColumnValue("STR_NAME");
    }
    
    /**
     * Return the index value of the IDX_CALENDAR column
     **/
    public String getIndexValue() {
	return idx_calendar;
    }
    
    /**
     * Set the index value for all columns
     **/
    public void setIndexValue(String id) {
	// Every key change must come through here, or the field and the two array slots would hold
	// different keys.
	idx_calendar = id;
	setGlobColumnValue("IDX_IND", id);
	setPlanColumnValue("IDX_CALENDAR", id);
    }
    
    /**
     * Change the index value according to the given mapping
     **/
    public void reIndex(IdMapList indexMap) {
	// A calendar whose key has no entry in the mapping keeps its current key.
	if (indexMap.containsKey(idx_calendar)) {
	    IdMapping idMap = (IdMapping) indexMap.get(idx_calendar);
	    setIndexValue(idMap.getStatic());
	}
    }
    
    
    public String toString() {
	StringBuffer sb = new StringBuffer("Calendar ");
	sb.append( getGlobColumnValue("STR_NAME") );
	sb.append(" (" );
	sb.append(idx_calendar);
	sb.append("), comment: ");
	sb.append(getPlanColumnValue("STR_COMMENT"));
	return sb.toString();
    }
    
    /** 
     * Output this calendar record as flat XML.
     **/
    public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
	Element fileRecord = new Element("APNGTK_CALENDAR");
	// Passing null as the third argument is the same call form the diff helpers use for their key
	// child, which marks it as a plain value with nothing to compare against.
	APTreeNode.addSubElement("IDX_IND", idx_calendar, null, fileRecord);
	
	fileRecord.addContent(toGlobElement());
	fileRecord.addContent(toPlanElement());
	
	// newLine after each record puts one calendar per line in the output file.
	outXml.output(fileRecord,outFile);
	outFile.newLine();
    }
    
    /**
     * Insert this calendar into the database if not there
     **/
    public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException {
	DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
	boolean dbChanged = false;
	
	dbr.setTableName(TABLE);
	dbr.setIndexName(INDEX_NAME);
	dbr.setIndexValue(idx_calendar);
	
	// Existence is tested on the CAL_GLOB row only. If that row is found, neither row is written
	// even when values differ, and the method returns false.
	Element el = dba.getRecordAsXML(dbr);
	if (el == null) {
	    Logging.debug("Inserting "+toString());
	    dba.insertRecordAsXML(dbr, toGlobElement());
	    
	    // Plan record
	    dbr.setTableName("CAL_PLANNING");
	    // The same record object is reused, so the table, the key column name and the key value
	    // are all switched to the planning row before the second insert.
	    dbr.setIndexName("IDX_CALENDAR");
	    dbr.setIndexValue(idx_calendar);
	    dba.insertRecordAsXML(dbr, toPlanElement());
	    
	    Logging.debug("Inserted "+toString());
	    dbChanged = true;
	}
	
	return dbChanged;
    }
    
    /**
     * Create an XML record to insert into CAL_GLOB 
     **/
    private Element toGlobElement() {
	Element el = new Element("CAL_GLOB");
	APTreeNode.addSubElement("IDX_IND", idx_calendar, null, el);
	APTreeNode.addSubElement("STR_NAME", 
				 getGlobColumnValue("STR_NAME"), null, el);
	APTreeNode.addSubElement("STR_STATE", 
				 getGlobColumnValue("STR_STATE"), null, el);
	// STR_ORIGIN and STR_USER are written as these fixed literals instead of the stored values, so
	// whatever the source XML held for them is not carried into inserts or flat output.
	APTreeNode.addSubElement("STR_ORIGIN", "APinstall", null, el);
	APTreeNode.addSubElement("STR_USER", "APdev", null, el);
	APTreeNode.addSubElement("INT_PERIOD", 
				 getGlobColumnValue("INT_PERIOD"), null, el);
	APTreeNode.addSubElement("INT_DATE_U", 
				 getGlobColumnValue("INT_DATE_U"), null, el);
	return el;
    }
    
    /**
     * Create an XML record to insert into CAL_PLANNING
     **/
    private Element toPlanElement() {
	Element el = new Element("CAL_PLANNING");
	APTreeNode.addSubElement("IDX_CALENDAR", idx_calendar, null, el);
	APTreeNode.addSubElement("INT_PERIOD", 
				 getPlanColumnValue("INT_PERIOD"), null, el);
	APTreeNode.addSubElement("INT_PERIOD_COMPLEMENT", 
				 getPlanColumnValue("INT_PERIOD_COMPLEMENT"), null, el);
	APTreeNode.addSubElement("STR_COMMENT", 
				 getPlanColumnValue("STR_COMMENT"), null, el);
	APTreeNode.addSubElement("STR_FROM_DAY", 
				 getPlanColumnValue("STR_FROM_DAY"), null, el);
	APTreeNode.addSubElement("STR_FROM_TIME", 
				 getPlanColumnValue("STR_FROM_TIME"), null, el);
	APTreeNode.addSubElement("STR_TO_DAY", 
				 getPlanColumnValue("STR_TO_DAY"), null, el);
	APTreeNode.addSubElement("STR_TO_TIME", 
				 getPlanColumnValue("STR_TO_TIME"), null, el);
	APTreeNode.addSubElement("STR_WEEK_ENUMERATION", 
				 getPlanColumnValue("STR_WEEK_ENUMERATION"), null, el);
	APTreeNode.addSubElement("INT_DATE_U", 
				 getPlanColumnValue("INT_DATE_U"), null, el);
	return el;
    }
    
    /** 
     * Return a glob record with only the non-key values that
     * are different in the other record
     **/
    private Element diffGlobElement(PVCalendar other) {
	Element el = new Element("CAL_GLOB");
	// The key child goes in first, so the element always starts with one child; a content size
	// above one therefore means addSubElement added at least one compared column. STR_ORIGIN and
	// STR_USER are not compared.
	APTreeNode.addSubElement("IDX_IND", idx_calendar, null, el);
	APTreeNode.addSubElement("STR_NAME",     
				 getGlobColumnValue("STR_NAME"),
				 other.getGlobColumnValue("STR_NAME"),
				 el);
	APTreeNode.addSubElement("STR_STATE",
				 getGlobColumnValue("STR_STATE"),
				 other.getGlobColumnValue("STR_STATE"),
				 el);
	APTreeNode.addSubElement("INT_PERIOD",
				 getGlobColumnValue("INT_PERIOD"),
				 other.getGlobColumnValue("INT_PERIOD"),
				 el);
	
	// Only add time stamp if a column has changed
	if (el.getContentSize() > 1) 
	    APTreeNode.addSubElement("INT_DATE_U",
				     getGlobColumnValue("INT_DATE_U"),
				     other.getGlobColumnValue("INT_DATE_U"),
				     el);
	
	// When only the key child is present, the result is null, which diff treats as "no differences
	// in this row".
	if (el.getContentSize() > 1)
	    return el;
	else
	    return null;
    }
    
    /** 
     * Return an element tree with only the non-key
     * changes that this object makes
     **/
    private Element diffPlanElement(PVCalendar other) {
	// Only the day and time columns are compared here; INT_PERIOD, INT_PERIOD_COMPLEMENT and
	// STR_COMMENT are reported through diffKeys instead.
	Element el = new Element("CAL_PLANNING");
	APTreeNode.addSubElement("IDX_CALENDAR", idx_calendar, null, el);
	APTreeNode.addSubElement("STR_FROM_DAY",
				 getPlanColumnValue("STR_FROM_DAY"),
				 other.getPlanColumnValue("STR_FROM_DAY"),
				 el);
	APTreeNode.addSubElement("STR_FROM_TIME",
				 getPlanColumnValue("STR_FROM_TIME"),
				 other.getPlanColumnValue("STR_FROM_TIME"),
				 el);
	APTreeNode.addSubElement("STR_TO_DAY",
				 getPlanColumnValue("STR_TO_DAY"),
				 other.getPlanColumnValue("STR_TO_DAY"),
				 el);
	APTreeNode.addSubElement("STR_TO_TIME",
				 getPlanColumnValue("STR_TO_TIME"),
				 other.getPlanColumnValue("STR_TO_TIME"),
				 el);
	APTreeNode.addSubElement("STR_WEEK_ENUMERATION",
				 getPlanColumnValue("STR_WEEK_ENUMERATION"),
				 other.getPlanColumnValue("STR_WEEK_ENUMERATION"),
				 el);
	
	// The timestamp is added only after another column has produced a child, so a calendar that
	// differs only in INT_DATE_U yields null.
	if (el.getContentSize() > 1) 
	    APTreeNode.addSubElement("INT_DATE_U",
				     getPlanColumnValue("INT_DATE_U"),
				     other.getPlanColumnValue("INT_DATE_U"),
				     el);
	
	if (el.getContentSize() > 1)
	    return el;
	else
	    return null;
    }
    
    
    /** Clone this object */
    public Object clone() {
	try {
	    // Object.clone copies fields, so the clone shares both value arrays with the original. A
	    // later setIndexValue on either object changes the array slots seen by both, while
	    // idx_calendar stays separate.
	    return super.clone();
	} catch (CloneNotSupportedException ex) {
	    Logging.error("Internal error cloning calendar "+toString());
	    return null;
	}
    }
    
    /** Compare two diffable objects */
    public void diff(APDiffable diffable, DiffModel diffModel) {
	// The argument must be a PVCalendar; any other APDiffable fails with ClassCastException.
	PVCalendar other = (PVCalendar) diffable;
	Element diffEl = this.diffGlobElement(other);
	String colName;
	
	if (diffEl != null) {
	    // Each child of the diff element is reported, including the key child, whose name (IDX_IND
	    // here, IDX_CALENDAR below) also resolves through the column lookup. Values are re-read
	    // from both objects by column name rather than taken from the element.
	    Iterator it = diffEl.getChildren().iterator();
	    while (it.hasNext()) {
		Element child = (Element) it.next();
		colName = child.getName();
		
		diffModel.diffNonKeyValue(colName, 
					  this, 
					  getGlobColumnValue(colName),
					  other,
					  other.getGlobColumnValue(colName));
	    }
	}
	
	diffEl = this.diffPlanElement(other);
	if (diffEl != null) {
	    Iterator it = diffEl.getChildren().iterator();
	    while (it.hasNext()) {
		Element child = (Element) it.next();
		colName = child.getName();
		
		diffModel.diffNonKeyValue(colName, 
					  this, 
					  getPlanColumnValue(colName),
					  other,
					  other.getPlanColumnValue(colName));
	    }
	}
    }
    
    /** Return true if two diffable elements overlap */
    public boolean diffEquals(APDiffable diffable) {
	// Two calendars match when their keys are equal, or otherwise when both carry the same
	// non-null name.
	if (equals(diffable)) 
	    return true;
	else {
	    // No match on keys, try non-keys
	    PVCalendar other = (PVCalendar) diffable;
	    // A calendar without a name never matches on name, even against another unnamed calendar.
	    return getGlobColumnValue("STR_NAME") != null && getGlobColumnValue("STR_NAME").equals(other.getGlobColumnValue("STR_NAME"));
	}
    }
    
    /** Add any key values that are different */
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {
	PVCalendar other = (PVCalendar) diffable;
	// The labels passed here are display names, not column names, unlike the column names that
	// diff passes to diffNonKeyValue.
	diffModel.diffKeyValue("Index", this, getIndexValue(), other, other.getIndexValue());
	diffModel.diffKeyValue("Period", this, getPlanColumnValue("INT_PERIOD"), 
			       other, other.getPlanColumnValue("INT_PERIOD"));
	diffModel.diffKeyValue("Period Complement", this, getPlanColumnValue("INT_PERIOD_COMPLEMENT"), 
			       other, other.getPlanColumnValue("INT_PERIOD_COMPLEMENT"));
	diffModel.diffKeyValue("Comment", this, getPlanColumnValue("STR_COMMENT"), 
			       other, other.getPlanColumnValue("STR_COMMENT"));
    }
    
    /** Return an ID string, used only for diffing */
    public String getID() {
	// Callers receive null and an error is logged.
	Logging.error("Not implemented");
	return null;
    }
    
    /** Compare calendars by index value */
    public boolean equals(Object obj) {	
	// Only objects of exactly this class can be equal; subclasses never compare equal. The key of
	// this calendar must be non-null, or the equals call on it throws.
	if (obj != null && obj.getClass() == getClass()) {
	    PVCalendar oRec = (PVCalendar) obj;
	    return getIndexValue().equals(oRec.getIndexValue());
	} else {
	    return false;
	}
    }
    
}
