/*
 * Describes one database record as a mutable bean: table name, column lists, index name and value,
 * where clause and wildcard flag, all null or false until their setters run.
 */
package com.elsadex.ap.database;

public class DefaultDatabaseRecord implements DatabaseRecord {

  String[] COLUMN_NAMES;
  String[] INDEX_COLUMN_NAMES;
  String[] UPDATE_COLUMN_NAMES;
  String TABLE;
  String INDEX_NAME;
  String index_value;
  String where_clause;
  /**
   * When true, getColumnNames returns a one-element array holding "*" and ignores COLUMN_NAMES.
   */
  boolean useWildcard;
	private String[] indexColumnValues;

  public String[] getColumnNames() {
    // A new array is built on each call, so callers cannot alter the wildcard result for later
    // calls.
    String[] joker = { "*" };
    if (useWildcard) {
      return joker;
    }
    return COLUMN_NAMES;
  }

	public void setColumnNames(String[] cNames) {
		COLUMN_NAMES = cNames;
	}
	
  public String[] getIndexColumnNames() {
    return INDEX_COLUMN_NAMES;
  }

  public String[] getIndexColumnValues() {
  	return indexColumnValues;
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

  public void setWhereClause(String whereClause) {
    where_clause = whereClause;
  }
  
  /**
   * The row tag is the table name, so setTableName changes both results.
   */
  public String getRowTag() {
     return TABLE;
  }

  public String getTableName() {
    return TABLE;
  }

  public void setTableName(String tableName) {
    TABLE = tableName;
  }

  /**
   * This field has no setter and is package-private, so it stays null unless code in this package
   * assigns it.
   */
  public String[] getUpdateColumnNames() {
    return UPDATE_COLUMN_NAMES;
  }

  public boolean getWildcard() {
    return useWildcard;
  }

  public void setWildcard(boolean wildcard) {
    useWildcard = wildcard;
  }

	/**
	 * The array is stored as given, so later changes by the caller show through the getter.
	 */
	public void setINDEX_COLUMN_NAMES(String[]index_column_names
	) {
		INDEX_COLUMN_NAMES=index_column_names;
	}

	public void setIndexColumnValues(String[] indexColumnValues) {
		this.indexColumnValues = indexColumnValues;
	}


}
