/*
 * Collects the FRML_DESC rows whose STR_TYPE is relation as SubElementRelation objects, taking
 * them out of the source element as it goes. The list can then be written out as flat XML,
 * searched by IDX_IND value, or pushed to the database. There each row is inserted only if absent,
 * and one commit covers the batch.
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
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class SubElementRelationSet extends ArrayList implements APDiffable
{
	
	public SubElementRelationSet()
	{
		super();
	}
	
	
	
	public SubElementRelationSet(Element rootElement)
	{
		super();
		List children = rootElement.getChildren("FRML_DESC");
		for (Iterator iterator = children.iterator(); iterator.hasNext();)
		{
			Element child = (Element) iterator.next();
			String type = child.getChildText("STR_TYPE");
			// only add the Sub Element relationships to this
			if(type.equals("relation"))
			{
				// getChildren returns JDOM's live child list, so removing through the iterator
				// takes the row out of rootElement itself. Whatever reads the root afterwards sees
				// only the other FRML_DESC rows.
				iterator.remove();
				child.detach();
				SubElementRelation subElementRelation = new SubElementRelation(child);
				add(subElementRelation);
			}
		}
	}
	
	
	public void diff(APDiffable diffable, DiffModel diffModel)
	{

	}

	public boolean diffEquals(APDiffable diffable)
	{
		return false;
	}

	public void diffKeys(APDiffable diffable, DiffModel diffModel)
	{
	}

	public String getID()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}
	
	public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException
	{
		Iterator it = iterator();
		while (it.hasNext())
		{
			SubElementRelation subElementRelation = (SubElementRelation) it.next();
			subElementRelation.writeFlatXml(xmlOutput,bw);
		}
	}
	
	/**
	 * Linear search that returns the first relation whose IDX_IND text equals id, or null. A
	 * relation with no index value compares as an empty string.
	 */
	public SubElementRelation getRelationByID(String id)
	{
		Logging.debug("Searching for relationship with id:"+id);
		for (Iterator iterator = iterator(); iterator.hasNext();)
		{
			SubElementRelation ser = (SubElementRelation) iterator.next();
			if(ser.getIndexValue().equals(id))
			{
				Logging.debug("Found Relationship:"+ser);
				return ser;
			}
		}
		return null;
	}

	public boolean writeToDatabase(DatabaseAccess dba) throws SQLException
	{
		boolean dbChanged = false;
		int nInserts = 0;
		Logging.timing("Updating  Sub Element Relations");
		for (Iterator it = iterator(); it.hasNext();)
		{
			SubElementRelation threshold = (SubElementRelation) it.next();
			if(threshold.writeDatabaseRecord(dba))
			{
				dbChanged = true;
				nInserts++;
			}
		}
		// The commit happens only when at least one insert was made, so a run where every row
		// already exists commits nothing.
		if(dbChanged)
		{
			 dba.commit();
		}
		Logging.timing("Done updating Sub Element Relations");
		if(nInserts > 0)
		{
			Logging.info(nInserts + "  Sub Element Relations added");
		}
		else
		{
			Logging.debug("All  Sub Element Relations already in place");
		}
		return dbChanged;
	}
	
}
