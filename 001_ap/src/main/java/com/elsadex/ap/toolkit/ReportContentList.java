package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * An ordered list of all of the content of a report (list of items to report on).
 */
public class ReportContentList extends Vector implements TreeNode {
	
	public String activeMethod;
	
	private String name;
	
	public ReportContentList(String inName) {
		name = inName;
	}
	
	/**
	 * Provides a text description of the content list
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * Lists the metrics for debug purposes
	 * @return String
	 */
	public String toDebugString() {
		StringBuffer sb = new StringBuffer(name);
		for (int i=0;i<size();i++) {
			sb.append("\n\t");
			ReportMetric met  = (ReportMetric) get(i);
			sb.append(met.toString());
		}
		return sb.toString();
	}
	
	// ----- functions introducing TreeNode capability -----

	/**
	 * Returns true as this node can hold children
	 * @return - true (always)
	 */
	public boolean getAllowsChildren() {
		return true;
	}
	
	/**
	 * If there are no children, returns true, else false
	 * @return boolean true if there are no children
	 */
	public boolean isLeaf() {
		if (size() == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the enumeration of the child list<br>
	 * @return Enumeration - The full list of metrics in the group
	 */
	public Enumeration children() {
		return elements();
	}
	
	/**
	 * Returns the child at the given index, wrapped in a new tree node
	 * @param index - The index of the item to be returned
	 * @return TreeNode - returned object as a tree node.
	 */
	public TreeNode getChildAt(int index) {
		return new DefaultMutableTreeNode(get(index));
	}
	
	/**
	 * Gets the number of children
	 * @return - The number of children
	 */
	public int getChildCount() {
		return size();
	}
	
	/**
	 * (DUMMY FUNCTION) Returns the index of the given child node (always zero)
	 * @param aChild The child in question
	 * @return - zero
	 */
	public int getIndex(TreeNode aChild) {
		Logging.debug("ReportContentList::getIndex: called, returns zero");
		
		return 0;
	}
	
	/**
	 * (DUMMY FUNCTION) Returns the parent of the node (always null)
	 * @return TreeNode - The parent node
	 */
	public TreeNode getParent() {
		return null;
	}
	
	/**
	 * (DUMMY FUNCTION) Would insert a child node at the given index; does nothing
	 * @param newChild - The new node to be inserted
	 * @param childIndex - the index at which it should be inserted
	 */
	public void insert(MutableTreeNode newChild, int childIndex) {
		Logging.debug("ReportContentList::insert: called, does nothing");
	}
	
	/**
	 * (DUMMY FUNCTION) Removes the given child node
	 * @param aChild - The child to be removed
	 */
	public void remove(MutableTreeNode aChild) {
		// no-op
	}
	
	/**
	 * (DUMMY FUNCTION) Removes this node from its parent
	 */
	public void removeFromParent() {
		// no-op
	}
	
	/**
	 * (DUMMY FUNCTION) Sets the parent of this node
	 * @param parent - The new parent node
	 */
	public void setParent(MutableTreeNode parent) {
		// no-op
	}
	
	/**
	 * (DUMMY FUNCTION) Would set the user object of this node; does nothing
	 * @param object - the ignored user object
	 */
	public void setUserObject(Object object) {
		Logging.debug("ReportContentList::setUserObject: called, does nothing");
	}
}
