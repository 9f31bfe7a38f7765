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
 * @intro Defines the Property class, a node type in the Anyplan data structures.
 */
public class Property extends ContentObject implements Comparable, Cloneable
{
	// Instance Data
	private String str_data_type; 	// STR_DATA_TYPE
	
	private String str_comment; 	// STR_COMMENT
	
	/** Anyplan invariant sub-expression. */
	private String str_invariant; 	// STR_INVARIANT
	
	/** Date of the record */
	private String int_date; 		// INT_DATE
	
	
	static final String[]	COLUMN_NAMES = {
		"IDX_IND", "STR_NAME", "STR_TYPE", "STR_DATA_TYPE", 
		"STR_STATE", "STR_EXPR_TYPE", "INT_CURVE", 
		"STR_INVARIANT", "STR_COMMENT", "INT_DATE", 
		"STR_ORIGIN", "STR_USER"
	};
	static final String TABLE = "FRML_DESC";
	static final String INDEX_NAME = "IDX_IND";
	
	/**
	 * @intro Constructor: create an instance from an XML Node element.
	 * @param el - XML Element object
	 */
	public Property(Element el)
	{
		// The index is read as an attribute first, as writeFlatXml writes it, then as a child
		// element, as the database form from toElement(true) holds it.
		idx_ind =  el.getAttributeValue(INDEX_NAME);
		if (idx_ind == null) idx_ind =  el.getChildTextTrim(INDEX_NAME);
		if (idx_ind == null)
			 Logging.error("Null ID presented");
		str_name = el.getChildTextTrim("STR_NAME");
		str_data_type = el.getChildTextTrim("STR_DATA_TYPE");
		str_comment = el.getChildTextTrim("STR_COMMENT");
		// An empty comment element becomes null, so it diffs the same as a missing one.
		if (str_comment != null && str_comment.length() == 0)
			str_comment = null;
		str_invariant = el.getChildTextTrim("STR_INVARIANT");
		int_date = el.getChildTextTrim("INT_DATE");
	} // Property constructor (from Element)
	
	
	/**
	 * @intro Constructor: instantiate an empty instance.
	 */
	public Property() { }
	
	/**
	 * @intro Return the Property name.
	 * @return Property name
	 */
	public String getName()
	{
		return str_name;
	} // Property.getName()
	
	
	/**
	 * @intro Return the data type.
	 * @return Property data type 
	 */
	public String getDataType()
	{
		return str_data_type;
	} // Property.getDataType()
	
	/**
	 * @intro Return the invariant sub-expression.
	 * @return Invariant sub-expression
	 */
	public String getInvariant()
	{
		return str_invariant;
	} // Property.getInvariant()
	
	/**
	 * @intro Return the comment.
	 * @return Property comment
	 */
	public String getComment()
	{
		return str_comment;
	} // Property.getComment()
	
	/**
	 * @intro Set the comment.
	 * @param comment Property comment
	 */
	public void setComment(String comment)
	{
		str_comment = comment;
	} // Property.setComment( )
	
	/**
	 * @intro Set the index id for this node.
	 * @param newId Index Id
	 */
	public void setIndexValue(String newId)
	{
		idx_ind = newId;
	} // Property.setIndexValue()
	

	
	/**
	 * @intro Return the 'natural' or universal string for displays of this node 
	 * in the tree.
	 * @return String to be printed in tree view display
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(str_name);
		sb.append(" (");
		sb.append(idx_ind);
		sb.append(")");
		return sb.toString();
	} // Property.toString()
	
	public boolean equals(Object obj)
	{
		// Equality depends only on the index value, not on name or other fields.
		if (obj == null || obj.getClass() != getClass()) return false;
		if (obj.getClass() == getClass()) 
		{
			return idx_ind.equals(((Property)obj).getIndexValue());
		}
		throw new ClassCastException("Cannot compare " 
				+ getClass().getName() 
				+ " to " 
				+ obj.getClass().getName() 
				);
	}
	
	public int compareTo(Object obj)
	{
		// Both IDs must parse as long, or NumberFormatException is thrown. For example, IDs 12 and
		// 7 give 5.
		long myId = Long.parseLong(idx_ind);
		if (obj.getClass() == getClass())
		{
			long hisId = Long.parseLong(((Property)obj).getIndexValue());
			return (int)(myId - hisId);
		}
		throw new ClassCastException("Cannot compare " 
				+ getClass().getName() 
				+ " to " 
				+ obj.getClass().getName() 
				);
	}
	
	/**
	 * @intro Make a copy of this object.
	 * @return Cloned object
	 */
	public Object clone()
	{
		return super.clone();
	}
	
	
	/**
	 * @intro Output in Anyplan XML format relating only to this object.
	 * @param outXml XML output channel
	 * @param outFile output file
	 * @throws IOException
	 */
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
		throws IOException
	{
		outXml.output(toElement(false), outFile);
		outFile.newLine();
	} // Property.writeFlatXml()
	
	
	
