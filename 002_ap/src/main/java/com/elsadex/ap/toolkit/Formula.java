/*
 * Wraps one FRML_DESC formula record. The constructor reads fields from a JDOM element, sorts the
 * record into an internal type and, for SNMP and CME code, parses STR_DATA into a FormulaCode.
 * That internal type then decides which detail report getDetails builds, whether MIB records are
 * kept and which reindexing applies. The reports search a ReportTree for Reporters whose raw
 * properties name the formula or its generic, and a generic formula also lists the specific
 * formulas that point at it. writeDatabaseRecord inserts or updates the row, links it to its
 * parent FormulaGroup and syncs FRML_MIB rows, while writeFlatXml writes the same data as
 * attribute-style XML, keeping fields it never parses from the element it was read from.
 */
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

/**
 * <p>The APToolkit representation of a database
 * Formula record</p>
 * <p>Formula is a ContentObject.  It is not allowed to have children.
 * <p>In a database tree, the Formula's are linked to the
 * FormulaGroup's to which they belong through FRML_GRP_MEMBER records.
 */
public class Formula extends ContentObject {
	// the data field of a Formula record
	private String str_data = null;
	// the type field of a Formula record
	private String str_type = null;
	// the comment field of a Formula record
	private String str_comment = null;
	// the date created field of a Formula record
	private String int_date = null;
	//the generic formula id
	private String idx_generic_frml = null;
	// the internal type ID, one of the FORMULA_TYPE_* values
	private int internalType;

	// we need to have a copy of the XML element for this
	//   Formula record so that when it comes time to write
	//   out the XML, we can keep the fields that
	//   we are not parsing.
	private Element thisElement = null;
	// the parsed formula code
	private FormulaCode frmlCode = null;
	// Set of FrmlMibRecord objects associated with this SNMP formula
	private HashSet mibs = null;
	// internal type IDs
	public static final int FORMULA_TYPE_SNMP_COLL = 1;
	/**
	 * IDs run from 1 to 9 without gaps, so TYPE_NAMES can be indexed by ID minus one; a formula
	 * whose STR_TYPE is not recognised keeps the default 0.
	 */
	public static final int FORMULA_TYPE_SNMP_DISC = 2;
	public static final int FORMULA_TYPE_CME = 3;
	public static final int FORMULA_TYPE_BULK = 4;
	public static final int FORMULA_TYPE_PROPERTY = 5;
	public static final int FORMULA_TYPE_GENERIC = 6;
	public static final int FORMULA_TYPE_RELATION = 7;
	public static final int FORMULA_TYPE_PVM_MONITOR = 8;
	public static final int FORMULA_TYPE_MATCH = 9;
	// format definitions
	static final String crlf = System.getProperty("line.separator");
	/**
	 * Entry i names internal type i+1, so FORMULA_TYPE_CME (3) reads index 2, "CME", and
	 * FORMULA_TYPE_MATCH (9) reads index 8, "SNMP (match)".
	 */
	static final String[] TYPE_NAMES = { "SNMP (collect)", "SNMP (discovery)",	// these are the internal 
			"CME",																	//   type IDs represented as strings
			"Bulk", "Property", "Generic", "Relation", "PV Monitor",
			"SNMP (match)"};	
	/**
	 * Column list returned by getColumnNames; toElement writes most of these, but STR_INVARIANT,
	 * INT_PERSISTANT, STR_DOMAINE_TYPE and STR_SUBTYPE are not written by this class.
	 */
	static final String [] COLUMN_NAMES = {
		"IDX_IND",
		"STR_NAME",
		"STR_TYPE",
		"STR_DATA_TYPE",
		"STR_STATE",
		"STR_EXPR_TYPE",
		"INT_CURVE",
		"STR_INVARIANT",
		"STR_COMMENT",
		"STR_DATA",
		"INT_PERSISTANT",
		"INT_DATE",
		"STR_FORMAT_INDEX",
		"STR_DOMAINE_TYPE",
		"STR_ORIGIN",
		"STR_USER",
		"STR_SUBTYPE",
		"IDX_GENERIC_FRML"
	};

	/**
	 * Also used as the element name in toElement and diffElement, so the XML built here is named
	 * after the table it goes to.
	 */
	static final String TABLE_NAME = "FRML_DESC";
	static final String INDEX_NAME = "IDX_IND";
	
