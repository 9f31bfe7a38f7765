package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreeNode;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Represents a directory for Reporters
 */
public class ReportGroup extends ContentGroup {

	// The table name constant.
	/**
	 * Database table name
	 */
	static final String TABLE = "APP_GRP_DESC";

	// The unique table index constant.
	/**
	 * Database primary table index name
	 */
	static final String INDEX_NAME = "IDX_IND";

	/**
	 * Table column name
	 */
	static final String[] COLUMN_NAMES =
		{INDEX_NAME, "STR_NAME", "STR_COMMENT", "STR_DEFINITION"};

	private String str_comment;
	private String int_order;

	private Element thisElement;
	
	public static final String crlf = System.getProperty("line.separator");

	/**
	 * Reporter directory constructor. <br>
	 * <br>
	 * @param  el Reporter directory XML
	 */
	public ReportGroup(Element el, String order) throws IllegalArgumentException {
		// The superclass fills idx_ind and str_name from the element. Both are checked only after
		// that.
		super(el);
		str_comment = el.getChildTextTrim("STR_COMMENT");
		// The order is supplied by the caller, not read from the element. It is later written as
		// INT_ORDER of this group's path record.
		int_order = order;
		if (super.idx_ind == null)
			throw new IllegalArgumentException("Null IDX_IND");		
		if (super.str_name == null)
			throw new IllegalArgumentException("Null STR_NAME");		
		thisElement = el;		
	}

	/**
	 * "Fake" Reporter directory constructor, used to create a root node for a
	 * tree view. <br>
	 * <br>
	 * @param  index   group id
	 */
	public ReportGroup(String index) {
		super.idx_ind = index;
		// Only index "20" gets a name and an element. Any other index leaves both unset until the
		// caller assigns them.
		if (index.equals("20")) {
			super.str_name = "ReportTree";
			thisElement = new Element(TABLE);
			thisElement.addContent(new Element("STR_NAME").addContent(new CDATA("||ROOTROOT||")));
		}
	}

	/**
	 * Gets Reporters in the Group
	 */
	public List getReporterMembers(DatabaseAccess dba) {
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		dbr.setTableName("APP_GRP_APP_MEMBER");
		dbr.setIndexName("IDX_GROUP");
		dbr.setIndexValue(idx_ind);
		dbr.setWildcard(true);
		List result = dba.getRecordsAsXML(dbr);
		return result;
	}
	
	/**
	 * Gets chart styles in the Group
	 */
	public List getStyleMembers(DatabaseAccess dba) {
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		dbr.setTableName("APP_GRP_STYLE_MEMBER");
		dbr.setIndexName("IDX_GROUP");
		dbr.setIndexValue(idx_ind);
		dbr.setWildcard(true);
		List result = dba.getRecordsAsXML(dbr);
		return result;
	}
	
	/**
	 * Constructs a list of Reporter folder parents
	 */
	public List getGroupPaths(DatabaseAccess dba) {
		// Fetches APP_GRP_GROUP rows whose IDX_GROUP_PARENT equals this group's index.
		return dba.getRecordsAsXML(new ReportGroupPath(idx_ind));
	}

