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

public class ThresholdSet extends ArrayList implements APDiffable {
    /**Default constructor. Builds an empty ThresholdSet
     */
    public ThresholdSet(){}
    
    /**Constructor which builds the ThresholdSet from an XML element.
     * It creates Threshold objects from the threshold tags, removes those tags from the element,
     * and adds the objects to itself
     * @param theRoot - The element holding the threshold records
     */
    public ThresholdSet(Element theRoot){
        List requestElements = theRoot.getChildren((new Threshold()).getTableName());
        
        for(Iterator it = requestElements.iterator(); it.hasNext();){
            Element el = (Element)it.next();
            it.remove();
            theRoot.removeContent(el);
            add(new Threshold(el));
        }
        
        Logging.debug(size() + " thresholds found");
    }
    
    /**Constructor which builds the ThresholdSet based on a subset of the Formulas passed in.
     * @param thresholdSet the large threshold set
     * @param formulaIdList list of ids of formulas to use in building subset
     */
    public ThresholdSet(ThresholdSet thresholdSet, ArrayList formulaIdList){
        for(Iterator fidIt = formulaIdList.iterator(); fidIt.hasNext();){
            String formID = (String)fidIt.next();
            for(Iterator propIT = thresholdSet.iterator(); propIT.hasNext();){
                Threshold threshold = (Threshold)propIT.next();
                if(threshold.getColumnString(Threshold.IDX_METRIC).equals(formID)){
                    add(new Threshold(threshold.toElement(true)));
                }
            }
        }
    }
    
    /**Remove all records that refer to this formula
     * @param id ID of formula to compare index column values
     */
    public void removeFormula(String id){
        boolean foundOne = false;
        
        for(Iterator it = iterator(); it.hasNext();){
            Threshold thresholdRequest = (Threshold)it.next();
            if(id.equals(thresholdRequest.getColumnString(Threshold.IDX_METRIC))){
                it.remove();
                foundOne = true;
            }
        }
        
        if(!foundOne){
            Logging.debug("No thresholds involving formula " + id);
        }
    }
    
    
    /**Remove all records that refer to this group
     * @param id ID of group to compare index column values
     */
    public void removeGroup(String id){
        boolean foundOne = false;
        
        for(Iterator it = iterator(); it.hasNext();){
            Threshold thresholdRequest = (Threshold)it.next();
            if(id.equals(thresholdRequest.getColumnString(Threshold.IDX_GROUP))){
                it.remove();
                foundOne = true;
            }
        }
        
        if(!foundOne){
            Logging.debug("No thresholds involving group " + id);
        }
    }
    
    /**
     * Construct a set of group ids from group column values for all Threshold objects in this set.
     */
    public Set getGroupIds() {
        Set ids = new HashSet();
        Iterator it = iterator();
        
        while (it.hasNext()) {
            Threshold thresholdRequest = (Threshold)it.next();
            ids.add(thresholdRequest.getColumnString(Threshold.IDX_GROUP));
        }
        
        return ids;
    }
    
    /**Re-index this ThresholdSet according to the passed IdMapList
     * @param indexMap map to use in reindexing
     */
    public void reIndex(IdMapList indexMap){
        for(Iterator it = iterator(); it.hasNext();){
            Threshold cr = (Threshold)it.next();
            cr.reIndex(indexMap);
        }
    }
    
    /**Diff this ThresholdSet with a comparable ThresholdSet and add Differences.
     *
     * @param diffable - the comparable ThresholdSet
     * @param diffModel - the DiffModel to use to hold differences
     */
    public void diff(APDiffable diffable, DiffModel diffModel) {
        ThresholdSet diffSet = (ThresholdSet)diffable;
        
        //We want to get rid of identical elements in each list, but we don't want to
        //alter the list itself.
        List myList = (List) clone();
        List compList = (List) diffSet.clone();
        
        Iterator myIterator = myList.iterator();
        Iterator compIterator = null;
        
        while(myIterator.hasNext()) {
            compIterator = compList.iterator();
            ContentObject contentObj = (ContentObject) myIterator.next();
            boolean found = false;
            
            while (compIterator.hasNext() && ! found) {
                ContentObject contentObjComp = (ContentObject)compIterator.next();
                
                if (contentObj.compareTo(contentObjComp) == 0) {
                    //remove both objects ...we are done with checking for same objects.
                    myIterator.remove();
                    compIterator.remove();
                    contentObj.diff(contentObjComp, diffModel);
                    found = true;
                }
            }
        }
        
        //now, the remaining elements are added to the diff
        myIterator = myList.iterator();
        
        while (myIterator.hasNext()) {
            ContentObject element = (ContentObject)myIterator.next();
            diffModel.elementAdded(element, this, diffable);
        }
        
        compIterator = compList.iterator();
        
        while (compIterator.hasNext()) {
            ContentObject element = (ContentObject)compIterator.next();
            diffModel.elementRemoved(element, this, diffable);
        }
    }
    
    /**Writes each threshold to the XML file in the format perform understands.
     * @param xmlOutput - The XMLOutputter that knows how to format the strings
     * @param bw - The BufferedWriter that actually does the writing
     * @throws IOException if there is an I/O problem writing XML
     * @see ContentTree#writeXml
     * @see Threshold#writeDatabaseRecord
     * @see PropertyBlock#writeXml
     */
    public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw)
    throws IOException{
        for(Iterator it = iterator(); it.hasNext();){
            Threshold cr = (Threshold)it.next();
            cr.writeFlatXml(xmlOutput, bw);
        }
    }
    
    /**Write all the thresholds to the database
     * @param dba the DatabaseAccess to use in writing
     * @return true if the database was in fact changed by this method, false otherwise
     */
    public boolean writeToDatabase(DatabaseAccess dba) throws SQLException{
        boolean dbChanged = false;
        int nInserts = 0;
        
        Logging.timing("Updating Thresholds");
        
        for(Iterator it = iterator(); it.hasNext();){
            Threshold threshold = (Threshold)it.next();
            if(threshold.writeDatabaseRecord(dba)){
                dbChanged = true;
                nInserts++;
            }
        }
        
        if(dbChanged){
            dba.commit();
        }
        
        Logging.timing("Done updating Thresholds");
        if(nInserts > 0){
            Logging.info(nInserts + " Thresholds added");
        } else {
            Logging.debug("All Thresholds already in place");
        }
        return dbChanged;
    }
    
    /**
     * Compare this and another threshold set.
     * For thresholds, we just check for same class type.
     */
    public boolean diffEquals(APDiffable diffable) {
        if(diffable == null) {
            Logging.warning("TODO: Why is this called with a null parameter?");
            return false;
        }
        else return this.getClass().equals(diffable.getClass());
    }
    
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {
    }
    
    public String getID() { return ""; }
    public String getName() { return ""; }
}
