/*
 * Copies an in-memory model into a database in one fixed sequence. The grouping, formula,
 * reporter, property, request, threshold and relation sets each write themselves. The root
 * element's remaining children are then inserted as generic table rows. Progress goes to an
 * optional status listener, which must be set before writeToDB to receive updates. Generic inserts
 * also remove their elements from the model's root, so writing changes the model.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.toolkit.ReportTemplate;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * PackWriter provides the functionality to write the contents of the model to
 * the database.
 */
public class PackWriter {

	private final APModel model;
	/**
	 * Stays null until setStatusMonitor is called; the two private status helpers then do nothing.
	 */
	private  APStatusListener statusListener;

	public PackWriter(APModel model) {
		this.model = model;
	}

	/**
	 * Loads the Data from the Model into the Database.
	 * 
	 * @param dbConn
	 */
	public void writeToDB(DatabaseAccess dbConn) {
		// Any exception stops all later steps, including the commit in loadRandomRecords, and is
		// only logged, so the caller gets no signal of failure.
		try {
	    
			setStatusText("Writing Grouping tree");
			model.getGroupTree().writeToDatabase(dbConn);
			setStatusPercent(20);

			setStatusText("Writing Formula tree");
			model.getFormulaTree().writeToDatabase(dbConn);

			// The MIBs repository is written only when it holds entries.
			if (!model.getMibsRepository().isEmpty()) {
				Logging.info("Writing MIBs repository"); 
				model.getMibsRepository().writeToDatabase(dbConn);
			}
			setStatusPercent(50);

			setStatusText("Writing Reporter tree");
			model.getReportTree().writeToDatabase(dbConn);
			setStatusPercent(90);

			setStatusText("Writing Properties");
			model.getPropertySet().writeToDatabase(dbConn);
			setStatusPercent(95);

			setStatusText("Writing Collect requests");
			model.getCollectRequests().writeToDatabase(dbConn);
			
			setStatusText("Writing Aggregate requests");
			model.getAggregateRequests().writeToDatabase(dbConn);
			
			setStatusText("Writing Thresholds");
			model.getThresholdSet().writeToDatabase(dbConn);
			
			setStatusText("Writing Sub Element Relations");
			model.getSubElementRelationSet().writeToDatabase(dbConn);
			
			// Runs after every typed set above and holds this class's only commit.
			loadRandomRecords(dbConn, model.getRootElement().getChildren());
			
			setStatusPercent(95);
			setStatusText("Done writing database");

		} catch (Exception ex) {
			Logging.error(ex.getMessage(),ex);
		}
	}
	@SuppressWarnings("unchecked")
	private void loadRandomRecords(DatabaseAccess dba, List randomRecords) {
		Logging.debug("Evaluating " + randomRecords.size() + " random records.");
		// One record object is reused for every generic insert; only its table name changes per
		// element.
		DefaultDatabaseRecord dbRec = new DefaultDatabaseRecord();
		String elName;
		Element recordEl;
		Iterator it = randomRecords.iterator();

		while (it.hasNext()) {
			recordEl = (Element) it.next();
			elName = recordEl.getName();
			Logging.debug("Checking Random record.  Name: " + elName);
			// The element name doubles as the table name for the lookup and insert below.
			if (elName.equals("ID_MAP_LIST") || elName.equals("STYLESHEET_LIST")) {
				//we handle these elsewhere
				Logging.debug("Skipping Database insertion for Random Record:" + elName);
				continue;
			} else if (elName.equals("CAL_GLOB")) {
				//make calendar elements wildcard, and check the index values
				DefaultDatabaseRecord cal_glob = new DefaultDatabaseRecord();
				cal_glob.setTableName(elName);
				cal_glob.setIndexName("IDX_IND");
				cal_glob.setIndexValue(recordEl.getChildTextTrim("IDX_IND"));
				cal_glob.setWildcard(true);
				// The wildcard lookup is keyed on the IDX_IND child text. A found row skips the
				// element; otherwise control falls through to the generic insert.
				Element recordAsXML = dba.getRecordAsXML(cal_glob);
				if (recordAsXML != null) {
					//record is already available
					continue;
				}

			} else if (elName.equals("SE_GRP_CAL_MEMBER")) {
				DefaultDatabaseRecord se_grp_cal_member = new DefaultDatabaseRecord();
				se_grp_cal_member.setTableName(elName);
				// Same existence check as CAL_GLOB, but keyed on three index columns taken from
				// child texts.
				String indexesColumns[] = new String[] { "IDX_SEGROUP", "IDX_CALENDAR", "IDX_AGGSET" };
				String indexColumnValues[] = new String[3];
				indexColumnValues[0] = recordEl.getChildTextTrim("IDX_SEGROUP");
				indexColumnValues[1] = recordEl.getChildTextTrim("IDX_CALENDAR");
				indexColumnValues[2] = recordEl.getChildTextTrim("IDX_AGGSET");
				se_grp_cal_member.setINDEX_COLUMN_NAMES(indexesColumns);
				se_grp_cal_member.setIndexColumnValues(indexColumnValues);
				se_grp_cal_member.setWildcard(true);
				Element recordAsXML = dba.getRecordAsXML(se_grp_cal_member);
				if (recordAsXML != null) {
					//record is already available
					continue;
				}

			} else if (elName.equals("APP_DESC")) {
				//report templates
				try {
					// Failures of any kind are logged at debug level and the loop moves on. The
					// element stays in the model either way.
					ReportTemplate template = new ReportTemplate(recordEl, "0");
					template.writeDatabaseRecord(dba);
				} catch (Exception sqle) {
					Logging.debug("Problem loading " + elName, sqle);
				}
				continue;
			}

			dbRec.setTableName(elName);

			//put the column attributes in as child columns of the record
			//before it gets written to the database.

			try {
				// Removing through the iterator keeps the iteration over the live child list
				// valid.
				it.remove();
				recordEl.detach();
				if (recordEl.getAttributes().size() > 0) {
					// Each attribute becomes a child element, e.g. <CAL A="1" B="x"/> becomes
					// <CAL><A>1</A><B>x</B></CAL>. Reading index 0 each pass works because
					// detaching shrinks the attribute list.
					while (recordEl.getAttributes().size() > 0) {
						Attribute attribute = (Attribute) recordEl.getAttributes().get(0);
						attribute.detach();
						Element element = new Element(attribute.getName());
						element.setText(attribute.getValue());
						recordEl.addContent(element);
					}
				}
				dba.insertRecordAsXML(dbRec, recordEl);

			} catch (SQLException sqle) {
				// A failed insert is logged and the loop continues; the element has already left
				// the model.
				Logging.debug("Problem loading " + elName + ": " + sqle.getMessage(), sqle);
			}

		}
		// A single commit after the loop, reached even when individual inserts failed.
		dba.commit();
	}
	/**
	 * Sets the listener that receives status text and progress updates.
	 * 
	 * @param statusListener
	 *            The status listener
	 */
	public void setStatusMonitor(APStatusListener statusListener) {
		this.statusListener=statusListener;
	}
	private void setStatusPercent(int percent){
		if(statusListener!=null){
			statusListener.setStatusPercent(percent);
		}
	}
	private void setStatusText(String text){
		if(statusListener!=null){
			statusListener.setStatusText(text);
		}
	}
	
}
