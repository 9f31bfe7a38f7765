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
 * A Reporter group. This, by definition, has a parent Reporter group save for the root node.<br>
 * 
 */
public class ReportGroup extends ContentGroup {
	
	private String str_comment;
	
	private String int_order;
	
	private Element thisElement;
	
	
	public static final String crlf = System.getProperty("line.separator");
	
	final static String[] COLUMN_NAMES = {"IDX_IND","STR_NAME","STR_COMMENT","STR_DEFINITION"};
	final static String TABLE = "APP_GRP_DESC";
	final static String INDEX_NAME = "IDX_IND";
	
	/**
	 * Create a Reporter group from an Element.
	 * 
	 * @param el Element from the database
	 * @param ord order number
	 * @throws IllegalArgumentException Duff Element
	 */
	public ReportGroup(Element el, String ord) 
	throws IllegalArgumentException {
		super(el);
		
		str_comment = el.getChildTextTrim("STR_COMMENT");
		int_order = ord;
		
		if (idx_ind == null) {
			throw new IllegalArgumentException("Null IDX_IND");
			}
		if (str_name == null) {
			throw new IllegalArgumentException("Null STR_NAME");
			}
			
		thisElement = el;
	}
	
	/**
	 * Create a new Reporter group with the specified id;
	 * 
	 * @param id id of this group
	 */
	public ReportGroup(String id) {
		idx_ind = id;
		
		if (id.equals("20")) {
			str_name = "ReportTree";
			thisElement = new Element("APP_GRP_DESC");
			thisElement.addContent(new Element("STR_NAME").
				addContent(new CDATA("||ROOTROOT||")));
		}
	}
	