	/**
	 * @intro Insert a modification record into the database.
	 * @param dba database access object
	 * @return true if changes were written, false otherwise
	 * @throws SQLException
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException
	{
		boolean dbChanged = false;
		Element el = dba.getRecordAsXML(this);
		if (el == null)
		{
			// Can't find record by index, may pre-exist anyway
			whereClause = "STR_NAME = '" + String.valueOf(str_name).replace("'", "''") + "'";
			List propsByName = dba.getRecordsAsXML(this);
			// This must be reset before any later call. While whereClause is set, getIndexValue
			// keeps returning null and the insert below would carry no index lookup.
			whereClause = null;
			if (propsByName.isEmpty())
			{
				// Add the new record to the database table
				Logging.debug("Inserting " + toString());
				dba.insertRecordAsXML(this, toElement(true));
				dbChanged = true;
			}
			else
			{
				// Record of same name does exist.
				el = (Element) propsByName.get(0);
				StringBuffer sb = new StringBuffer("Property ");
				sb.append(toString());
				sb.append(" already exists with ID ");
				sb.append(el.getChildTextTrim(INDEX_NAME));
				Logging.warning(sb.toString());
			}
		} else 
		{
			// ID already exists in database, compare in detail
			Property dbProp = new Property(el);
			el = diffElement(dbProp, true);
			if (el != null)
			{
				// Record exists and has some non-ID differences
				Logging.debug("Updating " + toString());
				dba.updateRecordAsXML(this, el);
				dbChanged = true;
			}
		}
		return dbChanged;
	} // Property.writeDatabaseRecord()
	
	
	/**
	 * @intro Convert this object into an XML object. 
	 * @param xmlFormat true to write the index as a child element, otherwise as an attribute
	 * @return XML Element that represents this node
	 */
	private Element toElement(boolean xmlFormat)
	{
		// The element name matches TABLE, which is also returned as the row tag.
		Element el = new Element("FRML_DESC");
		// true gives the database form with the index as a child. false gives the flat file form
		// with the index as an attribute, which the Element constructor reads back.
		if (xmlFormat)
			APTreeNode.addSubElement(INDEX_NAME, idx_ind, null, el);
		else
			el.setAttribute(INDEX_NAME, idx_ind);
		APTreeNode.addSubElement("STR_NAME", str_name, null, el);
		APTreeNode.addSubElement("STR_DATA_TYPE", str_data_type, null, el);
		APTreeNode.addSubElement("STR_COMMENT", str_comment, null, el);
		APTreeNode.addSubElement("INT_DATE", int_date, null, el);
		
		// Remaining columns, always written with fixed values
		APTreeNode.addSubElement("STR_INVARIANT", str_invariant, null, el);
		// These columns take constants rather than instance data, so the values read in from XML
		// for them are not kept.
		APTreeNode.addSubElement("STR_TYPE", "property", null, el);
		APTreeNode.addSubElement("STR_STATE", "on", null, el);
		APTreeNode.addSubElement("STR_ORIGIN", "APinstall", null, el);
		APTreeNode.addSubElement("STR_USER", "APdev", null, el);
		APTreeNode.addSubElement("STR_EXPR_TYPE", "fixed", null, el);
		APTreeNode.addSubElement("INT_CURVE", "1", null, el);
		return el;
	} // Property.toElement()
	
	
	/**
	 * @intro Return an XML object pertaining only to the non-index-value fields 
	 * for which this object and another have different values.
	 * @param other another Property object (normally the one from the database)
	 * @param xmlFormat true to write the index as a child element, otherwise as an attribute
	 * @return XML Element containing differences, or null if there were none
	 */
	private Element diffElement(Property other, boolean xmlFormat)
	{
		Element el = new Element("FRML_DESC");
		// A mismatch is only logged. The diff still uses this object's index.
		if (!idx_ind.equals(other.idx_ind))
		{
			Logging.error(toString() 
					+ " has different index value from " 
					+ other.toString());
		}
		if (xmlFormat)
			APTreeNode.addSubElement(INDEX_NAME, idx_ind, null, el);
		else
			el.setAttribute(INDEX_NAME, idx_ind);
		APTreeNode.addSubElement("STR_NAME", str_name, other.str_name, el);
		APTreeNode.addSubElement("STR_COMMENT", str_comment, other.str_comment, el);
		APTreeNode.addSubElement("STR_DATA_TYPE", str_data_type, other.str_data_type, el);
		APTreeNode.addSubElement("STR_INVARIANT", str_invariant, other.str_invariant, el);
		// With xmlFormat true, the index child is content item one, so a size above 1 means some
		// column differs. The date is checked only after that, so a date-only difference never
		// produces an update.
		if (el.getContentSize() > 1)
			APTreeNode.addSubElement("INT_DATE", int_date, other.int_date, el);
		
		// Only the index element present means no differences, and null tells writeDatabaseRecord
		// to skip the update.
		if (el.getContentSize() > 1)
			return el;
		else
			return null;
	} // Property.diffElement()

	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getColumnNames()
	 */
	public String[] getColumnNames()
	{
		return COLUMN_NAMES;
	} // Property.getColumnNames()
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getIndexColumnNames()
	 */
	public String[] getIndexColumnNames()
	{
		return null;
	} // Property.getIndexColumnNames()
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getIndexColumnValues()
	 */
	public String[] getIndexColumnValues()
	{
		return null;
	} // Property.getIndexColumnValues()
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getIndexName()
	 */
	public String getIndexName()
	{
		return INDEX_NAME;
	} // Property.getIndexName()
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getIndexValue()
	 */
	public String getIndexValue()
	{
		// Returning null here is what switches DatabaseAccess lookups to the where clause, as in
		// writeDatabaseRecord.
		if (whereClause != null)
			return null;
		return idx_ind;
	} // Property.getIndexValue()
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getWhereClause()
	 */
	public String getWhereClause() {
		return whereClause;
	}
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getRowTag()
	 */
	public String getRowTag()
	{
		return TABLE;
	} // Property.getRowTag()
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getTableName()
	 */
	public String getTableName()
	{
		return TABLE;
	} // Property.getTableName()
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getUpdateColumnNames()
	 */
	public String[] getUpdateColumnNames()
	{
		return null;
	} // Property.getUpdateColumnNames()
	
	
	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#setWhereClause(java.lang.String)
	 */
	public void setWhereClause(String s) {
		
		whereClause = s;
	}
	
	public APTreeNode deepClone() {
		return null;
	}

	public void diff(APDiffable diffable, DiffModel diffModel) {
		// A non-Property argument throws ClassCastException. Only comment, invariant and data type
		// are compared beyond the keys.
		Property compProp = (Property)diffable;
		diffKeys(compProp,diffModel);
		diffModel.diffNonKeyValue("Comment",this,getComment(),compProp,compProp.getComment());
		diffModel.diffNonKeyValue("Invariant",this, getInvariant(),compProp,compProp.getInvariant());
		diffModel.diffNonKeyValue("Datatype", this,getDataType(),compProp,compProp.getDataType());		
	}

}
