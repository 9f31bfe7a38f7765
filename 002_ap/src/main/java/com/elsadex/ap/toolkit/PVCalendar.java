/*
 * Holds one calendar as two sets of column values, one for the CAL_GLOB table and one for the
 * CAL_PLANNING table, linked by a single ID that setIndexValue copies into both sets. An instance
 * is built from a pair of database record elements or from one flat-XML element. It is written out
 * either as a flat-XML record or as inserts into both tables. The diff methods compare two
 * calendars and report to a DiffModel: period, period complement and comment go through diffKeys,
 * and the other compared columns go through diff. Column values are reached only through the
 * private name-based get and set helpers.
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

public class PVCalendar implements Cloneable, APDiffable {
	/**
	 * Main copy of the calendar ID. setIndexValue copies it into IDX_IND and IDX_CALENDAR. equals,
	 * the XML writers and the database lookup all read this field.
	 */
	private String	idx_calendar;

	/**
	 * Each name's position selects its slot in cal_glob_column_values. Reordering the names moves
	 * the values, and setGlobColumnValue silently drops any name not listed here.
	 */
	static final String[] CAL_GLOB_COLUMN_NAMES = new String[] {
		"IDX_IND",
		"STR_NAME",
		"STR_STATE",
		"STR_ORIGIN",
		"STR_USER",
		"INT_PERIOD",
		"INT_DATE_U",
	};
	String[] cal_glob_column_values = new String[CAL_GLOB_COLUMN_NAMES.length];
	static final String[] CAL_PLAN_COLUMN_NAMES = new String[] {
		"IDX_CALENDAR",
		"INT_PERIOD",
		"INT_PERIOD_COMPLEMENT",
		"STR_COMMENT",
		"STR_FROM_DAY",
		"STR_FROM_TIME",
		"STR_TO_DAY",
		"STR_TO_TIME",
		"STR_WEEK_ENUMERATION",
		"INT_DATE_U",
	};
	String[] cal_plan_column_values = new String[CAL_PLAN_COLUMN_NAMES.length];
	static final String TABLE = "CAL_GLOB";
	static final String INDEX_NAME = "IDX_IND";


	/**
	 * getChildTextTrim gives null for a missing child and trimmed text otherwise, and the setters
	 * turn an empty result into null. So a whitespace-only STR_COMMENT ends up null. The
	 * IDX_CALENDAR child of elPlan is not read, because setIndexValue fills it from the glob
	 * IDX_IND.
	 */
	public PVCalendar(Element elGlob, Element elPlan) {
		setIndexValue(elGlob.getChildTextTrim("IDX_IND"));
		setGlobColumnValue("STR_NAME", elGlob.getChildTextTrim("STR_NAME"));
		setGlobColumnValue("STR_STATE", elGlob.getChildTextTrim("STR_STATE"));
		setGlobColumnValue("STR_ORIGIN", elGlob.getChildTextTrim("STR_ORIGIN"));
		setGlobColumnValue("STR_USER", elGlob.getChildTextTrim("STR_USER"));
		setGlobColumnValue("INT_PERIOD", elGlob.getChildTextTrim("INT_PERIOD"));
		setGlobColumnValue("INT_DATE_U", elGlob.getChildTextTrim("INT_DATE_U"));
		
		setPlanColumnValue("INT_PERIOD", elPlan.getChildTextTrim("INT_PERIOD"));
		setPlanColumnValue("INT_PERIOD_COMPLEMENT", elPlan.getChildTextTrim("INT_PERIOD_COMPLEMENT"));
		setPlanColumnValue("STR_COMMENT", elPlan.getChildTextTrim("STR_COMMENT"));
		setPlanColumnValue("STR_FROM_DAY", elPlan.getChildTextTrim("STR_FROM_DAY"));
		setPlanColumnValue("STR_FROM_TIME", elPlan.getChildTextTrim("STR_FROM_TIME"));
		setPlanColumnValue("STR_TO_DAY", elPlan.getChildTextTrim("STR_TO_DAY"));
		setPlanColumnValue("STR_TO_TIME", elPlan.getChildTextTrim("STR_TO_TIME"));
		setPlanColumnValue("STR_WEEK_ENUMERATION", elPlan.getChildTextTrim("STR_WEEK_ENUMERATION"));
		setPlanColumnValue("INT_DATE_U", elPlan.getChildTextTrim("INT_DATE_U"));
	}


	/**
	 * Reads the layout that writeFlatXml produces: IDX_IND at the top level, with CAL_GLOB and
	 * CAL_PLANNING children. If either child is absent, child is null and the next
	 * getChildTextTrim call throws NullPointerException.
	 */
	public PVCalendar(Element el) {
		setIndexValue(el.getChildTextTrim("IDX_IND"));
		Element child = el.getChild("CAL_GLOB");
		setGlobColumnValue("STR_NAME", child.getChildTextTrim("STR_NAME"));
		setGlobColumnValue("STR_STATE", child.getChildTextTrim("STR_STATE"));
		setGlobColumnValue("STR_ORIGIN", child.getChildTextTrim("STR_ORIGIN"));
		setGlobColumnValue("STR_USER", child.getChildTextTrim("STR_USER"));
		setGlobColumnValue("INT_PERIOD", child.getChildTextTrim("INT_PERIOD"));
		setGlobColumnValue("INT_DATE_U", child.getChildTextTrim("INT_DATE_U"));
		
		child = el.getChild("CAL_PLANNING");
		setPlanColumnValue("INT_PERIOD", child.getChildTextTrim("INT_PERIOD"));
		setPlanColumnValue("INT_PERIOD_COMPLEMENT", child.getChildTextTrim("INT_PERIOD_COMPLEMENT"));
		setPlanColumnValue("STR_COMMENT", child.getChildTextTrim("STR_COMMENT"));
		setPlanColumnValue("STR_FROM_DAY", child.getChildTextTrim("STR_FROM_DAY"));
		setPlanColumnValue("STR_FROM_TIME", child.getChildTextTrim("STR_FROM_TIME"));
		setPlanColumnValue("STR_TO_DAY", child.getChildTextTrim("STR_TO_DAY"));
		setPlanColumnValue("STR_TO_TIME", child.getChildTextTrim("STR_TO_TIME"));
		setPlanColumnValue("STR_WEEK_ENUMERATION", child.getChildTextTrim("STR_WEEK_ENUMERATION"));
		setPlanColumnValue("INT_DATE_U", child.getChildTextTrim("INT_DATE_U"));
	}


	/**
	 * Searches the name table in order. An unknown name logs an error and returns null, the same
	 * result as a known column whose value is unset.
	 */
	private String getGlobColumnValue(String name) {
		for (int i = 0; i < CAL_GLOB_COLUMN_NAMES.length; i++) {
			if (CAL_GLOB_COLUMN_NAMES[i].equals(name)) {
				return cal_glob_column_values[i];
			}
		}
		Logging.error("Internal error, no column called " + name);
		return null;
	}


	private String getPlanColumnValue(String name) {
		for (int i = 0; i < CAL_PLAN_COLUMN_NAMES.length; i++) {
			if (CAL_PLAN_COLUMN_NAMES[i].equals(name)) {
				return cal_plan_column_values[i];
			}
		}
		Logging.error("Internal error, no column called " + name);
		return null;
	}


	/**
	 * Empty strings are stored as null, so a blank value and an absent value look the same to the
	 * getters and the diff. Unlike the getter, this setter ignores an unknown name without
	 * logging.
	 */
	private void setGlobColumnValue(String name, String value) {
		if (value != null && value.length() == 0)
			value = null;

		for (int i = 0; i < CAL_GLOB_COLUMN_NAMES.length; i++) {
			if (CAL_GLOB_COLUMN_NAMES[i].equals(name)) {
				cal_glob_column_values[i] = value;
				return;
			}
		}
	}


	/**
	 * Follows the same empty-to-null and lookup rules as setGlobColumnValue, but against the
	 * CAL_PLANNING names.
	 */
	private void setPlanColumnValue(String name, String value) {
		if (value != null && value.length() == 0)
			value = null;

		for (int i = 0; i < CAL_PLAN_COLUMN_NAMES.length; i++) {
			if (CAL_PLAN_COLUMN_NAMES[i].equals(name)) {
				cal_plan_column_values[i] = value;
				return;
			}
		}
	}


	public String getName() {
		return getGlobColumnValue("STR_NAME");
	}


	public String getIndexValue() {
		return idx_calendar;
	}


	/**
	 * Keeps all three copies of the ID in step. The writers read idx_calendar, while diff reads
	 * IDX_IND and IDX_CALENDAR from the arrays, so setting only one copy would make them disagree.
	 */
	public void setIndexValue(String id) {
		idx_calendar = id;
		setGlobColumnValue("IDX_IND", id);
		setPlanColumnValue("IDX_CALENDAR", id);
	}


	/**
	 * Only an ID present as a key in indexMap changes. The mapping's getStatic value then becomes
	 * the new ID in all three places.
	 */
	public void reIndex(IdMapList indexMap) {
		if (indexMap.containsKey(idx_calendar)) {
			IdMapping idMap = (IdMapping) indexMap.get(idx_calendar);
			setIndexValue(idMap.getStatic());
		}
	}


	/***
	 * Creates and returns a human readable form of this planvista calendar.
	 * This is used by the logging but may also be helpful for other situations.
	 * 
	 * @return Name, ID number and comment of this calendar.
	 */
	public String toString() {
		// A null value prints as the text null. For example, name Office, ID 12 and no comment
		// give "Calendar Office (12), comment: null".
		StringBuffer sb = new StringBuffer("Calendar ");
		sb.append(getGlobColumnValue("STR_NAME"));
		sb.append(" (");
		sb.append(idx_calendar);
		sb.append("), comment: ");
		sb.append(getPlanColumnValue("STR_COMMENT"));
		return sb.toString();
	}


	/***
	 * Writes this object to the APnGTK Flat XML file.<p>
	 * Takes care of formatting the XML and storing it in the BufferedWriter
	 * that was opened to receive the file.
	 * 
	 * @param outXml The XMLOutputter that knows how to format the XML.
	 * @param outFile The BufferedWriter where to write the flattened XML.
	 */
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
	throws IOException {
		// Each calendar becomes one APNGTK_CALENDAR element followed by a line break, so the file
		// holds one record per line. PVCalendar(Element) reads this layout back.
		Element fileRecord = new Element("APNGTK_CALENDAR");
		APTreeNode.addSubElement("IDX_IND", idx_calendar, null, fileRecord);
		
		fileRecord.addContent(toGlobElement());
		fileRecord.addContent(toPlanElement());

		outXml.output(fileRecord, outFile);
		outFile.newLine();
	}


	/***
	 * Writes this object to the PlanVista database.<p>
	 * The records are only inserted when no CAL_GLOB record with this
	 * calendar's ID exists yet.
	 * 
	 * @param dba The DatabaseAccess provider that knows how to update database fields.
	 * @return true iff the database got modified.
	 * @throws SQLException when something went wrong with the SQL update.
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba)
	throws SQLException {
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		boolean dbChanged = false;

		dbr.setTableName(TABLE);
		dbr.setIndexName(INDEX_NAME);
		dbr.setIndexValue(idx_calendar);
		
		// A non-null result leaves both tables untouched, even when the stored values differ from
		// this object or the CAL_PLANNING row is absent.
		Element el = dba.getRecordAsXML(dbr);
		if (el == null) {
			Logging.debug("Inserting " + toString());
			dba.insertRecordAsXML(dbr, toGlobElement());
			
			// The same record descriptor is reused for the second insert, so the table name and
			// the index name must both be switched first.
			dbr.setTableName("CAL_PLANNING");
			dbr.setIndexName("IDX_CALENDAR");
			dbr.setIndexValue(idx_calendar);
			dba.insertRecordAsXML(dbr, toPlanElement());
			
			Logging.debug("Inserted " + toString());
			dbChanged = true;
		}
		return dbChanged;
	}


	/***
	 * Provides a clean XML element equivalent of this calendar object data. 
	 */
	private Element toGlobElement() {
		Element el = new Element("CAL_GLOB");
		APTreeNode.addSubElement("IDX_IND", idx_calendar, null, el);
		APTreeNode.addSubElement("STR_NAME", getGlobColumnValue("STR_NAME"), null, el);
		APTreeNode.addSubElement("STR_STATE", getGlobColumnValue("STR_STATE"), null, el);
		// STR_ORIGIN and STR_USER are always written as these fixed values, so whatever was read
		// into those two columns is not carried into the output.
		APTreeNode.addSubElement("STR_ORIGIN", "APinstall", null, el);
		APTreeNode.addSubElement("STR_USER", "APdev", null, el);
		APTreeNode.addSubElement("INT_PERIOD", getGlobColumnValue("INT_PERIOD"), null, el);
		APTreeNode.addSubElement("INT_DATE_U", getGlobColumnValue("INT_DATE_U"), null, el);
		
		return el;
	}


	/***
	 * Provides a clean XML element equivalent of this calendar object data. 
	 */
	private Element toPlanElement() {
		Element el = new Element("CAL_PLANNING");
		APTreeNode.addSubElement("IDX_CALENDAR", idx_calendar, null, el);
		APTreeNode.addSubElement("INT_PERIOD", getPlanColumnValue("INT_PERIOD"), null, el);
		APTreeNode.addSubElement("INT_PERIOD_COMPLEMENT", getPlanColumnValue("INT_PERIOD_COMPLEMENT"), null, el);
		APTreeNode.addSubElement("STR_COMMENT", getPlanColumnValue("STR_COMMENT"), null, el);
		APTreeNode.addSubElement("STR_FROM_DAY", getPlanColumnValue("STR_FROM_DAY"), null, el);
		APTreeNode.addSubElement("STR_FROM_TIME", getPlanColumnValue("STR_FROM_TIME"), null, el);
		APTreeNode.addSubElement("STR_TO_DAY", getPlanColumnValue("STR_TO_DAY"), null, el);
		APTreeNode.addSubElement("STR_TO_TIME", getPlanColumnValue("STR_TO_TIME"), null, el);
		APTreeNode.addSubElement("STR_WEEK_ENUMERATION", getPlanColumnValue("STR_WEEK_ENUMERATION"), null, el);
		APTreeNode.addSubElement("INT_DATE_U", getPlanColumnValue("INT_DATE_U"), null, el);
		
		return el;
	}


	/**
	 * Compares name, state and period with other. Returns a CAL_GLOB element holding IDX_IND plus
	 * whatever addSubElement added, or null when nothing beyond IDX_IND was added.
	 */
	private Element diffGlobElement(PVCalendar other) {
		Element el = new Element("CAL_GLOB");
		APTreeNode.addSubElement("IDX_IND", idx_calendar, null, el);
		APTreeNode.addSubElement("STR_NAME", getGlobColumnValue("STR_NAME"), other.getGlobColumnValue("STR_NAME"), el);
		APTreeNode.addSubElement("STR_STATE", getGlobColumnValue("STR_STATE"), other.getGlobColumnValue("STR_STATE"), el);
		APTreeNode.addSubElement("INT_PERIOD", getGlobColumnValue("INT_PERIOD"), other.getGlobColumnValue("INT_PERIOD"), el);
		
		// INT_DATE_U is compared only after some other column was added. A difference in
		// INT_DATE_U alone therefore still gives null.
		if (el.getContentSize() > 1) {
			APTreeNode.addSubElement("INT_DATE_U", getGlobColumnValue("INT_DATE_U"), other.getGlobColumnValue("INT_DATE_U"), el);
		}
			
		if (el.getContentSize() > 1) {
			return el;
		}
		return null;
	}

	
	/**
	 * Compares only the day, time and week-enumeration columns. Period, period complement and
	 * comment are passed to the DiffModel by diffKeys instead.
	 */
	private Element diffPlanElement(PVCalendar other) {
		Element el = new Element("CAL_PLANNING");
		APTreeNode.addSubElement("IDX_CALENDAR", idx_calendar, null, el);
		APTreeNode.addSubElement("STR_FROM_DAY", getPlanColumnValue("STR_FROM_DAY"), other.getPlanColumnValue("STR_FROM_DAY"), el);
		APTreeNode.addSubElement("STR_FROM_TIME", getPlanColumnValue("STR_FROM_TIME"), other.getPlanColumnValue("STR_FROM_TIME"), el);
		APTreeNode.addSubElement("STR_TO_DAY", getPlanColumnValue("STR_TO_DAY"), other.getPlanColumnValue("STR_TO_DAY"), el);
		APTreeNode.addSubElement("STR_TO_TIME", getPlanColumnValue("STR_TO_TIME"), other.getPlanColumnValue("STR_TO_TIME"), el);
		APTreeNode.addSubElement("STR_WEEK_ENUMERATION", getPlanColumnValue("STR_WEEK_ENUMERATION"),  other.getPlanColumnValue("STR_WEEK_ENUMERATION"), el);
		
		if (el.getContentSize() > 1) {
			APTreeNode.addSubElement("INT_DATE_U", getPlanColumnValue("INT_DATE_U"), other.getPlanColumnValue("INT_DATE_U"), el);
		}
			
		if (el.getContentSize() > 1) {
			return el;
		}
		return null;
	}

	
	/**
	 * Object.clone copies fields shallowly. The clone gets its own idx_calendar reference, but it
	 * shares the two column-value arrays with the original.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			Logging.error("Internal error cloning calendar " + toString());
			return null;
		}
	}
	
	/**
	 * For each child of each diff element, looks up both values again by the child's name and
	 * reports them. The IDX_IND and IDX_CALENDAR children are reported the same way. A diffable
	 * that is not a PVCalendar makes the cast throw ClassCastException.
	 */
	public void diff(APDiffable diffable, DiffModel diffModel) {
		PVCalendar other = (PVCalendar) diffable;

		Element diffEl = diffGlobElement(other);
		if (diffEl != null) {
			Iterator it = diffEl.getChildren().iterator();
			while (it.hasNext()) {
				Element child = (Element) it.next();
				String colName = child.getName();
				diffModel.diffNonKeyValue(colName, this, getGlobColumnValue(colName),
						other, other.getGlobColumnValue(colName));
			}
		}

		diffEl = diffPlanElement(other);
		if (diffEl != null) {
			Iterator it = diffEl.getChildren().iterator();
			while (it.hasNext()) {
				Element child = (Element) it.next();
				String colName = child.getName();
				diffModel.diffNonKeyValue(colName, this, getPlanColumnValue(colName),
						other, other.getPlanColumnValue(colName));
			}
		}
	}


	/**
	 * Two calendars match when their index values are equal or, failing that, when their STR_NAME
	 * values are equal.
	 */
	public boolean diffEquals(APDiffable diffable) {
		if (equals(diffable)) {
			return true;
		}
		PVCalendar other = (PVCalendar) diffable;
		return getGlobColumnValue("STR_NAME").equals(other.getGlobColumnValue("STR_NAME"));
	}


	/**
	 * Every call passes all four pairs (index, plan period, period complement and comment) to
	 * diffModel, whether or not the values differ.
	 */
	public void diffKeys(APDiffable diffable, DiffModel diffModel) {
		PVCalendar other = (PVCalendar) diffable;
		diffModel.diffKeyValue("Index", this, getIndexValue(), other, other.getIndexValue());
		diffModel.diffKeyValue("Period", this, getPlanColumnValue("INT_PERIOD"), other, other.getPlanColumnValue("INT_PERIOD"));
		diffModel.diffKeyValue("Period Complement", this, getPlanColumnValue("INT_PERIOD_COMPLEMENT"), other, other.getPlanColumnValue("INT_PERIOD_COMPLEMENT"));
		diffModel.diffKeyValue("Comment", this, getPlanColumnValue("STR_COMMENT"), other, other.getPlanColumnValue("STR_COMMENT"));
	}


	public String getID() {
		Logging.error("Not implemented");
		return null;
	}


	/***
	 * Determines if this PlanVista Calendar object is the same as another one,
	 * by comparing the two calendars' index values.
	 * 
	 * @param obj The PVCalendar to compare with...
	 * @return true iff this and the other Calendar have the same index value
	 */
	public boolean equals(Object obj) {
		// Only the index values are compared. An object of a different class throws
		// ClassCastException instead of returning false, and a null obj throws
		// NullPointerException at getClass.
		if (obj.getClass() == getClass()) {
			PVCalendar oRec = (PVCalendar) obj;
			return getIndexValue().equals(oRec.getIndexValue());
		} else {
			throw new ClassCastException("Cannot compare " + getClass().getName()
					+ " to " + obj.getClass().getName());
		}
	}
}
