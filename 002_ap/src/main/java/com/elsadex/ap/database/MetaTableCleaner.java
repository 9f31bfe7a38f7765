/*
 * Empties a fixed set of meta tables and refills them with the records read from the
 * ProvisoClean.xml classpath resource. cleanMetaTables deletes rows table by table through one
 * shared Statement, then builds an APModel from the resource and hands it to a PackWriter that
 * writes it to the database. Progress text goes to an optional status listener, which must be set
 * with setStatusMonitor before cleaning to receive updates.
 */
package com.elsadex.ap.database;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.install.PackWriter;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Clears the meta tables of a database and writes the clean records
 * from ProvisoClean.xml into it.
 */
public class MetaTableCleaner{

	/**
	 * May stay null; updateStatus then skips every update.
	 */
	private APStatusListener statusListener;

	/**
	 * Tables whose rows are all deleted.
	 */
	private static final String[] TABLES = {
		"SE_GRP_RUSER_MEMBER",
		"APP_GRP_APP_MEMBER",
		"SE_GRP_APP_MEMBER",
		"APP_GRP_STYLE_MEMBER",
		"SE_GRP_CAL_MEMBER",
		"FRML_GRP_MEMBER",
		"APP_DESC",
		"APP_GRP_GROUP",
		"APP_STYLE_DESC",
		"FRML_GRP_PATH",
		"FRML_MIB",
		"TSK_DESC",
		"THRSH_DESC",
		"PROP_DESC",
		"CO_DESC",
		"FRML_DESC",
		"SE_GRP_GROUP",
		"CAL_GLOB",
		"SE_GRP_MEMBER",
		"REP_MIBs",
		
	};
	
	/**
	 * Tables whose rows are deleted except for the root entry.
	 */
	private static final String[] ROOT_TABLES = {
		"APP_GRP_DESC",
		"FRML_GRP_DESC",
		"SE_GRP_DESC",
		
		
	};
	
	/** DB For the pack */
	private final DatabaseAccess dba;

	/**
	 * Logs to Cleaner.log with debug on, sets up the shared DatabaseAccess for a fixed host, then
	 * cleans it; any exception is printed.
	 */
	public static void main(String[] args) {
		try{
			Logging.setLogFile("Cleaner.log");
			Logging.setDebug(true);
			Logging.setErrorExit(false);
			
			DBConnectionInfo dbConnect = new DBConnectionInfo();
			dbConnect.setDefaults();
			dbConnect.setPvHost("dbhost.example");
			dbConnect.initDBA();
			MetaTableCleaner metaTableCleaner = new MetaTableCleaner(DatabaseAccess.getInstance());
			metaTableCleaner.cleanMetaTables();
		} catch (Exception e) {
			System.out.println("Rolled back");
			e.printStackTrace();
		}
	}
	
	public MetaTableCleaner(DatabaseAccess dba) {
		this.dba = dba;
	}

	/**
	 * A SQLException from any delete or from the write triggers rollback and is logged rather than
	 * thrown.
	 */
	public void cleanMetaTables() {
		try {
			dba.startTransaction();
			Statement statement = dba.createStatement();
			Logging.debug("Clearing Tables");

			DatabaseAccess.getInstance().startTransaction();
			for (int i = 0; i < TABLES.length; i++) {
				executeStatement(statement, "delete from "+TABLES[i]);
			}
			for (int i = 0; i < ROOT_TABLES.length; i++) {
				executeStatement(statement, "delete from "+ROOT_TABLES[i]+" where STR_NAME<>'||ROOTROOT||'");				
			}
			InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream("ProvisoClean.xml");
			APModel model = new APModel(resourceAsStream,"Clean.xml");
			
			updateStatus("Writing Clean Records");
			// The same listener goes to both model and writer so loading and writing progress
			// reach one place.
			model.setStatusListener(statusListener);
			PackWriter writer = new PackWriter(model);
			writer.setStatusMonitor(statusListener);
			writer.writeToDB(DatabaseAccess.getInstance());
			
            Logging.debug("Done Cleaning DB:"+dba.getDbName());
			statement.close();
			// Reached only when all deletes and the write succeed.
			dba.endTransAction();
		} catch (SQLException e) {
			dba.rollback();
			Logging.error("Problem encountered clearing tables.:"+e.getMessage(), e);
			
		}	
	}

	private void executeStatement(Statement statement, String sql) throws SQLException {
		System.out.println(sql);
		updateStatus(sql);
		Logging.debug(sql);
		// The count follows the label without a space, so 5 deleted rows gives "Rows deleted5".
		String text="Rows deleted"+statement.executeUpdate(sql);
		Logging.debug(text);
		updateStatus(text);
		
	}

	

	private void updateStatus(String sql) {
		if (statusListener!=null)
			statusListener.setStatusText(sql);
		
	}

	public void setStatusMonitor(APStatusListener statusListener) {
		this.statusListener = statusListener;
		
	}

	
}
