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

public abstract class ContentGroup extends APTreeNode
{
	@Override
	public APTreeNode deepClone ()
	{
		return null;
	}
	
	@Override
	public String[] getColumnNames ()
	{
		return null;
	}
	
	@Override
	public String getTableName ()
	{
		return null;
	}
	
	@Override
	public boolean writeDatabaseRecord (DatabaseAccess dba) throws SQLException
	{
		return false;
	}
	
	@Override
	public void writeFlatXml (XMLOutputter outXml, BufferedWriter outFile) throws IOException
	{
	}
	
	protected ContentGroup (Element el)
	{
		super (el);
	}
	
	protected ContentGroup ()
	{
	}
	
	abstract public void saveTreeTop (XMLOutputter outXml, BufferedWriter outFile) throws IOException;
	
	public Iterator objectIterator ()
	{
		
		return new ObjectIterator (this);
	}
	
	@Override
	public String getProvisoPath ()
	{
		StringBuffer sb = new StringBuffer ();
		TreeNode[] toRoot = getPath ();
		ContentGroup ancestor = null;
		if (toRoot.length == 1)
			return "||ROOTROOT||";
		for (int i = 1; i < toRoot.length; ++i)
		{
			ancestor = (ContentGroup) toRoot[i];
			if (i > 1)
				sb.append ("~");
			sb.append (ancestor.getName ());
		}
		
		sb.append (" (");
		sb.append (ancestor.getIndexValue ());
		sb.append (")");
		return sb.toString ();
	}
	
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
	
	public void diff (APDiffable diffable, DiffModel diffModel)
	{
		ContentGroup compGroup = (ContentGroup) diffable;
		
		// Convert to lists, so that the children can be iterated multiple times.
		List myList 	 = Collections.list (children ());
		List compList = Collections.list (compGroup.children ());
		
		// Check all elements in the list
		Iterator myIterator = myList.iterator ();
		while (myIterator.hasNext ())
		{
			APTreeNode myNode = (APTreeNode) myIterator.next ();
			
			// Iterate through all objects in the compared list and try to find a matching element
			boolean found = false;
			Iterator compIterator = compList.iterator ();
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
		
		// Any remaining nodes of this group have been added
		myIterator = myList.iterator ();
		while (myIterator.hasNext ())
		{
			APTreeNode myNode = (APTreeNode) myIterator.next ();
			diffModel.elementAdded (myNode, this, diffable);
		}
		
		// Any remaining nodes of the compared group have been removed
		Iterator compIterator = compList.iterator ();
		while (compIterator.hasNext ())
		{
			APTreeNode compNode = (APTreeNode) compIterator.next ();
			diffModel.elementRemoved (compNode, this, diffable);
		}
	}
	
	@Override
	public void diffKeys (APDiffable diffable, DiffModel diffModel)
	{
		ContentGroup group = (ContentGroup) diffable;
		diffModel.diffKeyValue ("Formula Group Index", this, getIndexValue (), group, group.getIndexValue ());
	}
}
