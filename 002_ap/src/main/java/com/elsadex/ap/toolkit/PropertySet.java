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

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Collection of Property model objects.
 * 
 */
public class PropertySet extends TreeSet implements APDiffable
{

	/**
	 * This captures the current method name in use by the client methods
	 */
	public String activeMethod;

	public PropertySet()
	{
		super();
	}

	/**
	 * Instantiates from existing model
	 */
	public PropertySet(Element el)
	{
		super();
		addPropertyRecords(el);
	}

	/**
	 * Extracts Property elements from the entire model and adds them to this
	 * set
	 */
	private void addPropertyRecords(Element tree)
	{
		String savedMethod = activeMethod;
		activeMethod = "addPropertyRecords";
		List frmlDescRecords = tree.getChildren("FRML_DESC");
		Iterator it = frmlDescRecords.iterator();
		Element el;
		String elType;
		while (it.hasNext())
		{
			el = (Element)it.next();
			elType = el.getChildTextTrim("STR_TYPE");
			if (elType != null && elType.equals("property"))
			{
				it.remove();
				el.detach();
				Property prop = new Property(el);
				super.add(prop);
			}
		}
		activeMethod = savedMethod;
	}

	/**
	 * Queries the database for properties with names from a list and adds them
	 * to the set
	 * 
	 * @param dba The database containing the properties
	 * @param propNames The names of the properties to be added to the set
	 */
	public void addNamedProperties(DatabaseAccess dba, Collection propNames)
	{
		String savedMethod = activeMethod;
		activeMethod = "addNamedProperties";
		DatabaseRecord dbr = new Property();
		StringBuffer sb =
			new StringBuffer("STR_TYPE = 'property' AND STR_NAME = '");
		int sbLen = sb.length();
		Iterator it = propNames.iterator();
		while (it.hasNext())
		{
			String aName = (String)it.next();
			sb.setLength(sbLen);
			sb.append(aName == null ? null : aName.replace("'", "''"));
			sb.append("'");
			dbr.setWhereClause(sb.toString());
			List frmlDescRecords = dba.getRecordsAsXML(dbr);
			if (frmlDescRecords.size() == 1)
				super.add(new Property((Element)frmlDescRecords.get(0)));
			else if (frmlDescRecords.size() == 0)
			{
				Logging.warning("No property called " + aName
					+ " in database");
			}
			else
				for (int recno = 0; recno < frmlDescRecords.size(); recno++)
				{
					Property newProp =
						new Property((Element)frmlDescRecords.get(recno));
					Logging.warning("Duplicate property " + newProp.toString()
						+ ", copy " + recno);
				}
		}
		activeMethod = savedMethod;
	}

	public void addNamedProperties(APModel refModel, Collection propNames)
	{
		Iterator iter = propNames.iterator();
		while (iter.hasNext())
		{
			String propName = (String)iter.next();
			Property prop = refModel.getPropertySet().getPropertyByName(propName);
			if(prop != null)
				add(prop.clone());
		}
	}

