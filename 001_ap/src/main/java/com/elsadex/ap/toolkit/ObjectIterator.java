package com.elsadex.ap.toolkit;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * This class is used to iterate through items in a ContentTree structure
 * and provide access to the ContentObject items they represent.
 * 
 */
public class ObjectIterator implements Iterator 
{
    Vector activeGroups = new Vector(); // groups currently being processed
	ContentObject nextItem; // queued object to return in next()
    
	
	/**
	 * Constructor to use when iterating a ContentTree
	 * @param t ContentTree to process
	 */
	public ObjectIterator(ContentTree t) {
		TreeNode root = (TreeNode)t.getRoot();
		activeGroups.add(0,root.children());
	}
	
	/** Constructor to use when iterating a ContentGroup
	 * @param t ContentGroup to process
	 */
	public ObjectIterator(TreeNode t) {
		activeGroups.add(0,t.children());
	}
	
	public boolean hasNext() {
		if (nextItem != null) return true;
		
		//loop through open groups until we find a non-ContentGroup object
		// or until no more objects to return
		while (!activeGroups.isEmpty()) {
			Enumeration enumeration = (Enumeration)activeGroups.firstElement();
			while (enumeration.hasMoreElements()) {
				Object obj = enumeration.nextElement();
				if (obj instanceof ContentObject) {
					nextItem = (ContentObject)obj;
					return true;
				}
				else if (obj instanceof ContentGroup) {
					activeGroups.add(((ContentGroup)obj).children());
				}
			}
			//remove enumeration that is done
			activeGroups.remove(0); 
		}
		return false;
	}
	
	public Object next() {
		ContentObject next = nextItem;
		nextItem = null;
		return next;
	}
	
    /**
	 * Not implemented.
	 * @throws UnsupportedOperationException
	 */
	public void remove() {
        throw new UnsupportedOperationException();
    }
}