	/**
	 * Get all records for this group form the APP_GRP_APP_MEMBER table.
	 * 
	 * @param dba Database connection
	 * @return Matching records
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
	 * Get all records for this group form the APP_GRP_STYLE_MEMBER table.
	 * 
	 * @param dba Database connection
	 * @return Matching records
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
	 * Get all parent records for this group form the APP_GRP_GROUP table.
	 * 
	 * @param dba Database connection
	 * @return Matching records
	 */
	public List getGroupPaths(DatabaseAccess dba) {
		return dba.getRecordsAsXML(new ReportGroupPath(idx_ind));
	}
	
	
	/**
	 * Get a list of all the chart styles used by this group.
	 * 
	 * @return List of chart style IDs
	 */
	public Set getChartStyles() {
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
	 * Get the metrics used by the reports in this group.
	 * 
	 * @return List of metric IDs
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
	 * Get the properties used by the reports in this group.
	 * 
	 * @return Set of properties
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
	 * Get the deployments used by the reports in this group.
	 * 
	 * @return List of deployment IDs
	 */
	public ArrayList getReportDeployments() {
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
	 * Get the drilldowns to other reports.
	 * 
	 * @return drilldowns of the reports in this group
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
	
	/**
	 * Print details of this group and all members.
	 * 
	 * @param fTree formula tree used to resolve metrics
	 * @param rTree not used
	 * @param gTree not used
	 * @return report
	 */
	public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
	    int nReports = 0;
	    int nStyles = 0;
	    
	    StringBuffer sb = new StringBuffer("Path: ");
	    sb.append(getProvisoPath());
	    sb.append("\nContains: ");
	    
	    Iterator objIt = objectIterator();
        while (objIt.hasNext()) {
        	Object obj = objIt.next();
        	if (obj instanceof Reporter) {
        	    nReports++;
        	} else if (obj instanceof ReportStyle) {
        	    nStyles++;
        	}
        }
        if (nReports > 0) {
            sb.append(Integer.toString(nReports));
            sb.append(" Reporter");
            if (nReports > 1) {
                sb.append("s");
            }
            if (nStyles > 0) {
                sb.append(", ");
            }
        }
        if (nStyles > 0) {
            sb.append(Integer.toString(nStyles));
            sb.append(" Chart Style");
            if (nStyles > 1) {
                sb.append("s");
            }
        }
	    
	    Set repMetrics = getMetrics();
	    FormulaTree frmlTree = (FormulaTree)fTree;
	    
	    sb.append("\nMetrics: ");
	    Iterator metIt = repMetrics.iterator();
        while (metIt.hasNext()) {
            String mId = (String)metIt.next();
            Formula frml = (Formula)frmlTree.getObjectById(mId);
            if (frml == null) {
                sb.append("Non-existent formula ");
                sb.append(mId);
            } else {
                sb.append(frml.getProvisoPath());
                sb.append("~");
                sb.append(frml.toString());
            }
            if (metIt.hasNext()) {
                sb.append("\n         ");
            }
        }
	    return sb.toString();
	}
	
	/**
	 * Create a deep clone of this group.
	 * 
	 * @return clone
	 */
	public APTreeNode deepClone() {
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
	
	/**
	 * Save the top levels of the tree, i.e. the groups on the path to this group.
	 * 
	 * @param outXml XMLOutputter to use
	 * @param outFile Writer for the output file
	 * @throws IOException Thrown by output writer
	 */
	public void saveTreeTop(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
		TreeNode[] groups = getPath();
		
		// write the groups in the path except the last one, this group itself
		for (int i = 0; i < groups.length - 1; i++) {
			ReportGroup cGrp = (ReportGroup)groups[i];
			
			outXml.output(cGrp.toElement(false), outFile);
			outFile.newLine();
			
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
	
	//
	// methods to implement DatabaseRecord
	//
	
	/**
	 * Write a new record to the database if necessary, and do so.
	 * 
	 * @return true if record changed
	 * @throws SQLException Unaccountable error for specific record
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException {
		boolean dbChanged = false;
		String action = null;

		try {
			Element el = dba.getRecordAsXML(this);
			if (el == null) {
				if (!getIndexValue().equals("-1")) {
					action = "Insert Reporter group";
					Logging.debug("Inserting " + this.toString());
					dba.insertRecordAsXML(this, toElement(true));
					ReportGroupPath rgPath = new ReportGroupPath(((ReportGroup)parent).getIndexValue(),
					    idx_ind, int_order);
					dba.insertRecordAsXML(rgPath, rgPath.toElement(true));
					dbChanged = true;
				}
			} else {
				ReportGroup dbGroup = new ReportGroup(el, int_order);
				el = diffElement(dbGroup);
				if (el != null) {
					action = "Update Reporter group";
					Logging.debug("Updating " + this.toString());
					dba.updateRecordAsXML(this, el);
					dbChanged = true;
				}
			}
			if (dbChanged) {
				dba.commit();
			}
		} catch (SQLException sex) {
			Logging.warning(sex.getMessage() + " raised for " + action + " on group " + this.toString());
			dba.rollback();
		}

		try {
			Enumeration it = children();
			while (it.hasMoreElements()) {
				APTreeNode aNode = (APTreeNode)it.nextElement();
				action = "write " + aNode.toString();
				if (aNode.writeDatabaseRecord(dba)) {
					dbChanged = true;
				}
			}
			dba.commit();
		} catch (SQLException sex) {
			Logging.warning(sex.getMessage() + " raised for " + action + " on reporter in " + this.toString());
			dba.rollback();
		}
		return dbChanged;
	}
	
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
	throws IOException {
		
		if (!idx_ind.equals("-1")) {
			outXml.output(toElement(false), outFile);
			outFile.newLine();
			
			if (!"20".equals(idx_ind)) {
				ReportGroupPath rgPath = new ReportGroupPath(((ReportGroup)parent).getIndexValue(),
					idx_ind, int_order);
				outXml.output(rgPath.toElement(false), outFile);
				outFile.newLine();
			}
		}
		
		// output this group's subgroups
		Enumeration groupIt = children();
		while (groupIt.hasMoreElements()) {
			Object obj = groupIt.nextElement();
			if (obj instanceof ReportGroup) {
				ReportGroup rgrp = (ReportGroup)obj;
				rgrp.writeFlatXml(outXml, outFile);
			}
		}
		
		// then output reports
		Enumeration reportIt = children();
		while (reportIt.hasMoreElements()) {
			Object obj = reportIt.nextElement();
			if (obj instanceof Reporter) {
				Reporter report = (Reporter)obj;
				report.writeFlatXml(outXml, outFile);
			}
		}
		
		// then output report styles
		Enumeration styleIt = children();
		while (styleIt.hasMoreElements()) {
			Object obj = styleIt.nextElement();
			if (obj instanceof ReportStyle) {
				ReportStyle style = (ReportStyle)obj;
				style.writeFlatXml(outXml, outFile);
			}
		}
		outFile.flush();
	}
	
	// internal methods
	private Element toElement(boolean xmlFormat) {
		Element el = new Element("APP_GRP_DESC");
		if (xmlFormat) {
			addSubElement("IDX_IND", idx_ind, null, el);
		} else {
			el.setAttribute("IDX_IND", idx_ind);
		}
		
		String name;
		if ("20".equals(idx_ind)) {
			name = "||ROOTROOT||";
		} else {
			name = str_name;
		}
		
		addSubElement("STR_NAME", name, null, el);
		addSubElement("STR_COMMENT", str_comment, null, el);
		
		return el;
	}
	
	private Element diffElement(ReportGroup other) {
		if (str_name.equals(other.str_name)) {
			return null;
		} else {
			return toElement(true);
		}
	}

	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getColumnNames()
	 */
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getTableName()
	 */
	public String getTableName() {
		return TABLE;
	}
	
	/**
	 * Extend DefaultDatabaseRecord to associate a report group (parent) with other
	 * (child) report groups.
	 */
	private class ReportGroupPath extends DefaultDatabaseRecord {

		final String[] COLUMN_NAMES = {"IDX_GROUP_PARENT","IDX_GROUP_CHILD","INT_ORDER"};
		final String TABLE = "APP_GRP_GROUP";
		final String INDEX_NAME = "IDX_GROUP_PARENT";
		
		String idx_group;	// parent report group
		
		String idx_child;	// child report group
		
		String order;	// order of the child within the parent
		
		/**
		 * Specify the parent Reporter group to use as index and for selection.
		 * 
		 * @param par Parent current group ID
		 */
		public ReportGroupPath(String par) {
			idx_group = par;
		}
		
		/**
		 * Construct a full Reporter group path link.
		 * 
		 */
		public ReportGroupPath(String par, String ch, String ord) {
			idx_group = par;
			idx_child = ch;
			
			order = ord;
		}
		
		public Element toElement(boolean xmlFormat) {
			Element el = new Element(TABLE);
			
			if (xmlFormat) {
				Element subEl = new Element(COLUMN_NAMES[0]);
				el.addContent(subEl.addContent(idx_group));
				subEl = new Element(COLUMN_NAMES[1]);
				el.addContent(subEl.addContent(idx_child));
			} else {
				el.setAttribute(COLUMN_NAMES[0],idx_group);
				el.setAttribute(COLUMN_NAMES[1],idx_child);
			}
			APTreeNode.addSubElement(COLUMN_NAMES[2], order, null, el);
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

}
