/*
 * Builds a tree that groups content by property under a "Properties" root. Formulas, subelement
 * rules and reports that reference a property are cloned under a group for that property, and a
 * group is created the first time its text is looked up and not found. Properties from the
 * property set that have no group yet are placed under an "Orphan Properties" group. Each group is
 * then given its Property object, and the whole tree is sorted by name and reloaded.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree of property groups and the content that uses each property.
 */
public class PropertyTree extends ContentTree {
	
	private PropertyGroup myRoot;
	
	public PropertyTree() {
		super(new PropertyGroup("Properties"));
		// The cast holds because the constructor hands a PropertyGroup to super as the root.
		myRoot = (PropertyGroup) root;
	}
	
	@Override
	public void reIndex(IdMapList indexMap) {
		// no-op
	}
	
	/**
	 * Gets a property group by the given ID.
	 * @param id the ID to search for
	 * @return the property group, or null if none matches
	 */
	public PropertyGroup getPropertyById(String id) {
		PropertyGroup property = findProperty(root, id);
		return property;
	}
	
	/**
	 * Depth-first and pre-order: each child's index value is checked before the search descends
	 * into it, and the first match wins. The node passed in is never compared itself. Children
	 * that are not PropertyGroup are skipped without descending, so groups nested below other node
	 * types are not found.
	 */
	private PropertyGroup findProperty (TreeNode root, String id) {
		for (int i = 0; i < root.getChildCount(); i++) {
			Object child = root.getChildAt(i);
			if (child instanceof PropertyGroup) {
				PropertyGroup prop = (PropertyGroup) child;
				if (prop.getIndexValue().equals(id))
					return prop;
				if (prop.getChildCount() > 0) {
					PropertyGroup prop2 = findProperty(prop, id);
					if (prop2 != null)
						return prop2;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sort the content list to an id sort.
	 */
	public void indexSort() {
		sortNode(myRoot, idxComp);
		reload(myRoot);
	}
	
	/**
	 * Sort the content list to a name sort.
	 */
	public void nameSort() {
		sortNode(myRoot, nameComp);
		reload(myRoot);
	}
	
	/**
	 * Copies the children, sorts the copy, clears the node and re-adds the children in sorted
	 * order, then sorts each child's subtree the same way. Every child must be a
	 * DefaultMutableTreeNode or the cast throws.
	 */
	private void sortNode (DefaultMutableTreeNode node, Comparator comp) {
		ArrayList sorted = new ArrayList(Collections.list(node.children()));
		Collections.sort(sorted, comp);
		node.removeAllChildren();
		for (int i = 0; i < sorted.size(); i++) {
			node.add((DefaultMutableTreeNode)sorted.get(i));
			sortNode ((DefaultMutableTreeNode)sorted.get(i), comp);
		}
	}
	
	private Comparator nameComp = new Comparator() {
		public int compare (Object o1, Object o2) {
			// Ignores case, so "alpha" sorts before "Beta". Pairs that are not both APTreeNode
			// compare equal, and the stable list sort keeps their relative order.
			if (o1 instanceof APTreeNode && o2 instanceof APTreeNode)
				return ((APTreeNode) o1).getName().compareToIgnoreCase(((APTreeNode) o2).getName());
			else
				return 0;
		}
	};
	
	private Comparator idxComp = new Comparator() {
		public int compare (Object o1, Object o2) {
			if (o1 instanceof APTreeNode && o2 instanceof APTreeNode)
				return ((APTreeNode) o1).getIndexValue().compareToIgnoreCase(((APTreeNode) o2).getIndexValue());
			else
				return 0;
		}
	};
	
	@Override
	public boolean isEmpty() {
		return super.isEmpty();
	}
	
	/**
	 * The three trees may be null and are then skipped, but propertySet is used unguarded further
	 * down, so a null set fails there.
	 */
	public void buildTreeStructure (FormulaTree formulaTree, SubElementTree subelementTree,
			ReportTree reportTree, PropertySet propertySet) {
		
		// Check discovery and CME formulas for properties
		if (formulaTree != null) {
			Set formulas = formulaTree.getFormulasById(formulaTree.getCurrentFormulaIds());
			Iterator iter = formulas.iterator();
			while (iter.hasNext()) {
				Formula formula = (Formula) iter.next();
				// Discovery formulas that are not match formulas list property names directly. CME
				// formulas list property ids, which are resolved to names through the property
				// set, and ids with no entry are skipped.
				if (formula.isDiscovery() && !formula.isMatch()) {
					try {
						ArrayList props = formula.getPropertyNames();
						Iterator iterator = props.iterator();
						while (iterator.hasNext()) {
							String propText = iterator.next().toString();
							PropertyGroup propertyGroup = getPropertyById(propText);
							if (propertyGroup == null) {
								propertyGroup = new PropertyGroup(propText);
								myRoot.add(propertyGroup);
							}
							// Each group receives its own clone, so a formula used by two
							// properties appears twice without one node needing two parents.
							propertyGroup.add((APTreeNode) formula.clone());
						}
					} catch (Exception e) {
						// Any failure while reading one formula is logged and that formula is
						// abandoned. Groups and clones already added for it stay in the tree.
						Logging.warning("Property error for: " + formula.getName());
					}
				} else if (formula.isCme()) {
					ArrayList props = formula.getPropertyIds();
					Iterator iterator = props.iterator();
					while (iterator.hasNext()) {
						String propId = iterator.next().toString();
						Property tmpProperty = propertySet.getObjectById(propId);
						if (tmpProperty != null) {
							String propText = tmpProperty.getName();
							PropertyGroup propertyGroup = getPropertyById(propText);
							if (propertyGroup == null) {
								propertyGroup = new PropertyGroup(propText);
								myRoot.add(propertyGroup);
							}
							propertyGroup.add((APTreeNode) formula.clone());
						}
					}
				}
			}
		}
		
		// Check Subelements for properties
		if (subelementTree != null) {
			Iterator it = subelementTree.objectIterator();
			while (it.hasNext()) {
				SubElementRule rule = (SubElementRule)it.next();
				ArrayList props = rule.getPropertyNames();
				Iterator iterator = props.iterator();
				while (iterator.hasNext()) {
					String propText = iterator.next().toString();
					PropertyGroup propertyGroup = getPropertyById(propText);
					if (propertyGroup == null) {
						propertyGroup = new PropertyGroup(propText);
						myRoot.add(propertyGroup);
					}
					// A clone of the rule's parent group is added with the cloned rule inside it,
					// so the property group shows each rule together with its group.
					APTreeNode node = (APTreeNode) rule.getParentGroup().clone();
					node.add((APTreeNode) rule.clone());
					propertyGroup.add(node);
				}
			}
		}
		
		// Check reports for properties
		if (reportTree != null) {
			Iterator it = reportTree.objectIterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof Reporter) {
					Reporter rep = (Reporter) obj;
					ArrayList propsList = rep.getPropertyNames();
					Iterator iter = propsList.iterator();
					while (iter.hasNext()) {
						// This branch casts each entry to String instead of calling toString, so a
						// non-String entry throws here.
						String propText = (String) iter.next();
						PropertyGroup propertyGroup = getPropertyById(propText);
						if (propertyGroup == null) {
							propertyGroup = new PropertyGroup(propText);
							myRoot.add(propertyGroup);
						}
						propertyGroup.add((APTreeNode) rep.clone());
					}
				}
			}
		}
		
		// Check the property set for properties
		Iterator iter = propertySet.iterator();
		while (iter.hasNext()) {
			Property property = (Property) iter.next();
			PropertyGroup propertyGroup = getPropertyById(property.getName());
			if (propertyGroup == null) {
				// The orphan group is created only once, on first need. Later lookups find it, and
				// the groups nested in it, because the search descends into children.
				PropertyGroup orphanPropertyGroup = getPropertyById("Orphan Properties");
				if (orphanPropertyGroup == null) {
					orphanPropertyGroup = new PropertyGroup("Orphan Properties");
					myRoot.add(orphanPropertyGroup);
				}
				propertyGroup = new PropertyGroup(property.getName());

				orphanPropertyGroup.add(propertyGroup);
			}
		}
		
		// This check only skips the pass when the tree is still empty. Because the search is
		// recursive, orphan groups also receive their Property.
		if (myRoot.getChildCount() > 0) {
			// Now, update the property for the group (if any exist)
			Iterator iter1 = propertySet.iterator();
			while (iter1.hasNext()) {
				Property property = (Property) iter1.next();
				PropertyGroup propertyGroup = getPropertyById(property.getName());
				if (propertyGroup != null) {
					propertyGroup.setProperty(property);
				}
			}
		}

		// Sorting also reloads the root, so callers see the new structure.
		nameSort();
	}
}
