/*
 * Holds collect requests in a list and moves them between sources. The list can be filled from
 * collection rows in the database, from TSK_DESC elements of type collection taken out of an XML
 * root, or by copying matches from another set. Once filled, it can be filtered by formula or
 * group, re-indexed, written as flat XML, database records or resource-manager lines, and diffed
 * against another set. The constructor used also fixes where addFormulas looks for more requests
 * later.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * List of collect requests that can be loaded from and written to the database or xml.
 *
 */
public class CollectRequestSet extends ArrayList implements APDiffable {

    /**
     * Set only when the set is loaded from the database; addFormulas queries it again for missing
     * formula ids.
     */
    private DatabaseAccess dba;
    /**
     * Set only by the copying constructor, and used by addFormulas when no database access is
     * held.
     */
    private CollectRequestSet localSet;
    
    public CollectRequestSet() {
        
    }
    
    /**
     * Loads every collection row whose formula index matches one of the ids in fids.
     */
    public CollectRequestSet(DatabaseAccess dba, Collection fids) {
        this.dba = dba;
        addRequestRecords(dba, fids);
    }
    /**
     * Copies matching requests out of localSet instead of querying, and keeps localSet for later
     * addFormulas calls.
     */
    public CollectRequestSet(CollectRequestSet localSet, Collection fids) {
        this.localSet = localSet;
        addRequestRecords(localSet, fids);
    }

    /**
     * Takes only the TSK_DESC children whose trimmed STR_TSK_TYPE text is collection and detaches
     * them from theRoot; children of other types stay on the root for another reader.
     */
    public CollectRequestSet(Element theRoot) {
        List requestElements = theRoot.getChildren("TSK_DESC");
        for(Iterator it = requestElements.iterator(); it.hasNext();) {
            Element el = (Element)it.next();
            if(el.getChildTextTrim("STR_TSK_TYPE").equals("collection")) {
                // Removing through the iterator before removing from the root keeps the running
                // loop over the child list valid.
                it.remove();
                theRoot.removeContent(el);
                add(new CollectRequest(el));
            }
        }
        Logging.debug(size() + " collect requests found");    
    }
    /**
     * Removes all requests for the given formula; a miss is logged only at debug level. id is the
     * receiver of equals, so it must not be null.
     */
    public void removeFormula(String id) {
        boolean foundOne = false;
        for(Iterator it = iterator(); it.hasNext();) {
            CollectRequest cr = (CollectRequest)it.next();
            if(id.equals(cr.getFormulaId())) {
                it.remove();
                foundOne = true;
            }
        }
        if(!foundOne) {
            Logging.debug("CollectRequestSet::removeFormula: No requests involving formula " + id);
        }
    }    
    /**
     * Same as removeFormula, but matches the group id.
     */
    public void removeGroup(String id) {
        boolean foundOne = false;
        for(Iterator it = iterator(); it.hasNext();) {
            CollectRequest cr = (CollectRequest)it.next();
            if(id.equals(cr.getGroupId())) {
                it.remove();
                foundOne = true;
            }
        }
        if(!foundOne) {
            Logging.debug("CollectRequestSet::removeGroup: No requests involving group " + id);
        }
    }
    /**
     * Issues one query per valid formula id, reusing a single wildcard record template whose where
     * clause changes each time. For fid "-8" the clause becomes STR_TSK_TYPE='collection' AND
     * IDX_FORMULA = -8, and each returned row becomes a new request.
     */
    private void addRequestRecords(DatabaseAccess dba, Collection fids) {
        DatabaseRecord dbr = new CollectRequest();
        dbr.setWildcard(true);
        StringBuffer sb = new StringBuffer("STR_TSK_TYPE='collection' AND IDX_FORMULA = ");
        int sbLen = sb.length();
        for(Iterator fidIt = fids.iterator(); fidIt.hasNext();) {
            String fid = (String)fidIt.next();
            String indexValue = (fid == null) ? null : fid.trim();
            // Ids that are null, blank after trimming or not an optionally signed run of digits
            // never reach the SQL text; they are warned about and skipped.
            if(!isIndexValue(indexValue)) {
                Logging.warning("CollectRequestSet::addRequestRecords: Invalid formula id " + fid);
                continue;
            }
            // Truncating to the prefix length drops the previous id before the new one is
            // appended.
            sb.setLength(sbLen);
            sb.append(indexValue);
            dbr.setWhereClause(sb.toString());
            
            List dbRecords = dba.getRecordsAsXML(dbr);
            Iterator it = dbRecords.iterator();
            while(it.hasNext()) {
                Element el = (Element)it.next();
                CollectRequest cr = new CollectRequest(el);
                add(cr);
            }
        }
        // Logs the total list size, which includes requests added before this call.
        Logging.debug(this.size()+ " collect requests found");
        
    }

