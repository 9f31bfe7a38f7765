/*
 * Collects the FRML_DESC children typed "relation" from a JDOM element into a list of
 * SubElementRelation objects. The matched children are taken out of the source element, so that
 * element no longer holds them afterward. Callers can then look a relation up by its index value,
 * write each one as flat XML, or store each one in the database with a single commit.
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

/**
 * A set of SubelementRelation objects.
 */
public class SubElementRelationSet extends ArrayList implements APDiffable{
	
	/**
	 * Take the FRML_DESC children of type "relation" out of the root element
	 * and collect them as relations.
	 */
	public SubElementRelationSet(Element rootElement) {		
		List children = rootElement.getChildren("FRML_DESC");
		Iterator iterator = children.iterator();
		while (iterator.hasNext())
		{
			Element child = (Element)iterator.next();
			String type = child.getChildText("STR_TYPE");
			if (type.equals("relation"))
			{
				// Removing through the iterator rather than through the element keeps the live
				// child list from throwing ConcurrentModificationException during the loop.
				iterator.remove();			
				child.detach();
				SubElementRelation subElementRelation = new SubElementRelation(child);
				add(subElementRelation);
			}
		}
		
		
	}
	
	public SubElementRelationSet() {
		super();
	}

	public void diff(APDiffable target, DiffModel diffModel) {
	}

	public boolean diffEquals(APDiffable target) {
		return false;
	}

	public void diffKeys(APDiffable target, DiffModel diffModel) {
	}

	public String getID() {
		return null;
	}

	public String getName() {
		return null;
	}
	
	/**
	 * Write to an XML file.
	 */
    public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException 
    {
    	Iterator it = iterator();
    	while(it.hasNext())
    	{
    		SubElementRelation subElementRelation = (SubElementRelation)it.next();
    		// Relations are written in list order, which is the order the constructor met them in
    		// the source element.
    		subElementRelation.writeFlatXml(xmlOutput, bw);
    	}
    }
	
	public SubElementRelation getRelationByID (String id)
	{
		Logging.debug("Searching for relationship with id:" +id);
		Iterator iterator = iterator();
		while (iterator.hasNext())
		{
			SubElementRelation ser = (SubElementRelation)iterator.next();
			// The first match in list order wins, so with duplicate index values later entries are
			// never returned; null means no match.
			if (ser.getIndexValue().equals(id))
			{
				Logging.debug("Found Relationship:" + ser);
			    return ser;
			}			
		}
		return null;
	}
	
	
	public boolean writeToDatabase (DatabaseAccess dba) throws SQLException
	{
		boolean dbChanged=false;
		int nInserts = 0;
	    
	    Logging.timing("Updating  Sub Element Relations");
	    Iterator it = iterator();
    	while (it.hasNext())
    	{
    		SubElementRelation subElementRelation = (SubElementRelation)it.next();
    		if (subElementRelation.writeDatabaseRecord(dba))
    		{
                dbChanged = true;
                // Only writes that report a change are counted, so nInserts equals the number of
                // records the database accepted.
                nInserts++;
    		}
    	}
    	// The commit runs once after every record is written, and is skipped when no write
    	// reported a change.
    	if (dbChanged) dba.commit();
    		
    	Logging.timing("Done updating Sub Element Relations");
    	if (nInserts > 0)
		{
			Logging.info(nInserts + "  Sub Element Relations added");
		}
		else Logging.debug("All  Sub Element Relations already in place");
        return dbChanged;
	}

}
