/*
 * Holds a content hierarchy as a Swing tree model whose nodes are APTreeNode objects, with
 * subclasses supplying reIndex. Lookups walk the tree through the object and tree iterators,
 * comparing index values or names, and provisoToTreePath resolves a "~"-separated name path one
 * level at a time. copyBranches copies selected nodes into another tree, building missing ancestor
 * groups through makePathExist, and writeToDatabase asks each top-level node to write its record.
 * diff pairs the top-level children of two trees and reports unmatched ones to the DiffModel,
 * while the protected find helpers search flat JDOM elements by index or name.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jdom.Element;

public abstract class ContentTree extends DefaultTreeModel implements APDiffable
{
  public static final String FORMULA_ROOT_ID = "1";
  public static final String REPORT_ROOT_ID = "20";
  public static final String SUBELEMENT_ROOT_ID = "3";
  public static final String REPOSITORY_ROOT_ID = "44";

  protected ContentTree (DefaultMutableTreeNode root)
  {
    super(root);
  }

  public abstract void reIndex (IdMapList indexMap);

  public Iterator objectIterator ()
  {
    return new ObjectIterator (this);
  }

  public Iterator treeIterator ()
  {
    return new TreeIterator(this);
  }

  public boolean isEmpty ()
  {
    return getChildCount (root) == 0;
  }

  /**
   * Collects, in visit order, the index values above 49999999 from every node the tree iterator
   * yields; each index must parse as a long or parseLong throws NumberFormatException, so
   * "50000000" is kept and "1" is skipped.
   */
  public ArrayList getDynamicIds ()
  {
    ArrayList idList = new ArrayList ();

    Iterator it = treeIterator ();
    while (it.hasNext ())
    {
      APTreeNode cObj = (APTreeNode) it.next ();
      String idVal = cObj.getIndexValue ();
      if (Long.parseLong (idVal) > 49999999L)
        idList.add (idVal);
    }

    return idList;
  }

  /**
   * Returns the first node whose index equals id, or null when none does; every element the object
   * iterator yields must be a ContentObject or the cast fails.
   */
  public ContentObject getObjectById (String id)
  {
    Iterator it = objectIterator ();
    while (it.hasNext ())
    {
      ContentObject cObj = (ContentObject) it.next ();
      if (cObj.getIndexValue ().equals (id))
        return cObj;
    }
    return null;
  }

  /**
   * The loop does not stop at a match, so when several nodes share the id the path of the last one
   * visited is returned; null means no node matched, and id itself must not be null since equals
   * is called on it.
   */
  public TreeNode[] getPathToRoot (String id)
  {
    TreeNode[] pathToNode = null;
    Iterator it = treeIterator ();
    while (it.hasNext ())
    {
      APTreeNode aNode = (APTreeNode) it.next ();

      if (id.equals (aNode.getIndexValue ()))
      {
        pathToNode = aNode.getPath ();
        Logging.debug ("Found node ID " + id +
          " at " + aNode.getProvisoPath ());
      }
    }
    return pathToNode;
  }

  public TreeNode[] provisoToTreePath (String pvPath)
  {
    // The first component stands for the root and is never compared; each later one must name a
    // child of the node matched at the previous level, so "R~A~B" gives [root, A, B], and a
    // missing B makes the whole result null.
    String[] pathComponents = pvPath.split ("~");
    // A single component would resolve only to the root, so null is returned instead.
    if (pathComponents.length == 1)
    {
      Logging.warning (pvPath +
        " has only one component. That's the whole " +
        "tree!!");
      return null;
    }

    TreeNode[] treePath = new TreeNode[pathComponents.length];
    treePath[0] = (TreeNode) root;

    TreeNode currentNode = (TreeNode) root;

    for (int level = 1;level < pathComponents.length;++level )
    {
      treePath[level] = null;
      Enumeration en = currentNode.children ();
      while (en.hasMoreElements ())
      {
        APTreeNode aNode = (APTreeNode) en.nextElement ();
        if (pathComponents[level].equals (aNode.getName ()))
        {
          treePath[level] = aNode;
          currentNode = aNode;
          break;
        }
      }
      // Breaking at the first missing level keeps a partial path from ever being returned.
      if (treePath[level] == null)
      {
        Logging.debug ("No child named " + pathComponents[level] +
          " at level " + level);
        treePath = null;
        break;
      }
    }
    return treePath;
  }

  public void copyBranches (Collection items, ContentTree destination)
  {
    // Must copy shallowest items first. The copy operation might
    // render some items unavailable (if (parent is copied first)... )
    Comparator comp = new TreeDepthCompare ();
    
    // Sorting a copy leaves the caller's collection unchanged.
    ArrayList sortedItems = new ArrayList (items);
    Collections.sort (sortedItems, comp);

    for (int i = 0;i  < sortedItems.size ();++i )
    {
      APTreeNode cItem = (APTreeNode) sortedItems.get (i);

      // The item's own path locates where its parent belongs in the destination, and makePathExist
      // builds any missing groups along it.
      TreeNode[] itemPath = cItem.getPath ();
      APTreeNode cGroup = makePathExist (itemPath,
        destination);
      // A like child already in the group absorbs the item through merge; otherwise a deep clone
      // is added, and a null clone is only logged so the remaining items are still copied.
      if (cGroup.containsChildLike (cItem))
        cGroup.merge (cItem);
      else
      {
        APTreeNode newNode = cItem.deepClone ();
        if (newNode == null)
          Logging.warning (cItem.toString () + " cannot be cloned");
        else
          cGroup.add (newNode);
      }
    }
  }

  /**
   * Walks aPath from index 1 to the second-last entry, skipping the root and the item itself,
   * reusing at each level the destination child with the same name or adding a clone of the source
   * node; for [root, G, H, item] it returns the destination's H, creating G and H if absent, and a
   * path of length 2 returns the destination root.
   */
  protected APTreeNode makePathExist (TreeNode[] aPath, ContentTree theTree)
  {
    APTreeNode aChild = null;
    APTreeNode treeNode = (APTreeNode) theTree.getRoot ();

    for (int i = 1;i < aPath.length  - 1;++i)
    {
      APTreeNode pathNode = (APTreeNode) aPath[i];
      String pathNodeName = pathNode.getName ();

      boolean nodeExists = false;
      Enumeration enumeration = treeNode.children ();
      while (enumeration.hasMoreElements ())
      {
        aChild = (APTreeNode) enumeration.nextElement ();
        if (pathNodeName.equals (aChild.getName ()))
        {
          nodeExists = true;
          break;
        }
      }
      if (nodeExists)
        treeNode = aChild;
      else
      {
        aChild = (APTreeNode) pathNode.clone ();
        treeNode.add (aChild);
        treeNode = aChild;
      }
    }
    return treeNode;
  }

  /**
   * Only the root's direct children are asked to write; the non-short-circuit |= makes every child
   * write even after one reports a change, and the result is true if any did.
   */
  public boolean writeToDatabase (DatabaseAccess dba) throws SQLException
  {
    boolean dbChanged = false;
    ContentGroup theRoot = (ContentGroup) getRoot ();
    Enumeration en = theRoot.children ();
    while (en.hasMoreElements ())
    {
      APTreeNode tNode = (APTreeNode) en.nextElement ();
      dbChanged |= tNode.writeDatabaseRecord (dba);
    }

    return dbChanged;
  }

  /**
   * Compares only the top-level children of both roots: each node here is paired with the first
   * compared node for which diffEquals holds, the pair is diffed and removed from both lists, and
   * leftovers are then reported as added (this tree) or removed (compared tree).
   */
  public void diff (APDiffable diffable, DiffModel diffModel)
  {
    ContentTree compTree = (ContentTree) diffable;

		// Convert to lists, so that the children can be iterated multiple times.
  	List myList   = Collections.list (root.children ());
  	// Collections.list copies into new ArrayLists, so the removals below leave both tree models
  	// untouched.
  	List compList = Collections.list (((TreeNode) compTree.getRoot ()).children ());
  	
  	// Check all elements in the list
  	Iterator myIterator = myList.iterator ();
  	while (myIterator.hasNext ())
		{
			APTreeNode myNode = (APTreeNode) myIterator.next ();

			// Iterate through all objects in the compared list and try to find a matching element
			boolean found = false;
			Iterator compIterator = compList.iterator ();
			// The !found test ends the inner scan after a pairing, so each node is matched at most
			// once and duplicates pair off in list order.
			while ((compIterator.hasNext ()) && (!found))
			{
				APTreeNode compNode = (APTreeNode) compIterator.next ();

				// First, check whether the two nodes share the same key
        if (myNode.diffEquals (compNode))
        {
          myNode.diff (compNode, diffModel);

          // Remove matched nodes so only unmatched ones remain
          myIterator.remove ();
          compIterator.remove ();
          
          
          // Stop searching once a match has been found
          found = true;
        }
			}
		}

  	// Any remaining nodes of this tree have been added
		myIterator = myList.iterator ();
		while (myIterator.hasNext ())
		{
			APTreeNode myNode = (APTreeNode) myIterator.next ();
			diffModel.elementAdded (myNode, this, diffable);
		}
		
		// Any remaining nodes of the compared tree have been removed
		Iterator compIterator = compList.iterator ();
		while (compIterator.hasNext ())
		{
			APTreeNode compNode = (APTreeNode) compIterator.next ();
			diffModel.elementRemoved (compNode, this, diffable);
		}
  }

  /**
   * Returns the first tableName child whose index, read from the attribute or else from the
   * trimmed child text, equals idxValue, or null with a debug log; each element must carry the
   * index in one of those two places.
   */
  protected Element findByIdxInd (String tableName,
    String indexName, String idxValue, Element tree)
  {
    List kids = tree.getChildren (tableName);
    Iterator it = kids.iterator ();
    while (it.hasNext ())
    {
      Element el = (Element) it.next ();
      String elIndex = el.getAttributeValue (indexName);
      if (elIndex == null)
        elIndex = el.getChildTextTrim (indexName);
      if (elIndex.equals (idxValue))
        return el;
    }
    Logging.debug ("Can't find entry with index = " + idxValue +
      " in table " + tableName);
    return null;
  }

  protected Element findEntryByName (String tableName,
    String name, Element tree)
  {
    return findEntryByName (tableName, "STR_NAME", name, tree);
  }

  /**
   * Elements lacking a nameName child are skipped; the first match is returned, or null with a
   * debug log.
   */
  protected Element findEntryByName (String tableName,
    String nameName, String name, Element tree)
  {
    String elName = null;
    List kids = tree.getChildren (tableName);
    Iterator it = kids.iterator ();
    while (it.hasNext ())
    {
      Element el = (Element) it.next ();
      elName = el.getChildTextTrim (nameName);
      if (elName != null && elName.equals (name))
        return el;
    }
    Logging.debug ("Can't find entry with name " + name +
      " in table " + tableName);
    return null;
  }

  /**
   * Unlike findByIdxInd this collects every matching element in document order, returning an empty
   * list when none match; the same attribute-then-child index rule applies.
   */
  protected List findPathsFrom (String tableName,
    String indexName, String id, Element flatXml)
  {
    List paths = new ArrayList ();
    List kids = flatXml.getChildren (tableName);
    Iterator it = kids.iterator ();
    while (it.hasNext ())
    {
      Element el = (Element) it.next ();
      String elIndex = el.getAttributeValue (indexName);
      if (elIndex == null)
        elIndex = el.getChildTextTrim (indexName);
      if (elIndex.equals (id))
        paths.add (el);
    }
    return paths;
  }

  protected List findPathsFrom (String tableName,
    String id, Element flatXml)
  {
    return findPathsFrom (tableName, "IDX_GROUP_PARENT", id, flatXml);
  }

  /**
   * Matches exactly as findPathsFrom does; only the overloads' default index name differs,
   * IDX_GROUP here against IDX_GROUP_PARENT there.
   */
  protected List findMembersOfGroup (String tableName,
    String indexName, String id, Element flatXml)
  {
    List paths = new ArrayList ();
    List kids = flatXml.getChildren (tableName);
    Iterator it = kids.iterator ();
    while (it.hasNext ())
    {
      Element el = (Element) it.next ();
      String elIndex = el.getAttributeValue (indexName);
      if (elIndex == null)
        elIndex = el.getChildTextTrim (indexName);
      if (elIndex.equals (id))
        paths.add (el);
    }
    return paths;
  }

  protected List findMembersOfGroup (String tableName,
    String id, Element flatXml)
  {
    return findMembersOfGroup (tableName, "IDX_GROUP", id, flatXml);
  }

  protected Element findByIdxInd (String tableName, String idxValue, Element tree)
  {
    return findByIdxInd (tableName, "IDX_IND", idxValue, tree);
  }
  
  /**
   * Orders nodes by depth, taken as the length of their path from the root, so shallower nodes
   * sort first; equal depths compare as 0 and keep their order because Collections.sort is stable.
   */
  public class TreeDepthCompare implements Comparator
  {
    public int compare (Object o1, Object o2)
    {
      APTreeNode node1 = (APTreeNode) o1;
      APTreeNode node2 = (APTreeNode) o2;
      int depth1 = node1.getPath ().length;
      int depth2 = node2.getPath ().length;
      return depth1 - depth2;
    }
  }

	/**
	 * A tree matches any other instance of exactly its own runtime class, regardless of content.
	 */
	@Override
	public boolean diffEquals (APDiffable diffable)
	{
		return getClass ().equals (diffable.getClass ());
	}
	
	@Override
	public void diffKeys (APDiffable diffable, DiffModel diffModel)
	{
		// Not concerned about comparing the root node of a tree
	}
	
	/**
	 * Always null, so a whole tree carries no identifier for diff reporting.
	 */
	@Override
	public String getID ()
	{
		return null;
	}
}
