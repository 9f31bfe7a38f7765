package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Model for a property definition. A property is identified by IDX_IND,  which is the property id,
 * and is named with STR_NAME. STR_DATA_TYPE is the type of evaluation result retrieved for this property and 
 * STR_COMMENT gives the text associated with the property.
 * 
 */
public class Property extends ContentObject implements Comparable, Cloneable
{
	//Data members corresponding to database columns
	private String str_data_type;
	private String str_comment;
	private String str_invariant;
	private String int_date;

	// DatabaseAccess constants
	static final String[] COLUMN_NAMES = { "IDX_IND", "STR_NAME",
		"STR_TYPE", "STR_DATA_TYPE", "STR_STATE", 
		"STR_EXPR_TYPE", "INT_CURVE", "STR_INVARIANT",
		"STR_COMMENT", "INT_DATE", "STR_ORIGIN", "STR_USER" };
	static final String TABLE = "FRML_DESC";
	static final String INDEX_NAME = "IDX_IND";

	/**
	 * Builds a property from formatted xml
	 * 
	 * @param el
	 */
	public Property(Element el)
	{
		// The ID is read first as an attribute, the flat form written by writeFlatXml. It is then
		// read as a child element, the database form built by toElement(true).
		idx_ind = el.getAttributeValue(INDEX_NAME);
		if (idx_ind == null)
			idx_ind = el.getChildTextTrim(INDEX_NAME);
		if (idx_ind == null)
			Logging.error("Null ID presented");
		str_name = el.getChildTextTrim(COLUMN_NAMES[1]);
		str_data_type = el.getChildTextTrim(COLUMN_NAMES[3]);
		str_comment = el.getChildTextTrim(COLUMN_NAMES[8]);
		// An empty comment element is stored as null, so it compares equal to an absent comment in
		// diffElement.
		if(str_comment != null && str_comment.length() == 0)
			str_comment = null;
		str_invariant = el.getChildTextTrim(COLUMN_NAMES[7]);
		int_date = el.getChildTextTrim(COLUMN_NAMES[9]);
	}

	/**
	 * Empty constructor. Instances must be populated before use.
	 */
	public Property()
	{
	}

	/**
	 * @return The name of the property
	 */
	public String getName()
	{
		return str_name;
	}

	/**
	 * @return The data type of the evaluation result for the property.
	 */
	public String getDataType()
	{
		return str_data_type;
	}

	/**
	 * @return The invariance information of the property
	 */
	public String getInvariant()
	{
		return str_invariant;
	}

	/**
	 * @return The comment associated with the property. May be null.
	 */
	public String getComment()
	{
		return str_comment;
	}

	/**
	 * @param comment
	 *            A comment to be associated with the property
	 */
	public void setComment(String comment)
	{
		str_comment = comment;
	}

	/**
	 * Sets a new ID for the property.
	 * @param newId
	 */
	public void setIndexValue(String newId)
	{
		idx_ind = newId;
	}

	/**
	 * @return The property name with id in brackets
	 * @see #getName
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(str_name);
		sb.append(" (");
		sb.append(idx_ind);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Compares properties by ID.
	 */
	public boolean equals(Object obj)
	{
		// Only the exact same class matches, so subclasses never equal a Property. A null idx_ind
		// here throws NullPointerException.
		if (obj != null && obj.getClass() == this.getClass())
			return idx_ind.equals(((Property)obj).getIndexValue());
		else
			return false;
	}

	/**
	 * Orders properties by their numeric ID.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj)
	{
		// IDs must parse as long. A null or non-numeric ID on either side throws
		// NumberFormatException, and this side is parsed before the class is checked.
		long myId = Long.parseLong(idx_ind);
		if (obj.getClass() == getClass())
		{
			long hisId = Long.parseLong(((Property)obj).getIndexValue());
			return (int)(myId - hisId);
		}
		else
			throw new ClassCastException("Cannot compare "
			+ getClass().getName() + " to " + obj.getClass().getName());
	}

	
	/**
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		return super.clone();
	}

	/**
	 * Saves the complete property element as xml, without an xml declaration.
	 */
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
		throws IOException
	{
		outXml.output(toElement(false), outFile);
		outFile.newLine();
	}

