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

public class FormulaTree extends ContentTree {

	List mibs;

	public FormulaTree(org.jdom.Element xmlEl) {
		super(new FormulaGroup("1"));
		org.jdom.Element el = findEntryByName("FRML_GRP_DESC", "||ROOTROOT||", xmlEl);
		if (el != null) {
			el.detach();
			mibs = xmlEl.getChildren("FRML_MIB");
			addFrmlGroupLinks((FormulaGroup)root, (org.jdom.Element)xmlEl);
		}
	}

	public FormulaTree() {
		super(new FormulaGroup("1"));
	}

	/**
	 *
	 * Retrieves all Formula ids currently in tree
	 *
	 * @return  a list of all formula ids in the tree
	 *
	 */
	public ArrayList getCurrentFormulaIds() {
		ArrayList idList = new ArrayList();
		for (Iterator it = objectIterator(); it.hasNext(); ) {
			ContentObject cObj = (ContentObject) it.next();
			idList.add(cObj.getIndexValue());
		}
		return idList;
	}

	public Formula getFormula(String id) {
		return (Formula) getObjectById(id);
	}

	public Set getFormulasById(Collection ids) {
		Set frmls = new HashSet();
		for (Iterator it = ids.iterator(); it.hasNext(); ) {
			String id = (String) it.next();
			ContentObject obj = getObjectById(id);
			if (obj == null) {
				Logging.warning("No formula found with ID " + id);
			} else {
				frmls.add(obj);
			}
		}
		return frmls;
	}

	/**
	 *
	 * Retrieves list of property ids from all CME formulae in list
	 *
	 * @param frmls can be list of any formula, however only CME formulas are used
	 *
	 * @return          a list of property ids
	 *
	 */
	public Collection getPropertyIds(Collection frmls) {
		ArrayList propList = new ArrayList();
		for (Iterator it = frmls.iterator(); it.hasNext(); ) {
			Formula frm = (Formula) it.next();
			if (frm.isCme()) {
				propList.addAll(frm.getPropertyIds());
			}
		}
		return propList;
	}

	/**
	 *
	 * Retrieves set of property names for all discovery formulas
	 *
	 */
	public Set getPropertyNames() {
		HashSet propList = new HashSet();
		for (Iterator it = objectIterator(); it.hasNext(); ) {
			Formula frm = (Formula) it.next();
			if (frm.isDiscovery()) {
				propList.addAll(frm.getPropertyNames());
			}
		}
		return propList;
	}

	/**
	 *
	 * Expands the given formulas to the ids of the specifics mapped to any
	 * generics, and of the generics and inputs of CME and SNMP formulas
	 *
	 */
	public Set expandMappings(Collection frmls) {
		Set expandedList = new HashSet();
		for (Iterator it = frmls.iterator(); it.hasNext(); ) {
			Formula frm = (Formula) it.next();
			if (frm.isGeneric()) {
				Collection specifics = frm.getSpecificFormulaIds();
				expandedList.addAll(specifics);
				Collection inputsToGenerics = getFormulasById(specifics);
				specifics = expandMappings(inputsToGenerics);
				expandedList.addAll(specifics);
			} else if (frm.isCme()) {
				// add generic for CME
				String genericId = frm.getGenericId();
				expandedList.add(genericId);
				Collection specifics = frm.getInputFormulae();
				expandedList.addAll(specifics);
			} else if (frm.isSnmp()) {
				// add generic for SNMP
				String genericId = frm.getGenericId();
				expandedList.add(genericId);
			}
		}
		return expandedList;
	}

	/**
	 *
	 * Retrieves set of mibs used
	 *
	 */
	public Set getMibs() {
		HashSet allMibs = new HashSet();
		for (Iterator it = objectIterator(); it.hasNext(); ) {
			Formula frm = (Formula) it.next();
			if (frm.isSnmp()) {
				Collection mibRecs = frm.getMibs();
				Iterator iter = mibRecs.iterator();
				while (iter.hasNext()) {
					FrmlMibRecord aMibRec = (FrmlMibRecord) iter.next();
					allMibs.add(aMibRec.getName());
				}
			}
		}
		Logging.info("FormulaTree::getMibs: total MIBs is " + allMibs.size());
		return allMibs;
	}

	/**
	 *
	 * Calls getDetails on every generic formula in the tree and logs
	 * the number of generics found
	 *
	 */
	public void findGenericMappings(ContentTree rTree, ContentTree gTree) {
		int nGenerics = 0;
		for (Iterator it = objectIterator(); it.hasNext(); ) {
			Formula frm = (Formula) it.next();
			if (frm.isGeneric()) {
				nGenerics++;
				frm.getDetails(this, rTree, gTree);
			}
		}
		Logging.info("Total number of generics is " + nGenerics);
	}

