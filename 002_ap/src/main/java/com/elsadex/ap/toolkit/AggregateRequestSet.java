/*
 * Holds AggregateRequest objects in a raw ArrayList and moves them between XML, other sets and the
 * database. Requests are read from XML, filtered by formula id when copied from another set, and
 * rewritten as flat XML or database records. Copies are made by turning a request into an element
 * with toElement and building a new request from it. Database writes commit once, and only when at
 * least one record reports a change. diff pairs elements between two sets by compareTo and reports
 * any left unpaired as added or removed.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A list of aggregate requests.
 */
public class AggregateRequestSet extends ArrayList implements APDiffable
{
	public AggregateRequestSet()
	{}

	/**
	 * Every matching element is removed both through the iterator and from theRoot, so afterwards
	 * the document no longer holds these request elements.
	 */
	public AggregateRequestSet(Element theRoot)
	{
		List requestElements = theRoot.getChildren(AggregateRequest.TABLE);
		Iterator it = requestElements.iterator();

		while (it.hasNext())
		{
			Element el = (Element)it.next();

			it.remove();
			theRoot.removeContent(el);
			add(new AggregateRequest(el));
		}
		Logging.debug(size() + " Aggregate requests found");
	}

	/**
	 * Only requests whose formula id is in fids are copied from externalSet.
	 */
	public AggregateRequestSet(AggregateRequestSet externalSet,
			Collection fids)
	{
		// Add only the requests matching the provided formula keys
		addRequestRecords(externalSet, fids);
	}


	/**
	 * Remove all the requests involving the given formula
	 */
	public void removeFormula(String id)
	{
		boolean foundOne = false;
		Iterator it = iterator();

		// Removal goes through the iterator so the list can shrink during the loop; a missing
		// formula is only logged at debug level.
		while (it.hasNext())
		{
			AggregateRequest cr = (AggregateRequest)it.next();
			if (id.equals(cr.getFormulaId()))
			{
				it.remove();
				foundOne = true;
			}
		}

		if (foundOne == false)
			Logging.debug("AggregateRequestSet::removeFormula: No requests involving formula "
					+ id);
	}

	/**
	 * Remove all the requests involving the given group
	 */
	public void removeGroup(String id)
	{
		boolean foundOne = false;
		Iterator it = iterator();

		// Same iterator-based removal as removeFormula, keyed on group id.
		while (it.hasNext())
		{
			AggregateRequest cr = (AggregateRequest)it.next();
			if (id.equals(cr.getGroupId()))
			{
				it.remove();
				foundOne = true;
			}
		}

		if (foundOne == false)
			Logging.debug("AggregateRequestSet::removeGroup: No requests involving group "
					+ id);
	}

	/**
	 * Add copies of the external requests for the given set of formulas
	 */

	private void addRequestRecords(AggregateRequestSet externalSet,
			Collection fids)
	{
		// for each formula in the list of those to import,
		Iterator fidIt = fids.iterator();
		// The outer loop runs over formula ids and the inner one over every external request, so a
		// formula id listed twice in fids produces two copies of its requests.
		while (fidIt.hasNext())
		{
			String formID = (String)fidIt.next();
			Iterator propIT = externalSet.iterator();
			while (propIT.hasNext())
			{
				// If this aggregate request is for the formula of interest
				AggregateRequest cr = (AggregateRequest)propIT.next();
				if (cr.getFormulaId().equals(formID))
				{
					// Adds a new request built from the source's element form rather than the
					// source object itself.
					add(new AggregateRequest(cr.toElement(null)));
				}

			}
		}
	}

	public Set getGroupIds()
	{
		// Collecting into a HashSet collapses repeated group ids, e.g. three requests on groups
		// G1, G1 and G2 give {G1, G2}.
		Set ids = new HashSet();
		Iterator it = iterator();
		while (it.hasNext())
		{
			AggregateRequest cr = (AggregateRequest)it.next();
			ids.add(cr.getGroupId());
		}

		return ids;
	}

	/**
	 * Each request applies the index map itself.
	 */
	public void reIndex(IdMapList indexMap)
	{
		Iterator it = iterator();
		while (it.hasNext())
		{
			AggregateRequest cr = (AggregateRequest)it.next();
			cr.reIndex(indexMap);
		}
	}

