/*
 * Builds a tree that groups clones of formulas, subelement rules and reports under one
 * PropertyGroup per property they reference, and puts properties of the set that nothing
 * references under an "Orphan Properties" group. buildTreeStructure walks each source in turn. For
 * every property text it finds a group with getPropertyById's depth-first search or adds a new one
 * under the root. It then attaches the matching Property objects and sorts the whole tree by name.
 * indexSort and nameSort reorder every level and reload the model.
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
 * Hierarchical view of property definitions mapped to formulas, subelements and
 * reports.
 * 
 */
public class PropertyTree extends ContentTree
{

	/**
	 * Same object as the inherited root, held as a PropertyGroup so adds and sorts need no cast.
	 */
	private PropertyGroup myRoot;

	public PropertyTree()
	{
		super(new PropertyGroup("Properties"));
		myRoot = (PropertyGroup)root;
	}

	public void reIndex(IdMapList indexMap)
	{
		//Nothing to reindex here
	}

	public PropertyGroup getPropertyById(String id)
	{
		PropertyGroup property = findProperty(root, id);
		return property;
	}

	/**
	 * Depth-first, pre-order search that returns the first PropertyGroup whose index value equals
	 * id, or null. Children that are not PropertyGroups are skipped, and so is everything beneath
	 * them.
	 */
	private PropertyGroup findProperty(TreeNode root, String id)
	{
		for (int i = 0; i < root.getChildCount(); i++)
		{
			Object child = root.getChildAt(i);
			if (child instanceof PropertyGroup)
			{
				PropertyGroup prop = (PropertyGroup)child;
				if (prop.getIndexValue().equals(id))
				{
					return prop;
				}
				else
				{
					if (prop.getChildCount() > 0)
					{
						PropertyGroup prop2 = findProperty(prop, id);
						if (prop2 != null)
							return prop2;
					}
				}
			}
		}
		return null;
	}

	public void indexSort()
	{
		sortNode(myRoot, idxComp);
		reload(myRoot);
	}

	public void nameSort()
	{
		sortNode(myRoot, nameComp);
		reload(myRoot);
	}
	
	/**
	 * Copies the children, sorts the copy, detaches them all, then re-adds them in order and
	 * recurses, so every level of the subtree is sorted. Collections.sort is stable, so pairs the
	 * comparator calls equal keep their previous order.
	 */
	private void sortNode(DefaultMutableTreeNode node, Comparator comp)
	{
		ArrayList sorted = new ArrayList(Collections.list(node.children()));
		Collections.sort(sorted, comp);
		node.removeAllChildren();
		for (int i = 0; i < sorted.size(); i++)
		{
			node.add((DefaultMutableTreeNode)sorted.get(i));
			sortNode((DefaultMutableTreeNode)sorted.get(i), comp);
		}
	}

