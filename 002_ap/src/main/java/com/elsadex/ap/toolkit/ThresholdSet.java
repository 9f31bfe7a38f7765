package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
   Class to manage a bunch of Threshold objects.
*/
public class ThresholdSet extends ArrayList implements APDiffable
{

    public ThresholdSet() {
    }

    /**
       Create a ThresholdSet from an XML element.
    */
    public ThresholdSet(Element theRoot) {
        List requestElements = theRoot.getChildren(new Threshold().getTableName());
        for (Iterator it = requestElements.iterator(); it.hasNext();) {
            Element el = (Element)it.next();
            it.remove();
            theRoot.removeContent(el);
            add(new Threshold(el));
        }
        Logging.debug(size() + " thresholds found");
    }

    /**
       Create a ThresholdSet with thresholds whose formula id appears
       in formulaIdList.
       @param thresholdSet a ThresholdSet to sample from
       @param formulaIdList the formula ids we want
    */
    public ThresholdSet(ThresholdSet thresholdSet, ArrayList formulaIdList) {
        for (Iterator fidIt = formulaIdList.iterator(); fidIt.hasNext();) {
            String formID = (String)fidIt.next();
            for (Iterator propIT = thresholdSet.iterator(); propIT.hasNext();) {
                Threshold threshold = (Threshold)propIT.next();
                if (threshold.getColumnString(Threshold.IDX_METRIC).equals(formID)) {
                    add(new Threshold(threshold.toElement(true)));
                }
            }
        }
    }

    //
    // Extraction methods
    //

    /**
       Remove thresholds involving the formula id.
       @param id the id to remove
    */
    public void removeFormula(String id) {
        boolean foundOne = false;
        for (Iterator it = iterator(); it.hasNext();) {
            Threshold thresholdRequest = (Threshold)it.next();
            if (id.equals(thresholdRequest.getColumnString(Threshold.IDX_METRIC))) {
                it.remove();
                foundOne = true;
            }
        }
        if (!foundOne) {
            Logging.debug("No thresholds involving formula " + id);
        }
    }

    /**
       Remove thresholds involving the group id.
       @param id the id to remove
    */
    public void removeGroup(String id) {
        boolean foundOne = false;
        for (Iterator it = iterator(); it.hasNext();) {
            Threshold thresholdRequest = (Threshold)it.next();
            if (id.equals(thresholdRequest.getColumnString(Threshold.IDX_GROUP))) {
                it.remove();
                foundOne = true;
            }
        }
        if (!foundOne) {
            Logging.debug("No thresholds involving group " + id);
        }
    }

    /**
       Return the set of group ids referred to in this ThresholdSet.
    */
    public Set getGroupIds() {
        Set ids = new HashSet();
        for (Iterator it = iterator(); it.hasNext();) {
            Threshold thresholdRequest = (Threshold)it.next();
            ids.add(thresholdRequest.getColumnString(Threshold.IDX_GROUP));
        }
        return ids;
    }

    //
    // Import methods
    //

    /**
       Reindex the formula and group references using indexMap.
       @param indexMap a map of id to IdMapping
    */
    public void reIndex(IdMapList indexMap) {
        for (Iterator it = iterator(); it.hasNext();) {
            Threshold cr = (Threshold)it.next();
            cr.reIndex(indexMap);
        }
    }

    //
    // Diff methods
    //

    public void diff(APDiffable diffable, DiffModel diffModel) {

        ThresholdSet diffSet = (ThresholdSet)diffable;
        List myList = (List) clone();
        List compList = (List) diffSet.clone();

        // Pair up matching thresholds and drop them from the working copies
        for(Iterator myIterator = myList.iterator(); myIterator.hasNext(); ) {
            Iterator compIterator = compList.iterator();
            ContentObject contentObj = (ContentObject) myIterator.next();
            boolean found = false;
            while (compIterator.hasNext() && !found) {
                ContentObject contentObjComp = (ContentObject) compIterator.next();
                if (contentObj.compareTo(contentObjComp) == 0) {
                    myIterator.remove();
                    compIterator.remove();
                    contentObj.diff(contentObjComp, diffModel);
                    found = true;
                }
            }
        }

        for(Iterator myIterator = myList.iterator(); myIterator.hasNext(); ) {
            ContentObject element = (ContentObject)myIterator.next();
            diffModel.elementAdded(element,this, diffable);
        }
        for(Iterator compIterator = compList.iterator(); compIterator.hasNext(); ) {
            ContentObject element = (ContentObject)compIterator.next();
            diffModel.elementRemoved(element,this, diffable);
        }
    }

    //
    // Output methods
    //

    /**
       Write out all contained Threshold objects as flat XML.
    */
    public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw)
        throws IOException {

        for (Iterator it = iterator(); it.hasNext();) {
            Threshold cr = (Threshold)it.next();
            cr.writeFlatXml(xmlOutput, bw);
        }
    }

    /**
       Copy the Threshold objects to the database.
       @return true if the database was updated, false otherwise
    */
    public boolean writeToDatabase(DatabaseAccess dba)
        throws SQLException {

        boolean dbChanged = false;
        int nInserts = 0;
        Logging.timing("Updating Thresholds");
        for (Iterator it = iterator(); it.hasNext();) {
            Threshold threshold = (Threshold)it.next();
            if (threshold.writeDatabaseRecord(dba)) {
                dbChanged = true;
                nInserts++;
            }
        }

        if (dbChanged) {
            dba.commit();
        }

        Logging.timing("Done updating Thresholds");
        if (nInserts > 0) {
            Logging.info(nInserts + " Thresholds added");
        } else {
            Logging.debug("All Thresholds already in place");
        }
        return dbChanged;
    }

    public boolean diffEquals(APDiffable diffable) {
        if (diffable == null) {
            Logging.warning("TODO: Why is this called with a null parameter?");
            return false;
        } else {
            return getClass().equals(diffable.getClass());
        }
    }

    public String getID() {
        return "";
    }

    public String getName() {
        return "";
    }

    public void diffKeys(APDiffable diffable, DiffModel diffModel) {}

}
