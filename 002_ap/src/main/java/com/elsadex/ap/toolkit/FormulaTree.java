package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class FormulaTree extends ContentTree
{
    List mibs;
    
/*
	Constructs a tree from an XML element. This method builds some lists and sets the root of the tree. 
	The 'findEntryByName()' method is called to see if this XML document really is a FormulaTree.
	
	@param Element The XML element that wraps the Formula Tree
*/
    public FormulaTree(Element xmlEl)
    {
    	super(new FormulaGroup("1"));
    	Element el = findEntryByName("FRML_GRP_DESC", "||ROOTROOT||", xmlEl);
        if (el != null)
       {
			el.detach();
            mibs = xmlEl.getChildren("FRML_MIB");
			addFrmlGroupLinks((FormulaGroup)root, xmlEl);
		}
    }

/*	
	Constructs an empty tree with the root set.
*/
    public FormulaTree()
	{
	    super(new FormulaGroup("1"));
	}
	
/*
	Returns the formula identifiers stored in the tree.					
	
	@return ArrayList The list of formulae IDs.
*/
    public ArrayList getCurrentFormulaIds()
	{
		ArrayList idList = new ArrayList();
		Iterator it = objectIterator();
		while (it.hasNext()) {
			ContentObject cObj = (ContentObject)it.next();
			idList.add(cObj.getIndexValue());
		}
		return idList;
    }
    
/*
	Returns the formula for a given ID.
	
	@param String defining idx_ind of wanted formula.
	
	@return Formula with this ID.
*/
    public Formula getFormula(String id)
    {
   	return (Formula)getObjectById(id);
    }

	public Set getFormulasById(Collection ids)
	{
		Set frmls = new HashSet();
		Iterator it = ids.iterator();
    	while (it.hasNext()) {
			String id = (String) it.next();
    		ContentObject obj = (ContentObject)getObjectById(id);
    		if (obj == null)
			{
	    		Logging.warning("No formula found with ID " + id);
	    		continue;
    		}
    		frmls.add(obj);
		}
		return frmls;
	}

/*
	Finds and returns a list of the set of FRML_PROPERTY identifiers for those formulas in the given Formula set that are a type of CME.

	@param Collection Formulas whose properties are needed.
			 
	@return Collection Property IDs for all formulas of CME type in input list.
*/
	public Collection getPropertyIds(Collection frmls)
	{
		ArrayList propList = new ArrayList();
    	Iterator it = frmls.iterator();
    	while (it.hasNext()) {
    		Formula frm = (Formula)it.next();
	    	if (frm.isCme()) {
				propList.addAll(frm.getPropertyIds());
			}
		}
	    
	    return propList;	    
	}
	
	public Set getPropertyNames()
	{
		HashSet propList = new HashSet();
		Iterator it = objectIterator();
    	while (it.hasNext()) {
    		Formula frm = (Formula)it.next();
	    	if (frm.isDiscovery()) {
				propList.addAll(frm.getPropertyNames());
			}
		}
	    
	    return propList;	    
	}

/*
	Expands the mappings of the given formulas so that all formulas used in the mappings are included in the returned list.
	<p>
	Generic formulas contribute their specific formulas (expanded in turn), CME formulas their generic and input formulas,
	and SNMP formulas their generic formula.
	
	@param Collection Formulas whose mappings are expanded.
	
	@return Set Expanded Mappings.
*/
	public Set expandMappings(Collection frmls)
	{
		Set expandedList = new HashSet();
		Iterator it = frmls.iterator();
		while (it.hasNext())
		{
			Formula frm = (Formula)it.next();
			if (frm.isGeneric())
			{
				Collection specifics = frm.getSpecificFormulaIds();
				expandedList.addAll(specifics);
				Collection inputsToGenerics = getFormulasById(specifics);
				specifics = expandMappings(inputsToGenerics);
				expandedList.addAll(specifics);
			}
			else if (frm.isCme())
			{
				String genericId = frm.getGenericId();
				expandedList.add(genericId);
				Collection specifics = frm.getInputFormulae();
				expandedList.addAll(specifics);
			}
			else if (frm.isSnmp())
			{
				String genericId = frm.getGenericId();
				expandedList.add(genericId);
			}
		}
		return expandedList;
	}


/*
	Finds the names of all MIBs referred to by the SNMP formulas in the tree.
	
	@return Set The MIB names.
*/
	public Set getMibs()
	{
		HashSet allMibs = new HashSet();
		Iterator it = objectIterator();
		while (it.hasNext())
		{
			Formula frm = (Formula)it.next();
			if (frm.isSnmp())
			{
				Collection mibRecs = frm.getMibs();
				Iterator iter = mibRecs.iterator();
				while (iter.hasNext())
				{
					FrmlMibRecord aMibRec = (FrmlMibRecord)iter.next();
					allMibs.add(aMibRec.getName());
				}
			}
		}
		Logging.info("FormulaTree::getMibs: total MIBs is " + allMibs.size());
		return allMibs;
	}

/*
	Has every generic formula in this tree gather its mapping details.
	
	@param ContentTree  Leaf tree.
	
	@param ContentTree  Group tree.
*/
	public void findGenericMappings(ContentTree rTree, ContentTree gTree)
	{
		int nGenerics = 0;
		Iterator it = objectIterator();
		while (it.hasNext())
		{
			Formula frm = (Formula)it.next();
			if (frm.isGeneric())
			{
				nGenerics++;
				frm.getDetails(this, rTree, gTree);
			}
		}
	
		Logging.info("Total number of generics is " + nGenerics);
	}
	
/*
	Creates the tree of formulas from the formula groups and links them up. This method gets called recursively via a call inside itself.
	
	@param FormulaGroup The group whose members and child groups are added.
			
	@param Element The XML wrapper element.
*/
	private void addFrmlGroupLinks(FormulaGroup fgp, Element someXml)
	{
		List kids = findMembersOfGroup("FRML_GRP_MEMBER", fgp.getIndexValue(), someXml);
		Iterator it = kids.iterator();
		while (it.hasNext())
		{
			Element el = (Element)(it.next());
			el.detach();
			String elId = el.getAttributeValue("IDX_FORMULA");
			if (elId == null)
				elId = el.getChildTextTrim("IDX_FORMULA");

			el = findByIdxInd("FRML_DESC", elId, someXml);
			if (el == null)
			{
				Logging.warning("Formula " + elId + " not found in group " + fgp.getIndexValue() + ". FRML_GRP_MEMBER record discarded.");
				continue;
			}
			el.detach();
		 
			createFormulaFromElement(el, fgp);
		}
		
		kids = findPathsFrom("FRML_GRP_PATH", fgp.getIndexValue(), someXml);
		it = kids.iterator();
		while (it.hasNext())
		{
			Element el = (Element)(it.next());
			el.detach();
			String elId = el.getAttributeValue("IDX_GROUP_CHILD");
			if (elId == null)
				elId = el.getChildTextTrim("IDX_GROUP_CHILD");

			el = findByIdxInd("FRML_GRP_DESC", elId, someXml);
			if (el == null)
			{
				Logging.warning("Formula group " + elId + " not found. FRML_GRP_PATH record discarded.");
				continue;
			}
			el.detach();
		
			FormulaGroup nextRoot = new FormulaGroup(el);
			fgp.add(nextRoot);
			addFrmlGroupLinks(nextRoot, someXml);
		}
		
		it = null;
	}
		
    private void createFormulaFromElement(Element el, FormulaGroup fgp)
    {
	   Formula formula = new Formula(el);
	   fgp.add(formula);
	    	   
	   attachMibs(formula);
	   
	   // Collected SNMP formulas under the alias inventory path are treated as discovery formulas
	   if (formula.isSnmp() && formula.isCollect())
	   {
		  if (formula.getProvisoPath().indexOf("Alias Instance and Label Inventory") > -1)
			  formula.forceDiscovery();
	   }

   }

	public String getName() { return "Formula Tree"; }
	
/*
	Builds the tree for a given group from records read through the passed DatabaseAccess.
	
	@param FormulaGroup The group whose members and child groups are added.
	
	@param DatabaseAccess The database access the records are read from.
*/
	private void addFrmlGroupLinks(FormulaGroup fgp, DatabaseAccess dba)
	{
		List kids = fgp.getGroupMembers(dba);

		Iterator it = kids.iterator();
		while (it.hasNext())
		{
			Element el = (Element)it.next();
			String elId = el.getChildTextTrim("IDX_FORMULA");

			DatabaseRecord dbr = new Formula(elId);
			dbr.setWildcard(true);
			el = dba.getRecordAsXML(dbr);
			
			if (el == null)
			{
				Logging.warning("Formula " + elId + " not found in group " + fgp.getIndexValue() + ". FRML_GRP_MEMBER record discarded.");
				continue;
			}
			
  			createFormulaFromElement(el, fgp);
		}
		
		kids = fgp.getGroupPaths(dba);
		it = kids.iterator();
		while (it.hasNext())
		{
			Element el = (Element)(it.next());
			String elId = el.getChildTextTrim("IDX_GROUP_CHILD");

			DatabaseRecord dbr = new FormulaGroup(elId);
			el = dba.getRecordAsXML(dbr);
			
			if (el == null)
			{
				Logging.warning("Formula group " + elId + " not found. FRML_GRP_PATH record discarded.");
				continue;
			}
		
			FormulaGroup nextRoot = new FormulaGroup(el);
			fgp.add(nextRoot);
			addFrmlGroupLinks(nextRoot, dba);
		}
		
		it = null;
	}
	
/*
	Locates MIBs for the given formula if any, removing them from the MIB list if found.
	
	@param Formula the object whose MIBs are required.  
*/	
	private boolean attachMibs(Formula frml)
	{
		boolean foundMib = false;
		
		String frmlId = frml.getIndexValue();
		Iterator mibsIterator = mibs.iterator();
		
		while (mibsIterator.hasNext())
		{
			Element el = (Element)(mibsIterator.next());
			String tempField = el.getAttributeValue("IDX_FORMULA");
			if (tempField == null)
				tempField = el.getChildTextTrim("IDX_FORMULA");
				
			if (tempField.equals(frmlId))
			{
				foundMib = true;
				mibsIterator.remove();
				frml.addMib(new FrmlMibRecord(el));
			}
		}
		
		return foundMib;		
	} 
	
/*
	Re-indexes the whole tree. For each node the map is consulted via the dynamic id and the translated
	static id is set for the node. Groups are re-indexed recursively, formulas re-index their own references.
	
	@param IdMapList Mapping from dynamic to static IDS.
*/
	public void reIndex(IdMapList indexMap)
	{
       	IdMapping idMap = null;

// Start at the root of the tree.
		APTreeNode theRoot = (APTreeNode)(getRoot());
		Enumeration en = theRoot.children();

		while (en.hasMoreElements())
       	{
			APTreeNode tNode = (APTreeNode)(en.nextElement());
			String currentId = tNode.getIndexValue();
		
			if (indexMap.containsKey(currentId)) {
				idMap = (IdMapping) indexMap.get(currentId);
			    tNode.setIndexValue(idMap.getStatic());
			}

// If we encounter a group, reindex everything inside it.
			if (tNode instanceof FormulaGroup) {
				reIndex(indexMap, (FormulaGroup)tNode);
			}
			else {
				Formula frml = (Formula)tNode;
				frml.reIndex(indexMap);
			}
		}
	}

/*
	Re-indexes the children of the given group, recursing into child groups.
	
	@param IdMapList The mapping list.
	
	@param FormulaGroup Group holding the formulas.
*/
	private void reIndex(IdMapList indexMap, FormulaGroup theRoot)
	{
		IdMapping idMap = null;
		Enumeration en = theRoot.children();

		while (en.hasMoreElements())
		{
			APTreeNode tNode = (APTreeNode)(en.nextElement());
			String currentId = tNode.getIndexValue();
		
			if (indexMap.containsKey(currentId)) {
				idMap = (IdMapping) indexMap.get(currentId);
				tNode.setIndexValue(idMap.getStatic());
			}

			if (tNode instanceof FormulaGroup) {
				reIndex(indexMap, (FormulaGroup)tNode);
			}
			else {
				Formula frml = (Formula)tNode;
				frml.reIndex(indexMap);
			}			    
		}
	}
}
