/*
 * Holds Threshold records as a list that can be filled by one database query per formula id, by
 * taking threshold child elements out of an XML root, or by copying the entries of another set
 * whose IDX_METRIC matches a list of formula ids. Once filled, the set can be filtered by formula
 * or group, re-indexed, written as flat XML or to the database, and diffed against another
 * ThresholdSet. Matched pairs are diffed element by element, and unmatched entries are reported as
 * added or removed.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The Class ThresholdSet.
 */
public class ThresholdSet extends ArrayList implements APDiffable {
	
	/**
	 * Instantiates a new threshold set.
	 */
	public ThresholdSet() {
		super();
	}
	
	/**
	 * Instantiates a new threshold set.
	 * 
	 * @param dba
	 *            the dba
	 * @param fids
	 *            the fids
	 */
	public ThresholdSet(DatabaseAccess dba, Collection fids) {
		addThresholdRecords(dba, fids);
	}
	
	/**
	 * Instantiates a new threshold set.
	 * 
	 * @param theRoot
	 *            the the root
	 */
	public ThresholdSet(Element theRoot) {
		// Only children named after the Threshold table are taken, and each is taken out of
		// theRoot before it is wrapped. Afterwards theRoot holds no threshold children, so a later
		// reader of the same root will not see them again.
		List requestElements = theRoot.getChildren(new Threshold().getTableName());
		Iterator it = requestElements.iterator();
		Element el;
		while (it.hasNext()) {
			el = (Element)it.next();
			it.remove();
			theRoot.removeContent(el);
			add(new Threshold(el));
		}
		Logging.debug(size() + " thresholds found");
	}
	
	/**
	 * Output order follows formulaIdList rather than tSet, so a formula id listed twice yields
	 * duplicate copies. Each copy is rebuilt from toElement(true), which gives a new Threshold
	 * object instead of sharing the one in tSet.
	 */
	public ThresholdSet(ThresholdSet tSet, ArrayList formulaIdList) {
		Iterator propIT;
		Iterator fidIt = formulaIdList.iterator();
		while (fidIt.hasNext()) {
			String formID = (String)fidIt.next();
			propIT = tSet.iterator();
			while (propIT.hasNext()) {
				Threshold threshold = (Threshold)propIT.next();
				if (threshold.getColumnString("IDX_METRIC").equals(formID)) {
					add(new Threshold(threshold.toElement(true)));
				}
			}
		}
	}
	
	
	/**
	 * Every entry with a matching IDX_METRIC is removed, not just the first. id must be non-null
	 * because it is the receiver of equals.
	 */
	public void removeFormula(String id) {
		boolean foundOne = false;
		Threshold thresholdRequest;
		Iterator it = iterator();
		while (it.hasNext()) {
			thresholdRequest = (Threshold)it.next();
			if (id.equals(thresholdRequest.getColumnString("IDX_METRIC"))) {
				it.remove();
				foundOne = true;
			}
		}
		if (!foundOne) {
			Logging.debug("No thresholds involving formula " + id);
		}
	}
	
	public void removeGroup(String id) {
		boolean foundOne = false;
		Threshold thresholdRequest;
		Iterator it = iterator();
		while (it.hasNext()) {
			thresholdRequest = (Threshold)it.next();
			if (id.equals(thresholdRequest.getColumnString("IDX_GROUP"))) {
				it.remove();
				foundOne = true;
			}
		}
		
		if (!foundOne) {
			Logging.debug("No thresholds involving group " + id);
		}
		
	}
	
	/**
	 * A single wildcard Threshold is reused as the query template. The buffer is cut back to its
	 * prefix on each pass, so an id of 42 gives the where clause "IDX_METRIC = 42" and not an
	 * accumulated string. The id is appended without quotes.
	 */
	private void addThresholdRecords(DatabaseAccess dba, Collection fids) {
		DatabaseRecord dbr = new Threshold();
		dbr.setWildcard(true);
		StringBuffer sb = new StringBuffer("IDX_METRIC = ");
		int sbLen = sb.length();
		
		Iterator fidIt = fids.iterator();
		List dbRecords;
		while (fidIt.hasNext()) {
			sb.setLength(sbLen);
			sb.append((String)fidIt.next());
			dbr.setWhereClause(sb.toString());
			dbRecords = dba.getRecordsAsXML(dbr);
			Iterator it = dbRecords.iterator();
			while (it.hasNext()) {
				add(new Threshold((Element)it.next()));
			}
		}
		Logging.debug(size() + " thresholds found");
	}
	