	/**
	 * Case-insensitive by display name, so "Alpha" sorts before "beta". Any pair that is not two
	 * APTreeNodes compares as equal.
	 */
	private Comparator nameComp = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof APTreeNode && o2 instanceof APTreeNode)
			{
				return ((APTreeNode)o1).getName().compareToIgnoreCase(((APTreeNode)o2).getName());
			}
			return 0;
		}
	};

	/**
	 * Same rule as nameComp, applied to the index value instead of the name.
	 */
	private Comparator idxComp = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof APTreeNode && o2 instanceof APTreeNode)
			{
				return ((APTreeNode)o1).getIndexValue()
					.compareToIgnoreCase(((APTreeNode)o2).getIndexValue());
			}
			return 0;
		}
	};

	/**
	 * Checks if the top level is empty
	 */
	public boolean isEmpty()
	{
		return super.isEmpty();
	}
	
	/**
	 * Builds the portion of the tree where each subgroup is represented by a
	 * PropertyGroup
	 */
	public void buildTreeStructure(FormulaTree formulaTree, SubElementTree subelementTree,
			ReportTree reportTree, PropertySet propertySet)
	{
		PropertyGroup propertyGroup;
		Formula formula;
		SubElementRule rule;
		String propText;
		Property tmpProperty;
		if (formulaTree != null)
		{
			Set formulas = formulaTree.getFormulasById(formulaTree.getCurrentFormulaIds());
			Iterator iter = formulas.iterator();
			ArrayList props;
			String propId;
			while(iter.hasNext())
			{
				formula = (Formula)iter.next();
				// Discovery formulas that are not matches are keyed by property name. Otherwise,
				// CME formulas are keyed by property id, resolved to a name through propertySet;
				// ids missing from the set are skipped.
				if (formula.isDiscovery() && !formula.isMatch())
				{
					// A failure inside one formula logs a warning and moves on to the next
					// formula. Groups and clones added before the failure stay in the tree.
					try
					{
						//add formula to each property group
						props = formula.getPropertyNames();
						Iterator i = props.iterator();
						while (i.hasNext())
						{
							propText = i.next().toString();
							propertyGroup = this.getPropertyById(propText);
							if (propertyGroup == null)
							{
								propertyGroup = new PropertyGroup(propText);
								myRoot.add(propertyGroup);
							}
							// Adding a clone lets one formula sit under several groups, since a
							// Swing tree node can have only one parent.
							propertyGroup.add((APTreeNode)formula.clone());
						}
					}
					catch (Exception e)
					{
						Logging.warning("Property error for: "
							 + formula.getName());
					}
				}
				else if (formula.isCme())
				{
					props = formula.getPropertyIds();
					Iterator i = props.iterator();
					while (i.hasNext())
					{
						propId = i.next().toString();
						tmpProperty = propertySet.getObjectById(propId);
						if (tmpProperty != null)
						{
							propText = tmpProperty.getName();
							propertyGroup = this.getPropertyById(propText);
							if (propertyGroup == null)
							{
								propertyGroup = new PropertyGroup(propText);
								myRoot.add(propertyGroup);
							}
							propertyGroup.add((APTreeNode)formula.clone());
						}
					}
				}
			}
		}

		//Set of Property Nodes for the SubElementTree
		if (subelementTree != null)
		{
			Iterator it = subelementTree.objectIterator();
			while (it.hasNext())
			{
				rule = (SubElementRule)it.next();

				ArrayList props = rule.getPropertyNames();
				Iterator i = props.iterator();
				while (i.hasNext())
				{
					propText = i.next().toString();
					propertyGroup = this.getPropertyById(propText);
					if (propertyGroup == null)
					{
						propertyGroup = new PropertyGroup(propText);
						myRoot.add(propertyGroup);
					}
					//Add a copy of the rule and its parent to this property group
					APTreeNode node = (APTreeNode)rule.getParentGroup().clone();
					node.add((APTreeNode)rule.clone());
					propertyGroup.add(node);	
				}
			}
		}

		//Set of PropertyNodes for reports
		if (reportTree != null)
		{
			Object obj;
			Reporter rep;
			ArrayList propsList;
			Iterator iter;
			Iterator i = reportTree.objectIterator();
			while(i.hasNext())
			{
				obj = i.next();
				if(obj instanceof Reporter)
				{
					rep = (Reporter)obj;
					propsList = rep.getPropertyNames();
					iter = propsList.iterator();
				
					while(iter.hasNext())
					{
						propText = (String)iter.next();
						propertyGroup = this.getPropertyById(propText);
						if(propertyGroup == null)
						{
							propertyGroup = new PropertyGroup(propText);
							myRoot.add(propertyGroup);
						}
						propertyGroup.add((APTreeNode)rep.clone());
					}
				}
			}
		}
		
		/* Properties of the loaded PropertySet that no formula,
		   subelement rule or report uses go into an orphan group
		 */
		Iterator iter = propertySet.iterator();
		Property property;
		while(iter.hasNext())
		{
			property = (Property)iter.next();
			propertyGroup = this.getPropertyById(property.getName());
			if(propertyGroup == null)
			{
				//check to see if Orphan group exists
				PropertyGroup orphanPropertyGroup = this.getPropertyById("Orphan Properties");
				if(orphanPropertyGroup == null)
				{
					orphanPropertyGroup = new PropertyGroup("Orphan Properties");
					myRoot.add(orphanPropertyGroup);
				}
				
				// Only names that have no group anywhere in the tree get an orphan entry.
				propertyGroup = new PropertyGroup(property.getName());
				orphanPropertyGroup.add(propertyGroup);
			}
		}
		
		// This second pass searches the whole tree, so groups nested under the orphan group also
		// receive their Property.
		if(myRoot.getChildCount() > 0)
		{
			//Assign property object to each property node
			iter = propertySet.iterator();
			while(iter.hasNext())
			{
				property = (Property)iter.next();
				propertyGroup = this.getPropertyById(property.getName());
				if(propertyGroup != null)
				{
					propertyGroup.setProperty(property);
				}
			}
		}
		
		
		// Sorting happens last, after every group has been added.
		nameSort();
	}

	public String getName() {
		// Always null for this tree.
		return null;
	}


}