	private void addFrmlGroupLinks(FormulaGroup fgp, org.jdom.Element someXml) {
		List kids = findMembersOfGroup("FRML_GRP_MEMBER", fgp.getIndexValue(), someXml);
		Iterator it = kids.iterator();
		while (it.hasNext()) {
			org.jdom.Element el = (org.jdom.Element)it.next();
			el.detach();
			// Get formula id child or attribute
			String elId = el.getAttributeValue("IDX_FORMULA");
			if (elId == null)
				elId = el.getChildTextTrim("IDX_FORMULA");
			el = findByIdxInd("FRML_DESC", elId, (org.jdom.Element)someXml);
			if (el == null) {
				Logging.warning("Formula "+ elId+" not found in group "
							+fgp.getIndexValue()+". FRML_GRP_MEMBER record discarded.");
				continue;
			}
			el.detach();
			createFormulaFromElement(el, fgp);
		}
		kids = findPathsFrom("FRML_GRP_PATH", fgp.getIndexValue(), (org.jdom.Element)someXml);
		it = kids.iterator();
		while (it.hasNext()) {
			org.jdom.Element el = (org.jdom.Element)it.next();
			el.detach();
			// Get child group id child or attribute
			String elId = el.getAttributeValue("IDX_GROUP_CHILD");
			if (elId == null)
				elId = el.getChildTextTrim("IDX_GROUP_CHILD");
			el = findByIdxInd("FRML_GRP_DESC", elId, (org.jdom.Element)someXml);
			if (el == null) {
				Logging.warning("Formula group "+ elId+" not found. FRML_GRP_PATH record discarded.");
				continue;
			}
			el.detach();
			FormulaGroup nextRoot = new FormulaGroup(el);
			fgp.add(nextRoot);
			addFrmlGroupLinks(nextRoot, (org.jdom.Element)someXml);
		}
		it = null;
	}

	/**
	 * Creates a formula from the element, adds it to the group and attaches its MIBs
	 */
	private void createFormulaFromElement(org.jdom.Element el, FormulaGroup fgp) {
		Formula formula = new Formula(el);
		fgp.add(formula);
		attachMibs(formula);
		// SNMP collect formulas in the alias instance and label inventory path become discovery formulas
		if (formula.isSnmp() && formula.isCollect() &&
						(formula.getProvisoPath().indexOf("Alias Instance and Label Inventory") > -1))
			formula.forceDiscovery();
	}

	public String getName() {
		return "Formula Tree";
	}

	private void addFrmlGroupLinks(FormulaGroup fgp, DatabaseAccess dba) {
		List kids = fgp.getGroupMembers(dba);
		Iterator it = kids.iterator();
		while (it.hasNext()) {
			org.jdom.Element el = (org.jdom.Element)it.next();
			// Get formula id from the member record
			String elId = el.getChildTextTrim("IDX_FORMULA");
			DatabaseRecord dbr = new Formula(elId);
			dbr.setWildcard(true);
			el = dba.getRecordAsXML(dbr);
			if (el == null) {
				Logging.warning("Formula "+ elId+" not found in group "
							+fgp.getIndexValue()+". FRML_GRP_MEMBER record discarded.");
				continue;
			}
			createFormulaFromElement(el, fgp);
		}

		kids = fgp.getGroupPaths(dba);
		it = kids.iterator();
		while (it.hasNext()) {
			org.jdom.Element el = (org.jdom.Element)it.next();
			// Get child group id from the path record
			String elId = el.getChildTextTrim("IDX_GROUP_CHILD");
			DatabaseRecord dbr = new FormulaGroup(elId);
			el = dba.getRecordAsXML(dbr);
			if (el == null) {
				Logging.warning("Formula group "+ elId+" not found. FRML_GRP_PATH record discarded.");
				continue;
			}
			FormulaGroup nextRoot = new FormulaGroup(el);
			fgp.add(nextRoot);
			addFrmlGroupLinks(nextRoot, dba);
		}
		it = null;
	}

	private boolean attachMibs(Formula frml) {
		boolean foundMib = false;
		org.jdom.Element el;
		String tempField;
		String frmlId = frml.getIndexValue();
		for (Iterator mibsIterator = mibs.iterator(); mibsIterator.hasNext(); ) {
			el = (org.jdom.Element)mibsIterator.next();
			// Might be attribute or child element
			tempField = el.getAttributeValue("IDX_FORMULA");
			if (tempField == null)
				tempField = el.getChildTextTrim("IDX_FORMULA");
			if (tempField.equals(frmlId)) {
				foundMib = true;
				mibsIterator.remove();
				frml.addMib(new FrmlMibRecord(el));
			}
		}
		return foundMib;
	}

	public void reIndex(IdMapList indexMap) {
		IdMapping idMap = null;
		APTreeNode theRoot = (APTreeNode) getRoot();
		Enumeration en = theRoot.children();
		while (en.hasMoreElements()) {
			APTreeNode tNode = (APTreeNode) en.nextElement();
			String currentId = tNode.getIndexValue();
			if (indexMap.containsKey(currentId)) {
				idMap = (IdMapping) indexMap.get(currentId);
				tNode.setIndexValue(idMap.getStatic());
			}
			if (tNode instanceof FormulaGroup) {
				reIndex(indexMap, (FormulaGroup) tNode);
			} else {
				Formula frml = (Formula) tNode;
				frml.reIndex(indexMap);
			}
		}
	}

	private void reIndex(IdMapList indexMap, FormulaGroup theRoot) {
		IdMapping idMap = null;
		Enumeration en = theRoot.children();
		while (en.hasMoreElements()) {
			APTreeNode tNode = (APTreeNode) en.nextElement();
			String currentId = tNode.getIndexValue();
			if (indexMap.containsKey(currentId)) {
				idMap = (IdMapping) indexMap.get(currentId);
				tNode.setIndexValue(idMap.getStatic());
			}
			if (tNode instanceof FormulaGroup) {
				reIndex(indexMap, (FormulaGroup) tNode);
			} else {
				Formula frml = (Formula) tNode;
				frml.reIndex(indexMap);
			}
		}
	}
}