	/**
	 * Gets the group ids.
	 * 
	 * @return the group ids
	 */
	public Set getGroupIds() {
		Threshold thresholdRequest;
		// Because a HashSet is used, a group shared by several thresholds appears once.
		Set ids = new HashSet();
		Iterator it = iterator();
		while (it.hasNext()) {
			thresholdRequest = (Threshold)it.next();
			ids.add(thresholdRequest.getColumnString("IDX_GROUP"));
		}
		return ids;
	}
	
	/**
	 * Re index.
	 * 
	 * @param indexMap
	 *            the index map
	 */
	public void reIndex(IdMapList indexMap) {
		Threshold cr;
		
		Iterator it = iterator();
		while (it.hasNext()) {
			cr = (Threshold)it.next();
			cr.reIndex(indexMap);
		}
	}
	
	/**
	 * Matching runs on shallow clones, so removing matched pairs leaves both sets unchanged. The
	 * break pairs each entry with at most one counterpart: the first one whose compareTo returns
	 * 0.
	 */
	public void diff(APDiffable diffable, DiffModel diffModel) {
		ContentObject contentObjComp;
		
		ThresholdSet diffSet = (ThresholdSet)diffable;
		
		List myList = (List)clone();
		List compList = (List)diffSet.clone();
		
		Iterator myIterator = myList.iterator();
		Iterator compIterator;
		while (myIterator.hasNext()) {
			compIterator = compList.iterator();
			ContentObject contentObj = (ContentObject)myIterator.next();
			// A null entry never enters the matching loop, so it stays in myList and is reported
			// as added.
			while (compIterator.hasNext() && contentObj != null) {
				contentObjComp = (ContentObject)compIterator.next();
				if (contentObj.compareTo(contentObjComp) == 0) {
					myIterator.remove();
					compIterator.remove();
					contentObj.diff(contentObjComp, diffModel);
					break;
				}
			}
		}
		
		// Only the unmatched elements are reported as added or removed
		myIterator = myList.iterator();
		while (myIterator.hasNext()) {
			ContentObject element = (ContentObject)myIterator.next();
			diffModel.elementAdded(element, this, diffable);
		}
		
		compIterator = compList.iterator();
		while (compIterator.hasNext()) {
			ContentObject element = (ContentObject)compIterator.next();
			diffModel.elementRemoved(element, this, diffable);
		}
	}
	
	/**
	 * Key diffing does nothing for this type.
	 */
	public void diffKeys(APDiffable diffable, DiffModel diffModel) {}
	
	/**
	 * Write xml.
	 * 
	 * @param xmlOutput
	 *            the xml output
	 * @param bw
	 *            the bw
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
		Threshold cr;
		
		Iterator it = iterator();
		while (it.hasNext()) {
			cr = (Threshold)it.next();
			cr.writeFlatXml(xmlOutput, bw);
		}
	}
	
	/**
	 * Write to database.
	 * 
	 * @param dba
	 *            the dba
	 * @return true, if successful
	 * @throws SQLException
	 *             the SQL exception
	 */
	public boolean writeToDatabase(DatabaseAccess dba) throws SQLException {
		// Commit is called once, only if at least one record write returned true. The return value
		// tells callers whether the database changed, and nInserts counts those writes.
		Threshold threshold;
		boolean dbChanged = false;
		int nInserts = 0;
		Logging.timing("Updating Thresholds");
		Iterator it = iterator();
		while (it.hasNext()) {
			threshold = (Threshold)it.next();
			if (threshold.writeDatabaseRecord(dba)) {
				dbChanged = true;
				++nInserts;
			}
		}
		if (dbChanged) {
			dba.commit();
		}
		Logging.timing("Done updating Thresholds");
		if (nInserts > 0) {
			Logging.info(nInserts + " Thresholds added");
		} else {
			Logging.debug("All Thresholds already in place");
		}
		return dbChanged;
	}
	
	@Override
	public boolean diffEquals(APDiffable diffable) {
		// Any two instances count as equal here regardless of their contents. The actual
		// comparison is left to diff.
		return (this.getClass().equals(diffable.getClass()));
	}
	
	@Override
	public String getID() {
		// A set has no identifier of its own, so null is returned.
		return null;
	}
	
}
