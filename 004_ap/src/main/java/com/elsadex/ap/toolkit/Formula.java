package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Formula extends ContentObject {

	private String str_data;
	private String str_type;
	private String str_comment;
	private String int_date;
	private String idx_generic_frml;
	
	private int internalType;
	
	/**
	 * Holds XML representation of the original formula record
	 */
	private Element thisElement;
	
	private FormulaCode frmlCode;

	/** If the formula is SNMP collect, discovery or match,
	 * this hashset holds its MIB records.
	 */
	private HashSet mibs;
	

	/**
	 * Numeric value for SNMP Collect formulae
	 */
	public static final int FORMULA_TYPE_SNMP_COLL = 1;
	/**
	 * Numeric value for SNMP Discovery formulae
	 */
	public static final int FORMULA_TYPE_SNMP_DISC = 2;
	/**
	 * Numeric value for CME formulae
	 */
	public static final int FORMULA_TYPE_CME = 3;
	/**
	 * Numeric value for Metric Bulk
	 */
	public static final int FORMULA_TYPE_BULK = 4;
	/**
	 * Numeric value for a Property
	 */
	public static final int FORMULA_TYPE_PROPERTY = 5;
	/**
	 * Numeric value for a Generic formula
	 */
	public static final int FORMULA_TYPE_GENERIC = 6;
	/**
	 * Numeric value for a Relation
	 */
	public static final int FORMULA_TYPE_RELATION = 7;
	/**
	 * Numeric value for a PVmonitor
	 */
	public static final int FORMULA_TYPE_PVM_MONITOR = 8;
	/**
	 * Numeric value for a SNMP match formula
	 */
	public static final int FORMULA_TYPE_MATCH = 9;
	
	static final String crlf = System.getProperty("line.separator");
	
	static final String[] TYPE_NAMES = {"SNMP (collect)", "SNMP (discovery)", "CME", "Bulk", "Property", "Generic", "Relation", "PV Monitor", "SNMP (match)"};
	
	static final String[] COLUMN_NAMES = new String[] {"IDX_IND", "STR_NAME", "STR_TYPE", "STR_DATA_TYPE", "STR_STATE",
		    "STR_EXPR_TYPE", "INT_CURVE", "STR_INVARIANT", "STR_COMMENT", "STR_DATA", "INT_PERSISTANT", "INT_DATE",
		    "STR_FORMAT_INDEX", "STR_DOMAINE_TYPE", "STR_ORIGIN", "STR_USER", "STR_SUBTYPE","IDX_GENERIC_FRML" };
	  static final String TABLE_NAME = "FRML_DESC";
	  static final String INDEX_NAME = "IDX_IND";
	
	/**
	 * Builds the formula from a FRML_DESC record. STR_TYPE must be present, because it is compared
	 * without a null check. The element is kept so that columns not copied into fields can be
	 * written back unchanged.
	 */
	public Formula(Element el) {
		super(el);
		thisElement = el;
		str_data = el.getChildTextTrim("STR_DATA");
		// An empty STR_DATA is stored as null, so every later "has code" check only has to test
		// for null.
		if (str_data != null && str_data.length() == 0) {
			str_data = null;
		}
		str_type = el.getChildTextTrim("STR_TYPE");
		str_comment = el.getChildTextTrim("STR_COMMENT");
		int_date = el.getChildTextTrim("INT_DATE");
		idx_generic_frml = el.getChildTextTrim("IDX_GENERIC_FRML");
		if (idx_generic_frml != null && idx_generic_frml.length() == 0) {
			idx_generic_frml = null;
		}
		
		// For "snmp" records with code, the subtype (collect, discovery or match) comes from the
		// parsed code. Without code the record counts as generic.
		if (str_type.equals("snmp") && str_data != null) {
			frmlCode = new FormulaCode(str_data, this);
			internalType = frmlCode.type;
		} else if (str_type.equals("snmp")) {
			internalType = FORMULA_TYPE_GENERIC;
		} else if (str_type.equals("cfl")) {
			internalType = FORMULA_TYPE_CME;
			if (str_data == null) {
				Logging.warning("CME formula " + this.toString() + " has no code");
			} else {
				frmlCode = new FormulaCode(str_data, this);
			}
		} else if (str_type.equals("property")) {
			internalType = FORMULA_TYPE_PROPERTY;
		} else if (str_type.equals("relation")) {
			internalType = FORMULA_TYPE_RELATION;
		} else if (str_type.equals("import")) {
			internalType = FORMULA_TYPE_BULK;
		} else {
			// internalType stays 0 here, which matches none of the type constants.
			Logging.warning("What the hell is " + this.toString() + " (type " + str_type + ")");
		}
		
		// If there is a formula code object, check that the generic id
		// from it matches the generic id from the database record.
		// Not all the db records will have it.
		if (frmlCode != null) {
			// When the record has no IDX_GENERIC_FRML, it is filled from the code. When both exist
			// and disagree, the code wins.
			if (idx_generic_frml == null) {
				idx_generic_frml = frmlCode.getGenericId();
			} else if (! idx_generic_frml.equals(frmlCode.getGenericId())) {
				Logging.warning("Inconsistent generic ID in " + this.toString() + "\n" +
						"\tIDX_GENERIC_FRML is " + idx_generic_frml + " but formula code says generic ID is " +
						frmlCode.getGenericId() + ". IDX_GENERIC_FRML changed.");
				idx_generic_frml = frmlCode.getGenericId();
			}
		}
		
		// Only SNMP types get a MIB set. For every other type mibs stays null, which addMib and
		// writeFlatXml rely on.
		if (isSnmp()) {
			mibs = new HashSet();
		}
		allowsChildren = false;
	}
	
	/**
	 * Creates an empty formula objects. Used to carry the index value
	 * to the database.
	 * @param id
	 */
	public Formula(String id) {
		// Only idx_ind is set. The element, code and type stay unset, and internalType 0 matches
		// no type.
		idx_ind = id;
	}
	
	/**
	 * Adds a MIB record to the set associated with this object.
	 * @param mib
	 */
	public void addMib(FrmlMibRecord mib) {
		// A null set marks a non-SNMP formula, so the MIB is dropped with a warning rather than
		// stored.
		if (mibs == null) {
			Logging.warning("Formula " + getProvisoPath()  + "~" + this.toString() + " should not have MIBs associated, but it does");
		} else {
			mibs.add(mib);
		}
	}
	
	/** @return the formula definition, for display */
	public String getData() {
		return str_data;
	}

	/**
	 * Gets the formula string in a form suitable for display (with the generic name now in, if possible)
	 */
	public String getFormula() {
		return frmlCode.prettyPrint(true);
	}
	
	/**
	 * Get the formula text without any reference to code formating and backquoting.
	 * @return
	 */
	public String getFormulaText() {
		return frmlCode.prettyPrint(false);
	}

	public void setFormula(String formula) {
		frmlCode = new FormulaCode(formula, this);
	}
	
	/** @return The formula type, as defined in the database */
	private String getType() {
		return str_type;
	}

	/** Formula comment */
	public String getComment() {
		return str_comment;
	}


	public void setComment(String comment) {
		this.str_comment = comment;
	}
	/**
	 * Tells if this a generic formula
	 * @return true if the formula is generic, false otherwise
	 */
	public boolean isGeneric() {
		return (internalType == FORMULA_TYPE_GENERIC);
	}
	
	/**
	 * Tells if this a CME formula
	 * @return true if the formula is CME, false otherwise
	 */
	public boolean isCme() {
		return (internalType == FORMULA_TYPE_CME);
	}
		
	/**
	 * Tells if this a SNMP formula (discovery, collect or match)
	 * @return true if the formula is SNMP, false otherwise
	 */
	public boolean isSnmp() {
		return (internalType == FORMULA_TYPE_SNMP_COLL ||
				internalType == FORMULA_TYPE_SNMP_DISC ||
				internalType == FORMULA_TYPE_MATCH
				);
	}
		
	/**
	 * Tells if this a SNMP discovery formula
	 * @return true if the formula is a discovery formula, false otherwise
	 */
	public boolean isDiscovery() {
		// Match formulae count as discovery as well as SNMP.
		return (internalType == FORMULA_TYPE_SNMP_DISC || internalType == FORMULA_TYPE_MATCH);
	}
	
	/**
	 * Tells if this formula is collected
	 * @return true if the formula is collected, false otherwise
	 */
	public boolean isCollect() {
		// CME and bulk formulae count as collected, alongside SNMP collect.
		return (internalType == FORMULA_TYPE_SNMP_COLL ||
				internalType == FORMULA_TYPE_CME ||
				internalType == FORMULA_TYPE_BULK
				);
	}
	/**
	 * If this is a SNMP or CME formula, get its generic formula equivalent, if any
	 * Returns null if there is none associated with this object.
	 * @return
	 */
	public String getGenericId () {
		return idx_generic_frml;
	}
	

	/**
	 * Get all the MIBs associated with this formula
	 * @return
	 */
	public Collection getMibs() {
		return mibs;
	}
	
	/**
	 * Get textual details of the formula, suitable for the
	 * information pane.
	 * @param fTree
	 * @param rTree
	 * @param gTree
	 * @return
	 */
	public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
		if (internalType == FORMULA_TYPE_SNMP_COLL ||
			internalType == FORMULA_TYPE_MATCH) {
			return getSnmpDetails((ReportTree)rTree);
		} else if (internalType == FORMULA_TYPE_GENERIC) {
			return getGenericDetails((ReportTree)rTree, (FormulaTree)fTree);
		} else if (internalType == FORMULA_TYPE_SNMP_DISC) {
			return getDiscoveryDetails();
		} else if (internalType == FORMULA_TYPE_CME) {
			return getCmeDetails((ReportTree)rTree);
		}else  {
			StringBuffer sb = new StringBuffer(this.toString());
			sb.append("\nType: ");
			// TYPE_NAMES is indexed from 0 and the type constants from 1, so type 1 gives "SNMP
			// (collect)". An unknown type (0) shows the raw STR_TYPE instead.
			sb.append(internalType > 0 ? Formula.TYPE_NAMES[internalType-1] : str_type);
			sb.append("\nComment: ");
			sb.append(str_comment);
			return sb.toString();
		} 
	}
	
	private String getCmeDetails(ReportTree reports) {
		boolean firstReport = true;
		StringBuffer sb = new StringBuffer(this.toString());
		sb.append("\nType: ");
		sb.append(Formula.TYPE_NAMES[internalType-1]);
		sb.append("\nDate: ");			
		// INT_DATE holds seconds, while Date takes milliseconds. For example, "1000000000" becomes
		// 1000000000000 ms.
		long lDate = Long.parseLong(int_date);
		Date date = new Date(lDate*1000);
		sb.append(date.toString());
		// The generic line is skipped when the generic id is the formula's own id.
		if (idx_generic_frml != null && !idx_generic_frml.equals(idx_ind)) {
			sb.append("\nGeneric: ");
	        ContentGroup theRoot = (ContentGroup) getRoot();
			ContentObject genFrml = theRoot.getObjectById(idx_generic_frml);
			if (genFrml == null) {
				sb.append(idx_generic_frml);
			} else {
			sb.append(genFrml.getProvisoPath());
			sb.append("~");
			sb.append(genFrml.toString());
			}
		}
		sb.append("\nInputs: ");
		if (frmlCode != null) {
			sb.append(frmlCode.getInputsAsString());
		}
		sb.append("\nComment: ");
		sb.append(str_comment);
		sb.append("\n");
		if (frmlCode != null) {
			sb.append(frmlCode.prettyPrint());
		}
		// Reports are searched for the generic id when there is one, so this formula is found
		// through the generic formula it maps to.
		String idInReport = idx_ind;
		if (idx_generic_frml != null) {
			idInReport = idx_generic_frml;
		}
		sb.append("\nAppears in: ");
		// 12 is the width of "Appears in: ", and continuation lines are indented by the same 12
		// spaces. A new line starts once the names on the current line pass 60 characters. The ",
		// " separators are not counted.
		int lineLength = 12;
		Iterator it = reports.objectIterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (! (obj instanceof Reporter)) {
				continue;
			}
			Reporter rep  = (Reporter) obj;
			ReportRawProperties rrp = rep.getRawProperties();
			if (rrp != null && rrp.containsMetric(idInReport)) {
				if (lineLength > 60) {
					sb.append(",\n            ");					
					lineLength = 12;
					firstReport = true;
				}
				lineLength += rep.toString().length();
				if (firstReport) {
					sb.append(rep.toString());
					firstReport = false;
				} else {
					sb.append(", ");
					sb.append(rep.toString());
				}
			}
		}
		return sb.toString();
	}

	private String getSnmpDetails(ReportTree reports) {
		boolean firstReport = true;
		StringBuffer sb = new StringBuffer(this.toString());
		sb.append("\nType: ");
		sb.append(Formula.TYPE_NAMES[internalType-1]);
		sb.append("\nMibs: ");
		// Reached only for SNMP collect and match types, for which the constructor created the MIB
		// set.
		Iterator it = mibs.iterator();
		while (it.hasNext()) {
			FrmlMibRecord aMib = (FrmlMibRecord) it.next();
			sb.append(aMib.getName());
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("\nDate: ");			
		long lDate = Long.parseLong(int_date);
		Date date = new Date(lDate*1000);
		sb.append(date.toString());
		if (idx_generic_frml != null) {
			sb.append("\nGeneric: ");
	        ContentGroup theRoot = (ContentGroup) getRoot();
			ContentObject genFrml = theRoot.getObjectById(idx_generic_frml);
			if (genFrml == null) {
				sb.append(idx_generic_frml);
			} else {
			sb.append(genFrml.getProvisoPath());
			sb.append("~");
			sb.append(genFrml.toString());
			}
		}
		sb.append("\nComment: ");
		sb.append(str_comment);
		sb.append("\n");
		sb.append(frmlCode.prettyPrint());
		String idInReport = idx_ind;
		if (idx_generic_frml != null) {
			idInReport = idx_generic_frml;
		}
		sb.append("\nAppears in: ");
		int lineLength = 12;
		Iterator it1 = reports.objectIterator();
		while (it1.hasNext()) {
			Object obj = it1.next();
			if (! (obj instanceof Reporter)) {
				continue;
			}
			Reporter rep  = (Reporter) obj;
			ReportRawProperties rrp = rep.getRawProperties();
			if (rrp != null && rrp.containsMetric(idInReport)) {
				if (lineLength > 60) {
					sb.append(",\n            ");					
					lineLength = 12;
					firstReport = true;
				}
				lineLength += rep.toString().length();
				if (firstReport) {
					sb.append(rep.toString());
					firstReport = false;
				} else {
					sb.append(", ");
					sb.append(rep.toString());
				}
			}
		}
		return sb.toString();
	}

	
	private String getGenericDetails(ReportTree reports, FormulaTree formulaTree) {
		int nReports = 0;
		int nSpecifics = 0;
		boolean firstReport = true;
		StringBuffer sb = new StringBuffer(this.toString());
		sb.append("\nType: ");
		sb.append(Formula.TYPE_NAMES[internalType-1]);
		sb.append("\nDate: ");			
		long lDate = Long.parseLong(int_date);
		Date date = new Date(lDate*1000);
		sb.append(date.toString());
		if (str_comment != null && str_comment.length() > 0) {
			sb.append("\nComment: ");
			// Comments of 50 characters or more are wrapped. Each break is at the first space at
			// or after index 50, and the space itself is dropped. Continuation lines are indented
			// 9 spaces to line up under "Comment: ".
			if (str_comment.length() < 50) {
				sb.append(str_comment);
			} else {
				StringBuffer tBuf = new StringBuffer(str_comment);
				int lineLength = tBuf.indexOf(" ", 50);
				// With no space after index 50, the whole remainder becomes one line. Deleting it
				// then empties the buffer and ends the loop.
				if (lineLength == -1) {
					lineLength = tBuf.length();
				}
				while (tBuf.length() > 60) {
					sb.append(tBuf.substring(0, lineLength));
					tBuf.delete(0,lineLength+1);
					lineLength = tBuf.indexOf(" ", 50);
					if (lineLength == -1) {
						lineLength = tBuf.length();
					}
					sb.append("\n         ");
				}
				sb.append(tBuf);
			}
		}
		sb.append("\nAppears in: ");
		int lineLength = 12;

		Iterator it = reports.objectIterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (! (obj instanceof Reporter)) {
				continue;
			}
			Reporter rep  = (Reporter) obj;
			ReportRawProperties rrp = rep.getRawProperties();
			// A generic formula is looked up in reports by its own id.
			if (rrp != null && rrp.containsMetric(idx_ind)) {
				nReports++;
				if (lineLength > 60) {
					sb.append(",\n            ");
					lineLength = 12;
					firstReport = true;
				}
				lineLength += rep.toString().length();
				if (firstReport) {
					sb.append(rep.toString());
					firstReport = false;
				} else {
					sb.append(", ");
					sb.append(rep.toString());
				}
			}
		}
		Collection formulae = formulaTree.getFormulasById(getSpecificFormulaIds());
		sb.append("\nMapped from: ");
		// 13 is the width of "Mapped from: ", matching the 13-space continuation indent.
		lineLength = 13;
		firstReport = true;
		Iterator it1 = formulae.iterator();
		while(it1.hasNext()) {
			Formula frm = (Formula) it1.next();
			nSpecifics++;
			if (lineLength > 60) {
				sb.append(",\n             ");					
				lineLength = 13;
				firstReport = true;
			}
			lineLength += frm.toString().length();
			if (firstReport) {
				sb.append(frm.toString());
				firstReport = false;
			} else {
				sb.append(", ");
				sb.append(frm.toString());
			}
		}
		return sb.toString();
	}

	private String getDiscoveryDetails() {
		StringBuffer sb = new StringBuffer(this.toString());
		sb.append("\nType: ");
		sb.append(Formula.TYPE_NAMES[internalType-1]);
		sb.append("\nMibs: ");
		// Reached only for the SNMP discovery type, which always has a MIB set.
		Iterator it = mibs.iterator();
		while (it.hasNext()) {
			FrmlMibRecord aMib = (FrmlMibRecord) it.next();
			sb.append(aMib.getName());
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("\nDate: ");			
		long lDate = Long.parseLong(int_date);
		Date date = new Date(lDate*1000);
		sb.append(date.toString());
		sb.append("\n");
		sb.append("Comment: ");
		sb.append(str_comment);
		sb.append("\n");		
		sb.append(frmlCode.prettyPrint());
		sb.append("\nProperties: ");
		ArrayList pNames = getPropertyNames();
		for (int i = 0; i < pNames.size(); i++) {
			sb.append(pNames.get(i));
			if (i < pNames.size() -1) sb.append(", ");
		}
		return sb.toString();
	}

	/**
	 * Get a list of specific formula ids for a generic formula
	 * @return the list, may be empty
	 */
	public ArrayList getSpecificFormulaIds() {
        // Every object under the root is cast to Formula, so the tree must hold only formulae. The
        // result lists the ids of formulae whose generic id is this one, and may be empty.
        ArrayList frmList = new ArrayList();
        Formula frm;
        ObjectIterator it = new ObjectIterator(getRoot());
        while (it.hasNext()) {
        	frm = (Formula) it.next();
        	if (frm.getGenericId() != null && frm.getGenericId().equals(idx_ind)) {
        		frmList.add(frm.getIndexValue());
        	}
        }
		return frmList;
	}
	/**
	 * Get all the ids of all the "formula" objects needed to calculate
	 * this one. Does not include property ids.
	 * @return a list of id string
	 */
	public ArrayList getInputFormulae() {
		ArrayList frmList = new ArrayList();
		ArrayList inputBindings = frmlCode.getInputBindings();
		for (int i = 0; i < inputBindings.size(); i++) {
			FormulaCode.InputBinding ib = (FormulaCode.InputBinding) inputBindings.get(i);
			// Any binding whose type is not exactly "Property" counts as a formula input.
			if (! ib.getType().equals("Property")) {
				frmList.add(ib.getId());
			}
		}
		return frmList;
	}

	/**
	 * Get all the Ids of all the property inputs (if any)
	 * needed by this formula.
	 * @return
	 */
	public ArrayList getPropertyIds() {
		ArrayList propList = new ArrayList();

		// A non-CME formula is logged but still processed. A formula without code returns an empty
		// list.
		if (! isCme()) {
			Logging.error("Called with non-CME formula " + toString());
		}
		if (frmlCode == null) {
			return propList;
		}
		ArrayList inputBindings = frmlCode.getInputBindings();
		for (int i = 0; i < inputBindings.size(); i++) {
			FormulaCode.InputBinding ib = (FormulaCode.InputBinding) inputBindings.get(i);
			if ((ib != null) && "Property".equals(ib.getType())) {
				propList.add(ib.getId());
			} 
		}
		return propList;
	}	
	
	/**
	 * Get all the property names (if any) assigned by this formula.
	 * @return
	 */
	public ArrayList getPropertyNames() {
		if (internalType != FORMULA_TYPE_SNMP_DISC && internalType != FORMULA_TYPE_MATCH) {
			Logging.error("Called with non-discovery formula " + internalType + " " + toString());
		}
		return frmlCode.getPropertyNames();
	}
	
	/**
	 * Each binding whose id is in the map is renamed twice: in the binding itself and in the code
	 * text, so that both stay in step.
	 */
	public void reindexInputBindings(IdMapList indexMap) {
		if (! isCme()) {
			Logging.error("Called with non-CME formula " + toString());
		}
		if (frmlCode == null) {
			return;
		}
		ArrayList inputBindings = frmlCode.getInputBindings();
		for (int i = 0; i < inputBindings.size(); i++) {
			FormulaCode.InputBinding ib = (FormulaCode.InputBinding) inputBindings.get(i);
			String oldId = ib.getId();
			if (indexMap.containsKey(oldId)) {
				String newId = ((IdMapping)indexMap.get(oldId)).getStatic();
				ib.setId(newId);
				frmlCode.changeText(oldId, newId);
			}
		}
	}

	public void reIndex(IdMapList indexMap) {
		if ( isCme() ) {
			reindexInputBindings(indexMap);
		} else if (isSnmp()) {
			// The MIB records are re-keyed to this formula's current index.
			reIndexMibs();
		}
		String currentId = getGenericId();

		// The generic id is remapped only if it appears in the map. Otherwise it is left as it is.
		if ( currentId != null && indexMap.containsKey(currentId) ) {
			IdMapping idMap = (IdMapping) indexMap.get(currentId);
			setGenericId(idMap.getStatic());		
		}
	}
	
	private void reIndexMibs() {
		if (mibs != null) {
			Iterator it = mibs.iterator();
			FrmlMibRecord aMib;
			while ( it.hasNext()) {
				aMib = (FrmlMibRecord) it.next();
				aMib.setIndexValue(idx_ind);
			}
		}
	}
	
	public void setGenericId(String newId) {
		// The code text is rewritten using the old id before the field changes, because changeText
		// needs the old value to find it.
		if (idx_generic_frml != null && frmlCode != null) {
			frmlCode.changeText(idx_generic_frml, newId);
		}
		idx_generic_frml = newId;
	}

	public APTreeNode deepClone() {
		// The element, the code and the MIB set are cloned so that the copy can be changed apart
		// from this object. HashSet.clone is shallow, so both sets hold the same MIB records.
		Formula newfrm = (Formula) super.clone();
		newfrm.thisElement = (Element) thisElement.clone();
		try {
			if (frmlCode != null) {
				newfrm.frmlCode = (FormulaCode) frmlCode.clone();
			}
		} catch (CloneNotSupportedException ex) {
			Logging.error("Formula:: deepClone: cannot clone FormulaCode");
		}

		if (mibs != null) {
			newfrm.mibs = (HashSet) mibs.clone();
		}
		return newfrm;
	}
	/**
	 * Compare the key and non key values with the values
	 * of the provided object 
	 * @param diffable, the object to compare to
	 * @param diffModel, the DiffModel object that receives
	 * the details of the comparison
	 */
	public void diff(APDiffable diffable, DiffModel diffModel) {
		diffKeys( diffable, diffModel);

		Formula compFormula = (Formula) diffable;

		diffModel.diffNonKeyValue("type", this, getType(), compFormula, compFormula.getType());

		if (frmlCode != null) {
			// The code is compared only when this side has code.
			frmlCode.diff(compFormula.getFrmlCode(), diffModel);
		}
		diffModel.diffNonKeyValue("comment", this, getComment(), compFormula, compFormula.getComment());
	}

	/**
	 * Write this formula to the database using the provided database access object.
	 * If the formula already exists, it will be updated if inconsistencies exist,
	 * otherwise it will be inserted and linked to its parent group
	 * @param dba
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba) {
		// Returns true only when a FRML_DESC row or a group link was written. Any SQLException
		// rolls back and returns false. MIB changes alone do not make it return true.
		boolean dbChanged = false;
		Element el = dba.getRecordAsXML(this);
		if (el == null) {
			// Insert
			Logging.debug("Inserting " + this.toString());
			try {
				dba.insertRecordAsXML(this, toElement(true));
			} catch (SQLException sex) {
				Logging.warning("Exception inserting formula " + this.toString() + "\n\t" + sex.getMessage());
				dba.rollback();
				return false;
			}
			// Attach to group
			DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
			dbr.setTableName("FRML_GRP_MEMBER");
			try {
				dba.insertRecordAsXML(dbr, frmlGroupMemberElement());
				dbChanged = true;
			} catch (SQLException sex) {
				Logging.warning("Exception linking formula " + this.toString() + " to group " + ((FormulaGroup) parent).toString());
				// A message containing this error code is reported as a formula of the same name
				// already existing in the group.
				if (sex.getMessage().indexOf("ORA-20413") > -1) {
					Logging.warning("There is already a formula called " + str_name +
							" in group " + ((FormulaGroup)parent).toString());
				} else {
					Logging.warning(sex.getMessage());
				}
				dba.rollback();
				return false;
			}
		} else {
			// Update if needed
			Formula dbFrml = new Formula(el);
			// The database copy is parsed into a Formula, so both sides are compared the same way.
			// A null result means no column differs.
			el = diffElement(dbFrml, true);
			if (el != null) {
				Logging.debug("Updating " + this.toString());
				try {
					dba.updateRecordAsXML(this, el);
					dbChanged = true;
				} catch (SQLException sex) {
					Logging.warning("Exception updating formula " + this.toString() + "\n\t" + sex.getMessage());
					dba.rollback();
					return false;
				}
			}
		}
		// If it is a SNMP formula, write the MIB info to FRML_MIB
		if (isSnmp()) {
			try {
				checkFrmlMib(dba);
			} catch (SQLException sex) {
				Logging.warning("Exception updating FRML_MIB table: " + sex.getMessage());
				dba.rollback();
				return false;
			}
		}
		return dbChanged;
	}
	/**
	 * Checks the contents of FRML_MIB for this formula against the
	 * local SNMP information
	 */
	private void checkFrmlMib(DatabaseAccess dba) throws SQLException {
		FrmlMibRecord selector = new FrmlMibRecord();
		selector.setWhereClause("IDX_FORMULA = " + idx_ind);
		List dbRecords = dba.getRecordsAsXML(selector);
		List<FrmlMibRecord> dbMibs = new ArrayList<FrmlMibRecord>();
		Iterator it = dbRecords.iterator();
		while (it.hasNext()) {
			dbMibs.add(new FrmlMibRecord((Element)it.next()));
		}
		// Work on copies so that neither the local nor the database set is modified.
		Set changes = new HashSet(mibs);
		changes.removeAll(dbMibs);
		Iterator it1 = changes.iterator();
		while(it1.hasNext()) {
			FrmlMibRecord fmrec = (FrmlMibRecord)it1.next();
			Logging.debug(fmrec.toString() + " inserted");
			dba.insertRecordAsXML(selector, fmrec.toElement(true));
		}
		changes = new HashSet(dbMibs);
		changes.removeAll(mibs);
		Iterator it2 = changes.iterator();
		while(it2.hasNext()) {
			FrmlMibRecord fmrec = (FrmlMibRecord)it2.next();
			Logging.debug(fmrec.toString() + " deleted");
			dba.deleteRecordAsXml(selector, fmrec.toElement(true));
		}
	}
	
	/** 
	 * Write the flat XML representation of the formula,
	 * plus MIB records if present and FRML_GRP_MEMBER record
	 */

	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
		outXml.output(toElement(false), outFile);
		outFile.newLine();
		if ( mibs != null) {
			Iterator it = mibs.iterator();
			while (it.hasNext()) {
				FrmlMibRecord aMib =(FrmlMibRecord) it.next();
				outXml.output(aMib.toElement(false), outFile);
				outFile.newLine();
			}
		}
		// The group-member record uses the flat attribute format, to match the toElement(false)
		// output above.
		outXml.output(frmlGroupMemberElementOldFormat(), outFile);
		outFile.newLine();
    }

	/** Returns an element with the database record representation */
	private Element toElement(boolean xmlFormat) {
		Element el = new Element("FRML_DESC");
		if (xmlFormat) {
			addSubElement("IDX_IND", idx_ind, null,  el);
		} else {
			el.setAttribute("IDX_IND", idx_ind);
		}
		addSubElement("STR_NAME", str_name, null,  el);
		addSubElement("STR_TYPE", str_type, null,  el);
		addSubElement("STR_DATA_TYPE", thisElement.getChildTextTrim("STR_DATA_TYPE"), null,  el);
		addSubElement("STR_EXPR_TYPE", thisElement.getChildTextTrim("STR_EXPR_TYPE"), null,  el);
		addSubElement("INT_CURVE", thisElement.getChildTextTrim("INT_CURVE"), null,  el);
		addSubElement("STR_COMMENT", str_comment, null,  el);
		addSubElement("INT_DATE", int_date, null,  el);
		addSubElement("STR_FORMAT_INDEX", thisElement.getChildTextTrim("STR_FORMAT_INDEX"), null,  el);
		addSubElement("IDX_GENERIC_FRML", idx_generic_frml, null,  el);
		
		// State, origin and user are always written as these fixed values. The values read from
		// the record are not used.
		addSubElement("STR_STATE", "on", null,  el);
		addSubElement("STR_ORIGIN", "APinstall", null,  el);
		addSubElement("STR_USER", "APdev", null,  el);

		String thisData;
		// Note: origerwise unparsed formulae will record null into the database..
		if (frmlCode != null) {
			thisData = frmlCode.getRawText();
		} else if( internalType == FORMULA_TYPE_BULK) {
			thisData =  "#Bulk Metric"; 
		}  else {
			thisData = str_data;
		}
		addSubElement("STR_DATA", thisData, null, el);
		return el;
	}	

	/**
	 * Returns an element with difference from other representation
	 * @param other
	 * @return null if no update is needed
	 */
	private Element diffElement(Formula other, boolean xmlFormat) {
		Element el = new Element("FRML_DESC");
		
		if (! idx_ind.equals(other.idx_ind)) {
			Logging.error(this.toString() + " has different index value from " + other.toString());
		}
		if (xmlFormat) {
			addSubElement("IDX_IND", idx_ind, null,  el);
		} else {
			el.setAttribute("IDX_IND", idx_ind);
		}
		addSubElement("STR_NAME", str_name, other.str_name,  el);
		addSubElement("STR_TYPE", str_type, other.str_type,  el);
		addSubElement("STR_DATA_TYPE", thisElement.getChildTextTrim("STR_DATA_TYPE"), other.thisElement.getChildTextTrim("STR_DATA_TYPE"),  el);
		addSubElement("STR_EXPR_TYPE", thisElement.getChildTextTrim("STR_EXPR_TYPE"), other.thisElement.getChildTextTrim("STR_EXPR_TYPE"),  el);
		addSubElement("INT_CURVE", thisElement.getChildTextTrim("INT_CURVE"), other.thisElement.getChildTextTrim("INT_CURVE"),  el);
		addSubElement("STR_COMMENT", str_comment, other.thisElement.getChildTextTrim("STR_COMMENT"),  el);
		addSubElement("STR_FORMAT_INDEX", thisElement.getChildTextTrim("STR_FORMAT_INDEX"), other.thisElement.getChildTextTrim("STR_FORMAT_INDEX"),  el);
		addSubElement("IDX_GENERIC_FRML", idx_generic_frml, other.thisElement.getChildTextTrim("IDX_GENERIC_FRML"),  el);

		String thisData;
		// Note: origerwise unparsed formulae will record null into the database..
		if (frmlCode != null) {
			thisData = frmlCode.getRawText();
		} else if( internalType == FORMULA_TYPE_BULK && str_data == null) {
			thisData =  "#Bulk Metric";
		}  else {
			thisData = str_data;
		}
		String otherData;
		if (other.frmlCode != null) {
			otherData = other.frmlCode.getRawText();
		} else {
			otherData = other.str_data;
		}
		addSubElement("STR_DATA", thisData, otherData, el);
		addSubElement("STR_STATE", "on", other.thisElement.getChildTextTrim("STR_STATE"),  el);
		addSubElement("STR_ORIGIN", "APinstall", other.thisElement.getChildTextTrim("STR_ORIGIN"),  el);
		addSubElement("STR_USER", "APdev", other.thisElement.getChildTextTrim("STR_USER"),  el);
		// The first child is IDX_IND, so more than one child means some column changed. INT_DATE
		// is added only then, so a change of date alone does not cause an update.
		if (el.getContentSize() > 1)
			addSubElement("INT_DATE", int_date, other.int_date,  el);

		if (el.getContentSize() > 1) {
			return el;
		} else {
			return null;
		}
	}	

	/** 
	 * Returns the FRML_GRP_MEMBER record linking this formula to its parent group,
	 * with the values as child elements
	 * */
	private Element frmlGroupMemberElement() {
		Element el = new Element("FRML_GRP_MEMBER");
		Element subEl = new Element("IDX_GROUP");
		subEl.addContent(((FormulaGroup) parent).getIndexValue());
		el.addContent(subEl);
		subEl = new Element("IDX_FORMULA");
		subEl.addContent(idx_ind);
		el.addContent(subEl);
		return el;
	}
	
	// ... and the same in the flat XML format
	private Element frmlGroupMemberElementOldFormat() {
		Element el = new Element("FRML_GRP_MEMBER");
		el.setAttribute("IDX_GROUP", ((FormulaGroup) parent).getIndexValue());
		el.setAttribute("IDX_FORMULA", idx_ind);
		return el;
	}
	
    public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	public String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Force this formula to be a discovery formula, of the SNMP match type.
	 */
	public void forceDiscovery() {
		Logging.debug("Forcing Formula to be discovery:" + getName() + "(" + getIndexValue() + ")");
		// Only the type changes. The MIB set is not created here.
		internalType = FORMULA_TYPE_MATCH;
	}

	public boolean isMatch() {
		return (internalType == FORMULA_TYPE_MATCH);
	}

	public FormulaCode getFrmlCode() {
		return frmlCode;
	}

}