	/**
	 * The element is kept whole so that toElement and diffElement can copy the fields this class
	 * never parses.
	 */
	public Formula(Element XmlElement) {
		super(XmlElement);
		thisElement = XmlElement;
		// getChildTextTrim gives null for an absent child and an empty string for an empty one;
		// both end up null here, so later null checks cover either case.
		str_data = XmlElement.getChildTextTrim("STR_DATA");
		// blank string will get turned into null
		if ( (str_data != null) && (str_data.length() == 0) ) {
			str_data = null;
		}
		str_type = XmlElement.getChildTextTrim("STR_TYPE");
		str_comment = XmlElement.getChildTextTrim("STR_COMMENT");
		int_date = XmlElement.getChildTextTrim("INT_DATE");		
		idx_generic_frml = XmlElement.getChildTextTrim("IDX_GENERIC_FRML");
		if ( (idx_generic_frml != null) && (idx_generic_frml.length() == 0) ) {
			idx_generic_frml = null;
		}
		// STR_TYPE picks the internal type, except that an "snmp" record with code takes its type
		// from the parsed code, so the column alone cannot tell collect, discovery and match
		// apart.
		if (str_type.equals("snmp") && str_data != null) {	
			// parse formula text
			frmlCode = new FormulaCode(str_data, this);
			internalType = frmlCode.type;
		} else if (str_type.equals("snmp")) {	// internal ID = 6
			internalType = FORMULA_TYPE_GENERIC;
		} else if (str_type.equals("cfl")) {		// internal ID = 3
			internalType = FORMULA_TYPE_CME;
			// A CME record without code is kept with a null frmlCode and is only logged.
			if (str_data == null) {
				Logging.warning("CME formula " + this.toString() + " has no code");
			} else {
				// parse formula text
				frmlCode = new FormulaCode(str_data, this);
			}
		} else if (str_type.equals("property")) {
			internalType = FORMULA_TYPE_PROPERTY;
		} else if (str_type.equals("relation")) {		// internal ID = 7
			internalType = FORMULA_TYPE_RELATION;
		} else if (str_type.equals("import")) {			// internal ID = 4
			internalType = FORMULA_TYPE_BULK;
		} else {
			// Unrecognised types keep internalType 0 and no parsed code; getDetails then prints
			// the raw STR_TYPE instead of a TYPE_NAMES entry.
			Logging.warning("What the hell is " + this.toString() + " (type "+str_type+")");
		}
		// the generic id stored in idx_generic_frml must always be the same
		// as the generic id in the formula code
		if (frmlCode != null) { 
			// The parsed code's generic ID wins: a missing column value is filled from it and a
			// differing one is logged and overwritten. With no parsed code, the column value is
			// kept as read.
			if (idx_generic_frml == null) {
				idx_generic_frml = frmlCode.getGenericId();
			} else if ( !idx_generic_frml.equals(frmlCode.getGenericId()) ) {
				Logging.warning("Inconsistent generic ID in " + this.toString()
						+ "\n\tIDX_GENERIC_FRML is " + idx_generic_frml
						+ " but formula code says generic ID is " + frmlCode.getGenericId()
					   + ". IDX_GENERIC_FRML changed.");
				idx_generic_frml = frmlCode.getGenericId();
			}
		}
		// Only collect, discovery and match formulas get a MIB set; for every other type mibs
		// stays null, which addMib, writeFlatXml and reIndexMibs check for.
		if (isSnmp()) {
			mibs = new HashSet();
		}
		allowsChildren = false;
	}
	/**
	 * Holds only the index: no element, no parsed code, and internalType 0.
	 */
	public Formula( String id ) {
		idx_ind = id;
	}
	/**
	 * The HashSet merges records that are equal by their equals and hashCode, so adding the same
	 * MIB twice keeps one.
	 */
	public void addMib(FrmlMibRecord mib) {
		if (mibs == null) {
			Logging.warning("Formula " + this.getProvisoPath()
					+ "~" + this.toString() + " should not have MIBs associated, but it does");
		} else {
			mibs.add(mib);
		}
	}
	public String getData() { return str_data; }
	public String getFormula() { return frmlCode.prettyPrint(true); }
	public String getFormulaText() { return frmlCode.prettyPrint(false); }
	/**
	 * Replaces only the parsed code; str_data and internalType keep their values, while toElement
	 * and diffElement will write the new code's raw text.
	 */
	public void setFormula(String formula) { frmlCode = new FormulaCode(formula, this); }
	private String getType() { return str_type; }
	public String getComment() { return str_comment; }
	public void setComment(String comment) { str_comment = comment; }
	public boolean isGeneric() {
		return (internalType == FORMULA_TYPE_GENERIC);
	}
	public boolean isCme() {
		return (internalType == FORMULA_TYPE_CME);
	}
	/**
	 * Match counts as both SNMP and discovery, so a formula forced to match takes both paths.
	 */
	public boolean isSnmp() {
		return (internalType == FORMULA_TYPE_SNMP_COLL)
			|| (internalType == FORMULA_TYPE_SNMP_DISC)
			|| (internalType == FORMULA_TYPE_MATCH);
	}
	public boolean isDiscovery() {
		return (internalType == FORMULA_TYPE_SNMP_DISC)
			|| (internalType == FORMULA_TYPE_MATCH);
	}
	/**
	 * Collect covers SNMP collect, CME and bulk; generic, property, relation, discovery and match
	 * are not collect.
	 */
	public boolean isCollect() {
		return (internalType == FORMULA_TYPE_SNMP_COLL)
		|| (internalType == FORMULA_TYPE_CME)
		|| (internalType == FORMULA_TYPE_BULK);
	}
	public String getGenericId() {
		return idx_generic_frml;
	}
	public Collection getMibs() {
		return mibs;
	}
	/**
	 * Chooses a report builder by internal type; the casts require rTree to be a ReportTree and,
	 * for generic formulas, fTree to be a FormulaTree, and gTree is not read.
	 */
	@Override
	public String getDetails( ContentTree fTree, ContentTree rTree, ContentTree gTree) {
		// Collect and match formulas share the SNMP report, which lists MIBs and using reports;
		// plain discovery formulas get the discovery report.
		if ( (internalType == FORMULA_TYPE_SNMP_COLL) || (internalType == FORMULA_TYPE_MATCH))  { 
			return getSnmpDetails((ReportTree)rTree);
		} else if (internalType == FORMULA_TYPE_GENERIC) {
			return getGenericDetails((ReportTree)rTree, (FormulaTree)fTree);
		} else if (internalType == FORMULA_TYPE_SNMP_DISC) {
			return getDiscoveryDetails();
		} else if (internalType == FORMULA_TYPE_CME) {
			return getCmeDetails((ReportTree)rTree);
		} else {
			StringBuffer sb = new StringBuffer( this.toString() );
			sb.append("\nType: ");
			// internalType 0 means STR_TYPE was not recognised, so the raw type text is printed;
			// any other value indexes TYPE_NAMES at value minus one.
			sb.append(internalType > 0 ? TYPE_NAMES[internalType-1] : str_type);
			sb.append("\nComment: ");
			sb.append(str_comment);
			return sb.toString();
		}
	}
	/**
	 * Builds the CME report: header, inputs, comment, pretty-printed code, then the reports that
	 * use it. It requires a parsed code and a numeric INT_DATE.
	 */
	private String getCmeDetails( ReportTree reports ) {
		int lineLength;
		boolean firstReport = true;
		StringBuffer sb = new StringBuffer( this.toString() );
		sb.append("\nType: ");
		sb.append(TYPE_NAMES[internalType-1]);
		sb.append("\nDate: ");
		// INT_DATE holds seconds, and Date expects milliseconds, so the value is multiplied by
		// 1000; a stored 1000 becomes 1000000 ms.
		long lDate = Long.parseLong(int_date);
		Date date = new Date(lDate * 1000);
		sb.append(date.toString());
		// The generic line is left out when the generic ID is this formula's own ID; otherwise the
		// generic is looked up from the tree root and shown by path and name, or by bare ID if it
		// is not found.
		if ( (idx_generic_frml != null) && !idx_generic_frml.equals(idx_ind) ) {
			sb.append("\nGeneric: ");
			ContentGroup theRoot = (ContentGroup)this.getRoot();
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
		sb.append(frmlCode.getInputsAsString());
		sb.append("\nComment: ");
		sb.append(str_comment);
		sb.append("\n");
		sb.append(frmlCode.prettyPrint());
		// Reports refer to the generic metric when there is one, so they are searched by generic
		// ID, falling back to this formula's own ID.
		String idInReport = idx_ind;
		if (idx_generic_frml != null)
			idInReport = idx_generic_frml;
		sb.append("\nAppears in: ");
		// 12 is the width of "Appears in: " and of the continuation indent. Each matching name
		// adds its length, and the check runs before a name is added, so a line can pass 60.
		// Example: names of 30 and 25 characters bring the count to 67, so a third name goes on a
		// new line after a comma.
		lineLength = 12;
		Iterator it = reports.objectIterator();
		Object obj;
		while (it.hasNext()) {
			obj = it.next();
			// Tree objects that are not Reporters are skipped, as are reporters with no raw
			// properties.
			if ( !(obj instanceof Reporter) ) continue;
			Reporter rep = (Reporter)obj;
			ReportRawProperties rrp = rep.getRawProperties();
			if ( (rrp != null) && rrp.containsMetric(idInReport)  ) {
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

	/**
	 * Same layout as the CME report, but with MIB names instead of inputs and a generic line
	 * whenever a generic ID is set, even when it equals this formula's ID. It requires mibs, a
	 * numeric INT_DATE and a parsed code.
	 */
	private String getSnmpDetails( ReportTree reports ) {
		boolean firstReport = true;
		StringBuffer sb = new StringBuffer( this.toString() );
		sb.append("\nType: ");
		sb.append(TYPE_NAMES[internalType-1]);
		sb.append("\nMibs: ");
		// Names are separated by looking ahead with hasNext; the order is the HashSet's, so it is
		// not fixed between runs.
		Iterator it = mibs.iterator();
		while ( it.hasNext() ) {
			FrmlMibRecord aMib = (FrmlMibRecord)it.next();
			sb.append(aMib.getName());
			if (it.hasNext())
				sb.append(", ");
		}
		sb.append("\nDate: ");
		long lDate = Long.parseLong(int_date);
		Date date = new Date(lDate * 1000);
		sb.append(date.toString());
		if (idx_generic_frml != null) {
			sb.append("\nGeneric: ");
			ContentGroup theRoot = (ContentGroup)this.getRoot();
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
		if (idx_generic_frml != null)
			idInReport = idx_generic_frml;
		sb.append("\nAppears in: ");
		int lineLength = 12;
		Iterator it1 = reports.objectIterator();
		Object obj;
		while (it1.hasNext()) {
			obj = it1.next();
			if ( !(obj instanceof Reporter) ) continue;
			Reporter rep = (Reporter)obj;
			ReportRawProperties rrp = rep.getRawProperties();
			if ( (rrp != null) && rrp.containsMetric(idInReport) ) {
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

	/**
	 * Discovery report: MIBs, date, comment, code, then the property names from the parsed code.
	 * It lists no reports.
	 */
	private String getDiscoveryDetails() {
		StringBuffer sb = new StringBuffer( this.toString() );
		sb.append("\nType: ");
		sb.append(TYPE_NAMES[internalType-1]);
		sb.append("\nMibs: ");
		Iterator it = mibs.iterator();
		while (it.hasNext()) {
			FrmlMibRecord aMib = (FrmlMibRecord)it.next();
			sb.append(aMib.getName());
			if (it.hasNext())
				sb.append(", ");
		}
		sb.append("\nDate: ");
		long lDate = Long.parseLong(int_date);
		Date date = new Date(lDate * 1000);
		sb.append(date.toString());
		sb.append("\n");
		sb.append("Comment: ");
		sb.append(str_comment);
		sb.append("\n");
		sb.append(frmlCode.prettyPrint());
		sb.append("\nProperties: ");
		// getPropertyNames logs an error for other types, but getDetails only sends SNMP discovery
		// formulas here.
		ArrayList pNames = this.getPropertyNames();
		for (int i = 0; i < pNames.size(); i++) {
			sb.append(pNames.get(i));
			if (i < pNames.size() - 1)
				sb.append(", ");
		}
		return sb.toString();
	}

	/**
	 * Generic report: it never reads the code or MIBs. Instead it lists the reports that name this
	 * formula's own ID, then the specific formulas whose generic ID points here.
	 */
	private String getGenericDetails( ReportTree reports, FormulaTree formulaTree ) {
		int nReports = 0;
		int nSpecifics = 0;
		int lineLength;
		boolean firstReport = true;
		StringBuffer sb = new StringBuffer( this.toString() );
		sb.append("\nType: ");
		sb.append(TYPE_NAMES[internalType-1]);
		sb.append("\nDate: ");
		long lDate = Long.parseLong(int_date);
		Date date = new Date(lDate * 1000);
		sb.append(date.toString());
		// A null or empty comment leaves the Comment line out entirely.
		if (str_comment != null && str_comment.length() > 0) {
			sb.append("\nComment: ");
			if (str_comment.length() < 50) {
				sb.append(str_comment);
			} else {
				// wrap the comment at the first space after column 50
				StringBuffer tBuf = new StringBuffer(str_comment);
				// Example: in an 80-character comment whose first space at or after index 50 is at
				// 55, the first line takes 55 characters. Deleting 56 removes the space too and
				// leaves 24, which is not above 60, so the rest follows on a line indented 9
				// spaces, the width of "Comment: ". A comment of 50 to 60 characters never enters
				// the loop.
				lineLength = tBuf.indexOf(" ", 50);
				if (lineLength == -1) lineLength = tBuf.length();
				while (tBuf.length() > 60) {
					sb.append(tBuf.substring(0, lineLength));
					tBuf.delete(0, lineLength + 1);
					lineLength = tBuf.indexOf(" ", 50);
					if (lineLength == -1) lineLength = tBuf.length();
					sb.append("\n         ");
				}
				sb.append(tBuf);
			}
		}
		sb.append("\nAppears in: ");
		lineLength = 12;
		Iterator it = reports.objectIterator();
		Object obj;
		while (it.hasNext()) {
			obj = it.next();
			if ( !(obj instanceof Reporter) ) continue;
			Reporter rep = (Reporter)obj;
			ReportRawProperties rrp = rep.getRawProperties();
			if ( ( rrp != null ) && rrp.containsMetric(idx_ind) ) {
				nReports++;
				if ( lineLength > 60) {
					sb.append( ",\n            " );
					lineLength = 12;
					firstReport = true;
				}
				lineLength += rep.toString().length();
				if (firstReport) {
					sb.append( rep.toString() );
					firstReport = false;
				} else {
					sb.append( ", " );
					sb.append( rep.toString() );
				}
			}
		}
		// Specific formulas are found by scanning the tree for generic IDs equal to this ID, then
		// resolved to Formula objects through the formula tree.
		Collection formulae = formulaTree.getFormulasById(getSpecificFormulaIds());
		sb.append("\nMapped from: ");
		// 13 is the width of "Mapped from: ", used like the 12 above, with a 13-space continuation
		// indent.
		lineLength = 13;
		firstReport = true;
		Formula frm;
		Iterator it1 = formulae.iterator();
		while (it1.hasNext()) {
			frm = (Formula)it1.next(); 
			nSpecifics++;
			if ( lineLength > 60) {
				sb.append( ",\n             " );
				lineLength = 13;
				firstReport = true;
			}
			lineLength += frm.toString().length();
			if (firstReport) {
				sb.append( frm.toString() );
				firstReport = false;
			} else {
				sb.append( ", " );
				sb.append( frm.toString() );
			}
		}
		return sb.toString();
	}
	/**
	 * Walks every object under this formula's root and collects the index of each one whose
	 * generic ID equals this formula's ID. Every object reached must be a Formula or the cast
	 * fails, and the list is empty when none match.
	 */
	public ArrayList getSpecificFormulaIds() {
		Formula frm;
		ArrayList frmList = new ArrayList();
		Iterator it = new ObjectIterator(this.getRoot());
		while ( it.hasNext() ) {
			frm = (Formula)it.next();
			if ( (frm.getGenericId() != null) && frm.getGenericId().equals(idx_ind) ) {
				frmList.add(frm.getIndexValue());
			}
		}
		return frmList;
	}
	/**
	 * Returns the IDs of input bindings of any type other than "Property", in binding order; it
	 * requires a parsed code.
	 */
	public ArrayList getInputFormulae() {
		ArrayList frmList = new ArrayList();
		ArrayList inputBindings = frmlCode.getInputBindings();
		FormulaCode.InputBinding ib;
		for (int i = 0; i < inputBindings.size(); i++) {
			ib = (FormulaCode.InputBinding)inputBindings.get(i);
			if ( ! ib.getType().equals("Property") )
				frmList.add( ib.getId() );
		}
		return frmList;
	}

	/**
	 * The counterpart of getInputFormulae: IDs of bindings typed "Property", with null bindings
	 * skipped. A non-CME formula is only logged, and the loop still runs on whatever code it
	 * holds.
	 */
	public ArrayList getPropertyIds() {
		ArrayList propList = new ArrayList();
		if (! isCme())
			Logging.error( "Called with non-CME formula " + this.toString() );
		ArrayList inputBindings = frmlCode.getInputBindings();
		FormulaCode.InputBinding ib;
		for (int i = 0; i < inputBindings.size(); i++) {
			ib = (FormulaCode.InputBinding)inputBindings.get(i);
			if ( ( ib != null ) && "Property".equals(ib.getType()) )
				propList.add( ib.getId() );
		}
		return propList;
	}

	/**
	 * Logs a non-discovery type but does not refuse it; the names come straight from the parsed
	 * code.
	 */
	public ArrayList getPropertyNames() {
		if ( ! (internalType == FORMULA_TYPE_SNMP_DISC || internalType == FORMULA_TYPE_MATCH ) )
			Logging.error( "Called with non-discovery formula " + internalType + " " + this.toString() );
		return frmlCode.getPropertyNames();
	}

	/**
	 * For each binding whose ID is a key in indexMap, the binding takes the mapping's static ID
	 * and the code text is told to change the old ID to the new one, keeping the two in step.
	 * Example: a binding 10 mapped to static 500 becomes 500 in both places, and unmapped bindings
	 * are left alone.
	 */
	public void reindexInputBindings( IdMapList indexMap ) {
		if (! isCme())
			Logging.error( "Called with non-CME formula " + this.toString() );
		ArrayList inputBindings = frmlCode.getInputBindings();
		FormulaCode.InputBinding ib;
		for (int i = 0; i < inputBindings.size(); i++) {
			ib = (FormulaCode.InputBinding)inputBindings.get(i);
			String oldId = ib.getId();
			if ( indexMap.containsKey(oldId) ) {
				String newId = (((IdMapping)indexMap.get(oldId)).getStatic());
				ib.setId(newId);
				frmlCode.changeText(oldId, newId);				
			}
		}
	}

	/**
	 * CME formulas remap their input bindings and SNMP formulas restamp their MIB records with the
	 * current index; after that, any type remaps its generic ID if the map holds it.
	 */
	public void reIndex( IdMapList indexMap ) {
		if ( isCme() )
			reindexInputBindings( indexMap );
		else if ( isSnmp() )
			reIndexMibs();
		String currentId = getGenericId();
		if ( (currentId != null) && indexMap.containsKey(currentId) ) {
			IdMapping idMap = (IdMapping)indexMap.get(currentId);
			this.setGenericId( idMap.getStatic() );
		}
	}

	/**
	 * Sets each MIB record's index value to this formula's idx_ind, so the records follow any
	 * change to that index.
	 */
	private void reIndexMibs() {
		if ( mibs != null ) {
			Iterator it = mibs.iterator();
			FrmlMibRecord aMib;
			while ( it.hasNext() ) {
				aMib = (FrmlMibRecord)it.next();
				aMib.setIndexValue(idx_ind);
			}
		}
	}

	/**
	 * When a generic ID is already set, it is rewritten in the code text to the new one, which
	 * requires frmlCode to be non-null; the field changes in either case.
	 */
	public void setGenericId( String newId ) {
		if ( idx_generic_frml != null )
			frmlCode.changeText(idx_generic_frml, newId);
		idx_generic_frml = newId;
	}

	/**
	 * The element, code and MIB set left by super.clone are replaced with copies. HashSet.clone
	 * copies the set but not its elements, so both formulas share the same FrmlMibRecord objects.
	 * If the code cannot be cloned, the error is logged and the clone keeps the frmlCode that
	 * super.clone left.
	 */
	@Override
	public APTreeNode deepClone() {
		Formula newfrm = (Formula)super.clone();
		newfrm.thisElement = (Element)thisElement.clone();
		try {
			if (frmlCode != null)
				newfrm.frmlCode = (FormulaCode)frmlCode.clone();
		}
		catch (CloneNotSupportedException ex) {
			Logging.error("Formula:: deepClone: cannot clone FormulaCode");
		}
		if (mibs != null)
			newfrm.mibs = (HashSet)mibs.clone();
		return newfrm;
	}

	/**
	 * Compares keys first, then type, code and comment; diffable must be a Formula, and the code
	 * is compared only when this formula has parsed code.
	 */
	public void diff( APDiffable diffable, DiffModel diffModel ) {
		diffKeys(diffable, diffModel);
		Formula compFormula = (Formula)diffable;
		diffModel.diffNonKeyValue("type",
								  this, this.getType(),
								  compFormula, compFormula.getType());
		if ( frmlCode != null )
			frmlCode.diff(compFormula.getFrmlCode(), diffModel);
		diffModel.diffNonKeyValue("comment",
								  this, this.getComment(),
								  compFormula, compFormula.getComment());
	}

	@Override
	public boolean writeDatabaseRecord( DatabaseAccess dba ) {
		boolean dbChanged = false;
		Element el = dba.getRecordAsXML( this );
		// No stored row yet: the FRML_DESC row is inserted, and only after that succeeds is the
		// FRML_GRP_MEMBER link to the parent added; the parent must be a FormulaGroup.
		if (el == null) {
			Logging.debug("Inserting " + this.toString());
			try {
				dba.insertRecordAsXML( this, this.toElement( true ) );
			}
			catch (SQLException sex) {
				Logging.warning("Exception inserting formula " + this.toString() + "\n\t"
								+ sex.getMessage());
				dba.rollback();
				return false;
			}
			DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
			dbr.setTableName("FRML_GRP_MEMBER");
			try {
				dba.insertRecordAsXML( dbr, frmlGroupMemberElement() );
				dbChanged = true;
			}
			catch (SQLException sex) {
				Logging.warning("Exception linking formula " + this.toString()
								+ " to group " + ((FormulaGroup)parent).toString());
				// A message containing that error code is reported as a duplicate formula name in
				// the group; any other error prints its raw message.
				if (sex.getMessage().indexOf("ORA-20413")  > -1)
					Logging.warning("There is already a formula called " + str_name + " in group " +
						((FormulaGroup)parent).toString());
				else
					Logging.warning(sex.getMessage());
				dba.rollback();
				return false;
			}
		} else {
			// The stored row is parsed into a Formula so that diffElement can compare field by
			// field; an update is sent only when some field differs.
			Formula dbFrml = new Formula(el);
			el = this.diffElement( dbFrml, true );
			if ( el != null ) {
				Logging.debug("Updating " + this.toString());
				try {
					dba.updateRecordAsXML( this, el );
					dbChanged = true;
				}
				catch (SQLException sex) {
					Logging.warning("Exception updating formula " + this.toString() + "\n\t"
							+ sex.getMessage());
					dba.rollback();
					return false;
				}
			}
		}
		// MIB rows are synced after the formula row for both new and existing formulas, even when
		// nothing else changed.
		if ( this.isSnmp() ) {
			try {
				checkFrmlMib( dba );
			}
			catch (SQLException sex) {
				Logging.warning("Exception updating FRML_MIB table: " + sex.getMessage());
				dba.rollback();
				return false;
			}
		}
		return dbChanged;
	}
	// FRML_MIB records are never updated here; they are
	//   simply added or removed.
	private void checkFrmlMib( DatabaseAccess dba ) throws SQLException {
		// Loads this formula's FRML_MIB rows and syncs them with mibs by set difference, which
		// uses the records' equals and hashCode. Example: local {A, B} and stored {B, C} insert A,
		// delete C and leave B alone. The selector record is also passed to the insert and delete
		// calls.
		FrmlMibRecord selector = new FrmlMibRecord();
		// The index is quoted through sqlLiteral so that an apostrophe in it cannot end the
		// literal early.
		selector.setWhereClause("IDX_FORMULA = " + sqlLiteral(idx_ind));
		List dbRecords = dba.getRecordsAsXML( selector );
		List dbMibs = new ArrayList();
		Iterator it = dbRecords.iterator();
		while ( it.hasNext() ) {
			dbMibs.add(
					new FrmlMibRecord( (Element)it.next() )
					);
		}
		Set changes = new HashSet(mibs);
		changes.removeAll( dbMibs );
		FrmlMibRecord fmrec;
		it = changes.iterator();
		while ( it.hasNext() ) {
			fmrec = (FrmlMibRecord)it.next();
			Logging.debug(fmrec.toString() + " inserted");
			dba.insertRecordAsXML( selector, fmrec.toElement( true ) );
		}
		changes = new HashSet(dbMibs);
		changes.removeAll(mibs);
		it = changes.iterator();
		while ( it.hasNext() ) {
			fmrec = (FrmlMibRecord)it.next();
			Logging.debug(fmrec.toString() + " deleted");
			dba.deleteRecordAsXml( selector, fmrec.toElement( true ) );
		}
	}
	// renders a value as a quoted SQL string literal
	private static String sqlLiteral( String value ) {
		// Each single quote is doubled, so a'b becomes 'a''b'; a null value becomes the text
		// 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	@Override
	public void writeFlatXml( XMLOutputter outXml, BufferedWriter outFile ) throws IOException {
		// Writes the formula, then each MIB record, then the group link, each on its own line and
		// all in the flat attribute form; the parent must be a FormulaGroup.
		outXml.output( this.toElement( false ), outFile );
		outFile.newLine();
		if ( mibs != null ) {
			Iterator it = mibs.iterator();
			FrmlMibRecord aMib;
			while (it.hasNext()) {
				aMib = (FrmlMibRecord)it.next();
				outXml.output( aMib.toElement(false), outFile );
				outFile.newLine();
			}
		}
		outXml.output( this.frmlGroupMemberElementOldFormat(), outFile );
		outFile.newLine();
	}
	/* in database XML format, we use a subelement for the index
	 *   rather than an attribute. In flat XML, we use an attribute.
	 *   Use parameter "xmlFormat" to indicate which
	 *   one you want. (true = subelement, false = attribute).
	 */
	private Element toElement( boolean xmlFormat ) {
		// Fields this class does not parse are copied from the stored element, while state, origin
		// and user always get the same fixed values.
		Element el = new Element( TABLE_NAME );
		String thisData = null;
		if ( xmlFormat )
			addSubElement("IDX_IND", idx_ind, null, el);
		else
			el.setAttribute("IDX_IND",idx_ind);
		addSubElement( "STR_NAME", str_name, null, el);
		addSubElement( "STR_TYPE", str_type, null, el);
		addSubElement( "STR_DATA_TYPE", thisElement.getChildTextTrim("STR_DATA_TYPE"), null, el);
		addSubElement( "STR_EXPR_TYPE", thisElement.getChildTextTrim("STR_EXPR_TYPE"), null, el);
		addSubElement( "INT_CURVE", thisElement.getChildTextTrim("INT_CURVE"), null, el);
		addSubElement( "STR_COMMENT", str_comment, null, el);
		addSubElement( "INT_DATE", int_date, null, el);
		addSubElement( "STR_FORMAT_INDEX", thisElement.getChildTextTrim("STR_FORMAT_INDEX"), null, el);
		addSubElement( "IDX_GENERIC_FRML", idx_generic_frml, null , el);
		addSubElement( "STR_STATE", "on", null, el );
		addSubElement( "STR_ORIGIN", "APinstall", null, el );
		addSubElement( "STR_USER", "APdev", null, el );
		// STR_DATA takes the parsed code's raw text first, then the fixed "#Bulk Metric" text for
		// bulk formulas, then the data as read.
		if (frmlCode != null)
			thisData = frmlCode.getRawText();
		else if (internalType == FORMULA_TYPE_BULK)
			thisData = "#Bulk Metric";
		else
			thisData = str_data;
		addSubElement( "STR_DATA", thisData, null, el);
		return el;
	}
	/* This method should only be called when comparing this
	 * record with a previously existing record. When we know
	 * that such a record does not exist, we should simply insert
	 * this one. Returns null when nothing but the index is present.
	 */
	private Element diffElement( Formula other, boolean xmlFormat ) {
		// Each field is passed with this formula's value and the stored one. Comment and generic
		// ID are checked against the stored element's text rather than the other object's fields,
		// so a generic ID the constructor rewrote from code still counts as a difference.
		Element el = new Element( TABLE_NAME );
		String thisData, otherData;
		// A different index is only logged, and the element is still built with this formula's
		// index.
		if ( ! idx_ind.equals(other.idx_ind) )
			Logging.error(this.toString() + " has different index value from " +
						  other.toString());
		if ( xmlFormat )
			addSubElement("IDX_IND", idx_ind, null, el);
		else
			el.setAttribute("IDX_IND",idx_ind);
		// this is the part where we test the actual data
		addSubElement( "STR_NAME", str_name, other.str_name, el);
		addSubElement( "STR_TYPE", str_type, other.str_type, el);
		addSubElement( "STR_DATA_TYPE", thisElement.getChildTextTrim("STR_DATA_TYPE"),
					   other.thisElement.getChildTextTrim("STR_DATA_TYPE"), el);
		addSubElement( "STR_EXPR_TYPE", thisElement.getChildTextTrim("STR_EXPR_TYPE"),
					   other.thisElement.getChildTextTrim("STR_EXPR_TYPE"), el);
		addSubElement( "INT_CURVE", thisElement.getChildTextTrim("INT_CURVE"),
					   other.thisElement.getChildTextTrim("INT_CURVE"), el);
		addSubElement( "STR_COMMENT", str_comment,
					   other.thisElement.getChildTextTrim("STR_COMMENT"), el);
		addSubElement( "STR_FORMAT_INDEX", thisElement.getChildTextTrim("STR_FORMAT_INDEX"),
					   other.thisElement.getChildTextTrim("STR_FORMAT_INDEX"), el);
		addSubElement( "IDX_GENERIC_FRML", idx_generic_frml,
					   other.thisElement.getChildTextTrim("IDX_GENERIC_FRML"), el);
		// in collector files, the <STR_DATA> for bulk metric
		// formulas will be empty, we want to
		// pretend that they contain the fixed text "#Bulk Metric"
		// so it merges with what's in the database
		if (frmlCode != null)
			thisData = frmlCode.getRawText();
		else if (internalType == FORMULA_TYPE_BULK && str_data == null)
			thisData = "#Bulk Metric";
		else
			thisData = str_data;
		// The stored side also uses its parsed code's raw text when it has one, so both sides are
		// compared in the same form.
		if (other.frmlCode != null)
			otherData = other.frmlCode.getRawText();
		else
			otherData = other.str_data;
		addSubElement( "STR_DATA", thisData, otherData, el);
		// compare the state, origin and user fields against the fixed values
		addSubElement( "STR_STATE", "on", other.thisElement.getChildTextTrim("STR_STATE"), el );
		addSubElement( "STR_ORIGIN", "APinstall", other.thisElement.getChildTextTrim("STR_ORIGIN"), el );
		addSubElement( "STR_USER", "APdev", other.thisElement.getChildTextTrim("STR_USER"), el );
		// the creation date is only compared when some other field has changed
		if (el.getContentSize() > 1)
			addSubElement( "INT_DATE", int_date, other.int_date, el);
		if (el.getContentSize() > 1)
			return el;
		else
			return null;
	}
	/**
	 * Link record in database form, with the group and formula indexes as child elements; the
	 * parent must be a FormulaGroup.
	 */
	private Element frmlGroupMemberElement() {
		Element el = new Element("FRML_GRP_MEMBER");
		Element subEl = new Element("IDX_GROUP");
		subEl.addContent(((FormulaGroup)parent).getIndexValue());
		el.addContent(subEl);
		subEl = new Element("IDX_FORMULA");
		subEl.addContent(idx_ind);
		el.addContent(subEl);
		return el;
	}
	/**
	 * The same link with the indexes as attributes, the form that writeFlatXml writes.
	 */
	private Element frmlGroupMemberElementOldFormat() {
		Element el = new Element( "FRML_GRP_MEMBER" );
		el.setAttribute( "IDX_GROUP", ((FormulaGroup)parent).getIndexValue() );
		el.setAttribute( "IDX_FORMULA", idx_ind );
		return el;
	}

	@Override
	public String[] getColumnNames() { return COLUMN_NAMES; }
	@Override
	public String getTableName() { return TABLE_NAME; }

	// Turns this formula into a "match" formula, identified
	// by an "internalType" number of 9.
	public void forceDiscovery() {
		// Only the type changes. mibs is not created here, so a formula that was not SNMP when
		// built keeps a null MIB set, and addMib still only warns.
		Logging.debug( "Forcing Formula to be discovery:" + this.getName() + "(" +
				this.getIndexValue() + ")" );
		internalType = FORMULA_TYPE_MATCH;
	}
	public boolean isMatch() { return (internalType == FORMULA_TYPE_MATCH); }
	public FormulaCode getFrmlCode() { return frmlCode; }

}
