package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Used to instantiate a pseudo-node that appears on the tree between Reporters
 * and metrics
 */
public class ReportContentList extends Vector implements TreeNode {

	public String activeMethod;
	private String name;
	
	public ReportContentList(String contentName) {
		name = contentName;
	}
	
	public String toString() {
		return name;
	}
	
	public String toDebugString() {
		StringBuffer sb = new StringBuffer(name);
		for (int i = 0; i < size(); i++) {
			sb.append("\n\t");
			ReportMetric met = (ReportMetric)get(i);
			sb.append(met.toString());
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	public boolean isLeaf() {
		if (size() == 0) return true;
		return false;
	}

	public Enumeration children() {
		return elements();
	}

	/* (non-Javadoc)
	 * The args are stuffed into a default mutable tree node to match up with
	 * TreeSelectionListener
	 */
	public TreeNode getChildAt(int index) {
		return new DefaultMutableTreeNode(get(index));
	}

	/* (non-Javadoc)
	 * Child is one of the ReportMetrics inside the Vector
	 */
	public int getIndex(TreeNode aChild) {
		Logging.debug("ReportContentList::getIndex: called, returns zero");
		return 0;
	}

	/* (non-Javadoc)
	 * Number of entries in the Vector
	 */
	public int getChildCount() {
		return size();
	}

	/* (non-Javadoc)
	 * Never appear at the top level.
	 */
	public TreeNode getParent() {
		return null;
	}

	/* (non-Javadoc)
	 * Not (currently) implemented
	 */
	public void insert(MutableTreeNode child, int index) {
		Logging.debug("ReportContentList::insert: called, does nothing");
	}

	/* (non-Javadoc)
	 * Not implemented
	 */
	public void remove(MutableTreeNode node) {
	}

	/* (non-Javadoc)
	 * No action
	 */
	public void removeFromParent() {

	}

	/* (non-Javadoc)
	 * No action
	 */
	public void setParent(MutableTreeNode newParent) {

	}

	/* (non-Javadoc)
	 * No payload in a ReportContentList
	 */
	public void setUserObject(Object object) {
		Logging.debug("ReportContentList::setUserObject: called, does nothing");
	}

}
