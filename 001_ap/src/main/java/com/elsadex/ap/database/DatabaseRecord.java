package com.elsadex.ap.database;

/**
 * This interface must be implemented by any other class that represents a record in the database.
 **/
public interface DatabaseRecord
{
	// structure fields
	
	String [] getColumnNames();
	String [] getIndexColumnNames();
	String [] getIndexColumnValues();
	String [] getUpdateColumnNames();
	
	String getTableName();
	String getIndexName();
	String getIndexValue();
	String getWhereClause();
	String getRowTag();
	
	// control operations
	
	void setWildcard(boolean wildcard);
	void setWhereClause(String whereClause);
	
}