    /**
     * True only for an optional leading minus followed by one or more ASCII digits: "250" and "-1"
     * pass, while "-", "+5", " 5" and "5x" fail.
     */
    private static boolean isIndexValue(String id) {
        if(id == null || id.length() == 0) {
            return false;
        }
        int start = (id.charAt(0) == '-') ? 1 : 0;
        if(start == id.length()) {
            return false;
        }
        for(int i = start; i < id.length(); i++) {
            char c = id.charAt(i);
            if(c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * For each formula id, copies every request in localSet with that id as a new request rebuilt
     * from its element form; matches are appended in fids order, and repeated ids give repeated
     * copies.
     */
    private void addRequestRecords(CollectRequestSet localSet, Collection fids) {
        for(Iterator fidIt = fids.iterator(); fidIt.hasNext();) {
            String formID = (String)fidIt.next();
            for(Iterator propIT = localSet.iterator(); propIT.hasNext();) {
                CollectRequest cr = (CollectRequest)propIT.next();
                if(cr.getFormulaId().equals(formID)) {
                    add(new CollectRequest(cr.toElement(null)));
                }
            }
        }     
    }
    
    /**
     * Returns the distinct group ids used by the requests; duplicates collapse in the set.
     */
    public Set getGroupIds() {
        Set ids = new HashSet();
        for(Iterator it = iterator(); it.hasNext();) {
            CollectRequest cr = (CollectRequest)it.next();
            ids.add(cr.getGroupId());
        }
        return(ids);
    }    
    
    /**
     * Applies one shared id map to every request in the list.
     */
    public void reIndex(IdMapList indexMap) {
        for(Iterator it = iterator(); it.hasNext();) {
            CollectRequest cr = (CollectRequest)it.next();
            cr.reIndex(indexMap);
        }
    }
    /**
     * Writes each request's flat XML in list order without flushing the writer.
     */
    public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
        Logging.debug("Writing " + size() + " collect requests to xml");
        for(Iterator it = iterator(); it.hasNext();) {
            CollectRequest cr = (CollectRequest)it.next();
            cr.writeFlatXml(xmlOutput, bw);
        }
    }   
    /**
     * Writes each request and counts those that report a change. It commits once, only if any did,
     * and returns whether the database changed. With five requests of which two are new, there is
     * a single commit and the log reports 2 added.
     */
    public boolean writeToDatabase(DatabaseAccess dba) throws SQLException {
        boolean dbChanged = false;
        int nInserts = 0;
        Logging.timing("Updating Collect Requests");
        for(Iterator it = iterator(); it.hasNext();) {
            CollectRequest cr = (CollectRequest)it.next();
            if(cr.writeDatabaseRecord(dba)) {
                dbChanged = true;
                nInserts++;
            }
        }
        if(dbChanged) {
            dba.commit();
        }
        Logging.timing("Done updating Collect Requests");
        if(nInserts > 0) {
            Logging.info(nInserts + " Collect Requests added");
        } else {
            Logging.debug("All Collect Requests already in place");
        }
        return(dbChanged);
    }
    
    
    /**
     * Matches entries against the other set with diffEquals, on shallow copies of both lists so
     * the sets themselves are untouched. A matched pair is diffed further and removed from both
     * copies, and each entry pairs with at most its first match. Leftovers here are reported as
     * added, and leftovers in the other set as removed.
     */
    public void diff(APDiffable diff, DiffModel diffModel) {
        CollectRequestSet diffSet = (CollectRequestSet)diff;
        ArrayList primary = (ArrayList)this.clone();
        diffSet = (CollectRequestSet)diffSet.clone();
        for(Iterator myIterator = primary.iterator(); myIterator.hasNext();) {
            ContentObject contentObj = (ContentObject)myIterator.next();
            boolean found = false;
            for(Iterator compIterator = diffSet.iterator(); compIterator.hasNext() && !found;) {
                ContentObject contentObjComp = (ContentObject)compIterator.next();
                if(contentObj.diffEquals(contentObjComp)) {
                    myIterator.remove();
                    compIterator.remove();
                    contentObj.diff(contentObjComp, diffModel);
                    found = true;
                }
            }
        }
        
        for(Iterator myIterator = primary.iterator(); myIterator.hasNext();) {
            ContentObject element = (ContentObject)myIterator.next();
            diffModel.elementAdded(element, this, diff);
        }
        
        for(Iterator compIterator = diffSet.iterator(); compIterator.hasNext();) {
            ContentObject element = (ContentObject)compIterator.next();
            diffModel.elementRemoved(element, this, diff);
        }
    }

    /**
     * Always false, so the set as a whole is never treated as matching another.
     */
    public boolean diffEquals(APDiffable diff) {
        return false;
    }

    public void diffKeys(APDiffable diff, DiffModel diffModel) {
    }

    /**
     * The set has no identifier, so null is returned.
     */
    public String getID() {
        return null;
    }
    
    /**
     * Emits one resource-manager line per request, then flushes. Formula path P, formula name N,
     * group path G and period 60 give ~P~N|_|~G|_|alias_group|_|active|_|always|_|60|_||_|on|_|.
     */
    public void writeResmgrFile(FormulaTree fTree, SubElementTree gTree, BufferedWriter bw) throws IOException {
        StringBuffer sb = new StringBuffer();
        for(Iterator it = iterator(); it.hasNext();) {
            CollectRequest cr = (CollectRequest)it.next();
            Formula frm = (Formula)fTree.getObjectById(cr.getFormulaId());
            if(frm == null) {
                // An unresolved formula or group aborts with IOException; lines built for earlier
                // requests are already in the writer.
                throw new IOException("Formula ID " + cr.getFormulaId() + " not found.");
            }
            sb.setLength(0);
            sb.append("~");
            sb.append(frm.getProvisoPath());
            sb.append("~");
            sb.append(frm.getName());
            sb.append("|_|");
            
            SubElementRule rule = (SubElementRule)gTree.getObjectById(cr.getGroupId());
            if(rule == null) {
                throw new IOException("Group ID " + cr.getGroupId() + " not found.");
            }
            
            // A request on a generated group is written like any other, after a warning.
            if(rule.getType().equals("generated")) {
                Logging.warning("Collect request  for formula " + cr.getFormulaId() + " on generated group " + cr.getGroupId());
            }
            sb.append("~");
            sb.append(rule.getProvisoPath());
            sb.append("|_|alias_group|_|active|_|always|_|");
            sb.append(cr.getPeriod());
            sb.append("|_||_|on|_|");
            bw.write(sb.toString());
            bw.newLine();
        }
        
        bw.flush();
    }
    
    /**
     * Works on a copy of fids, so the caller's set is unchanged. It removes ids whose requests are
     * already present and fetches the rest from the database if one is held, otherwise from
     * localSet.
     */
    public void addFormulas(HashSet fids) {
        fids = (HashSet)fids.clone();
        for(Iterator iterator = iterator(); iterator.hasNext();) {
            CollectRequest cr = (CollectRequest)iterator.next();
            fids.remove(cr.getFormulaId());
        }
        if(dba != null) {
            addRequestRecords(dba, fids);
        } else if(localSet != null) {
            addRequestRecords(localSet, fids);
        } else {
            // Reached for sets built empty or from XML, which have no source to fetch from.
            Logging.warning("No External data source to retrieve requests from:");
        }
    }
    
}
