package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.xml.sql.OracleXMLSQLException;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class provides an object orientated structure to handle the contents of the SE_GRP_DESC table
 */
public class SubElementRule extends ContentObject {

	 /**
	  * The list of columns for this table
	  *<p><code>
	  * IDX_IND<br>
	  * STR_STATE<br>
	  * STR_TYPE<br>
	  * STR_ORIGIN<br>
	  * STR_USER<br>
	  * STR_NAME<br>
	  * STR_RULE<br>
	  * STR_COND<br>
	  * INT_DATE_U<br>
	  *</code><p>
	  */
	 static final String[] COLUMN_NAMES =
	 		 {"IDX_IND", "STR_STATE", "STR_TYPE", "STR_ORIGIN", "STR_USER", "STR_NAME", "STR_RULE", "STR_COND","INT_DATE_U"};

	 /** The table concerned */
	static final String TABLE = "SE_GRP_DESC";

	/** The index field used to reference this record */
	static final String INDEX_NAME = "IDX_IND";

	/** The condition expression for the property value eg deities EQ Zeux */
	private String str_cond;

	/** The type value such as "static" or Conditional */
	private String str_type;

	/** The date this was last updated */
	private String int_date_u;

	/**
	 * Retain the XML source element at time of creation as we still need some of the elements
	 */
	private Element thisElement;

	/** Retain the parent Group as that forms half the meaning of an SubElement rule */
	private SubElementGroup parentGroup;

	/**
	 * Creates a new instance of the rule using a SUBELEMENT table
	 * @param grpDescEl The XML containing a SUBELEMENT record
	 */
	public SubElementRule(Element grpDescEl) {
		super(grpDescEl);

		thisElement = grpDescEl;
		str_cond = grpDescEl.getChildTextTrim("STR_COND");
		if (str_cond != null && str_cond.length() == 0) str_cond = null;
		int_date_u = grpDescEl.getChildTextTrim("INT_DATE_U");
		if (int_date_u != null && int_date_u.length() == 0) int_date_u = null;
		str_type = grpDescEl.getChildTextTrim("STR_TYPE");
		allowsChildren = false;
	}

	/**
	 * Creates an empty Sub Element rule with the given index value.
	 * Index "3" gives the root of the arrangement.
	 * @param id The index value to use
	 */
	public SubElementRule(String id) {

		thisElement = new Element("SE_GRP_DESC");
		idx_ind = id;
		thisElement.addContent(new Element("IDX_IND").addContent(idx_ind));
		if (id.equals("3"))
			str_name = "||ROOTROOT||";
		else
			str_name = "UNKNOWN";
		thisElement.addContent(new Element("STR_NAME").addContent(str_name));
		str_type = "static";
		thisElement.addContent(new Element("STR_TYPE").addContent(str_type));
		thisElement.addContent(new Element("STR_ORIGIN").addContent("APinstall"));
		thisElement.addContent(new Element("STR_USER").addContent("APdev"));

		allowsChildren = false;
	}

	protected String getCondition() {
		return str_cond;
	}

	public String getType() {
		return str_type;
	}

	public String getDate() {
		return int_date_u;
	}

	/**
	 * Gets a list of all the 'deity properties' this rule needs to complete the tree
	 * @return List of property names referenced as %(...) in the name and condition
	 */
	public ArrayList getPropertyNames() {
		ArrayList propList = new ArrayList();
		String propName;
		// Check the name first
		int startInx = str_name.indexOf("%(");
		while (startInx != -1) {
			startInx = startInx + 2;
			int endInx = str_name.indexOf(")", startInx);
			propName = str_name.substring(startInx, endInx);
			startInx = str_name.indexOf("%(", endInx);
			if (isProperty(propName)) {
				propList.add(propName);
			}
		}
		if (str_cond != null) {
			startInx = str_cond.indexOf("%(");
			while (startInx != -1) {
				startInx = startInx + 2;
				int endInx = str_cond.indexOf(")", startInx);
				propName = str_cond.substring(startInx, endInx);
				startInx = str_cond.indexOf("%(", endInx);
				if (isProperty(propName)) {
					propList.add(propName);
				}
			}
		}
		return propList;
	}

	private boolean isProperty(String name) {
		if (name.startsWith("Element.")) return false;
		if (name.equals("FAMILY")) return false;
		if (name.equals("LABEL")) return false;
		if (name.equals("NAME")) return false;
		if (name.equals("PROPNAME")) return false;
		if (name.equals("PROPVAL")) return false;
		if (name.equals("STATE")) return false;
		return true;
	}

	public void reIndex(IdMapList indexMap) {
		// Is this ID mapped ?
		if (indexMap.containsKey(idx_ind)) {
			// Grab the current mapping and use the 'static' value
			IdMapping idMap = (IdMapping) indexMap.get(idx_ind);
			idx_ind = idMap.getStatic();
		}
	}

	public String toString() {
		if (str_cond == null)
			return "<EMPTY>";
		else
			return str_cond;
	}

	/**
	 * Does a deep clone of this object
	 * @return  A clone
	 */
	public APTreeNode deepClone() {

		SubElementRule newrule = new SubElementRule(this.idx_ind);
		newrule.str_name = str_name;
		newrule.str_cond = str_cond;
		newrule.str_type = str_type;
		newrule.int_date_u = int_date_u;
		// Clone the XML because we need bits of it later
		newrule.thisElement = (Element) thisElement.clone();
		return newrule;
	}

