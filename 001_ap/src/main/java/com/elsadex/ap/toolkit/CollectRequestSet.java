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
 * An instance of this class is a collection of CollectRequest instances.
 * <P>
 * The set may be filled from the TSK_DESC elements of an XML tree, from the TSK_DESC
 * records of the database, or from another set, for a given collection of formula ids.
 * <P>
 * Individual collect requests can be removed from the set by formula or group id.
 */
public class CollectRequestSet extends ArrayList
				implements APDiffable
{
	private DatabaseAccess dba;
	private CollectRequestSet localSet;


	public CollectRequestSet()
	{
	}

	public CollectRequestSet(DatabaseAccess dba, Collection fids)
	{
		this.dba = dba;
		addRequestRecords (dba, fids);
	}

	public CollectRequestSet(CollectRequestSet localSet, Collection fids)
	{
		this.localSet = localSet;
		addRequestRecords (localSet, fids);
	}

	public CollectRequestSet(Element theRoot)
	{
		// Iterate through the TSK_DESC children
        List requestElements = theRoot.getChildren ("TSK_DESC");
        for (Iterator it = requestElements.iterator(); it.hasNext(); )
        {
			Element el = (Element) it.next();
			if (el.getChildTextTrim("STR_TSK_TYPE").equals("collection"))
			{
				// This is a collect request.
				// Remove it from the root and keep it in this set.
				it.remove();
				theRoot.removeContent(el);
				add (new CollectRequest(el));
			}
		}

		Logging.debug (size() + " collect requests found");
	}
	
	/**
	  * Remove the requests with a matching formula id.
	  */
	public void removeFormula (String id)
	{
		boolean foundOne = false;
		for (Iterator it = iterator(); it.hasNext(); )
		{
			CollectRequest cr = (CollectRequest) it.next();
			if (id.equals(cr.getFormulaId()))
			{
				it.remove();
				foundOne = true;
			}
		}	
		if (!foundOne)
		{
			Logging.debug ("CollectRequestSet::removeFormula: No requests involving formula "
						   + id);
		}
	}

	/**
	  * Remove the requests with a matching group id.
	  */
	public void removeGroup (String id)
	{
		boolean foundOne = false;
		for (Iterator it = iterator(); it.hasNext(); )
		{
			CollectRequest cr = (CollectRequest) it.next();
			if (id.equals(cr.getGroupId()))
			{
				it.remove();
				foundOne = true;
			}
		}
		if (!foundOne)
		{
			Logging.debug ("CollectRequestSet::removeGroup: No requests involving group "
						   + id);
		}
	}

	private void addRequestRecords (DatabaseAccess dba, Collection fids)
	{
		DatabaseRecord dbr = new CollectRequest();
		dbr.setWildcard (true);
		StringBuffer sb =  new StringBuffer ("STR_TSK_TYPE='collection' AND IDX_FORMULA = ");
		int sbLen = sb.length();

		// get the request data for each formula id.
		for (Iterator fidIt = fids.iterator(); fidIt.hasNext(); )
		{
			sb.setLength(sbLen);
			sb.append(Long.parseLong((String) fidIt.next()));
			dbr.setWhereClause(sb.toString());
			List dbRecords = dba.getRecordsAsXML(dbr);
			for (Iterator it = dbRecords.iterator(); it.hasNext(); )
			{
				CollectRequest cr = new CollectRequest((Element) it.next());
				add (cr);
			}
		}
		Logging.debug (size() + " collect requests found");
	}

	private void addRequestRecords (CollectRequestSet localSet, Collection fids)
	{
		// Iterate Formula ids, get and add matching requests
		Iterator fidIt = fids.iterator();
		while (fidIt.hasNext())
		{
			String formID = (String) fidIt.next();
			// Iterate requests of the local set
			Iterator propIT = localSet.iterator();
			while (propIT.hasNext())
			{
				CollectRequest cr = (CollectRequest) propIT.next();
				if (cr.getFormulaId().equals (formID))
				{
					add (new CollectRequest(cr.toElement(null)));
				}
			}
		}
	}



	// Returns the group ids of all requests in the set
	public Set getGroupIds()
	{
		Set ids = new HashSet();
		for (Iterator it = iterator(); it.hasNext(); )
		{
			CollectRequest cr = (CollectRequest) it.next();
			ids.add (cr.getGroupId());
		}
		return ids;
	}

	/**
	  * Re-Index the IDs stored in these requests.
	  * @param indexMap The IdMapList containing the ID mappings.
	  */
	 public void reIndex (IdMapList indexMap)
	 {
		 for (Iterator it = iterator(); it.hasNext(); )
		 {
			 CollectRequest cr = (CollectRequest) it.next();
			 cr.reIndex(indexMap);
		 }
	 }


	/**
	 * Write the collect requests in the set to an XML output stream.
	 * @param xmlOutput The <CODE>XMLOutputter</CODE> which will write the
	 *		contents of this set.
	 * @param bw The <CODE>BufferedWriter</CODE> that is destination for the data.
	 */
	public void writeXml (XMLOutputter xmlOutput, BufferedWriter bw)
		throws IOException
	{
		Logging.debug ("Writing " + size() + " collect requests to xml");

		for (Iterator it = iterator(); it.hasNext(); )
		{
			// requests in this set
			CollectRequest cr = (CollectRequest) it.next();
			cr.writeFlatXml (xmlOutput, bw);
		}
	}

	/**
	 * Write the collect requests in the set to the database
	 * @param dba The DatabaseAccess used for database IO.
	 * @return <CODE>true</CODE> if a change was made to the database,
	 *		<CODE>false</CODE> if no changes were made.
	 */
	public boolean writeToDatabase (DatabaseAccess dba)
		throws SQLException
	{
		boolean dbChanged = false;
		int nInserts = 0;

		Logging.timing ("Updating Collect Requests");

		// Process all request in the set
		for (Iterator it = iterator(); it.hasNext(); )
		{
			CollectRequest cr = (CollectRequest) it.next();
			if (cr.writeDatabaseRecord(dba))
			{
				dbChanged = true;
				nInserts++;
			}
		}

		if (dbChanged)
			dba.commit();

		Logging.timing ("Done updating Collect Requests");
		if (nInserts > 0)
			Logging.info (nInserts + " Collect Requests added");
		else
			Logging.debug ("All Collect Requests already in place");

		return dbChanged;
	}

	public void diff (APDiffable diff, DiffModel diffModel)
	{
		CollectRequestSet diffSet = (CollectRequestSet)diff;

		// Create copies of both request lists
		ArrayList primary = (ArrayList) clone();
		// Make local copy.  Do not modify the original.
		diffSet = (CollectRequestSet) diffSet.clone();

		// Iterate this side
		for (Iterator myIterator = primary.iterator(); myIterator.hasNext(); )
		{
			ContentObject contentObj = (ContentObject) myIterator.next();
			// Iterate comparison member's side
			for (Iterator compIterator = diffSet.iterator();
						compIterator.hasNext() && contentObj != null; )
			{
				ContentObject contentObjComp = (ContentObject) compIterator.next();
				// We have a match!
				if (contentObj.diffEquals (contentObjComp))
				{
					// Remove matching record from both sets.
					myIterator.remove();
					compIterator.remove();
					contentObj.diff (contentObjComp, diffModel);
					// Terminate inner loop since we found our match
					contentObj = null;
				}
			}
		}

		// Report unmatched requests of this set
		for (Iterator myIterator = primary.iterator(); myIterator.hasNext(); )
		{
			ContentObject element = (ContentObject) myIterator.next();
			diffModel.elementAdded (element, this, diff);
		}

		// Report unmatched requests of the comparison set
		for (Iterator compIterator = diffSet.iterator(); compIterator.hasNext(); )
		{
			ContentObject element = (ContentObject) compIterator.next();
			diffModel.elementRemoved (element, this, diff);
		}
	}

	public void diffKeys (APDiffable diffable, DiffModel diffModel)
	{
	}

	public boolean diffEquals (APDiffable diffable)
	{
		return false;
	}

	public String getID()
	{
		return null;
	}

	/**
	 * Write the collect request file.
	 * @param fTree  The current Formula Tree.
	 * @param gTree  The current Group Tree.
	 * @param bw     The destination writer.
	 * @throws IOException if a formula or group id is not found, or a write fails.
	 */
	public void writeResmgrFile(FormulaTree fTree, SubElementTree gTree, BufferedWriter bw)
		throws IOException
	{
		StringBuffer sb = new StringBuffer();

		// Add all request elements
		for (Iterator it = iterator(); it.hasNext(); )
		{
			CollectRequest cr = (CollectRequest) it.next();
			Formula frm = (Formula) fTree.getObjectById(cr.getFormulaId());
			if (frm == null)
				throw new IOException ("Formula ID " + cr.getFormulaId() + " not found.");

			sb.setLength(0);
			sb.append ("~");
			sb.append (frm.getProvisoPath());
			sb.append ("~");
			sb.append (frm.getName());
			sb.append ("|_|");

			SubElementRule rule = (SubElementRule) gTree.getObjectById(cr.getGroupId());
			if (rule == null)
				throw new IOException ("Group ID " + cr.getGroupId() + " not found.");

			if (rule.getType().equals("generated"))
			{
				Logging.warning ("Collect request  for formula " + cr.getFormulaId() +
					" on generated group " + cr.getGroupId());
			}
			sb.append ("~");
			sb.append (rule.getProvisoPath());
			sb.append ("|_|alias_group|_|active|_|");
			sb.append ("always|_|");
			sb.append (cr.getPeriod());
			sb.append ("|_||_|on|_|");

			bw.write (sb.toString());
			bw.newLine();
		}
		bw.flush();
	}

	public void addFormulas (HashSet fids)
	{
		fids = (HashSet) fids.clone();
		for (Iterator iterator = iterator(); iterator.hasNext(); )
		{
			CollectRequest cr = (CollectRequest) iterator.next();
			fids.remove (cr.getFormulaId());
		}
		if (dba != null)
		{
			// We still need the ids, but only the one's we don't already have
			addRequestRecords (dba, fids);
		}
		else if(localSet != null)
		{
			// We still need the ids, but only the one's we don't already have
			addRequestRecords (localSet, fids);
		}
		else
			Logging.warning ("No External data source to retrieve requests from:");
	}
}
