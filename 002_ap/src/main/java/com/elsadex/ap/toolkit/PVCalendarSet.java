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

public class PVCalendarSet extends ArrayList implements APDiffable {

	/***
	 * Queries the PlanVista database for the requested calendars. This
	 * constructor only provides access to database information.
	 * 
	 * @param dba The DatabaseAccess provider that knows how to read table data.
	 * @param calIds The Ids of the calendars to be used.
	 */
	public PVCalendarSet(DatabaseAccess dba, Collection calIds) {
		addCalendarRecords(dba, calIds);
		Logging.debug(size() + " calendar records found");
	}


	/***
	 * Finds the requested calendars in the given local calendar list. This
	 * constructor only provides access to the local project information.
	 * 
	 * @param localSet The calendars found in the local project file.
	 * @param calIds The Ids of the calendars to be used.
	 */
	public PVCalendarSet(PVCalendarSet localSet, Collection calIds) {
		addCalendarRecords(localSet, calIds);
		Logging.debug(size() + " calendar records found");
	}


	/***
	 * Reads the APNGTK_CALENDAR children of the given root element into the
	 * PlanVista calendar set, removing them from the root element.
	 * 
	 * @param theRoot The Element with the top-level calendar information.
	 */
	public PVCalendarSet(Element theRoot) {
		List calElements = theRoot.getChildren("APNGTK_CALENDAR");
		Iterator it = calElements.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			it.remove();
			theRoot.removeContent(el);
			add(new PVCalendar(el));
		}
		Logging.debug(size() + " calendar records found");
	}


	/***
	 * Access the PlanVista database for the requested calendars.
	 * 
	 * @param dba The DatabaseAccess provider that knows how to read table data.
	 * @param calIds The Ids of the calendars to query the database for.
	 */
	private void addCalendarRecords(DatabaseAccess dba, Collection calIds) {
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		Element elGlob, elPlan;
		PVCalendar cal;

		for (Iterator it = calIds.iterator(); it.hasNext();) {
			dbr.setTableName("CAL_GLOB");
			dbr.setIndexName("IDX_IND");
			dbr.setIndexValue((String) it.next());
			elGlob = dba.getRecordAsXML(dbr);
			if (elGlob == null) {
				Logging.error("No CAL_GLOB record for calendar ID " + dbr.getIndexValue());
				continue;
			}
			
			dbr.setTableName("CAL_PLANNING");
			dbr.setIndexName("IDX_CALENDAR");
			elPlan = dba.getRecordAsXML(dbr);
			if (elPlan == null) {
				Logging.error("No CAL_PLANNING record for calendar ID " + dbr.getIndexValue());
				continue;
			}
			cal = new PVCalendar(elGlob, elPlan);
			add(cal);
		}
	}


	/***
	 * Finds the requested calendars in the local calendar set.
	 * 
	 * @param localSet The calendars found in the local project file.
	 * @param calIds The Ids of the calendars to be used.
	 */
	private void addCalendarRecords(PVCalendarSet localSet, Collection calIds) {
		for (Iterator it = calIds.iterator(); it.hasNext(); ) {
			String calId = (String) it.next();
			for (Iterator localIt = localSet.iterator(); localIt.hasNext(); ) {
				PVCalendar cal = (PVCalendar) localIt.next();
				if (cal.getIndexValue().equals(calId)) {
					add(cal.clone());
				}
			}
		}
	}


	public String getID() {
		return null;
	}


	public String getName() {
		return null;
	}


	/***
	 * Replaces the Calendar IDs according to the given mappings.
	 * 
	 * @param indexMap The IDs that were reallocated referenced by their original IDs.
	 */
	public void reIndex(IdMapList indexMap) {
		PVCalendar cal;
		for (Iterator it = iterator(); it.hasNext(); ) {
			cal = (PVCalendar) it.next();
			cal.reIndex(indexMap);
		}
	}

	
	/***
	 * Writes the records in APnGTK Flat XML format to the BufferedWriter
	 * that was opened to receive the APNG content file.<p>
	 * It uses the writeFlatXml() method of each calendar in this set.
	 * 
	 * @param xmlOutput The XMLOutputter that knows how to format the XML.
	 * @param bw The BufferedWriter where to write the flattened XML.
	 */
	public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
		Logging.debug("Writing " + size() + " calendars to APContent file");
		PVCalendar cal;

		for (Iterator it = iterator(); it.hasNext(); ) {
			cal = (PVCalendar) it.next();
			cal.writeFlatXml(xmlOutput, bw);
		}
	}


	/***
	 * Adds missing calendar records to the PlanVista database.
	 * 
	 * @param dba The DatabaseAccess provider that knows how to update table data.
	 * @return True iff the database actually got modified.
	 * @throws SQLException when something went wrong with the SQL queries.
	 */
	public boolean writeToDatabase(DatabaseAccess dba)
	throws SQLException {
		boolean dbChanged = false;
		PVCalendar cal;
		int nInserts = 0;
		
		Logging.timing("Updating Calendars");
		for (Iterator it = iterator(); it.hasNext(); ) {
			cal = (PVCalendar) it.next();
			if (cal.writeDatabaseRecord(dba)) {
				dbChanged = true;
				nInserts++;
			}
		}
		if (dbChanged) {
			dba.commit();
		}
		Logging.timing("Done updating Calendars");
		if (nInserts > 0)
			Logging.info(nInserts + " calendars added/updated");
		else
			Logging.debug("All calendars already in place");
		return dbChanged;
	}


	public void diff(APDiffable diff, DiffModel diffModel) {
		PVCalendarSet tempSet = (PVCalendarSet) diff;
		PVCalendarSet otherSet = (PVCalendarSet) tempSet.clone();
		PVCalendarSet thisSet = (PVCalendarSet) clone();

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

		myIterator = thisSet.iterator();
		while (myIterator.hasNext()) {
			PVCalendar myCal = (PVCalendar) myIterator.next();
			PVCalendar otherCal = (PVCalendar) otherSet.get(myCal.getName());

			if (otherCal != null) {
				myIterator.remove();
				otherSet.remove(otherSet.indexOf(otherCal));
				myCal.diff(otherCal, diffModel);
			}
		}

		myIterator = thisSet.iterator();
		while (myIterator.hasNext()) {
			PVCalendar myCal = (PVCalendar) myIterator.next();
			diffModel.elementAdded(myCal, this, diff);
		}
		Iterator otherIterator = otherSet.iterator();
		while (otherIterator.hasNext()) {
			PVCalendar otherCal = (PVCalendar) otherIterator.next();
			diffModel.elementRemoved(otherCal, this, diff);
		}
	}

	
	public PVCalendar get(String name) {
		for (int i = 0; i < size(); i++) {
			PVCalendar candidate = (PVCalendar) get(i);
			if (name.equals(candidate.getName())) {
				return candidate;
			}
		}
		return null;
	}

	
	public boolean diffEquals(APDiffable diffable) {
		return getClass().equals(diffable.getClass());
	}


	public void diffKeys(APDiffable diffable, DiffModel diffModel) {
	}
}
