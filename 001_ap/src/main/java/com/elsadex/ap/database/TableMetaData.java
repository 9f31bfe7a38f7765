package com.elsadex.ap.database;

import com.elsadex.ap.util.logging.Logging;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * This is a class that will be used to store the meta data for a given table
 **/
public class TableMetaData 
{
	private boolean hasSpecial;
	private ArrayList columnList;
	
	
	public TableMetaData(String table, ResultSet metaData) throws SQLException
	{
		hasSpecial = false;
		columnList = new ArrayList();
		
		// load the columns of the table
		while (metaData.next())
		{
			String name = metaData.getString(4);
			int type = metaData.getInt(5);
			int size = metaData.getInt(7);
			int nullable = metaData.getInt(11);
			String isNullable = metaData.getString(18);
			
			ColumnData cData = new ColumnData(name,type,size,nullable,isNullable);
			columnList.add(cData);
			
			if (cData.isSpecial())
				hasSpecial = true;
		}	
	}
	
	/**
	 * returns the column type
	 * @param String name
	 * @return int
	 */
	 public int getColumnType(String colName)
	{
		for (int i=0; i<columnList.size(); i++)
		{
			ColumnData cData = (ColumnData)columnList.get(i);
			if (colName.equals(cData.getName()))
				return cData.getType();
		}
		Logging.error("TableMetaData::getColumnType: invalid column name " + colName);
		return 0;
	}
	
	/**
	 * returns true if this table has one or more special columns
	 * @return boolean
	 */
	 public boolean hasSpecialColumn()
	 {
		 return hasSpecial;
	 }
	
	/**
	 * Returns true if the column is a blob, clob, or long
	 * @param String columnName
	 * @return boolean
	 */
	public boolean isSpecialColumn(String colName)
	{
		for (int i=0; i<columnList.size(); i++)
		{
			ColumnData cData = (ColumnData)columnList.get(i);
			if (colName.equals(cData.getName()))
				return cData.isSpecial();
		}
		Logging.error("TableMetaData::isSpecialColumn: invalid column name " + colName);
		return false;
	}
	
	private class ColumnData
	{
		String name;
		int type;
		int size;
		int nullable;
		String isNullable;
		boolean isSpecialType;
		
		public ColumnData(String aName, int t, int s, int n, String isNull)
		{
			name = aName;
			type = t;
			size = s;
			nullable = n;
			isNullable = isNull;
			isSpecialType = false;
			
			if (type == Types.BLOB)
				isSpecialType = true;
			if (type == Types.CLOB)
				isSpecialType = true;
			if (type == Types.LONGVARCHAR)
				isSpecialType = true;
		}
		
		
		public String getName() { return name; }
		public int getType() { return type; }
		
		public boolean isSpecial() { return isSpecialType; }
		
	}
}
