/*
 * Gives tree content nodes, built from a JDOM element or empty, a "~"-joined path of ancestor
 * names and diff keys compared by index and name.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;

import javax.swing.tree.TreeNode;

import org.jdom.Element;

public abstract class ContentObject extends APTreeNode
{
	protected ContentObject (Element el)
	{
		super (el);
	}
	
	protected ContentObject ()
	{
	}
	
	@Override
	public String getProvisoPath ()
	{
		StringBuffer sb = new StringBuffer ();
		TreeNode[] toRoot = getPath ();
		// Entries 0 (the root) and the last (this node) are skipped, so the path root, A, B, this
		// gives "A~B"; each ancestor must be a ContentGroup.
		for (int i = 1; i < toRoot.length - 1; ++i)
		{
			ContentGroup ancestor;
			
			ancestor = (ContentGroup) toRoot[i];
			if (i > 1)
				sb.append ("~");
			sb.append (ancestor.getName ());
		}
		return sb.toString ();
	}
	
	@Override
	public void diffKeys (APDiffable diffable, DiffModel diffModel)
	{
		ContentObject compObject = (ContentObject) diffable;
		diffModel.diffKeyValue ("Index", this, getIndexValue (), compObject, compObject.getIndexValue ());
		diffModel.diffKeyValue ("Name", this, getName (), compObject, compObject.getName ());
	}
}
