package com.elsadex.ap.install;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.toolkit.CollectRequest;
import com.elsadex.ap.util.logging.Logging;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

public class PocUtil {
	public static void activateCollectRequests(List	list){
		if (list != null) {
			// for each collect request already present in the database,
			// set its status to active if it is idle
			Iterator iterator = list.iterator();

			while (iterator.hasNext()) {
				CollectRequest collectRequest = (CollectRequest) iterator.next();
				List recordList = DatabaseAccess.getInstance().getRecordsAsXML(collectRequest);
				if (recordList != null && recordList.size() > 0) {
					String sql = "update  TSK_DESC"
					+" set   STR_STATUS='active'"
					+" where IDX_FORMULA='"+quote(collectRequest.getFormulaId())+"'"
					+" and IDX_TARGET='"+quote(collectRequest.getGroupId())+"'"
					+" and STR_STATUS='idle'";
					try {
						Logging.info("poc Activating:" + collectRequest.getClass().getName() + collectRequest.toString());
						Statement statement = DatabaseAccess.getInstance().createStatement();
						statement.execute(sql);
						statement.close();
					} catch (SQLException e) {
						Logging.error("Error encountered while setting Collect Request to active:"+e.getMessage());
					}
				}
			}
			DatabaseAccess.getInstance().commit();
		}
	}

	// escapes single quotes so a value can be embedded in a SQL string literal
	private static String quote(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	public static void activateThresholds(List list) {
	}
}
