/*
 * Copies an APModel into the database through DatabaseAccess. writeToDB writes the model's trees
 * and sets in a fixed order, reporting text and percentages to an optional status listener.
 * loadRandomRecords then inserts the remaining top-level XML elements of the model's root as rows
 * in tables named after those elements.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.toolkit.ReportTemplate;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class PackWriter {


    private final APModel model;
    private APStatusListener statusListener;

    public PackWriter(APModel aModel) {
        model = aModel;
    }


    /**
     * Any exception stops the remaining writes and is only logged, so a failure in one part leaves
     * the earlier parts written. The reported percentage goes 20, 50, 90, 95 and stays at 95 at
     * the end.
     */
    public void writeToDB(DatabaseAccess pss) {

        try {
            setStatusText("Writing Grouping tree");
            model.getGroupTree().writeToDatabase(pss);

            setStatusPercent(20);
            setStatusText("Writing Formula tree");
            model.getFormulaTree().writeToDatabase(pss);

            if (!model.getMibsRepository().isEmpty()) {
                Logging.info("Writing MIBs repository");
                model.getMibsRepository().writeToDatabase(pss);
            }
            setStatusPercent(50);

            setStatusText("Writing Reporter tree");
            model.getReportTree().writeToDatabase(pss);

            setStatusPercent(90);

            setStatusText("Writing Properties");
            model.getPropertySet().writeToDatabase(pss);
            setStatusPercent(95);

            setStatusText("Writing Collect requests");
            model.getCollectRequests().writeToDatabase(pss);

            setStatusText("Writing Aggregate requests");
            model.getAggregateRequests().writeToDatabase(pss);

            setStatusText("Writing Thresholds");
            model.getThresholdSet().writeToDatabase(pss);

            setStatusText("Writing Sub Element Relations");
            model.getSubElementRelationSet().writeToDatabase(pss);

            loadRandomRecords(pss, model.getRootElement().getChildren());
            setStatusPercent(95);
            setStatusText("Done writing database");
        } catch (Exception e) {
            Logging.error(e.getMessage(), e);
        }
    }

    /**
     * Each child element names its target table. ID_MAP_LIST and STYLESHEET_LIST are never
     * inserted, while CAL_GLOB and SE_GRP_CAL_MEMBER are inserted only when a wildcard lookup on
     * their index columns finds no row. APP_DESC goes through ReportTemplate and every other
     * element is inserted directly. One commit follows the loop, so rows inserted before a failing
     * one are still committed.
     */
    private void loadRandomRecords(DatabaseAccess pss, List aRecord) {
        Iterator recordIterator;
        Logging.debug("Evaluating " + aRecord.size() + " random records.");
        Element recordElement;
        DefaultDatabaseRecord dbRec, checkRec;
        String tableName;

        // One record object is shared by all generic inserts; only its table name changes for each
        // element.
        dbRec = new DefaultDatabaseRecord();

        for (recordIterator = aRecord.iterator(); recordIterator.hasNext();) {
            recordElement = (Element) recordIterator.next();
            tableName = recordElement.getName();
            Logging.debug("Checking Random record.  Name: " + tableName);

            if (tableName.equals("ID_MAP_LIST")
                    || tableName.equals("STYLESHEET_LIST")) {
                Logging.debug("Skipping Database insertion for Random Record:" + tableName);
                continue;
            } else if (tableName.equals("CAL_GLOB")) {
                checkRec = new DefaultDatabaseRecord();
                checkRec.setTableName(tableName);
                checkRec.setIndexName("IDX_IND");
                checkRec.setIndexValue(recordElement.getChildTextTrim("IDX_IND"));
                checkRec.setWildcard(true);
                // A match on IDX_IND means the row already exists, so the element is skipped.
                Element xmlRec = pss.getRecordAsXML(checkRec);
                if (xmlRec != null) {
                    continue;
                }
            } else if (tableName.equals("SE_GRP_CAL_MEMBER")) {
                checkRec = new DefaultDatabaseRecord();
                checkRec.setTableName(tableName);

                String[] indexesColumns = new String[]{
                        "IDX_SEGROUP",
                        "IDX_CALENDAR",
                        "IDX_AGGSET"};

                String[] indexColumnValues = new String[3];
                indexColumnValues[0] = recordElement.getChildTextTrim("IDX_SEGROUP");
                indexColumnValues[1] = recordElement.getChildTextTrim("IDX_CALENDAR");
                indexColumnValues[2] = recordElement.getChildTextTrim("IDX_AGGSET");

                checkRec.setINDEX_COLUMN_NAMES(indexesColumns);
                checkRec.setIndexColumnValues(indexColumnValues);
                checkRec.setWildcard(true);
                // The row counts as present only when all three index values match.
                Element xmlRec = pss.getRecordAsXML(checkRec);
                if (xmlRec != null) {
                    continue;
                }
            } else if (tableName.equals("APP_DESC")) {
                try {
                    ReportTemplate template = new ReportTemplate(recordElement, "0");
                    template.writeDatabaseRecord(pss);
                    // APP_DESC elements never reach the generic insert, whether the template write
                    // succeeds or fails.
                    continue;
                } catch (Exception sqle) {
                    Logging.debug("Problem loading " + tableName, sqle);
                    continue;
                }
            }

            dbRec.setTableName(tableName);
            try {
                // The element leaves the list and its parent before the insert and is not put back
                // if the insert fails.
                recordIterator.remove();
                recordElement.detach();

                // turn attributes into child elements before insertion
                if (recordElement.getAttributes().size() > 0) {
                    // Each pass takes the first remaining attribute, so <T A="1" B="2"/> becomes
                    // <T><A>1</A><B>2</B></T>, and the loop ends once no attributes are left.
                    while (recordElement.getAttributes().size() > 0) {
                        Attribute att = (Attribute) recordElement.getAttributes().get(0);
                        att.detach();
                        Element aRecordElement = new Element(att.getName());
                        aRecordElement.setText(att.getValue());
                        recordElement.addContent(aRecordElement);
                    }
                }

                pss.insertRecordAsXML(dbRec, recordElement);

            } catch (SQLException sqle) {
                // A failed insert is logged at debug level and the loop continues with the next
                // element.
                Logging.debug("Problem loading " + tableName + ": " + sqle.getMessage(), sqle);
            }
        }

        pss.commit();
    }


    public void setStatusMonitor(APStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Progress calls are ignored while no listener has been set.
     */
    private void setStatusPercent(int value) {
        if (statusListener != null) {
            statusListener.setStatusPercent(value);
        }
    }

    private void setStatusText(String text) {
        if (statusListener != null) {
            statusListener.setStatusText(text);
        }
    }


}
