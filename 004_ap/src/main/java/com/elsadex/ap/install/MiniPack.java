/*
 * An APModel is parsed from the pack stream at construction, and install writes its collect
 * requests, aggregates and thresholds, in that order, through the DatabaseAccess instance. Each
 * write has its own try block, so a failure is only logged and the next write still runs, and
 * install does not pass those exceptions to its caller.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.util.logging.Logging;

import java.io.InputStream;
import java.sql.SQLException;

/**
 *  Installs the collect requests, aggregates and thresholds of a single pack.
 */

public class MiniPack {
	private final InputStream packInputStream;
	private final String packName;
	private APModel model;

	public MiniPack(InputStream packInputStream, String packName) {
		this.packInputStream = packInputStream;
		this.packName = packName;
		// The model is built eagerly, so the stream is handed to APModel here rather than when
		// install runs.
		model= new APModel(packInputStream, packName);
	}

	public void install() throws SQLException {
		try {
			model.getCollectRequests().writeToDatabase(DatabaseAccess.getInstance());

		} catch (Exception e) {
			Logging.error("Error Writing Collect Requests to database",e);
		}
		try {
			model.getAggregateRequests().writeToDatabase(DatabaseAccess.getInstance());
		} catch (Exception e) {
			Logging.error("Error Writing Aggregates to database", e);
		}
		try {
			model.getThresholdSet().writeToDatabase(DatabaseAccess.getInstance());
		} catch (Exception e) {
			Logging.error("Error Writing Thresholds to database",e);
		}	
	}

	public String getName() {
		return packName;
	}
}
