/*
 * Dumps a fixed list of database tables into one XML tree and can write that tree to a file.
 * getDBContents queries each table in TABLES through DatabaseAccess, reports progress to the
 * optional listener before each query, and adds a copy of every returned record element under a
 * single APContent root. saveDBToFile builds that tree and writes it pretty-printed. main is a
 * command-line driver that connects to a host, saves the dump, then loads it into APModel and
 * saves it again.
 */
package com.elsadex.ap.application;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DBBulkDownLoad {
	/**
	 * The array order fixes both the order of records under the root and the progress percentages.
	 */
	private static final String[] TABLES =
		new String[] {
			"APP_DESC",
			"APP_GRP_APP_MEMBER",
			"APP_GRP_DESC",
			"APP_GRP_GROUP",
			"APP_GRP_STYLE_MEMBER",
			"APP_STYLE_DESC",
			"CAL_GLOB",
			"FRML_DESC",
			"FRML_GRP_DESC",
			"FRML_GRP_MEMBER",
			"FRML_GRP_PATH",
			"FRML_MIB",
			"SE_GRP_APP_MEMBER",
			"SE_GRP_DESC",
			"SE_GRP_CAL_MEMBER",
			"SE_GRP_GROUP",
			"THRSH_DESC",
			"TSK_DESC" };
	private final DatabaseAccess dba;
	private final APStatusListener statusListener;

	public DBBulkDownLoad(DatabaseAccess dba, APStatusListener statusListener) {
		this.dba = dba;
		this.statusListener = statusListener;
	}

	public Element getDBContents() {
		Element root = new Element("APContent");
		// One record is reused for every query; only its table name changes between tables.
		DefaultDatabaseRecord record = new DefaultDatabaseRecord();
		record.setWildcard(true);

		for (int i = 0; i < TABLES.length; i++) {
			Logging.debug("Retrieveing Table :" +TABLES[i]);
			// The percent is taken before the table is fetched, so it counts finished tables: with
			// 18 tables, i=9 gives 9/18*100 = 50, and the last table gives 17/18*100 = 94.4,
			// truncated to 94.
			int percent = (int) (((float) i / TABLES.length) * 100);
			updateStatus("Retrieveing table " + TABLES[i], percent);
			record.setTableName(TABLES[i]);
			List records = dba.getRecordsAsXML(record);
			Logging.debug(TABLES[i] + ": Records retrieved = " + records.size());
			Iterator iterator = records.iterator();
			while (iterator.hasNext()) {
				Element tblrecord = (Element) iterator.next();				
				// JDOM will not add an element that already has a parent; the clone has none, so
				// it can be added whether or not the returned element is attached elsewhere.
				root.addContent((Element)tblrecord.clone());
			}
		}

		return root;

	}

	private void updateStatus(String status, int percent) {

		// With no listener, progress shows only in the debug log.
		if (statusListener != null) {
			statusListener.setStatusText(status);
			statusListener.setStatusPercent(percent);
		}

	}

	public void saveDBToFile(File file) {
		try {
			Logging.info("Logging " + dba.getDbName() + " contents to " + file.getCanonicalPath());
			Element root = getDBContents();
			FileOutputStream outStream = new FileOutputStream(file);
			XMLOutputter outputter = new XMLOutputter();
			outputter.setFormat(Format.getPrettyFormat());
			outputter.output(root, outStream);

		} catch (Exception e) {
			Logging.error("Error encounter while saving db to file", e);
		}

	}

	public static void main(String[] args) {
		Logging.setLogFile("c:\\test\\test.log");
		Logging.setDebug(true);
		Logging.setErrorExit(false);
		String host = "devhost.example";
		try {
			DBConnectionInfo dbInfo = new DBConnectionInfo();
			dbInfo.setDefaults();
			// The first argument, when given, replaces the default host.
			if (args != null && args.length > 0) {
				host = args[0];
			}
			dbInfo.setPvHost(host);
			dbInfo.initDBA();
			DBBulkDownLoad bulkDownLoad =
				new DBBulkDownLoad(
					DatabaseAccess.getInstance(),
					new APStatusListener() {
						public void setStatusPercent(int percent) {
							System.out.println(percent + "%");
						}
						public void setStatusText(String text) {
							System.out.println(text);
						}
						public void advanceStatus() {}
						public void setStatusMax(int max) {}

					});
			File file = new File("c:\\test\\" + host + ".xml");
			bulkDownLoad.saveDBToFile(file);
			// The model is built from the path of the dump just written, then saved to a separate
			// file.
			APModel model = new APModel("c:\\test\\" + host + ".xml");
			model.setSaveFile(new File("c:\\test\\dev7.xml"));
			model.saveToFile();
		} catch (Exception e) {
			e.printStackTrace();
			Logging.error("Error", e);
		}

	}
}
