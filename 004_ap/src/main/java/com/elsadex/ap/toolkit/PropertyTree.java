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
 * The PropertyTree is the collection of the
 * properties in all the other elements of the
 * model in ways the user understands.
 */
public class PropertyTree extends ContentTree
{
	private PropertyGroup myRoot;
	
	public PropertyTree()
	{
		super(new PropertyGroup("Properties"));
		myRoot = (PropertyGroup) root;
	}

    public void reIndex(IdMapList indexMap)
    {

    }
	/**
	 * Finds the property group with the given ID.
	 * @param id A string of the ID to search by.
	 * @return The property that matches the ID.
	 */
	public PropertyGroup getPropertyById(String id)
	{
		PropertyGroup property = findProperty(root, id);
		
		return property;
	}
	
	/**
	 * Recursively looking for the property with the
	 * given id.
	 * @param root The node to search below.
	 * @param id The id to search by.
	 * @return The found PropertyGroup.
	 */
	private PropertyGroup findProperty(TreeNode root, String id)
	{
		Object child;
		PropertyGroup prop;
		
		for (int i = 0; i < root.getChildCount(); i++)
		{
			child = root.getChildAt(i);
			
			if (child instanceof PropertyGroup)
			{
				prop = (PropertyGroup) child;
				if (prop.getIndexValue().equals(id))
					return prop;
				else if (prop.getChildCount() > 0)
				{
					PropertyGroup prop2 = findProperty(prop, id);
					if (prop2 != null)
						return prop2;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * This provides the user with the option of viewing
	 * the tree by ascending ID order.
	 */
	public void indexSort()
	{
		sortNode(myRoot, idxComp);
		reload(myRoot);
	}
	
	/**
	 * This provides the user with the option of viewing
	 * the tree in alphabetical order by property name.
	 */
	public void nameSort()
	{
		sortNode(myRoot, nameComp);
		reload(myRoot);
	}
	
	/**
	 * The actual method used to sort a node of the tree.
	 * @param node The node to be sorted.
	 * @param comp The comparator used to sort.
	 */
	private void sortNode(DefaultMutableTreeNode node, Comparator comp)
	{
		ArrayList sorted = new ArrayList(Collections.list(node.children()));
		
		Collections.sort(sorted, comp);
		
		node.removeAllChildren();
		
		for (int i = 0; i < sorted.size(); i++)
		{
			node.add((DefaultMutableTreeNode) sorted.get(i));
			sortNode((DefaultMutableTreeNode) sorted.get(i), comp);
		}
	}
	
	/**
	 * For sorting the nodes of the tree by name.
	 */
	private Comparator nameComp = new Comparator()
	{
		public int compare(Object obj1, Object obj2)
		{
			if ((obj1 instanceof APTreeNode) && (obj2 instanceof APTreeNode))
			{
				return (((APTreeNode)obj1).getName().compareToIgnoreCase(
				                                      ((APTreeNode)obj2).getName()));
			}
			else
				return (0);
		}
	};
	
	/**
	 * For sorting the nodes of the tree by ID Index.
	 */
	private Comparator idxComp = new Comparator()
	{
		public int compare(Object obj1, Object obj2)
		{
			if ((obj1 instanceof APTreeNode) && (obj2 instanceof APTreeNode))
			{
				return (((APTreeNode)obj1).getIndexValue().compareToIgnoreCase(
				                                            ((APTreeNode)obj2).getIndexValue()));
			}
			else
				return (0);
		}
	};
	
	/**
	 * Determines if the tree is empty.
	 * @return A <i>boolean</i> on the state of the tree.
	 */
	public boolean isEmpty()
	{
		return super.isEmpty();
	}
	
	public String getName(){return null;}
	
	
	/**
	 * Parses the different model trees and adds the properties in those
	 * nodes to the tree structure.
	 * @param formulaTree The formula tree you are parsing.
	 * @param subelementTree The subelement tree you are parsing.
	 * @param reportTree The report tree you are parsing.
	 * @param propertySet The property set of the model.
	 */
	public void buildTreeStructure(FormulaTree formulaTree, SubElementTree subelementTree, ReportTree reportTree, PropertySet propertySet)
	{
		if (formulaTree != null)
		{
			Set formulas = formulaTree.getFormulasById(formulaTree.getCurrentFormulaIds());
			Iterator iter = formulas.iterator();
			
			Formula formula = null;
			
			while (iter.hasNext())
			{
				ArrayList props;
				formula = (Formula)iter.next();
				
				if (formula.isDiscovery() && !formula.isMatch())
				{
					try
					{
						props = formula.getPropertyNames();
						
						Iterator iterator = props.iterator();
						
						while (iterator.hasNext())
						{
							String propText = iterator.next().toString();
							
							PropertyGroup propertyGroup = getPropertyById(propText);
							
							if (propertyGroup == null)
							{
								propertyGroup = new PropertyGroup(propText);
								myRoot.add(propertyGroup);
							}
							
							propertyGroup.add((APTreeNode)formula.clone());
						}
					}
					catch (Exception e)
					{
						Logging.warning("Property error for: " + formula.getName());
					}
				}
				else if (formula.isCme())
				{
					props = formula.getPropertyIds();
					
					Iterator iterator = props.iterator();
					
					while (iterator.hasNext())
					{
						String propId = iterator.next().toString();
						Property tmpProperty = (Property)propertySet.getObjectById(propId);
						if (tmpProperty != null)
						{
							String propText = tmpProperty.getName();
							
							PropertyGroup propertyGroup = getPropertyById(propText);
							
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
		
		if (subelementTree != null)
		{
			Iterator it = subelementTree.objectIterator();
			
			SubElementRule rule = null;
			
			while (it.hasNext())
			{
				rule = (SubElementRule)it.next();
				ArrayList props = rule.getPropertyNames();
				
				Iterator iterator = props.iterator();
				
				while (iterator.hasNext())
				{
					String propText = iterator.next().toString();
					
					PropertyGroup propertyGroup = getPropertyById(propText);
					
					if (propertyGroup == null)
					{
						propertyGroup = new PropertyGroup(propText);
						myRoot.add(propertyGroup);
					}
					APTreeNode node = (APTreeNode) rule.getParentGroup().clone();
					
					node.add((APTreeNode) rule.clone());
					
					propertyGroup.add(node);
				}
			}
		}
		
		if (reportTree != null)
		{
			Iterator it = reportTree.objectIterator();
			Object obj = null;
			
			while (it.hasNext())
			{
				obj = it.next();
				
				if (obj instanceof com.elsadex.ap.toolkit.Reporter)
				{
					Reporter rep = null;
					
					rep = (Reporter)obj;
					
					ArrayList propsList = rep.getPropertyNames();
					
					Iterator iter = propsList.iterator();
					
					while (iter.hasNext())
					{
						String propText = (String)iter.next();
						
						PropertyGroup propertyGroup
							= getPropertyById(propText);
						
						if (propertyGroup == null)
						{
							propertyGroup = new PropertyGroup(propText);
							myRoot.add(propertyGroup);
						}
						
						propertyGroup.add((APTreeNode)rep.clone());
					}
				}
			}
		}
		
		// We want to move through all the properties no
		// matter if they're associated with a node or not.
		// This will allow us to add the properties,
		// even orphaned ones not associated with
		// formulas, subelements, etc...
		Iterator iter = propertySet.iterator();
		PropertyGroup propertyGroup = null;
		
		while (iter.hasNext())
		{
			Property property = (Property)iter.next();
			propertyGroup = getPropertyById(property.getName());
			
			if (propertyGroup == null)
			{
				// So, we know that no propertyGroup matches the name we're looking for
				// so it is an orphaned property
				PropertyGroup orphanPropertyGroup = getPropertyById("Orphan Properties");
				// If the root does not exist, because there are no orphaned properties yet
				if (orphanPropertyGroup == null)
				{
					// We'll create one
					orphanPropertyGroup = new PropertyGroup("Orphan Properties");
					myRoot.add(orphanPropertyGroup);
				}
				
				// Add the property into the Orphan Properties list
				propertyGroup = new PropertyGroup(property.getName());
				orphanPropertyGroup.add(propertyGroup);
			}
		}
		if (myRoot.getChildCount() > 0)
		{
			// Now we will add every property to the leaf node that the formula was added to
			iter = propertySet.iterator();
			while (iter.hasNext())
			{
				Property property = (Property)iter.next();
				propertyGroup = getPropertyById(property.getName());
				
				if (propertyGroup != null)
					propertyGroup.setProperty(property);
			}
		}
		nameSort();
	}
}
