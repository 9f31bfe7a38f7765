/*
 * Holds one FRML_DESC row as a map from column name to text, filled from the same-named child
 * elements of a JDOM element. Values are read back through getColumnString, which turns missing
 * values into empty strings or nulls. toElement rebuilds an FRML_DESC element from those values
 * for writeFlatXml, and writeDatabaseRecord inserts the row unless the database already returns
 * one for its IDX_IND.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class SubElementRelation extends DefaultDatabaseRecord
{
	public SubElementRelation(Element elem)
	{
		parseXml(elem);
	}

	/**
	 * Every column in COLUMN_NAMES gets a map entry. A column with no matching child stores null,
	 * because getChildTextTrim returns null then; other values are stored with surrounding
	 * whitespace trimmed.
	 */
	private void parseXml(Element el)
	{
		String val;
		for(int i=0; i<COLUMN_NAMES.length;i++) {
			val = el.getChildTextTrim(COLUMN_NAMES[i]);
			valueMap.put(COLUMN_NAMES[i],val);
		}
	}
	
	public static final String IDX_IND 			= "IDX_IND";
	public static final String STR_NAME 		= "STR_NAME";
	public static final String STR_TYPE 		= "STR_TYPE";
	public static final String STR_DATA_TYPE 	= "STR_DATA_TYPE";
	public static final String STR_STATE 		= "STR_STATE";
	public static final String STR_EXPR_TYPE 	= "STR_EXPR_TYPE";
	public static final String INT_CURVE 		= "INT_CURVE";
	public static final String STR_INPUT_TYPE 	= "STR_INPUT_TYPE";
	public static final String STR_OUTPUT_TYPE 	= "STR_OUTPUT_TYPE";
	public static final String STR_INVARIANT 	= "STR_INVARIANT";
	public static final String STR_COMMENT 		= "STR_COMMENT";
	public static final String STR_DATA 		= "STR_DATA";
	public static final String INT_PERSISTANT 	= "INT_PERSISTANT";
	public static final String INT_DATE 		= "INT_DATE";
	public static final String STR_FORMAT_INDEX	= "STR_FORMAT_INDEX";
	public static final String STR_DOMAINE_TYPE	= "STR_DOMAINE_TYPE";
	public static final String STR_ORIGIN		= "STR_ORIGIN";
	public static final String STR_USER			= "STR_USER";
	public static final String STR_SUBTYPE		= "STR_SUBTYPE";
	public static final String IDX_GENERIC_FRML	= "IDX_GENERIC_FRML";
	public static final String IDX_ENUM			= "IDX_ENUM";
	
	
	/**
	 * This order sets the order of the child elements that toElement writes.
	 */
	private static final String[] COLUMN_NAMES = {
		IDX_IND,
		STR_NAME,
		STR_TYPE,
		STR_DATA_TYPE,
		STR_STATE,
		STR_EXPR_TYPE,
		INT_CURVE,
		STR_INPUT_TYPE,
		STR_OUTPUT_TYPE,
		STR_INVARIANT,
		STR_COMMENT,
		STR_DATA,
		INT_PERSISTANT,
		INT_DATE,
		STR_FORMAT_INDEX,
		STR_DOMAINE_TYPE,
		STR_ORIGIN,
		STR_USER,
		STR_SUBTYPE,
		IDX_GENERIC_FRML,
		IDX_ENUM
	};

	private static final String[] INDEX_COLUMN_NAMES = { IDX_IND };

	private static final String TABLE				= "FRML_DESC";

	private HashMap valueMap 		= new HashMap();
	private String whereClause;
	
	public String[] getColumnNames()
	{
		return COLUMN_NAMES;
	}

	public String[] getIndexColumnNames()
	{
		return null;
	}

	public String getIndexName()
	{
		return IDX_IND;
	}

	public String getIndexValue()
	{
		return getColumnString(IDX_IND);
	}

	public String getColumnString(String columnName){
		return getColumnString(columnName,false);
	}

	/**
	 * A null or absent value reads as an empty string. With allowNull, an empty result becomes
	 * null instead, so a column stored as null or "" yields "" by default and null when allowNull
	 * is true.
	 */
	public String getColumnString(String columnName,boolean allowNull)
	{
		Object value = valueMap.get(columnName);
		String strValue = value != null ? value.toString() : "";
		if(allowNull) {
			strValue = strValue.length() > 0 ? strValue : null;
		}
		return strValue;
	}
	
	
	public String getTableName()
	{
		return TABLE;
	}
	
	public Element toElement()
	{
		Element el = new Element(TABLE);
		for (int i = 0; i < COLUMN_NAMES.length; i++)
		{
			// Passing allowNull true hands null, not an empty string, to APTreeNode.addSubElement
			// for each empty column.
			APTreeNode.addSubElement(COLUMN_NAMES[i], getColumnString(COLUMN_NAMES[i],true), null, el);
		}
		return el;
	}

	public void writeFlatXml(XMLOutputter xmlOutput,BufferedWriter bw) throws IOException
	{
		xmlOutput.output(toElement(),bw);
		bw.newLine();
	}

	public boolean writeDatabaseRecord(DatabaseAccess dba)  throws SQLException
	{
		boolean dbChanged = false;
		
      	setWildcard(true);
		// The probe carries only the table name, the index column name and this row's IDX_IND
		// value, and getRecordAsXML uses it to look for an existing row.
		DefaultDatabaseRecord dbr 	= new DefaultDatabaseRecord();
		dbr.setTableName(getTableName());
		dbr.setIndexName(getIndexName());
		dbr.setIndexValue(getIndexValue());
		dbr.setWildcard(true);
		Element el = dba.getRecordAsXML(dbr);
		// Only a missing row is inserted. An existing row with the same index is left untouched,
		// and the method then returns false.
		if(el == null) {
			Logging.debug("Inserting "+this.toString());
			dba.insertRecordAsXML(this,toElement());
			dbChanged = true;
		}
		return dbChanged;
	}


}
