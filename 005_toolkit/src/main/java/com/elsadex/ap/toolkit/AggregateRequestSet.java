/*
 * Holds aggregate requests in a list and moves them between sources. The list can be filled from
 * database rows matching given formula ids, from TSK_DESC children taken out of an XML root, or by
 * copying matching requests out of another set. Once filled, it can be trimmed by formula or group
 * and re-indexed. It can then be written back as flat XML, to the database or as resource-manager
 * lines, or compared with another set through the diff model. The constructor used decides which
 * source addFormulas later draws from: the database, the other set, or neither.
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
 * List of aggregate requests that can be loaded from and written to the database or xml.
 *
 */
public class AggregateRequestSet extends ArrayList implements APDiffable {
    /**
     * Kept only by the database constructor, so that addFormulas can fetch further rows through
     * the same access object later.
     */
    private DatabaseAccess dba;
    /**
     * Holds the name of the method now running among addRequestRecords, reIndex and
     * writeToDatabase; each saves the earlier value and puts it back when it returns normally.
     */
    public String activeMethod;
    /**
     * Kept only by the copying constructor; addFormulas copies further requests from it when no
     * database access is held.
     */
    private AggregateRequestSet localSet;
    
    public AggregateRequestSet() {
        
    }
    
    /**
     * Loads every aggregation row whose formula index matches one of the ids in fids.
     */
    public AggregateRequestSet(DatabaseAccess dba, Collection fids) {
        this.dba = dba;
        addRequestRecords(dba, fids);
    }
    /**
     * Takes every TSK_DESC child of theRoot, whatever its task type, and detaches each from the
     * root as it is read, so any later reader of the same root no longer sees them.
     */
    public AggregateRequestSet(Element theRoot) {
        List requestElements = theRoot.getChildren("TSK_DESC");
        for(Iterator it = requestElements.iterator(); it.hasNext();) {
            Element el = (Element)it.next();
            // Removing through the iterator first keeps the loop over the child list valid; the
            // element is then also taken off the root.
            it.remove();
            theRoot.removeContent(el);
            add(new AggregateRequest(el));
        }
        Logging.debug(size() + " Aggregate requests found");    
    }
    public AggregateRequestSet(AggregateRequestSet localSet, Collection fids) {
        this.localSet = localSet;
        addRequestRecords(localSet, fids);
    }
    
    /**
     * Drops every request whose formula id equals id; finding none is only logged at debug level.
     * id must not be null, since equals is called on it.
     */
    public void removeFormula(String id) {
        boolean foundOne = false;
        for(Iterator it = iterator(); it.hasNext();) {
            AggregateRequest cr = (AggregateRequest)it.next();
            if(id.equals(cr.getFormulaId())) {
                it.remove();
                foundOne = true;
            }
        }
        if(!foundOne) {
            Logging.debug("AggregateRequestSet::removeFormula: No requests involving formula " + id);
        }
    }    
    /**
     * Same scan as removeFormula, matching on the group id instead.
     */
    public void removeGroup(String id) {
        boolean foundOne = false;
        for(Iterator it = iterator(); it.hasNext();) {
            AggregateRequest cr = (AggregateRequest)it.next();
            if(id.equals(cr.getGroupId())) {
                it.remove();
                foundOne = true;
            }
        }
        if(!foundOne) {
            Logging.debug("AggregateRequestSet::removeGroup: No requests involving group " + id);
        }
    }
    /**
     * Runs one wildcard query per formula id and appends each returned row as a new request. The
     * clause buffer keeps its fixed prefix and only the tail changes: for fid " 42 " the trimmed
     * value gives STR_TSK_TYPE='aggregation' AND IDX_FORMULA = 42.
     */
    private void addRequestRecords(DatabaseAccess dba, Collection fids) {
        String savedMethod = activeMethod;
        activeMethod= "addRequestRecords";
        DatabaseRecord dbr = new AggregateRequest();
        dbr.setWildcard(true);
        StringBuffer sb = new StringBuffer("STR_TSK_TYPE='aggregation' AND IDX_FORMULA = ");
        int sbLen = sb.length();
        for(Iterator fidIt = fids.iterator(); fidIt.hasNext();) {
            String fid = (String)fidIt.next();
            String indexValue = (fid == null) ? null : fid.trim();
            // Only values passing isIndexValue are put into the SQL text; null, blank and
            // non-numeric ids are logged and skipped.
            if(!isIndexValue(indexValue)) {
                Logging.warning("AggregateRequestSet::addRequestRecords: Invalid formula id " + fid);
                continue;
            }
            // Cuts the buffer back to the prefix so the previous id does not remain on the clause.
            sb.setLength(sbLen);
            sb.append(indexValue);
            dbr.setWhereClause(sb.toString());
            
            List dbRecords = dba.getRecordsAsXML(dbr);
            Iterator it = dbRecords.iterator();
            while(it.hasNext()) {
                Element el = (Element)it.next();
                add(new AggregateRequest(el));
            }
        }
        // The count is the whole list size, so requests held before this call are included.
        Logging.debug(this.size() + " Aggregate requests found"); 
        activeMethod = savedMethod;
    }

    /**
     * Accepts an optional leading minus followed by at least one ASCII digit: "17" and "-3" pass,
     * while "-", "", "1.5" and "4a" fail. No length limit is applied.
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
     * For each id in fids, copies every request in localSet with that formula id, building a new
     * request from the element form of the match instead of adding the same object. An id listed
     * twice in fids copies its matches twice.
     */
    private void addRequestRecords(AggregateRequestSet localSet, Collection fids) {
        for(Iterator fidIt = fids.iterator(); fidIt.hasNext();) {
            String formID = (String)fidIt.next();
            for(Iterator propIT = localSet.iterator(); propIT.hasNext();) {
                AggregateRequest cr = (AggregateRequest)propIT.next();
                if(cr.getFormulaId().equals(formID)) {
                    add(new AggregateRequest(cr.toElement(null)));
                }
            }
        }     
    }
    
