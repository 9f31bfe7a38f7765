package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Data structure to hold a tree of ContentObjects, with
 * the facility to identify ContentObjects by id. Used
 * for subelement groups.
 */
public class SubElementTree extends ContentTree {
    /**
     * Create a SubElementTree from the given XML
     */
    public SubElementTree(Element xmlEl) {
        super(new SubElementGroup("3"));
        Element el = findEntryByName("SE_GRP_DESC", "||ROOTROOT||", xmlEl);
        if (el != null) {
            el.detach();
            addSEGroupLinks((SubElementGroup) root, xmlEl);
        }
    }
    
    public SubElementTree(DatabaseAccess dba) {
        super(new SubElementGroup("3"));
        // add root group to tree
        if (dba.getRecordAsXML((SubElementGroup) root) == null) {
            Logging.error("Failed to retrieve root of Subelement group tree");
        }
        addSEGroupLinks((SubElementGroup) root, dba);
    }
    
    public SubElementTree() {
        super(new SubElementGroup("3"));
    }
    
    /**
     * Find all the child nodes for fgp in someXml and add
     * them to fgp, and recursively perform the same operation
     * on the child nodes.
     */
    private void addSEGroupLinks(SubElementGroup fgp, Element someXml) {
        // find SE_GRP_GROUP links from this node
        List kids = findPathsFrom("SE_GRP_GROUP", fgp.getIndexValue(), someXml);
        // and add them to fgp
        Iterator it = kids.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            el.detach();
            String elId = el.getAttributeValue("IDX_GROUP_CHILD");

            if (elId == null) { // xml used new style?
                elId = el.getChildTextTrim("IDX_GROUP_CHILD");
            }

            // retrieve the SE_GRP_DESC record
            Element ruEl = findByIdxInd("SE_GRP_DESC", elId, someXml);
            if (ruEl == null) {
                Logging.warning("SubElementRule " + elId + " not found. SE_GRP_GROUP record discarded.");
                continue;
            }
            ruEl.detach();
            SubElementGroup nextRoot = new SubElementGroup(ruEl, el);
            fgp.add(nextRoot);
            addSEGroupLinks(nextRoot, someXml);
        }
    }
    
    private void addSEGroupLinks(SubElementGroup fgp, DatabaseAccess dba) {
        // find SE_GRP_GROUP links from this node
        List kids = fgp.getGroupMembers(dba);
        Iterator it = kids.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            String elId = el.getChildTextTrim("IDX_GROUP_CHILD");

            // retrieve the SE_GRP_DESC record
            DatabaseRecord dbr = new SubElementGroup(elId);
            Element ruEl = dba.getRecordAsXML(dbr);
            if (ruEl == null) {
                Logging.warning("SubElementRule " + elId + " not found. SE_GRP_GROUP record discarded.");
                continue;
            }
            SubElementGroup nextRoot = new SubElementGroup(ruEl, el);
            fgp.add(nextRoot);
            addSEGroupLinks(nextRoot, dba);
        }
    }  
    
    /**
     * Retrieve a Set of unique SubElementGroup objects, whose
     * ids are within idSet.
     *
     * @param idSet the ids of the SubElementGroup (s) to return
     * @param generatedGroupIds a Set to receive all the ids of any
     * generated SubElementGroups from idSet
     * @return a Set containing the objects.
     */
    public Set getGroupsById(Set idSet, Set generatedGroupIds) {
        Set groups = new HashSet();
        Iterator it = idSet.iterator();
        while (it.hasNext()) {
            String gid = (String) it.next();
            SubElementGroup group = ((SubElementGroup) root).getById(gid);
            if (group == null) {
                Logging.warning("SubElementGroup with ID " + gid + " not found");
                continue;
            } else {
                groups.add(group);
            }
            if (group.getType(). equals("generated")) {
                generatedGroupIds.add(gid);
            }
        }
        return groups;
    }
    
    /**
     * Retrieve all the property names stored in the objects
     * in this tree.
     */
    public Set getPropertyNames() {
        HashSet propList = new HashSet();
        Iterator it = objectIterator();
        while (it.hasNext()) {
            SubElementRule rule = (SubElementRule) it.next();
            propList.addAll(rule.getPropertyNames());
        }
        return propList;
    }

    /**
     * Recursively re-keys the tree, including the groups
     * and rules below the root.
     * @param indexMap the old/new id map
     */
    public void reIndex(IdMapList indexMap) {

        ContentGroup theRoot = (ContentGroup) getRoot();

        // for each child, check if its id is remapped
        Enumeration en = theRoot.children();
        while (en.hasMoreElements()) {
            ContentGroup tNode = (ContentGroup) en.nextElement();

            String currentId = tNode.getIndexValue();

            // the id of this group has been remapped.
            if (indexMap.containsKey(currentId)) {
                IdMapping idMap = (IdMapping) indexMap.get(currentId);
                tNode.setIndexValue(idMap.getStatic());
            }
                  
            // now check its children
            reIndex(indexMap, tNode);
        }  
    }
    
    /**
     * Recursively navigate the tree, while updating any loaded
     * subobjects that are dependent on other
     * objects that may have been re-keyed.
     */
    private void reIndex(IdMapList indexMap, ContentGroup theRoot) {

        // re-index each child
        Enumeration en = theRoot.children();
        while (en.hasMoreElements()) {
            APTreeNode tNode = (APTreeNode) en.nextElement();

            if (tNode instanceof ContentGroup) {
                ((SubElementGroup) tNode).reIndex(indexMap);
                reIndex(indexMap, (ContentGroup) tNode);
            } else {
                ((SubElementRule) tNode).reIndex(indexMap);
            }
        }
    }
    
    /**
     * Get the SubElementRule with the given ID.
     * @param groupID the id to find
     * @return the SubElementRule, or null if it couldn't
     * be found.
     */
    public SubElementRule getGroup(String groupID) {

        return (SubElementRule) getObjectById(groupID);
    }
}
