/*
 * Switches idle collection tasks to active for collect requests that already have database
 * records; the threshold method does nothing.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.toolkit.CollectRequest;
import com.elsadex.ap.util.logging.Logging;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

public class PocUtil {

    /**
     * For each request whose lookup returns at least one record, TSK_DESC rows with its formula id
     * and its group id as IDX_TARGET go from idle to active, with both ids bound as strings. A
     * null list does nothing, and one commit follows the loop.
     */
    public static void activateCollectRequests(List colRequests) {
        if (colRequests != null) {
            for (Iterator collIt = colRequests.iterator(); collIt.hasNext();) {
                CollectRequest collectRequest = (CollectRequest) collIt.next();
                List record = DatabaseAccess.getInstance().getRecordsAsXML(collectRequest);
                if (record != null && record.size() > 0) {
                    String udateRequests;
                    udateRequests = "update  TSK_DESC set   STR_STATUS='active' where IDX_FORMULA=? and IDX_TARGET=? and STR_STATUS='idle'";

                    try {
                        Logging.info("poc Activating:" + collectRequest.getClass().getName() + collectRequest.toString());
                        // The plain statement is created only to reach its connection for the
                        // prepared update.
                        Statement stm = DatabaseAccess.getInstance().createStatement();
                        PreparedStatement update = stm.getConnection().prepareStatement(udateRequests);
                        update.setString(1, String.valueOf(collectRequest.getFormulaId()));
                        update.setString(2, String.valueOf(collectRequest.getGroupId()));
                        update.execute();
                        update.close();
                        stm.close();
                    } catch (SQLException s) {
                        // A failing update is logged and the remaining requests are still
                        // processed.
                        Logging.error("Error encountered while setting Collect Request to active:" + s.getMessage());
                    }
                }
            }
            DatabaseAccess.getInstance().commit();
        }

    }

    public static void activateThresholds(List aList) {
        // not supported
    }
}