	/**
	 * Consolidates ReportStyle::id
	 */
	public Set getChartStyles() {
		// Recurses through subgroups. The set drops style ids repeated across Reporters.
		Set styleSet = new HashSet();
		Enumeration enumeration = children();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			if (obj instanceof Reporter) {
				Reporter rep = (Reporter)obj;
				styleSet.addAll(rep.getChartStyles());
			} else if (obj instanceof ReportGroup) {
				ReportGroup rgrp = (ReportGroup)obj;
				styleSet.addAll(rgrp.getChartStyles());
			}
		}
		return styleSet;
	}

	/**
	 * Consolidates ReportMetric internal Formula indices
	 */
	public Set getMetrics() {
		Set metricSet = new HashSet();
		Enumeration enumeration = children();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			if (obj instanceof Reporter) {
				Reporter rep = (Reporter)obj;
				metricSet.addAll(rep.getMetrics());
			} else if (obj instanceof ReportGroup) {
				ReportGroup rgrp = (ReportGroup)obj;
				metricSet.addAll(rgrp.getMetrics());
			}
		}
		return metricSet;
	}

	/**
	 * Consolidates ReportProperty objects
	 */
	public Set getProperties() {
		Set propSet = new HashSet();
		Enumeration enumeration = children();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			if (obj instanceof Reporter) {
				Reporter rep = (Reporter)obj;
				propSet.addAll(rep.getProperties());
			} else if (obj instanceof ReportGroup) {
				ReportGroup rgrp = (ReportGroup)obj;
				propSet.addAll(rgrp.getProperties());
			}
		}
		return propSet;
	}

	/**
	 * Consolidates ReportDeployment objects
	 */
	public ArrayList getReportDeployments() {
		// A list, so deployments from several Reporters are all kept, duplicates included.
		ArrayList depSet = new ArrayList();
		Enumeration enumeration = children();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			if (obj instanceof Reporter) {
				Reporter rep = (Reporter)obj;
				depSet.addAll(rep.getDeployments());
			} else if (obj instanceof ReportGroup) {
				ReportGroup rgrp = (ReportGroup)obj;
				depSet.addAll(rgrp.getReportDeployments());
			}
		}
		return depSet;
	}

	/**
	 * Consolidates ReportDrilldown objects
	 */
	public ArrayList getReportDrilldowns() {
		ArrayList drilldowns = new ArrayList();
		Enumeration enumeration = children();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			if (obj instanceof Reporter) {
				Reporter rep = (Reporter)obj;
				drilldowns.addAll(rep.getDrilldowns());
			} else if (obj instanceof ReportGroup) {
				ReportGroup rgrp = (ReportGroup)obj;
				drilldowns.addAll(rgrp.getReportDrilldowns());
			}
		}
		return drilldowns;
	}

	public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
		int nReports = 0;
		int nStyles = 0;
		StringBuffer sb = new StringBuffer("Path: ");
		sb.append(getProvisoPath());
		sb.append("\n");
		sb.append("Contains: ");
		// Counts only direct objects of this group. The metrics below are collected from the whole
		// subtree.
		Iterator objIt = objectIterator();
		while (objIt.hasNext()) {
			Object obj = objIt.next();
			if (obj instanceof Reporter) {
				nReports++;
			} else if (obj instanceof ReportStyle) {
				nStyles++;
			}
		}
		// Builds text such as "2 Reporters, 1 Chart Style". If both counts are zero, "Contains: "
		// stays empty.
		if (nReports > 0) {
			sb.append(Integer.toString(nReports));
			sb.append(" Reporter");
			if (nReports > 1) sb.append("s");
			if (nStyles > 0) {
				sb.append(", ");
			}
		}
		if (nStyles > 0) {
			sb.append(Integer.toString(nStyles));
			sb.append(" Chart Style");
			if (nStyles > 1) sb.append("s");
		}
		Set repMetrics = getMetrics();
		FormulaTree frmlTree = (FormulaTree)fTree;
		sb.append("\n");
		sb.append("Metrics: ");
		Formula frml;
		Iterator metIt = repMetrics.iterator();
		while (metIt.hasNext()) {
			String mId = (String)metIt.next();
			frml = (Formula)frmlTree.getObjectById(mId);
			// An id with no matching formula is reported in the text instead of failing.
			if (frml == null) {
				sb.append("Non-existent formula ");
				sb.append(mId);
			} else {
				sb.append(frml.getProvisoPath());
				sb.append("~");
				sb.append(frml.toString());
			}
			if (metIt.hasNext()) {
				sb.append("\n");
				// Nine spaces line up continuation lines under the text after "Metrics: ".
				sb.append("         ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Create an independent clone. Copies the properties and adds the
	 * clones of the existing children. <br>
	 * <br>
	 * @return   clone of this group
	 */
	public APTreeNode deepClone() {
		// Built with the same index, so a "20" root clone briefly gets a fresh root element, which
		// is replaced by the copied one next.
		ReportGroup newgrp = new ReportGroup(idx_ind); 
		newgrp.str_name = str_name;
		newgrp.str_comment = str_comment;
		newgrp.int_order = int_order;
		newgrp.thisElement = (Element)thisElement.clone();
		Enumeration enumeration = children();
		while (enumeration.hasMoreElements()) {
			APTreeNode aChild = (APTreeNode)enumeration.nextElement();
			newgrp.add(aChild.deepClone());
		}
		return newgrp;
	}


	public void saveTreeTop(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
		TreeNode[] groups = this.getPath();
		// Stops before the last path entry, so this group itself is not written, only its
		// ancestors from the root down. Every ancestor must be a ReportGroup or the cast fails.
		for (int i = 0; i < groups.length - 1; i++) {
			ReportGroup cGrp = (ReportGroup)groups[i];
			outXml.output(cGrp.toElement(false), outFile);
			outFile.newLine();
			// The root at position 0 has no parent, so only deeper ancestors get an APP_GRP_GROUP
			// link row.
			if (i > 0) {
				Element subEl = new Element("APP_GRP_GROUP");
				subEl.setAttribute("IDX_GROUP_PARENT", ((ContentGroup)cGrp.getParent()).getIndexValue());
				subEl.setAttribute("IDX_GROUP_CHILD", cGrp.idx_ind);
				subEl.addContent(new Element("INT_ORDER").addContent(new CDATA(cGrp.int_order)));
				outXml.output(subEl, outFile);
				outFile.newLine();
			}
		}
	}

	public boolean writeDatabaseRecord(DatabaseAccess dba)
		throws SQLException {
		boolean dbChanged = false;
		String action = null;
		// The group's own record and its path record are committed together. A failure here is
		// logged and rolled back, but the children are still written below.
		try {
			Element el = dba.getRecordAsXML(this);
			if (null==el) {
				// Record this group in the DB
				if (!getIndexValue().equals("-1")) {
					action = "Insert Reporter group";
					Logging.debug("Inserting " + toString());
					dba.insertRecordAsXML(this, toElement(true));
					// Create a path record
					if (!"20".equals(idx_ind)) {
						ReportGroupPath rgPath = new ReportGroupPath(((ReportGroup)parent).getIndexValue(), idx_ind, int_order);
						dba.insertRecordAsXML(rgPath, rgPath.toElement(true));
					}
					dbChanged = true;
				}
			} else {
				// Compare DB instance with local copy
				ReportGroup dbGroup = new ReportGroup(el, int_order);
				el = diffElement(dbGroup);
				if (el != null) {
					// There are differences that need to be resolved
					action = "Update Reporter group";
					Logging.debug("Updating " + toString());
					dba.updateRecordAsXML(this, el);
					dbChanged = true;
				}
			}
			if (dbChanged)
				dba.commit();
		} catch (java.sql.SQLException sex) {
			Logging.warning(sex.getMessage() + " raised for " + action
				+ " on group " + toString());
			dba.rollback();
		}
		try {
			// Iterate through children
			Enumeration it = children();
			while (it.hasMoreElements()) {
				APTreeNode aNode = (APTreeNode)it.nextElement();
				action = "write " + aNode.toString();
				if (aNode.writeDatabaseRecord(dba))
					dbChanged = true;
			}
			// Child writes share one commit. One failing child rolls back the rest of this batch
			// and stops the loop.
			dba.commit();
		} catch (java.sql.SQLException sex) {
			Logging.warning(sex.getMessage() + " raised for " + action
				+ " on reporter in " + toString());
			dba.rollback();
		}
		return dbChanged;
	}

	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
		// Skipping the holding group also skips its whole subtree.
		if (idx_ind.equals("-1")) {
			// Don't save the holding group
		} else {
			outXml.output(toElement(false), outFile);
			outFile.newLine();
			if (!"20".equals(idx_ind)) {
				// Also store the direct child to root relationship
				ReportGroupPath rgPath = new ReportGroupPath(((ReportGroup)parent).getIndexValue(), idx_ind, int_order);
				outXml.output(rgPath.toElement(false), outFile);
				outFile.newLine();
			}
			// Iterate through children
			Enumeration it = children();
			while (it.hasMoreElements()) {
				APTreeNode node = (APTreeNode)it.nextElement();
				node.writeFlatXml(outXml, outFile);
			}
		}
		outFile.flush();
	}

	private Element toElement(boolean xmlFormat) {
		Element el = new Element(TABLE);
		// Database form holds the index as a child element. Flat-file form holds it as an
		// attribute.
		if (xmlFormat)
			addSubElement(INDEX_NAME, idx_ind, null, el);
		else
			el.setAttribute(INDEX_NAME, idx_ind);
		String name;
		// The root is always stored under the fixed name "||ROOTROOT||", the same marker the root
		// constructor puts in its element, whatever str_name holds.
		if ("20".equals(idx_ind)) {
			name = "||ROOTROOT||";
		} else {
			name = str_name;
		}
		addSubElement("STR_NAME", name, null, el);
		addSubElement("STR_COMMENT", str_comment, null, el);
		return el;
	}

	/**
	 * Only a change of STR_NAME counts as a difference, so an edited comment alone never triggers
	 * an update. When the names differ, the whole local row is returned in database form for the
	 * update.
	 */
	private Element diffElement(ReportGroup other) {
		if (str_name.equals(other.str_name)) {
			return null;
		} else {
			return toElement(true);
		}
	}

	/**
	 * Return the column names defined for this table.
	 *
	 * @return   table column names
	 */
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	/**
	 * Return the table name defined for this object.
	 *
	 * @return   table name
	 */
	public String getTableName() {
		return TABLE;
	}

	/**
	 * Report Group path inner class to get database access to paths.
	 */
	private class ReportGroupPath extends DefaultDatabaseRecord {
		
		final String[] COLUMN_NAMES =
			{"IDX_GROUP_PARENT", "IDX_GROUP_CHILD", "INT_ORDER"};
		final String TABLE = "APP_GRP_GROUP";
		final String INDEX_NAME = "IDX_GROUP_PARENT";

		// The unique table index.
		String idx_group;
		String idx_child;
		String order;

		public ReportGroupPath(String parentIndex) {
			super();
			idx_group = parentIndex;
		}

		public ReportGroupPath(String parentIndex, String childIndex, String orderValue) {
			super();
			idx_group = parentIndex;
			idx_child = childIndex;
			order = orderValue;
		}
		
		public Element toElement(boolean xmlFormat) {
			Element el = new Element(TABLE);
			if (xmlFormat) {
				Element subEl = new Element(COLUMN_NAMES[0]);
				el.addContent(subEl.addContent(idx_group));
				subEl = new Element(COLUMN_NAMES[1]);
				el.addContent(subEl.addContent(idx_child));
			} else {
				el.setAttribute(COLUMN_NAMES[0], idx_group);
				el.setAttribute(COLUMN_NAMES[1], idx_child);
			}
			// INT_ORDER is always a sub-element, in both formats.
			APTreeNode.addSubElement(COLUMN_NAMES[2], order, null, el);
			return el;
		}

		/**
		 * Return the column names defined for this table.
		 *
		 * @return    The columnNames value
		 */
		public String[] getColumnNames() {
			return COLUMN_NAMES;
		}

		/**
		 * Return the unique table index.
		 *
		 * @return    The indexName value
		 */
		public String getIndexName() {
			return INDEX_NAME;
		}

		/**
		 * Return the XML table row tag.
		 *
		 * @return    The rowTag value
		 */
		public String getRowTag() {
			return TABLE;
		}

		/**
		 * Return the table name defined for this object.
		 *
		 * @return    The tableName value
		 */
		public String getTableName() {
			return TABLE;
		}

		/**
		 * Return the unique table index.
		 *
		 * @return    The indexValue value
		 */
		public String getIndexValue() {
			return idx_group;
		}
	}
}
