/*
 * Lists every node below a tree's root, but not the root itself, by keeping a queue of child
 * enumerations; hasNext reads ahead and stores one node, and next hands it over.
 */
package com.elsadex.ap.toolkit;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class TreeIterator implements Iterator {
	
	Vector activeGroups = new Vector();
	APTreeNode nextItem;
	
	public TreeIterator(ContentTree t) {
		
		TreeNode root = (TreeNode)t.getRoot();
		activeGroups.add(0, root.children());
	}
	
	public TreeIterator(TreeNode t) {
		activeGroups.add(0, t.children());
	}
	
	@SuppressWarnings("unchecked")
	public boolean hasNext() {
		Object obj;
		Enumeration enumeration;
		
		if (nextItem != null) {
			return true;
		}
		
		while (!activeGroups.isEmpty()) {
			enumeration = (Enumeration)activeGroups.firstElement();
			// The front enumeration is used up before later ones, and a group's children join the
			// back, so nodes come out level by level.
			if (enumeration.hasMoreElements()) {
				obj = enumeration.nextElement();
				nextItem = (APTreeNode)obj;
				if (obj instanceof ContentGroup) {
					activeGroups.add(((ContentGroup)obj).children());
				}
				return true;
			}
			activeGroups.remove(0);
		}
		
		return false;
	}
	
	/**
	 * Returns only the node stored by hasNext, so call hasNext first or this returns null.
	 */
	public Object next() {
		APTreeNode next = nextItem;
		nextItem = null;
		return next;
	}
	
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
}
