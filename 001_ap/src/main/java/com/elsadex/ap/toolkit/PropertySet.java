package com.elsadex.ap.toolkit;

import com.elsadex.ap.application.APModel;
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
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * @intro Specializes TreeSet to process Property records.
 * <p>
 * The principal use of this class is to convert a list of Property XML 
 * Elements or database records into a set of Property objects and to 
 * write them back out as XML or database records.
 */
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PropertySet extends TreeSet implements APDiffable {
	
	public String activeMethod;	// name of the method currently running
	
	public PropertySet() { }
	
	/**
	 * @intro Convenience constructor to create an instance and automatically 
	 * initialize it with Property records.
	 * @param el Element (or Node, really) containing the records
	 */
	public PropertySet(Element el)
	{
		super();
		addPropertyRecords(el);
	} // end of PropertySet constructor(Element)
	
	
	/**
	 * @intro Convenience constructor to create an instance and automatically 
	 * initialize it with Property records.
	 * @param dba DatabaseAccess object
	 */
	public PropertySet(DatabaseAccess dba)
	{
		super();
		addPropertyRecords(dba);
	} // end of PropertySet constructor(DatabaseAccess)
	
	
	/**
	 * @intro Create Property objects from the XML representation of 
	 * index tree Property records.
	 * <p>
	 * Matching elements are removed from the source tree as we go.
	 * @param tree Source Element, structured as an Anyplan flat file or 
	 * database retrieval, which should contain one or more FRML_DESC children.
	 */
	private void addPropertyRecords(Element tree)
	{
		String savedMethod = activeMethod;
		activeMethod = "addPropertyRecords";
		List frmlDescRecords = tree.getChildren(Property.TABLE);
		
		Iterator it = frmlDescRecords.iterator();
		while (it.hasNext())
		{
			Element el = (Element) it.next();
			String elType = el.getChildTextTrim("STR_TYPE");
			if (elType != null && elType.equals("property"))
			{
				it.remove();
				el.detach();
				Property prop = new Property(el);
				super.add(prop);
			}
		}
		activeMethod = savedMethod;
	} // end PropertySet.addPropertyRecords
	
	
	/**
	 * @intro Create Property objects from the XML representation of 
	 * database retrievals.
	 * @param dba DatabaseAccess object
	 */
	private void addPropertyRecords(DatabaseAccess dba)
	{
		DatabaseRecord dbr = new Property();
		dbr.setWhereClause("STR_TYPE = 'property'");
		List frmlDescRecords = dba.getRecordsAsXML(dbr);
		if (frmlDescRecords.isEmpty())
		{
				Logging.warning("Database appears to contain no Property records");
		}
		else
		{
				Iterator it = frmlDescRecords.iterator();
				while (it.hasNext())
				{
					Element el = (Element) it.next();
					super.add(new Property(el));
				}
		} // !frmlDescRecords.isEmpty()
	} // PropertySet.addPropertyRecords()
	
	
	/**
	 * @intro Add to the Property set such records as are named in 
	 * a Property name list and are found in the database.
	 * @param dba database object
	 * @param propNames list of property names
	 */
	public void addNamedProperties(DatabaseAccess dba, Collection propNames)
	{
		String savedMethod = activeMethod;
		activeMethod = "addNamedProperties";
		DatabaseRecord dbr = new Property();
		StringBuffer sb = new StringBuffer("STR_TYPE = 'property' AND STR_NAME = '");
		int sbLen = sb.length();
		Iterator it = propNames.iterator();
		while (it.hasNext())
		{
			String aName = (String) it.next();
			sb.setLength(sbLen);
			sb.append(String.valueOf(aName).replace("'", "''"));
			sb.append("'");
			dbr.setWhereClause(sb.toString());
			List frmlDescRecords = dba.getRecordsAsXML(dbr);
			if (frmlDescRecords.size() == 1)
			{
				super.add(new Property((Element)frmlDescRecords.get(0)));
			}
			else
			{
				if (frmlDescRecords.size() == 0)
				{
					Logging.warning("No property called " 
							+ aName 
							+ " in database");
				} else
				{
					for (int recno = 0; recno < frmlDescRecords.size(); recno++)
					{
						Property newProp = new Property((Element)frmlDescRecords.get(recno));
						Logging.warning("Duplicate property " + newProp.toString() 
								+ ", copy " + recno);
					} // for(...)
				} // has duplicate
			} // n frml_desc records != 1
		} // while(it.hasNext())
		activeMethod = savedMethod;
	} // PropertySet.addNamedProperties()
	
	public void addNamedProperties(APModel refModel, Collection propNames) {
		Iterator iter = propNames.iterator();
		while(iter.hasNext()) {
			String propName = (String)iter.next();
			Property prop = refModel.getPropertySet().getPropertyByName(propName);
			if(prop != null)
				add(prop.clone());
		}
	}
	
	/**
	 * @intro Get the node that has the designated id value.
	 * @param wanted Id value of the sought node
	 * @return node found, or null if none found
	 */
	public Property getObjectById(String wanted)
	{
		Iterator it = iterator();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			if (prop.getIndexValue().equals(wanted))
			{
				return prop;
			}
		}
		Logging.warning("PropertySet::getObjectById: No property found with ID " 
				+ wanted);
		return null;
	} // PropertySet.getObjectById()
	
	
	/**
	 * @intro Get the property that has the designated name.
	 * @param wanted name of the property to find
	 * @return Property whose name is the 'wanted' string, or null if not found 
	 */
	public Property getPropertyByName(String wanted)
	{
		Iterator it = iterator();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			if (prop.getName().equals(wanted))
			{
				return prop;
			}
		}
		Logging.warning("PropertySet::getPropertyByName: No property found with name " 
				+ wanted);
		return null;
	} // PropertySet.getPropertyByName()
	
	
	/**
	 * @intro Find all the objects in the collection whose index id refer to 
	 * objects that were created in the current editing session.
	 * <p>
	 * The criterion for this is whether the id is numerically > 49999999.
	 * @return ArrayList of property ids
	 */
	public ArrayList getDynamicIds()
	{
		ArrayList idList = new ArrayList();
		Iterator it = iterator();
		while (it.hasNext())
		{
			Property prop = (Property) it.next();
			String idVal = prop.getIndexValue();
			if (Long.parseLong(idVal) > 49999999)
				idList.add(idVal);
		} // while (has more)
		
		return idList;
	} // PropertySet.getDynamicIds()
	
	
	/**
	 * @intro Replace id values (normally dynamic ones) with ids that match 
	 * those in an auxiliary mapping collection.
	 * @param indexMap Collection of index values and index objects that map 
	 * an old id to a final Anyplan database id
	 */
	public void reIndex(IdMapList indexMap)
	{
		Iterator it = iterator();
		while (it.hasNext())
		{
			Property	prop = (Property) it.next();
			String		currentId = prop.getIndexValue();
			if (indexMap.containsKey(currentId))
			{
				IdMapping	idMap = (IdMapping) indexMap.get(currentId);
				prop.setIndexValue(idMap.getStatic());
				Logging.debug("Reindexed " + prop.toString() + " from " + currentId);
			} // if found in index map
		} // while (has more)
	} // PropertySet.reIndex()
	
	
	
	/**
	 * @intro Copy objects from a caller-provided list, matching by index value.
	 * 
	 * @param idList a List (any type, as long as class instances are strings) of ids 
	 * @param destSet a PropertySet of the object(s) that matched the ID list 
	 */
	public void copyList(Collection idList, PropertySet destSet)
	{
		Property	prop = null;
		Iterator iter = idList.iterator();
		
		while(iter.hasNext())
		{
			String propId = (String)iter.next();
			prop = getObjectById(propId);
			if (prop != null)
			{
				destSet.add(prop.clone());
			}
		}
	} // PropertySet.copyList()
	
	
	/**
	 * @intro Copy objects from a caller-provided list, matching by name.
	 * @param nameList a List (any type, as long as class instances are strings) of names 
	 * @param destSet tree set to hold the object(s) that matched the name list
	 */
	public void copyNameList(Collection nameList, PropertySet destSet)
	{
		Property	prop = null;
		Iterator iter = nameList.iterator();
		while(iter.hasNext())
		{
			String propName = (String)iter.next();
			prop = getPropertyByName(propName);
			if (prop != null)
			{
				destSet.add(prop.clone());
			}
		}
	} // PropertySet.copyNameList()
	
	
	
	/**
	 * @intro Prepare a list of differences objects that represent 
	 * essential differences between nodes with like ids.
	 * @param diffable
	 * @param diffModel
	 */
	public void diff(APDiffable diffable, DiffModel diffModel) {
		PropertySet diffSet = (PropertySet)diffable;
		PropertySet primary = (PropertySet)clone();
		diffSet = (PropertySet)diffSet.clone();
		Iterator myIterator = primary.iterator();
		while(myIterator.hasNext()) {
			ContentObject contentObj = (ContentObject)myIterator.next();
			Iterator compIterator = diffSet.iterator();
			while(compIterator.hasNext() && contentObj != null) {
				ContentObject contentObjComp = (ContentObject)compIterator.next();
				if(contentObj.diffEquals(contentObjComp)) {
					myIterator.remove();
					compIterator.remove();
					/* now diff the two objects */
					contentObj.diff(contentObjComp, diffModel);
					contentObj = null;
				}
			}
		}
		
		/* first put the leftovers in my set into list of added items */
		myIterator = primary.iterator();
		while(myIterator.hasNext()) {
			ContentObject element = (ContentObject)myIterator.next();
			diffModel.elementAdded(element,this,diffable);
		}
		
		/* now put leftovers from compSet into list of removed items */
		Iterator compIterator = diffSet.iterator();
		while(compIterator.hasNext()) {
			ContentObject element = (ContentObject)compIterator.next();
			diffModel.elementRemoved(element,this,diffable);
		}
		
	}
	
	/**
	 * @intro Write this set flat into a file in Anyplan XML format.
	 * @param outXml XML formatter
	 * @param outFile writeable file
	 * @throws IOException
	 */
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
	throws IOException
	{
		Iterator it = iterator();
		while (it.hasNext())
		{
			Property prop = (Property) it.next();
			prop.writeFlatXml(outXml, outFile);
		}
	} // end of PropertySet.writeFlatXml()
	
	/**
	 * @intro Insert modification records for all Property contained in the tree.
	 * @param dba a database object
	 * @return true if we actually changed anything
	 * @throws SQLException
	 */
	public boolean writeToDatabase(DatabaseAccess dba) throws SQLException
	{
		boolean dbChanged = false;
		int nInserts = 0;
		
		String savedMethod = activeMethod;
		activeMethod = "writeToDatabase";
		
		Logging.timing("Updating Property records");
		
		Iterator it = iterator();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			if (prop.writeDatabaseRecord(dba))
			{
				dbChanged = true;
				nInserts++;
			}
		}
		
		// commit only if something changed
		if (dbChanged)
			dba.commit();
		
		Logging.timing("Done updating Property records");
		if (nInserts > 0)
			Logging.info(nInserts + " Property records added");
		else
			Logging.info( "All Property records already in place");
		
		activeMethod = savedMethod;
		return dbChanged;
	} // PropertySet.writeToDatabase()

	/**
	 * @intro Remove all properties whose names are in the given collection.
	 * @param nameCollection names of the properties to remove
	 */
	public void removeNamedProperties(ArrayList nameCollection) {
		Iterator iter = nameCollection.iterator();
		while(iter.hasNext()) {
			String propertyName = (String)iter.next();
			Iterator iterator = iterator();
			while(iterator.hasNext()) {
				Property property = (Property)iterator.next();
				if(property.getName().equals(propertyName)) {
					iterator.remove();
				}
			}
		}
	}

	public boolean diffEquals(APDiffable diffable) {
		return getClass().equals(diffable.getClass());
	}

	public void diffKeys(APDiffable diffable, DiffModel diffModel) {

	}

	public String getID() {
		return null;
	}
}
