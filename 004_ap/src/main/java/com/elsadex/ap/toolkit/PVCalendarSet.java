package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A set of calendar definitions.
 **/
public class PVCalendarSet extends ArrayList implements APDiffable {


    /** Load a set of Calendar definitons from the database */
    public PVCalendarSet(DatabaseAccess dba, Collection calIds) {
	addCalendarRecords(dba, calIds);
	Logging.debug(size()+" calendar records found");
    }

    /** Build a set of calendars from the given collection of IDs */
    public PVCalendarSet(PVCalendarSet localSet, Collection calIds) {
	addCalendarRecords(localSet, calIds);
	Logging.debug(size()+" calendar records found");
    }

    /** Build a set of calendar records from the given Element and 
	remove the calendar nodes */
    public PVCalendarSet(Element theRoot) {
	List calElements = theRoot.getChildren("APNGTK_CALENDAR");
	Iterator it = calElements.iterator();
	while (it.hasNext()) {
	    Element el = (Element) it.next();
	    it.remove();
	    theRoot.removeContent(el);
	    add(new PVCalendar(el));
	}

	Logging.debug(size()+" calendar records found");
    }

    /** Retrieve the given calendar records from the database */
    private void addCalendarRecords(DatabaseAccess dba, 
				    Collection calIds) {
	DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();	   
	Iterator it = calIds.iterator();
	while (it.hasNext()) {
	    // Glob record
	    dbr.setTableName("CAL_GLOB");
	    dbr.setIndexName("IDX_IND");
	    dbr.setIndexValue((String) it.next());
	    Element elGlob = dba.getRecordAsXML(dbr);
	    if (elGlob == null) {
		Logging.error("No CAL_GLOB record for calendar ID "+dbr.getIndexValue());
		// Not added to set
		continue;
	    }

	    // Plan record
	    dbr.setTableName("CAL_PLANNING");
	    dbr.setIndexName("IDX_CALENDAR");
	    Element elPlan = dba.getRecordAsXML(dbr);
	    if (elPlan == null) {
		Logging.error("No CAL_PLANNING record for calendar ID "
			      +dbr.getIndexValue());
		continue;
	    }

	    PVCalendar cal = new PVCalendar(elGlob, elPlan);
	    add(cal);
	}
    }

    /** Copy the given calendars from a local set */
    private void addCalendarRecords(PVCalendarSet localSet,
				    Collection calIds) {
	Iterator it = calIds.iterator();
	while (it.hasNext()) {
	    String calId = (String) it.next();

	    Iterator localIt = localSet.iterator();
	    while (localIt.hasNext()) {
		PVCalendar cal = (PVCalendar) localIt.next();
		if (cal.getIndexValue().equals(calId)) 
		    add(cal.clone());
	    }
	}
    }

    /** Change the indexes according to the given mapping */
    public void reIndex(IdMapList indexMap) {
	Iterator it = iterator();
	while (it.hasNext()) {
	    PVCalendar cal = (PVCalendar) it.next();
	    cal.reIndex(indexMap);
	}
    }

    /** Write out these calendars as XML to APContent */
    public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
	Logging.debug("Writing "+size()+" calendars to APContent file");

	Iterator it = iterator();
	while (it.hasNext()) {
	    PVCalendar cal = (PVCalendar) it.next();
	    cal.writeFlatXml(xmlOutput, bw);
	}
    }

    /** Write these calendars to the database */
    public boolean writeToDatabase(DatabaseAccess dba) throws SQLException {
	boolean dbChanged = false;
	int nInserts = 0;
	
	Logging.timing("Updating Calendars");
	
	Iterator it = iterator();
	while (it.hasNext()) {
	    PVCalendar cal = (PVCalendar) it.next();
	    if (cal.writeDatabaseRecord(dba)) {
		dbChanged = true;
		nInserts ++;
	    }
	}
	
	if (dbChanged) dba.commit();

	Logging.timing("Done updating Calendars");

	if (nInserts > 0)
	    Logging.info(nInserts+" calendars added/updated");
	else
	    Logging.debug("All calendars already in place");
	
	return dbChanged;
    }

    /** Create a diff model from two calendar sets */
    public void diff(APDiffable diff,
		     DiffModel diffModel) {
	PVCalendarSet tempSet = (PVCalendarSet) diff;
	PVCalendarSet otherSet = (PVCalendarSet) tempSet.clone();
	PVCalendarSet thisSet = (PVCalendarSet) clone();

	// Look for exact matches on indexes
	Iterator myIterator = thisSet.iterator();
	while (myIterator.hasNext()) {
	    PVCalendar myCal = (PVCalendar) myIterator.next();
	    int inx = otherSet.indexOf(myCal);

	    if (inx != -1) {
		PVCalendar otherCal = (PVCalendar) otherSet.get(inx);
		myIterator.remove();
		otherSet.remove(inx);

		myCal.diff(otherCal, diffModel);
	    }		
	}

	// Look for exact matches on names
	myIterator = thisSet.iterator();
	while (myIterator.hasNext()) {
	    PVCalendar myCal = (PVCalendar) myIterator.next();
	    PVCalendar otherCal = otherSet.get(myCal.getName());

	    if (otherCal != null) {
		myIterator.remove();
		otherSet.remove(otherSet.indexOf(otherCal));

		myCal.diff(otherCal, diffModel);
	    }
	}

	// All remaining things in the first list were added
	myIterator = thisSet.iterator();
	while (myIterator.hasNext()) {
	    PVCalendar myCal = (PVCalendar) myIterator.next();
	    diffModel.elementAdded(myCal, this, diff);	    
	}

	// Everything remaining in the second list was deleted
	Iterator otherIterator = otherSet.iterator();
	while (otherIterator.hasNext()) {
	    PVCalendar otherCal = (PVCalendar) otherIterator.next();
	    diffModel.elementRemoved(otherCal, this, diff);
	}	
    }

    /** Return the calendar with the given name */   
    public PVCalendar get(String name) {
	for (int i = 0; i < size(); i++) {
	    PVCalendar candidate = (PVCalendar) get(i);
	    if (name.equals(candidate.getName())) 
		return candidate;
	}

	return null;
    }
    
    /** Return true if this is an equal object */
    public boolean diffEquals(APDiffable diffable) {
	return this.getClass().equals(diffable.getClass());
    }

    /** (not used) */
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {
    }

    /** (not used) */
    public String getID() {
	return null;
    }

    /** (not used) */
    public String getName() {
	return null;
    }

}
