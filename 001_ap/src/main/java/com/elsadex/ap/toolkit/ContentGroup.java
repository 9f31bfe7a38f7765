package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Abstract representation of a group of formulas.
 * <P>
 * Accessability operations common to all group types are implemented in this
 * class.
 */
public abstract class ContentGroup extends APTreeNode
{

	/**
	 * Not implemented for groups.
	 * @return <CODE>null</CODE>
	 */
	public APTreeNode deepClone()
	{
		return null;
	}

	public String[] getColumnNames()
	{
		return null;
	}

	public String getTableName()
	{
		return null;
	}

	/**
	 * Groups have no table of their own; false reports that no record was written.
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException
	{
		return false;
	}

	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException
	{
	}

	/**
	 * Class constructor for creating ContentGroup objects from data retrieved
	 * from the database.
	 * @param el <CODE>Element</CODE> containing a group's properties.
	 *		The Element should contain the following:
	 *		<BR>IDX_IND
	 *		<BR>STR_NAME
	 *		<BR>IDX_TARGET_GRP
	 */
	protected ContentGroup(Element el)
	{
		super (el);
	}

	protected ContentGroup()
	{
	}

	// Require writing of the top-level group XML that precedes subgroups/request/values
	public abstract void saveTreeTop (XMLOutputter outXml, BufferedWriter outFile)
			throws IOException;

	//
	// Accessability operations
	//--------------------------------------------------------------------
	public Iterator objectIterator()
	{
		return new ObjectIterator (this);
	}

	public String getProvisoPath()
	{
		StringBuffer sb = new StringBuffer();
		TreeNode[] toRoot = getPath();
		ContentGroup ancestor = null;

		// A path of length one means this group is the root itself, which has no group names to
		// join and gets a fixed marker instead.
		if (toRoot.length == 1)
			return "||ROOTROOT||";

		// Join the names of the groups on the path below the root
		for (int i=1; i < toRoot.length; i++)
		{
			// Every node below the root on the path must be a ContentGroup, or this cast throws
			// ClassCastException.
			ancestor = (ContentGroup) toRoot[i];
			if (i > 1)
				sb.append ("~");
			sb.append (ancestor.getName());
		}
		// After the loop the last ancestor is this group, so only its own index follows the names;
		// root > A > B gives "A~B (" plus B's index plus ")".
		sb.append (" (");
		sb.append (ancestor.getIndexValue());
		sb.append (")");

		return sb.toString();
	}

	/**
	 * Finds the ContentObject contained by this node, identified by the passed id.
	 * @return A ContentObject which matches the passed ID, or null if no matching object is found.
	 */
	public ContentObject getObjectById (String id)
	{
		for (Iterator it = objectIterator(); it.hasNext(); )
		{
			ContentObject cObj = (ContentObject) it.next();
			if (cObj.getIndexValue().equals(id))
			{
				return cObj;
			}
		}
		return null;
	}

	/**
     * Compare to the passed group.
     *
     * <BR> Comparison data items include the following
     * <BR> * Children
     *
	 * @param diffable The group to compare this <CODE>ContentGroup</CODE> to.
	 * @param diffModel The DiffModel into which the results of this operation are stored.
	 */
	public void diff (APDiffable diffable, DiffModel diffModel)
	{
		ContentGroup compGroup = (ContentGroup)diffable;

		// Compare to children, and find corresponding nodes
		List myList = Collections.list(children());
		List compList = Collections.list(compGroup.children());

		// Iterate through my children searching the set of comparison children
		// for matches
		for (Iterator myIterator = myList.iterator(); myIterator.hasNext(); )
		{
			APTreeNode myNode = (APTreeNode) myIterator.next();
			for (Iterator compIterator = compList.iterator(); compIterator.hasNext();)
			{
				APTreeNode compNode = (APTreeNode) compIterator.next();
				// We have a match!
				if (myNode.diffEquals (compNode))
				{
					myNode.diff (compNode, diffModel);
					// Remove matching record from both sets.  We will not process
					// them in the second phase
					myIterator.remove();
					compIterator.remove();
					// Stop at the first match so myNode is not diffed or removed a second time.
					break;
				}
			}
		}


		// Report unmatched child group elements in this group
		for (Iterator myIterator = myList.iterator(); myIterator.hasNext(); )
		{
			APTreeNode myNode = (APTreeNode) myIterator.next();
			diffModel.elementAdded (myNode, this, diffable);
		}

		// Report unmatched child group elements in the comparison group
		for (Iterator compIterator = compList.iterator(); compIterator.hasNext(); )
		{
			APTreeNode compNode = (APTreeNode) compIterator.next();
			diffModel.elementRemoved (compNode, this, diffable);
		}
	}

	/**
	 * Compare the key values of this Group to the corresponding object
	 * @param diffable The object to compare this <CODE>ContentGroup</CODE> to.
	 * @param diffModel The DiffModel into which the results of this operation are stored.
	 */
	public void diffKeys (APDiffable diffable, DiffModel diffModel)
	{
		ContentGroup group = (ContentGroup)diffable;
		//this field must match
		diffModel.diffKeyValue ("Formula Group Index", this, getIndexValue(), group, group.getIndexValue());
	}
}
