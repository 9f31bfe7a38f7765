package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**A tree of SubElementGroup and SubElementRule nodes
 * @see APTree
 */
public class SubElementTree extends ContentTree {
    /**Builds the tree from the SubElement section of XML, starting
     * at the root group record.
     * @param xmlEl - The SubElement section of XML
     */
    public SubElementTree(Element xmlEl){
        super(new SubElementGroup("3"));
        Element el = findEntryByName("SE_GRP_DESC", "||ROOTROOT||", xmlEl);
        
        if(el != null){
            el.detach();
            addSEGroupLinks((SubElementGroup)root, xmlEl);
        }
    }
    
    /**Default(hack) ContentTree constructor. Simply
     * passes default parameters up to APTree class.
     */
    public SubElementTree(){
        super(new SubElementGroup("3"));
    }
    
    private void addSEGroupLinks(SubElementGroup fgp, Element someXml){
        List kids = findPathsFrom("SE_GRP_GROUP", fgp.getIndexValue(), someXml);
        
        for(Iterator it = kids.iterator(); it.hasNext();){
            Element el = (Element)it.next();
            el.detach();
            String elId = el.getAttributeValue("IDX_GROUP_CHILD");
            if(elId == null){
                elId = el.getChildTextTrim("IDX_GROUP_CHILD");
            }
            
            Element ruEl = findByIdxInd("SE_GRP_DESC", elId, someXml);
            
            if(ruEl == null){
                Logging.warning("SubElementRule " + elId + " not found. SE_GRP_GROUP record discarded.");
            } else {
                ruEl.detach();
                SubElementGroup nextRoot = new SubElementGroup(ruEl, el);
                fgp.add(nextRoot);
                addSEGroupLinks(nextRoot, someXml);
            }
        }
    }
    
    /**Walk through the list of group ID's, and find and return a set of SubElementGroup nodes.
     * @param groupIds - The list of group ID's
     * @param generatedGroupIds -A set variable that we use to pass back the group ID's of the
     * generated groups encountered.
     * @return a Set of SubElementGroup nodes.
     */
    public Set getGroupsById(Set groupIds, Set generatedGroupIds){
        Set groups = new HashSet();
        for(Iterator it = groupIds.iterator(); it.hasNext();){
            String gid = (String)it.next();
            SubElementGroup group = ((SubElementGroup)root).getById(gid);
            if(group == null){
                Logging.warning("SubElementGroup with ID " + gid + " not found");
            } else {
                groups.add(group);
                if(group.getType().equals("generated")){
                    generatedGroupIds.add(gid);
                }
            }
        }
        return groups;
    }
    
    /**Returns a set of Properties encountered in the tree. Used for property by formula logic
     * @return a Set containing the names of all properties
     */
    public Set getPropertyNames(){
        HashSet propList = new HashSet();
        for(Iterator it = objectIterator(); it.hasNext();){
            SubElementRule rule = (SubElementRule)it.next();
            propList.addAll(rule.getPropertyNames());
        }
        return propList;
    }
    
    /**Index this tree's sub group (not objects!) members according to the passed IdMapList
     * @param indexMap map to use in reindexing tree
     */
    public void reIndex(IdMapList indexMap){
        ContentGroup theRoot = (ContentGroup)getRoot();
        
        for(Enumeration en = theRoot.children();en.hasMoreElements();){
            ContentGroup tNode = (ContentGroup)en.nextElement();
            String currentId = tNode.getIndexValue();
            if(indexMap.containsKey(currentId)){
                IdMapping idMap = (IdMapping)indexMap.get(currentId);
                tNode.setIndexValue(idMap.getStatic());
            }
            reIndex(indexMap, tNode);
        }
    }
    
    private void reIndex(IdMapList indexMap, ContentGroup theRoot){
        for(Enumeration en = theRoot.children();en.hasMoreElements();){
            APTreeNode tNode = (APTreeNode)en.nextElement();
            if(tNode instanceof ContentGroup){
                ((SubElementGroup)tNode).reIndex(indexMap);
                reIndex(indexMap, (ContentGroup)tNode);
            } else {
                ((SubElementRule)tNode).reIndex(indexMap);
            }
        }
    }
    
    public SubElementRule getGroup(String groupID){
        return (SubElementRule)getObjectById(groupID);
    }
    public String getName(){return "Sub Element Tree";}

}
