package com.elsadex.ap.toolkit;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.jdom.Element;

public class PropertySet extends TreeSet implements APDiffable
{
	public String activeMethod;
	
	/** Creates a new instance of PropertySet */
	public PropertySet()
	{
	}
	
	public PropertySet(Element el)
	{
		addPropertyRecords(el);
	}
	
	private void addPropertyRecords(Element tree)
	{
		String savedMethod = activeMethod;
		activeMethod = "addPropertyRecords";
		
		List frmlDescRecords = tree.getChildren("FRML_DESC");
		
		Iterator it = frmlDescRecords.iterator();
		while(it.hasNext())
		{
			Element el = (Element)it.next();
			
			String elType = el.getChildTextTrim("STR_TYPE");
			if(elType != null && elType.equals("property"))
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
	* Add a distinct set of properties to the collection
	*/
	public void addNamedProperties(DatabaseAccess dba, Collection propNames)
	{
		String savedMethod = activeMethod;
		activeMethod = "addNamedProperties";
		
		DatabaseRecord dbr = new Property();
		// Again we're using the reused StringBuffer approach.  This is OK so long
		//  as the DatabaseAccess implementation has copied the contents of the
		//  DatabaseRecord before doing anything else with it.
		StringBuffer sb = new StringBuffer("STR_TYPE = 'property' AND STR_NAME = '");
		int sbLen = sb.length();
		
		Iterator it = propNames.iterator();
		while(it.hasNext())
		{
			String aName = (String)it.next();
			
			sb.setLength(sbLen);
			// Quotes in the name are doubled so they stay inside the SQL literal
			sb.append(aName == null ? null : aName.replace("'", "''"));
			sb.append("'");
			
			dbr.setWhereClause(sb.toString());
			
			List frmlDescRecords = dba.getRecordsAsXML(dbr);
			
			if(frmlDescRecords.size() == 1)
			{
				super.add(new Property((Element)frmlDescRecords.get(0)));
			}
			else
			{
				if(frmlDescRecords.size() == 0)
				{
					Logging.warning("No property called " + aName + " in database");
				}
				else
				{
					for(int recno = 0; recno < frmlDescRecords.size(); recno++)
					{
						Property newProp = new Property((Element)frmlDescRecords.get(recno));
						Logging.warning("Duplicate property " + newProp.toString() + ", copy " + recno);
					}
				}
			}
		}
		
		activeMethod = savedMethod;
	}
	
	/**
	 * Add a bunch of properties using an existing APModel as the template
	 */
	public void addNamedProperties(APModel refModel, Collection propNames)
	{
		Iterator iter = propNames.iterator();
		while(iter.hasNext())
		{
			String propName = (String)iter.next();
			
			Property prop = refModel.getPropertySet().getPropertyByName(propName);
			
			if(prop != null)
				add(prop.clone());
		}
	}
	
	public Property getObjectById(String wanted)
	{
        Iterator it = iterator();
        while(it.hasNext())
        {
            Property prop = (Property)it.next();
            
            if(prop.getIndexValue().equals(wanted))
            {
                return prop;
            }
        }
        
        Logging.warning("PropertySet::getObjectById: No property found with ID " + wanted);
        return null;
	}
	
	public Property getPropertyByName(String wanted)
	{
        Iterator it = iterator();
        while(it.hasNext())
        {
            Property prop = (Property)it.next();
            
            if(prop.getName().equals(wanted))
            {
                return prop;
            }
        }
        
        Logging.warning("PropertySet::getPropertyByName: No property found with name " + wanted);
        return null;
	}
    
    public String getID() { return null; }
    public String getName() { return null; }
    
    // Return a list of all property IDs greater than 49999999
    public ArrayList getDynamicIds()
    {
        ArrayList idList = new ArrayList();

        Iterator it = iterator();
        while(it.hasNext())
        {
            Property prop = (Property)it.next();
            
            String idVal = prop.getIndexValue();
            if(Long.parseLong(idVal) > 49999999)
            {
                idList.add(idVal);
            }
        }
        
        return idList;
	}
	
    public void reIndex(IdMapList indexMap)
    {
        Iterator it = iterator();
        while(it.hasNext())
        {
            Property prop = (Property)it.next();
            
            String currentId = prop.getIndexValue();
            if(indexMap.containsKey(currentId))
            {
                IdMapping idMap = (IdMapping)indexMap.get(currentId);
				prop.setIndexValue(idMap.getStatic());
				Logging.debug("Reindexed " + prop.toString()
				 + " from " + currentId);
            }
        }
    }
    
    /**
     * Copy a given list of properties from this set to
     * another set.
     */
    public void copyList(Collection idList, PropertySet destSet)
    {
        Property prop = null;
        Iterator it = idList.iterator();
        while(it.hasNext())
        {
            String propId = (String)it.next();
            
            prop = getObjectById(propId);
            if(prop != null)
            {
                destSet.add(prop.clone());
            }
        }
    }
    
    public void copyNameList(Collection nameList, PropertySet destSet)
    {
        Property prop = null;
        Iterator it = nameList.iterator();
        while(it.hasNext())
        {
            String propName = (String)it.next();
            
            prop = getPropertyByName(propName);
            if(prop != null)
            {
                destSet.add(prop.clone());
            }
        }
    }
	
	public void diff(com.elsadex.ap.diff.APDiffable diffable, DiffModel diffModel)
		{
		PropertySet diffSet = (PropertySet) diffable;
		
		/*
		 * We don't want to break the model, so we work on
		 * clones of both PropertySets.
		 */
		PropertySet primary = (PropertySet) this.clone();
		diffSet = (PropertySet) diffSet.clone();
		
		/*
		 * Compare every object of this set with the objects
		 * of the other set, one object at a time.
		 */
		Iterator myIterator = primary.iterator();
		while (myIterator.hasNext())
			{
			ContentObject contentObj = (ContentObject) myIterator.next();
			
			/*
			 * Look for an object in the other set for which
			 * diffEquals returns true.
			 */
			Iterator compIterator = diffSet.iterator();
			boolean found = false;
			while (compIterator.hasNext() && !found)
				{
				ContentObject contentObjComp = (ContentObject) compIterator.next();
				if (contentObj.diffEquals(contentObjComp))
					{
					/*
					* For every two objects that are diffEquals, we
					* make sure to remove them from each set and
					* diff them.
					* We also set the boolean we use to finish this loop.
					*/
					myIterator.remove();
					compIterator.remove();
					contentObj.diff(contentObjComp, diffModel);
					found = true;
					}
				}
			}
		
		/*
		 * Objects left in this set were added, objects left
		 * in the other set were removed.
		 */
		myIterator = primary.iterator();
		while (myIterator.hasNext())
			{
			ContentObject element = (ContentObject) myIterator.next();
			diffModel.elementAdded(element, this, diffable);
			}
		
		Iterator compIterator = diffSet.iterator();
		while (compIterator.hasNext())
			{
			ContentObject element = (ContentObject) compIterator.next();
			diffModel.elementRemoved(element, this, diffable);
			}
		}

        public void writeFlatXml(org.jdom.output.XMLOutputter outXml, java.io.BufferedWriter outFile)
            throws java.io.IOException
        {
            Iterator it = iterator();
            while(it.hasNext())
            {
                Property prop = (Property)it.next();
                
                prop.writeFlatXml(outXml, outFile);
            }
        }
        
        public boolean writeToDatabase(DatabaseAccess dba)
            throws SQLException
        {
            boolean dbChanged = false;
            
            int nInserts = 0;
            
			String savedMethod = activeMethod;
			activeMethod = "writeToDatabase";
			
            
            Logging.timing("Updating Property records");
            Iterator it = iterator();
            while(it.hasNext())
            {
                Property prop = (Property)it.next();
                
                if(prop.writeDatabaseRecord(dba))
                {
                    dbChanged = true;
                    nInserts++;
                }
            }
            if(dbChanged)
                dba.commit();
            
            Logging.timing("Done updating Property records");
            
            if(nInserts > 0)
                Logging.info(nInserts + " Property records added");
            else
                Logging.info("All Property records already in place");
			
			activeMethod = savedMethod;
			
            return dbChanged;
        }

        public void removeNamedProperties(ArrayList nameCollection) {
            Iterator iter = nameCollection.iterator();
            while(iter.hasNext()) {
                String propertyName = (String)iter.next();
                        Iterator iterator = iterator();
                while(iterator.hasNext()) {
                    Property property = (Property)iterator.next();
                    //Remove the matched property
                    if(property.getName().equals(propertyName)) {
                        iterator.remove();
                    }
                }
            }
    }

    public boolean diffEquals(com.elsadex.ap.diff.APDiffable apDiffable) {
            if (getClass().equals(apDiffable.getClass()))
                    return true;

            return false;
    }

    public void diffKeys(com.elsadex.ap.diff.APDiffable apDiffable, com.elsadex.ap.diff.DiffModel diffModel) {
    }
}