    /**
     * Collects distinct group ids; several requests on one group give a single entry.
     */
    public Set getGroupIds() {
        Set ids = new HashSet();
        for(Iterator it = iterator(); it.hasNext();) {
            AggregateRequest cr = (AggregateRequest)it.next();
            ids.add(cr.getGroupId());
        }
        return(ids);
    }    
    
    /**
     * Passes the same map to every request so all are renumbered together.
     */
    public void reIndex(IdMapList indexMap) {
        String savedMethod = activeMethod;
        activeMethod = "reIndex";
        for(Iterator it = iterator(); it.hasNext();) {
            AggregateRequest cr = (AggregateRequest)it.next();
            cr.reIndex(indexMap);
        }
        activeMethod = savedMethod;
    }
    /**
     * Writes each request's flat XML in list order; the writer is not flushed here.
     */
    public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
        for(Iterator it = iterator(); it.hasNext();) {
            AggregateRequest cr = (AggregateRequest)it.next();
            cr.writeFlatXml(xmlOutput, bw);
        }
    }
    
    
    /**
     * Asks each request to write its record and counts those that report a change, then commits
     * once at the end, and only if at least one did. For example, with three requests of which one
     * is new, there is one commit, the log reports 1 added, and true is returned.
     */
    public boolean writeToDatabase(DatabaseAccess dba) throws SQLException {
        boolean dbChanged = false;
        int nInserts = 0;
        String savedMethod = activeMethod;
        activeMethod = "writeToDatabase";
        Logging.timing("Updating Aggregate Requests");
        for(Iterator it = iterator(); it.hasNext();) {
            AggregateRequest cr = (AggregateRequest)it.next();
            if(cr.writeDatabaseRecord(dba)) {
                dbChanged = true;
                nInserts++;
            }
        }
        if(dbChanged) {
            dba.commit();
        }
        Logging.timing("Done updating Aggregate Requests");
        if(nInserts > 0) {
            Logging.info(nInserts + " Aggregate Requests added");
        } else {
            Logging.debug("All Aggregate Requests already in place");
        }
        activeMethod = savedMethod;
        return(dbChanged);
    }

    /**
     * Pairs entries with the other set where compareTo returns 0, working on shallow copies of
     * both lists so that neither set loses elements. Each matched pair is diffed in detail and
     * removed from both copies; the inner loop stops at the first match, so an entry pairs with at
     * most one other. What remains in this copy is reported as added, and what remains in the
     * other copy as removed.
     */
    public void diff(APDiffable diff, DiffModel diffModel) {
        AggregateRequestSet diffSet = (AggregateRequestSet)diff;
        ArrayList primary = (ArrayList)this.clone();
        diffSet = (AggregateRequestSet)diffSet.clone();
        for(Iterator myIterator = primary.iterator(); myIterator.hasNext();) {
            ContentObject contentObj = (ContentObject)myIterator.next();
            boolean found = false;
            for(Iterator compIterator = diffSet.iterator(); compIterator.hasNext() && !found;) {
                ContentObject contentObjComp = (ContentObject)compIterator.next();
                if(contentObj.compareTo(contentObjComp) == 0) {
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
     * Always false, so a set is never counted equal to another as a whole.
     */
    public boolean diffEquals(APDiffable diff) {
        return false;
    }

    public void diffKeys(APDiffable diff, DiffModel diffModel) {
    }
    
    /**
     * Writes one resource-manager line per request and flushes at the end. With formula path P,
     * formula name N, group path G and period 15, the line is
     * ~P~N|_|~G|_|alias_group|_|active|_|always|_|15|_||_|on|_|.
     */
    public void writeResmgrFile(FormulaTree fTree, SubElementTree gTree, BufferedWriter bw) throws IOException {
        StringBuffer sb = new StringBuffer();
        for(Iterator it = iterator(); it.hasNext();) {
            AggregateRequest cr = (AggregateRequest)it.next();
            Formula frm = (Formula)fTree.getObjectById(cr.getFormulaId());
            if(frm == null) {
                // An unknown formula stops the whole write; lines for earlier requests have
                // already been handed to the writer.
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
            
            // Requests on generated groups are still written; they only raise a warning.
            if(rule.getType().equals("generated")) {
                Logging.warning("Aggregate request  for formula " + cr.getFormulaId() + " on generated group " + cr.getGroupId());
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
     * Returns null, because the set has no identifier of its own.
     */
    public String getID() {
        return null;
    }

    /**
     * Fetches requests only for formula ids not yet present, from the source chosen at
     * construction. The set is cloned first so that the caller's set keeps its contents.
     */
    public void addFormulas(HashSet fids) {
        fids = (HashSet)fids.clone();
        for(Iterator iterator = iterator(); iterator.hasNext();) {
            AggregateRequest cr = (AggregateRequest)iterator.next();
            fids.remove(cr.getFormulaId());
        }
        if(dba != null) {
            addRequestRecords(dba, fids);
        } else if(localSet != null) {
            addRequestRecords(localSet, fids);
        } else {
            // Sets built empty or from XML have neither source, so nothing is added.
            Logging.warning("No External data source to retrieve requests from:");
        }
    }

}
