/*
 * Represents a group node in a tree of formulas and nested groups, stored as FRML_GRP_DESC rows,
 * with each parent-child link stored as an FRML_GRP_PATH row built by the inner FormulaGroupPath
 * record. writeDatabaseRecord works top-down: it inserts or updates this group and its link,
 * commits, then recurses into every child. The XML writers emit each group description followed by
 * its link to its parent, and write subgroups before formulas. A static discoveryOnly switch,
 * shared by all instances, filters what writeFlatXml emits.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class FormulaGroup extends ContentGroup {
	public final static String COLUMN_NAMES[] = { "IDX_IND", "STR_NAME" };
	public final static String TABLE = "FRML_GRP_DESC";
	public final static String INDEX_NAME = "IDX_IND";
	/**
	 * Shared by every group; it is set through setDiscoveryOnly and read by writeFlatXml.
	 */
	private static boolean discoveryOnly = false;
	
	public FormulaGroup(Element el) {
		super(el);
	}

	public FormulaGroup(String id) {
		idx_ind = id;
		// Only id "1" is given a name here; any other id leaves str_name unset by this
		// constructor.
		if (id.equals("1"))
			str_name = "FormulaTree";
	}

	/**
	 * Fetches FRML_GRP_MEMBER rows whose IDX_GROUP matches this group's index, with wildcard
	 * matching on, as XML elements.
	 */
	public List getGroupMembers(DatabaseAccess dba) {
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		dbr.setTableName("FRML_GRP_MEMBER");
		dbr.setIndexName("IDX_GROUP");
		dbr.setIndexValue(idx_ind);
		dbr.setWildcard(true);
		List result = dba.getRecordsAsXML(dbr);
		return result;
	}

	/**
	 * Fetches FRML_GRP_PATH rows naming this group as parent, which are the links to its direct
	 * child groups.
	 */
	public List getGroupPaths(DatabaseAccess dba) {
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		dbr.setTableName("FRML_GRP_PATH");
		dbr.setIndexName("IDX_GROUP_PARENT");
		dbr.setIndexValue(idx_ind);
		dbr.setWildcard(true);
		List result = dba.getRecordsAsXML(dbr);
		return result;
	}

	public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
		// Result is the group path, a newline, then "Descendants: " and the leaf count, e.g.
		// "Descendants: 3".
		StringBuffer sb = new StringBuffer(getProvisoPath());
		sb.append("\nDescendants: ");
		sb.append(Integer.toString(getLeafCount()));
		return sb.toString();
	}

	/**
	 * Returns false if any subgroup fails, any formula has a null or empty comment, or two or more
	 * formulas all share one comment; two formulas both commented "x" are flagged, while a lone
	 * commented formula passes.
	 */
	public boolean checkComments() {
		Formula frml = null;
		String firstComment = null;
		int nFrml = 0;
		boolean allIdentical = true;
		boolean allGood = true;
		for (Enumeration it = children(); it.hasMoreElements(); ) {
			Object obj = it.nextElement();
			if (obj instanceof FormulaGroup) {
				if (!((FormulaGroup)obj).checkComments())
					allGood = false;
			} else {
				// Any child that is not a FormulaGroup is cast to Formula, so another node type
				// would throw ClassCastException.
				frml = (Formula)obj;
				nFrml += 1;
				String thisComment = frml.getComment();
				if (thisComment == null || thisComment.length() == 0) {
					Logging.warning("Null comment on "+frml.toString()+" in group "+getProvisoPath());
					allIdentical = false;
					allGood = false;
				} else if (firstComment == null) {
					firstComment = thisComment;
				} else if (!thisComment.equals(firstComment)) {
					allIdentical = false;
				}
			}
		}
		// Requiring nFrml > 1 keeps a single commented formula from being flagged; an empty
		// comment already cleared allIdentical.
		if (nFrml > 1 && allIdentical && firstComment != null) {
			Logging.warning("All Formulas in "+getProvisoPath()+" have comment "+firstComment);
			allGood = false;
		}
		return allGood;
	}

	public APTreeNode deepClone() {
		FormulaGroup newgrp = (FormulaGroup)super.clone();
		Enumeration enumeration = this.children();
		while (enumeration.hasMoreElements()) {
			APTreeNode aChild = (APTreeNode) enumeration.nextElement();
			// Each child is deep-cloned before being added, so the copy gets its own subtree
			// rather than sharing child nodes.
			newgrp.add(aChild.deepClone());
		}
		return newgrp;
	}

	public void saveTreeTop(XMLOutputter outXml, BufferedWriter outFile)
		throws java.io.IOException {
		// The path runs from the root to this node; the loop stops one short, so only ancestors
		// are written.
		TreeNode[] groups = getPath();			// getPath includes last node
		for (int i = 0; i < groups.length-1; i++) {
			FormulaGroup cGrp = (FormulaGroup) groups[i];
			outXml.output(cGrp.toElement(false), outFile);
			outFile.newLine();
			// Index 0 is the root, which has no parent, so no link is written for it.
			if ( i > 0 ) {
				FormulaGroupPath fgPath = new FormulaGroupPath( cGrp.idx_ind,
								     ((ContentGroup)cGrp.getParent()).getIndexValue() ); 
				outXml.output(fgPath.toOldElement(), outFile);
				outFile.newLine();
			}
		}
	}

	/**
	 * Returns true if this group or any descendant changed the database.
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba) {
		boolean dbChanged = false;
		String action = null;
		try {
			Element el = dba.getRecordAsXML(this);
			// With no stored row, both the group row and its link to the parent are inserted.
			if (el == null) {
				action = "Insert Formula group";
				Logging.debug("Inserting "+toString());
				dba.insertRecordAsXML(this, toElement(true));
				FormulaGroupPath fgPath = new FormulaGroupPath( idx_ind,
								     ((FormulaGroup)parent).getIndexValue() ); 
				dba.insertRecordAsXML(fgPath, fgPath.toElement());
				dbChanged = true;
			} else {
				// Create a Formula group from the database record
				FormulaGroup dbGroup = new FormulaGroup(el);
				// Only the names are compared; a null result means no update is needed.
				el = diffElement(dbGroup);
				if (el != null) {
					action = "Update Formula group";
					Logging.debug("Updating "+toString());
					dba.updateRecordAsXML(this, el);
					dbChanged = true;
				}
			}
			// Committing before the children run means a rollback caused by a child cannot undo
			// this group's change.
			if (dbChanged)
				dba.commit();
		} catch (SQLException sex) {
			Logging.warning(sex.getMessage());
			Logging.warning(action+" failed for "+toString());
			dba.rollback();
		}
		try {
			// A failing child stops the loop, so later siblings are not written, and the
			// uncommitted work is rolled back.
			for (Enumeration it = children(); it.hasMoreElements(); ) {
				APTreeNode aNode = (APTreeNode) it.nextElement();
				action = "write "+aNode;
				if (aNode.writeDatabaseRecord(dba))
					dbChanged = true;
			}
			dba.commit();
		} catch (SQLException sex) {
			Logging.warning(action+" failed.");
			Logging.warning(sex.getMessage());
			dba.rollback();
		}
		return dbChanged;
	}

	/**
	 * Writes the child groups of a FormulaGroup before writing the Formulas.
	 * The Parent/Child link definition of each group is written right after
	 * the group itself.
	 */
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
	throws java.io.IOException {
		// don't print empty discovery groups
		if (!isDiscoveryOnly() || this.hasDiscoveryChildren()) {
			outXml.output(toElement(false), outFile);
			outFile.newLine();
			if ( idx_ind != "1" ) {
				FormulaGroupPath fgPath = new FormulaGroupPath( idx_ind,
								     ((FormulaGroup)parent).getIndexValue() ); 
				outXml.output(fgPath.toOldElement(), outFile);
				outFile.newLine();
			}
		}

		// Subgroups are visited even when this group was skipped, so discovery groups nested below
		// it still appear.
		for (Enumeration groupIt = children(); groupIt.hasMoreElements(); ) {
			Object obj = groupIt.nextElement();
			if (obj instanceof FormulaGroup) {
				FormulaGroup fgrp = (FormulaGroup)obj;
				fgrp.writeFlatXml(outXml, outFile);
			}
		}

		for (Enumeration formulaIt = children(); formulaIt.hasMoreElements(); ) {
			Object obj = formulaIt.nextElement();
			if (obj instanceof Formula) {
				Formula frml = (Formula)obj;
				// In discovery mode only formulas flagged as discovery are written; otherwise
				// every formula is.
				if (isDiscoveryOnly() && frml.isDiscovery()) {
					Logging.info("Adding discovery formuls:"+frml);
					frml.writeFlatXml(outXml, outFile);
				} else if (!isDiscoveryOnly()) {
					frml.writeFlatXml(outXml, outFile);
				}
			}
		}

		outFile.flush();
	}

	/**
	 * Depth-first search that stops at the first discovery formula at any depth; a group with no
	 * children returns false.
	 */
	public boolean hasDiscoveryChildren() {
		boolean hasDiscovery = false;
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			TreeNode node = this.getChildAt(i);
			if ( node instanceof FormulaGroup ) {
				hasDiscovery = ((FormulaGroup)node).hasDiscoveryChildren();
			} else if ( node instanceof Formula ) {
				hasDiscovery = ((Formula)node).isDiscovery();
			}
			if ( hasDiscovery ) {
				// The flag is overwritten on each child, so this break is what keeps an earlier
				// true result.
				break;
			}
		}
		
		return hasDiscovery;
	}

	/**
	 * xmlFormat true writes IDX_IND as a child element for database calls; false writes it as an
	 * attribute for flat files.
	 */
	private Element toElement(boolean xmlFormat) {
		org.jdom.Element el;
		el = new org.jdom.Element("FRML_GRP_DESC");
		if (xmlFormat)
			addSubElement("IDX_IND", idx_ind, null, el);
		else
			el.setAttribute("IDX_IND", idx_ind);
		String name;
		if (idx_ind == "1")
			name = "||ROOTROOT||";
		else
			name = str_name;
		addSubElement("STR_NAME", name, null, el);
		return el;
	}

	private Element diffElement(FormulaGroup other) {
		// Returns the whole element for the update, not just the changed column.
		if (str_name.equals(other.str_name))
			return null;
		return toElement(true);
	}

	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	public String getTableName() {
		return TABLE;
	}

	/**
	 * Being an inner class lets toElement read the enclosing group's idx_ind.
	 */
	private class FormulaGroupPath extends DefaultDatabaseRecord {
		final String COLUMN_NAMES[] = { "IDX_GROUP_PARENT", "IDX_GROUP_CHILD" };
		final String TABLE = "FRML_GRP_PATH";
		final String INDEX_NAME = "IDX_GROUP_PARENT";
		String idx_group;
		String idx_parent;

		public FormulaGroupPath(String group) {
			idx_group = group;
		}

		public FormulaGroupPath(String group, String parent) {
			idx_group = group;
			idx_parent = parent;
		}

		/**
		 * Writes the columns as child elements for database insertion, whereas toOldElement writes
		 * them as attributes for the flat files.
		 */
		public Element toElement() {
			Element el, subEl;
			el = new Element(TABLE);
			subEl = new Element(COLUMN_NAMES[0]);
			el.addContent(subEl.addContent(idx_parent));
			subEl = new Element(COLUMN_NAMES[1]);
			el.addContent(subEl.addContent(FormulaGroup.this.idx_ind));
			return el;
		}

		public Element toOldElement() {
			Element el = new Element(TABLE);
			el.setAttribute(COLUMN_NAMES[0], idx_parent);
			el.setAttribute(COLUMN_NAMES[1], idx_group);
			return el;
		}

		public String[] getColumnNames() {
			return COLUMN_NAMES;
		}

		public String getIndexName() {
			return INDEX_NAME;
		}
		public String getRowTag() {
			return TABLE;
		}
		public String getTableName() {
			return TABLE;
		}
		public String getIndexValue() {
			return idx_group;
		}
	}

	public static boolean isDiscoveryOnly() {
		return discoveryOnly;
	}

	/**
	 * Changes behaviour for every group at once, so it must be set before writeFlatXml is called.
	 */
	public static void setDiscoveryOnly(boolean b) {
		discoveryOnly = b;
	}

}
