package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.database.DatabaseAccess;

import java.io.File;

/**
 * This class is used to extract the rules Metadata to a file.
 * System admins could then use this data to debug.
 *
 */
public class DebugMetaExtract 
{
	public DebugMetaExtract (	DBConnectionInfo dbConnectionInfo,
    							String debugDumpFile
			 				)
	{
		dbConnectionInfo.testOracleConnection();
		System.out.println("Writing meta data from " + dbConnectionInfo.getPvHost() + 
							" to file " + debugDumpFile);
		
		APModel model = new APModel(DatabaseAccess.getInstance());
		model.setSaveFile(new File(debugDumpFile));
		model.saveToFile();
	}
}
