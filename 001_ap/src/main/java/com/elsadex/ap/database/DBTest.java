/*
 * Manual check that starts database access with fixed connection settings and runs one select on
 * FRML_DESC; failures only print stack traces.
 */
package com.elsadex.ap.database;

import java.sql.SQLException;

public class DBTest
{
	/**
	 * Constructor for DBTest.
	 */
	public DBTest()
	{
	}

	public static void main(String args[])
	{
		try
		{
			DatabaseAccess.init("db.example:1521:PV", "PV_Admin", "PASSWORD");
			String sql = "select * from FRML_DESC";
			DatabaseAccess.getInstance().execStatement("execute", sql);

		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();

		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
