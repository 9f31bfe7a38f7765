package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Class which holds the Sub Element as a tree structure of SubElementGroups and SubElementRules. The tree uses
 * a JTree model and hence this needs the nodes to behave a certain way.
 * <br> The structure used is exclusively SubElementRules as leaves, SubElementGroups as branches
 *
 */
public class SubElementTree extends ContentTree {

	/**
	 * Instantiates the tree from an XML DOM representation of the Sub Elements.
	 * The source XML may contain multiple trees (left over XML items which should be in the XML dump anyway)
	 * so this constructor will only get the tree starting with the 'magic' Root Group.
	 * @param xmlEl Source of all the Sub Element references as records from XML tables/Flat files.
	 */
	public SubElementTree(Element xmlEl) {

		// Create an instance of the root
		super(new SubElementGroup("3"));
		// See if it's present as a SE_GRP_DESC record.
		Element el = findEntryByName("SE_GRP_DESC", "||ROOTROOT||", xmlEl);
		if (el != null) {
			// Remove this record from the DOM
			el.detach();
			// and recurse use this Root record
			addSEGroupLinks((SubElementGroup)root, xmlEl);
		}
	}

	public SubElementTree() {
		// Create an instance of the root
		super(new SubElementGroup("3"));
	}

	/**
	 * Uses the SUBELEMENT record as a root element and finds all it's contents by using
	 * the index key in IDX_IND and finding and attaching all records from the SUBELEMENT table
	 * containing that link and recursing the same till no further links are found.
	 * @param fgp The current Group to recurse.
	 * @param someXml The source of all Flat File Groups.
	 */
	private void addSEGroupLinks(SubElementGroup fgp, Element someXml) {

		// Create an Element JDOM List of the FF Group links so we can process them
		List kids = findPathsFrom("SE_GRP_GROUP", fgp.getIndexValue(), someXml);
		Iterator it = kids.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			// This is now a link to a SUBELEMENT record so remove
			el.detach();
			// and have a look for the linked record
			String elId = el.getAttributeValue("IDX_GROUP_CHILD");
			if (elId == null)
				elId = el.getChildTextTrim("IDX_GROUP_CHILD");
			
			// Try and find a record matching that link index key.
			Element ruEl = findByIdxInd("SE_GRP_DESC", elId, someXml);
			if (ruEl == null) {
				Logging.warning("SubElementRule "+elId+" not found. SE_GRP_GROUP record discarded.");
				continue;
			}
			// We have what we need to build a new SubElementGroup so remove from DOM
			ruEl.detach();
			SubElementGroup nextRoot = new SubElementGroup(ruEl, el);
			// Tie this new root to the current parent
			fgp.add(nextRoot);
			// Now process further layers and pass the new Group handle to allow
			// attachment of further dependent rules/Groups
			addSEGroupLinks(nextRoot, someXml);
		}
	}

	/**
	 * Searches the tree for IDs matching those supplied.
	 * @param groupIds Set of IDs of the wanted Groups.
	 * @param generatedGroupIds Receives the IDs of the found Groups of type "generated".
	 * @return Set containing SE Group Nodes.
	 */
	public Set getGroupsById(Set groupIds, Set generatedGroupIds) {

		Set groups = new HashSet();
		SubElementGroup group;
		String gid;
		for (Iterator iterator = groupIds.iterator(); iterator.hasNext();) {
			gid = (String) iterator.next();
			group = ((SubElementGroup) root).getById(gid);
			if (group == null)
				Logging.warning("SubElementGroup with ID " + gid + " not found");
			else {
				groups.add(group);
				if (group.getType().equals("generated")) {
					generatedGroupIds.add(gid);
				}
			}
		}
		return groups;
	}

	/**
	 * Builds a Set of Map properties required to populate all the Group/Object references
	 * @return Set of property names as Strings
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
	  * Takes care of properly renumbering the tree.
	  * @param indexMap Mapping for renumbering
	  */
	 @Override
	 public void reIndex(IdMapList indexMap) {
	 	ContentGroup theRoot = ((ContentGroup) this.getRoot());
	 	Enumeration enumeration = theRoot.children();
	 	while (enumeration.hasMoreElements()) {
	 		ContentGroup tNode = (ContentGroup)enumeration.nextElement();
			String currentId = tNode.getIndexValue();
			if (indexMap.containsKey(currentId)) {
				// Grab the current mapping and use the 'static' value
				IdMapping idMap = (IdMapping) indexMap.get(currentId);
				tNode.setIndexValue(idMap.getStatic());
			}
	 		reIndex (indexMap, tNode);
	 	}
	 }

	 /** Recursively renumbers the nodes below the given group */
	 private void reIndex(IdMapList indexMap, ContentGroup theRoot) {
	 	Enumeration enumeration = theRoot.children();
	 	while (enumeration.hasMoreElements()) {
	 		APTreeNode tNode = (APTreeNode)enumeration.nextElement();
	 		if (tNode instanceof ContentGroup) {
	 			((SubElementGroup)tNode).reIndex(indexMap);
	 			reIndex (indexMap, (ContentGroup)tNode);
	 		}
	 		else
	 			((SubElementRule)tNode).reIndex(indexMap);
	 	}
	 }

	 /**
	  * Convenience method to find a Rule node uniquely identified by an ID
	  * @param groupID The ID to look for
	  * @return The Rule or null if not found
	  */
	 public SubElementRule getGroup(String groupID) {
	 	return (SubElementRule) this.getObjectById(groupID);
	 }
	 
	 public String getName() {
		 return "Sub Element Tree";
	 }

}