	/**
	 * Gives the property with the matching id
	 * 
	 * @param wanted
	 * @return
	 */
	public Property getObjectById(String wanted)
	{
		Iterator it = this.iterator();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			if (prop.getIndexValue().equals(wanted))
				return prop;
		}
		Logging.warning(
			"PropertySet::getObjectById: No property found with ID "
				+ wanted);
		return null;
	}

	/**
	 * Gives the property with the given name or null if no match is found
	 * 
	 * @param wanted
	 * @return
	 */
	public Property getPropertyByName(String wanted)
	{
		Iterator it = this.iterator();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			if (prop.getName().equals(wanted))
				return prop;
		}
		Logging.warning(
			"PropertySet::getPropertyByName: No property found with name "
				+ wanted);
		return null;
	}

	/**
	 * Builds a list of ids that are at or above the "dynamic" floor of 50000000
	 */
	public ArrayList getDynamicIds()
	{
		ArrayList idList = new ArrayList();
		Iterator it = this.iterator();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			String idVal = prop.getIndexValue();
			if (Long.parseLong(idVal) > 49999999L)
				idList.add(idVal);
		}
		return idList;
	}

	/**
	 * @param indexMap IdMapList with dynamic id's and the corresponding static
	 *            replacements
	 */
	public void reIndex(IdMapList indexMap)
	{
		Iterator it = this.iterator();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			String currentId = prop.getIndexValue();
			if (indexMap.containsKey(currentId))
			{
				IdMapping idMap = (IdMapping)indexMap.get(currentId);
				prop.setIndexValue(idMap.getStatic());
				Logging.debug(
					"Reindexed " + prop.toString() + " from " + currentId);
			}
		}
	}

	/**
	 * Copies value objects from this set to a destination by ID
	 * 
	 * @param idList Collection of Property id values from this set
	 * @param destSet PropertySet in which to place copies of the corresponding
	 *            Property objects
	 */
	public void copyList(Collection idList, PropertySet destSet)
	{
		Iterator it = idList.iterator();
		String propId;
		Property prop = null;
		while (it.hasNext())
		{
			propId = (String)it.next();
			prop = getObjectById(propId);
			if (prop != null)
				destSet.add(prop.clone());
		}
	}

	/**
	 * Copies value objects from this set to a destination (by name)
	 * 
	 * @param nameList Collection of Property names from this set
	 * @param destSet PropertySet in which to place copies of the corresponding
	 *            Property objects
	 */
	public void copyNameList(Collection nameList, PropertySet destSet)
	{
		Iterator it = nameList.iterator();
		String propName;
		Property prop = null;
		while (it.hasNext())
		{
			propName = (String)it.next();
			prop = getPropertyByName(propName);
			if (prop != null)
				destSet.add(prop.clone());
		}
	}

	/**
	 * Compares this PropertySet with another and adds the differences to the
	 * supplied model
	 * 
	 * @param diffable PropertySet to compare with
	 * @param diffModel Model receiving the differences
	 */
	public void diff(APDiffable diffable, DiffModel diffModel){
		PropertySet diffSet = (PropertySet)diffable;
		PropertySet primary = (PropertySet)this.clone();
		diffSet = (PropertySet) diffSet.clone();
		ContentObject element;
		Iterator myIterator = primary.iterator();
		while(myIterator.hasNext()){
			element = (ContentObject)myIterator.next();
			
			Iterator compIterator = diffSet.iterator();
			boolean found = false;
			while(compIterator.hasNext() && !found){
				ContentObject contentObjComp = (ContentObject)compIterator.next();
				if(element.diffEquals(contentObjComp)){
					/* remove from the list */
					myIterator.remove();
					/* this needs to happen so we check to see if there were field changes */
					element.diff(contentObjComp, diffModel);
					compIterator.remove();
					found = true;
				}
			}
		}
		
		/* any elements left over are the ones that are added
		 * and we do not need to worry about any changes, they
		 * will obviously be different.
		 */
		myIterator = primary.iterator();
		while(myIterator.hasNext()){
			element = (ContentObject)myIterator.next();
			diffModel.elementAdded(element, this, diffable);
		}
		
		/* anything left in the comparison set is reported as removed */
		Iterator compIterator = diffSet.iterator();
		while(compIterator.hasNext()){
			element = (ContentObject)compIterator.next();
			diffModel.elementRemoved(element, this, diffable);
		}		
	}

	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
		throws IOException
	{
		Iterator it = this.iterator();
		while (it.hasNext())
			((Property)it.next()).writeFlatXml(outXml, outFile);
	}

	/**
	 * Updates the property data in the database, committing once if anything
	 * changed.
	 * 
	 * @param dba Database access object
	 * @return True if any properties were added or updated
	 * @throws SQLException
	 */
	public boolean writeToDatabase(DatabaseAccess dba) throws SQLException
	{
		boolean dbChanged = false;
		int nInserts = 0;
		String savedMethod = activeMethod;
		activeMethod = "writeToDatabase";
		Logging.timing("Updating Property records");
		Iterator it = this.iterator();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			if ( prop.writeDatabaseRecord(dba) )
			{
				dbChanged = true;
				nInserts++;
			}
		}
		if (dbChanged)
			dba.commit();
		Logging.timing("Done updating Property records");
		if(nInserts > 0)
			Logging.info(nInserts + " Property records added");
		else
			Logging.info("All Property records already in place");
		activeMethod = savedMethod;
		return dbChanged;
	}

	public boolean diffEquals(APDiffable diffable){
		//as a set, two property sets are equal if they are the same class.
		if(this.getClass().equals(diffable.getClass()))
			return true;
		
		return false;
	}

	public void diffKeys(APDiffable diffable, DiffModel diffModel){
		/*
		 * do nothing
		 */
	}

	public void removeNamedProperties(ArrayList nameCollection) {
		Iterator iter = nameCollection.iterator();
		while(iter.hasNext()) {
			String propertyName = (String)iter.next();
			Iterator iterator = this.iterator();
			while(iterator.hasNext()) {
				Property property = (Property)iterator.next();
				if(property.getName().equals(propertyName))
					iterator.remove();
			}
		}
	}
	
	public String getID() {
		return null;
	}

	public String getName() {
		return null;
	}


}