	public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw)
		throws IOException
	{
		Iterator it = iterator();
		while (it.hasNext())
		{
			AggregateRequest cr = (AggregateRequest)it.next();
			cr.writeFlatXml(xmlOutput, bw);
		}
	}

	public boolean writeToDatabase(DatabaseAccess dba)
	throws SQLException
	{
		boolean dbChanged = false;
		int nInserts = 0;

		Logging.timing("Updating Aggregate Requests");
		Iterator it = iterator();
		// nInserts counts the records whose write returned true; an SQLException from any record
		// propagates before the commit.
		while (it.hasNext())
		{
			AggregateRequest cr = (AggregateRequest)it.next();
			if (cr.writeDatabaseRecord(dba))
			{
				dbChanged = true;
				nInserts++;
			}
		}

		if (dbChanged)
			dba.commit();

		Logging.timing("Done updating Aggregate Requests");
		if (nInserts > 0 )
			Logging.info(nInserts + " Aggregate Requests added");
		else
			Logging.debug("All Aggregate Requests already in place");

		return dbChanged;
	}


	/* (non-Javadoc)
	 * @see com.elsadex.ap.diff.APDiffable#diff(com.elsadex.ap.diff.APDiffable, com.elsadex.ap.diff.DiffModel)
	 */
	public void diff(APDiffable diff, DiffModel diffModel)
	{
		// The checks run on shallow copies of both lists, so pairing and removing matches leaves
		// this set and the argument unchanged.
		AggregateRequestSet diffSet = (AggregateRequestSet) diff;
		ArrayList primary = (ArrayList)clone();
		diffSet = (AggregateRequestSet)diffSet.clone();

		Iterator myIterator = primary.iterator();
		while (myIterator.hasNext())
		{
			// Each element is treated as a ContentObject; only the first element comparing equal
			// is paired and diffed recursively.
			ContentObject contentObj = (ContentObject)myIterator.next();
			Iterator compIterator = diffSet.iterator();
			boolean found = false;
			while (compIterator.hasNext() && !found)
			{
				ContentObject contentObjComp = (ContentObject)compIterator.next();
				if (contentObj.compareTo(contentObjComp) == 0)
				{
	    			myIterator.remove();
	    			compIterator.remove();
					contentObj.diff(contentObjComp, diffModel);
					found = true;
				}
			}
		}

		// Those remaining in one list and not the other represent differences
		myIterator = primary.iterator();
		while (myIterator.hasNext())
		{
			ContentObject element = (ContentObject) myIterator.next();
			diffModel.elementAdded(element, this, diff);
		}

		Iterator compIterator = diffSet.iterator();
		while (compIterator.hasNext())
		{
			ContentObject element = (ContentObject) compIterator.next();
			diffModel.elementRemoved(element, this, diff);
		}
	}

	/* (non-Javadoc)
	 * @see com.elsadex.ap.diff.APDiffable#diffEquals(com.elsadex.ap.diff.APDiffable)
	 */
	public boolean diffEquals(APDiffable diffable)
	{
		return false;
	}


	/* (non-Javadoc)
	 * @see com.elsadex.ap.diff.APDiffable#diffKeys(com.elsadex.ap.diff.APDiffable, com.elsadex.ap.diff.DiffModel)
	 */
	public void diffKeys(APDiffable diffable, DiffModel diffModel)
	{
		return;
	}


	/* (non-Javadoc)
	 * @see com.elsadex.ap.diff.APDiffable#getID()
	 */
	public String getID()
	{
		return "";
	}


	/* (non-Javadoc)
	 * @see com.elsadex.ap.diff.APDiffable#getName()
	 */
	public String getName()
	{
		return "";
	}

	/**
	 * Add the requests of the source set for those formulas that have no
	 * request in this set yet
	 */
	public void addFormulas(AggregateRequestSet sourceSet, HashSet fids)
	{
		// The caller's set is cloned so removing formulas already present here does not alter it,
		// e.g. fids {F1,F2} with an existing F1 request copies only F2's requests.
		fids = (HashSet)fids.clone();
		Iterator it = iterator();
		while (it.hasNext())
		{
			AggregateRequest cr = (AggregateRequest)it.next();
			fids.remove(cr.getFormulaId());
		}

		addRequestRecords(sourceSet, fids);
	}

}