	public void diff(APDiffable diffable, DiffModel diffModel) {
		SubElementRule frm = (SubElementRule) diffable;
		this.diffKeys(diffable, diffModel);
		diffModel.diffNonKeyValue("TYpe", this, this.getType(), frm, frm.getType());
		diffModel.diffNonKeyValue("Condition", this, this.getCondition(), frm, frm.getCondition());
	}

	/**
	 * Writes this object to a database using a JDBC connection obtained from a
	 * previously established DatabaseAccess instance
	 * @param dba The DatabaseAccess object used to obtain a JDBC connection
	 * @return <B>true</B> if the database has been changed, <B>false</B> otherwise
	 * @throws SQLException Database errors
	 * @throws OracleXMLSQLException OracleXMLSQL errors
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba)
			throws SQLException, OracleXMLSQLException {

		boolean dbChanged = false;
		// Check DB for record
		Element el = dba.getRecordAsXML(this);
		// Actions depend on record not found or record found but needing updating or
		// record found and no difference
		if (el == null) {
			// Record not in DB so add
			Logging.debug("Inserting " + str_name + " (" + idx_ind + ")");
			dba.insertRecordAsXML(this, this.toElement(true));
			dbChanged = true;
		}
		else {
			// Record found so convert jdom Element to SubElementRule object.
			SubElementRule dbRule = new SubElementRule(el);
			// and compare with this object. Returns null if the same, otherwise element
			// containing differences
			el = this.diffElement(dbRule, true);
			if (el != null) {
				// update
				Logging.debug("Updating " + str_name + " (" + idx_ind + ")");
				dba.updateRecordAsXML(this, el);
				dbChanged = true;
			}
		}

		return dbChanged;
	}

	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
			throws IOException {

		// For flat file SUBELEMENT tables the index is written as an attribute
		outXml.output(this.toElement(false), outFile);
		outFile.newLine();
	}

	/**
	 * Converts this class to a JDOM Element containing all the SUBELEMENT fields required for an XML
	 * table instance of a SUBELEMENT record. The value of 'modification time' is from the parsed
	 * XML.
	 * <br>The STATE, ORIGIN, USER and INT_IS_ORDERED values are defaulted.
	 * @param xmlFormat  <b>true</b> for XML format, <b>false</b> for flat format
	 * @return A JDOM Element containing the SUBELEMENT fields
	 */
	private Element toElement(boolean xmlFormat) {
		Element el = new Element("SE_GRP_DESC");

		if (xmlFormat) {
			addSubElement(INDEX_NAME, idx_ind, null, el);
		}
		else {
			el.setAttribute(INDEX_NAME, idx_ind);
		}
		addSubElement("STR_TYPE", str_type, null, el);
		addSubElement("STR_NAME", str_name, null, el);
		addSubElement("STR_COND", str_cond, null, el);
		addSubElement("INT_DATE_U", int_date_u, null, el);
		addSubElement("STR_STATE", "on", null, el);
		addSubElement("STR_ORIGIN", "APinstall", null, el);
		addSubElement("STR_USER", "APdev", null, el);
		addSubElement("INT_IS_ORDERED", "1", null, el);
		return el;
	}

	/**
	 * Convenience method to compare two SubElementRules and return a diff as a JDOM Element
	 * @param other The other instance to compare
	 * @param xmlFormat  <b>true</b> for XML format, <b>false</b> for flat format
	 * @return Diff report as JDOM Element, or null if there is no difference
	 */
	private Element diffElement(SubElementRule other, boolean xmlFormat) {

		Element el = new Element("SE_GRP_DESC");
		// IDs should be the same otherwise someone has monkeyed around with the XML
		if (!this.idx_ind.equals(other.idx_ind))
			Logging.error(this.toString()+" has different index value from "+other.toString());
		if (xmlFormat) {
			addSubElement(INDEX_NAME, idx_ind, null, el);
		}
		else {
			el.setAttribute(INDEX_NAME, idx_ind);
		}
		addSubElement("STR_TYPE", str_type, other.str_type, el);
		addSubElement("STR_NAME", str_name, other.str_name, el);
		addSubElement("STR_COND", str_cond, other.str_cond, el);
		// Separately handle state and state might not be present in the DB record
		addSubElement("STR_STATE", "on", other.thisElement.getChildTextTrim("STR_STATE"), el);
		addSubElement("STR_ORIGIN", "APinstall", other.thisElement.getChildTextTrim("STR_ORIGIN"), el);
		addSubElement("STR_USER", "APdev", other.thisElement.getChildTextTrim("STR_USER"), el);
		// In XML format the index element is always present, so more than one child means a
		// difference; in flat format the index is an attribute so any child will do.
		if (xmlFormat && el.getContentSize() > 1) {
			addSubElement("INT_DATE_U", int_date_u, other.int_date_u, el);
			return el;
		}
		if (!xmlFormat && el.getContentSize() > 0) {
			addSubElement("INT_DATE_U", int_date_u, other.int_date_u, el);
			return el;
		}
		else
			return null;
	}

	/**
	 * Provides an array of the column names for this record type
	 * @return String [] containing list of column names
	 */
	public String[] getColumnNames() {
		String[] joker = { "*" };
		return joker;
	}

	/**
	 * Provides the table name for this object.
	 * @return String name.
	 */
	public String getTableName() {
		return SubElementRule.TABLE;
	}

	/**
	 * Returns the parentGroup.
	 * @return SubElementGroup
	 */
	public SubElementGroup getParentGroup() {
		return parentGroup;
	}

	/**
	 * Sets the parentGroup.
	 * @param parentGroup The parentGroup to set
	 */
	public void setParentGroup(SubElementGroup parentGroup) {
		this.parentGroup = parentGroup;
	}

}