	/**
	 * Updates the property data in a database
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException
	{
		// Returns true only when a row was inserted or updated.
		boolean dbChanged = false;
		//Check to see if the ID already exists
		Element el = dba.getRecordAsXML(this);
		if (el == null) //id doesn't exist - check for the name
		{
			//Check to see if this property exists with another id
			whereClause = "STR_NAME = '"
				+ (str_name == null ? null : str_name.replace("'", "''")) + "'";
			// The where clause set just above makes getIndexValue return null, so this lookup
			// matches on STR_NAME instead of the ID. Single quotes are doubled, so O'Brien is
			// matched as 'O''Brien'. A null name becomes the literal text 'null'.
			List propsByName = dba.getRecordsAsXML(this);
			// This reset must come straight after the lookup. While whereClause is set,
			// getIndexValue returns null, which would break the insert below, equals and
			// compareTo.
			whereClause = null;
			// If the name exists under another ID, nothing is written and only a warning is
			// logged. The method then returns false.
			if (propsByName.isEmpty()) //Doesn't exist - write it
			{
				Logging.debug("Inserting " + this.toString());
				dba.insertRecordAsXML(this, this.toElement(true));
				dbChanged = true;
			}
			else
			{
				el = (Element)propsByName.get(0);
				StringBuffer sb = new StringBuffer();
				sb.append("Property ");
				sb.append(this.toString());
				sb.append(" already exists with ID ");
				sb.append(el.getChildTextTrim(Property.INDEX_NAME));
				Logging.warning(sb.toString());
			}
		}
		else
		{
			//Construct a property from the element data
			Property dbProp = new Property(el);
			//Use the local version to get a difference element
			el = this.diffElement(dbProp, true);
			// A null diff means no field differs, so the record is left alone and false is
			// returned.
			if (el != null)
			{
				Logging.debug("Updating " + this.toString());
				dba.updateRecordAsXML(this, el);
				dbChanged = true;
			}
		}
		return dbChanged;
	}

	/**
	 * Creates an Element from the property object. This is used when adding or
	 * updating a database record.
	 * 
	 * @param xmlFormat True if the final xml should be in the format used by the database. This requires subelements instead of attributes
	 * @return org.jdom.Element
	 */
	private Element toElement(boolean xmlFormat)
	{
		Element el = new Element("FRML_DESC");
		// Database format puts the ID in a child element. Flat format puts it in an attribute,
		// which the constructor reads first.
		if (xmlFormat)
			APTreeNode.addSubElement(INDEX_NAME, idx_ind, null, el);
		else
			el.setAttribute(INDEX_NAME, idx_ind);
		APTreeNode.addSubElement(COLUMN_NAMES[1], str_name, null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[3], str_data_type, null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[8], str_comment, null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[9], int_date, null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[7], str_invariant, null, el);
		//These elements are not configurable
		APTreeNode.addSubElement(COLUMN_NAMES[2], "property", null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[4], "on", null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[10], "APinstall", null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[11], "APdev", null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[5], "fixed", null, el);
		APTreeNode.addSubElement(COLUMN_NAMES[6], "1", null, el);
		return el;
	}
	
	/**
	 * Creates an Element containing the differences between this property and another. This is used when updating a database record.
	 * It allows only the fields that have their values changed to be written.
	 * @param other Property to compare with
	 * @param xmlFormat True if the final xml should be in the format used by the database. This requires subelements instead of attributes 
	 * @return org.jdom.Element or null if there are no differences
	 */
	private Element diffElement(Property other, boolean xmlFormat)
	{
		Element el = new Element("FRML_DESC");
		// A mismatch is only logged. The update still goes out under this object's ID.
		if (!this.idx_ind.equals(other.idx_ind))
			Logging.error(this.toString()
				+ " has different index value from " + other.toString());
		if (xmlFormat)
			APTreeNode.addSubElement(INDEX_NAME, this.idx_ind, null, el);
		else
			el.setAttribute(INDEX_NAME, this.idx_ind);
		//Only add all items if there are differences
		APTreeNode.addSubElement(
			COLUMN_NAMES[1],
			this.str_name,
			other.str_name,
			el);
		APTreeNode.addSubElement(
			COLUMN_NAMES[8],
			this.str_comment,
			other.str_comment,
			el);
		APTreeNode.addSubElement(
			COLUMN_NAMES[3],
			this.str_data_type,
			other.str_data_type,
			el);
		APTreeNode.addSubElement(
			COLUMN_NAMES[7],
			this.str_invariant,
			other.str_invariant,
			el);
		//The date is only added along with other changes
		if (el.getContentSize() > 1)
			APTreeNode.addSubElement(
				COLUMN_NAMES[9],
				this.int_date,
				other.int_date,
				el);
		// The index child is always present, so more than one child means some field was added.
		// Null tells writeDatabaseRecord that no update is needed.
		if (el.getContentSize() > 1)
			return el;
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getColumnNames()
	 */
	public String[] getColumnNames()
	{
		return COLUMN_NAMES;
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getIndexColumnNames()
	 */
	public String[] getIndexColumnNames()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getIndexColumnValues()
	 */
	public String[] getIndexColumnValues()
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getIndexName()
	 */
	public String getIndexName()
	{
		return INDEX_NAME;
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getIndexValue()
	 */
	public String getIndexValue()
	{
		// While a where clause is set, no ID is reported, so database lookups use the clause
		// instead of the ID. equals against this object is false, and compareTo on it throws
		// NumberFormatException.
		if (whereClause != null)
			return null;
		return idx_ind;
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getWhereClause()
	 */
	public String getWhereClause()
	{
		return whereClause;
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getRowTag()
	 */
	public String getRowTag()
	{
		return "FRML_DESC";
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getTableName()
	 */
	public String getTableName()
	{
		return TABLE;
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#getUpdateColumnNames()
	 */
	public String[] getUpdateColumnNames()
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.toolkit.ContentObject#setWhereClause(java.lang.String)
	 */
	public void setWhereClause(String s)
	{
		whereClause = s;
	}
	
	public void diff(APDiffable diffable, DiffModel diffModel)
	{
		// A non-Property argument throws ClassCastException.
		Property compProp = (Property) diffable;
		
		/* diff the key values (the db keys) */
		diffKeys(compProp, diffModel);
		/* diff everything else */
		diffModel.diffNonKeyValue("Comment", this, this.getComment(), compProp, compProp.getComment());
		diffModel.diffNonKeyValue("Invariant", this, this.getInvariant(), compProp, compProp.getInvariant());
		diffModel.diffNonKeyValue("Datatype", this, this.getDataType(), compProp, compProp.getDataType());
	}
	
	public APTreeNode deepClone()
	{
		return null;
	}
}
