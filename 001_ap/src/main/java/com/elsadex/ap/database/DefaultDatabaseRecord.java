/*
 * Describes a database record whose table name, column names, index name and value, where clause
 * and wildcard flag are all kept in plain fields and set through setters. The row tag is the same
 * value as the table name, and getIndexColumnValues always returns null.
 */
package com.elsadex.ap.database;

/**
 * This is a default DatabaseRecord class whose table, column and index
 * information is held in settable fields.
 * 
 * @see com.elsadex.ap.database.DatabaseRecord
 **/

public class DefaultDatabaseRecord implements DatabaseRecord
{
	/**
	 * INDEX_COLUMN_NAMES and UPDATE_COLUMN_NAMES have no setters here, so they stay null unless
	 * they are assigned from within this package.
	 */
	String [] COLUMN_NAMES;
	String [] INDEX_COLUMN_NAMES;
	String [] UPDATE_COLUMN_NAMES;
	String TABLE;
	String INDEX_NAME;
	
	String index_value;
	String where_clause;
	
	boolean useWildcard;
	
	public String [] getColumnNames() {
		String joker[] = { "*" };
		
		// With the wildcard flag set, the column list becomes the single entry "*" and
		// COLUMN_NAMES is not returned.
		if (useWildcard) return joker;
		else return COLUMN_NAMES;
	}
	
	public void setColumnNames(String [] cNames) {
        COLUMN_NAMES = cNames;
    }

	public String[] getIndexColumnNames() {
		return INDEX_COLUMN_NAMES;
	}

	public String[] getIndexColumnValues() {
		return null;
	}

	public String getIndexName() {
		return INDEX_NAME;
	}

	public void setIndexName(String iName) {
		INDEX_NAME = iName;
	}

	public String getIndexValue() {
		return index_value;
	}

	public void setIndexValue(String iValue) {
		index_value = iValue;
	}

	public String getWhereClause() {
		return where_clause;
	}

	public void setWhereClause(String s) {
		where_clause = s;
	}

	/**
	 * The row tag and the table name share one field, so setTableName changes both.
	 */
	public String getRowTag() {
		return TABLE;
	}
	
	public String getTableName() {
		return TABLE;
	}
    
    public void setTableName(String s) {
        TABLE = s;
    }

	public String[] getUpdateColumnNames() {
		return UPDATE_COLUMN_NAMES;
	}

	public boolean getWildcard() {
		return useWildcard;
	}

	public void setWildcard(boolean b) {
		useWildcard = b;
	}
}
