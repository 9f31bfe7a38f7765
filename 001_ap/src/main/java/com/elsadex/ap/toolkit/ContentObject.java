package com.elsadex.ap.toolkit;

import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;

import javax.swing.tree.TreeNode;

import org.jdom.Element;

/**
 * Abstract tree node for the objects of the ContentTree node class hierarchy that are
 * contained by group nodes.
 * <P>
 * ContentObjects contained by the ContentTree are located at or below the group level.
 * Thus, the group node is the parent of ContentObject instances.
 */
public abstract class ContentObject extends APTreeNode
{

	/**
	 * Class constructor for reading object data from an <CODE>org.jdom.Element</CODE>.
	 *
	 * @param el The <CODE>org.jdom.Element</CODE> containing the object data.
	 */
	protected ContentObject (Element el)
	{
		super (el);
	}

	protected ContentObject ()
	{
		super ();
	}

	//
	// Accessability operations
	//--------------------------------------------------------------------
	public String getProvisoPath()
	{
		StringBuffer sb = new StringBuffer();
		TreeNode[] toRoot = getPath();
		ContentGroup ancestor = null;

		// Join the names of the ancestor groups, excluding the root and this node
		for (int i=1; i < (toRoot.length-1); i++)
		{
			// Each node in between must be a ContentGroup, or this cast throws ClassCastException.
			ancestor = (ContentGroup) toRoot[i];
			if (i > 1)
				sb.append ("~");
			sb.append (ancestor.getName());
		}
		return sb.toString();
	}

	/**
     * Compare the key values to the passed object.
     *
     * <BR> Comparison data items include the following
     * <BR> * Index
     * <BR> * Name
     *
	 * @param diffable The object to compare this <CODE>ContentObject</CODE> to.
	 * @param diffModel The DiffModel into which the results of this operation are stored.
	 */
	public void diffKeys (APDiffable diffable, DiffModel diffModel)
	{
		ContentObject compObject = (ContentObject)diffable;

		// These fields must match
		diffModel.diffKeyValue ("Index", this, getIndexValue(), compObject, compObject.getIndexValue());
		diffModel.diffKeyValue ("Name", this, getName(), compObject, compObject.getName());
	}
}
