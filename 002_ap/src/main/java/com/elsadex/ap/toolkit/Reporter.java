/*
 * Models one report definition (an APP_DESC row) as a content-tree node holding its stylesheet
 * name, comment, raw properties and the groups it is deployed to. It is built from an XML element
 * read back from storage, from a bare index id, or with toolkit defaults; the XML and toolkit
 * constructors also add display child nodes. The diff methods compare two instances into a
 * DiffModel, and writeDatabaseRecord uses a private diff element so that only changed columns are
 * updated. Deployments live in a list that is null whenever empty, and they are written to their
 * own table after the main record.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class represents an application.
 */
public class Reporter extends ContentObject implements DatabaseRecord {

	/**
	 * Sets only the index id; every other field stays null, so this form is meant to be filled in
	 * by a caller such as deepClone.
	 */
	public Reporter(String id) {
		idx_ind = id;
	}

	/**
	 * Builds a new reporter with placeholder stylesheet and comment values. If the raw properties
	 * cannot be built, the exception is printed and swallowed before any field or child node is
	 * set, so the reporter is left without children.
	 */
	public Reporter(String indexid, boolean toolkitcreated) {
		this(indexid);
		// create raw properties

		try {
			// create a 'minimum' raw properties string.
			reportRawProperties = new ReportRawProperties(this, "");

			// initialize stylesheet to ensure nulls don't occur
			str_url = "Undefined";

			// add comment
			str_comment = "Default";
			// Child order is stylesheet node, comment node, then the raw properties node.
			add(new DefaultMutableTreeNode("Stylesheet: " + str_url));
			add(new DefaultMutableTreeNode("Comment: " + str_comment));
			add(reportRawProperties);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a reporter from a stored APP_DESC element; ord is kept as the ordering written later
	 * to the group member row. An IOException while parsing the raw properties is logged and
	 * rethrown, so no half-built reporter is returned.
	 */
	public Reporter(Element el, String ord) throws IOException {
		super(el);
		str_url = el.getChildTextTrim("STR_URL");
		int_app_type = el.getChildTextTrim("INT_APP_TYPE");
		str_comment = el.getChildTextTrim("STR_COMMENT");

		// A missing STR_COMMENT child gives null, which is replaced by an empty string so later
		// string work on the comment does not fail.
		if (str_comment == null) {
			// make this a little bit safer
			Logging.debug(this.toString() + " has a null comment");
			str_comment = "";
		}

		int_order = ord;

		thisElement = el;

		// The stylesheet name is looked up in the shared StylesheetList; an unknown name leaves
		// ssDef null, which makes hasThresholds return false.
		ssDef = StylesheetList.getInstance().get(str_url);
		if (ssDef == null) {
			// this is a style-sheet we don't recognize anymore;
			// the raw properties are still loaded without a definition.
			Logging.debug("Unsupported report style " + str_url);
			try {
				reportRawProperties = new ReportRawProperties(this, el
						.getChildTextTrim("RAW_PROPERTIES"));
			} catch (IOException e) {
				Logging.info(e.getMessage());
				throw e;
			}
		} else {
			try {
				reportRawProperties = new ReportRawProperties(this, el
						.getChildTextTrim("RAW_PROPERTIES"), ssDef);
			} catch (IOException e) {
				Logging.info(e.getMessage());
				throw e;
			}
		}

		add(new DefaultMutableTreeNode("Stylesheet: " + str_url));
		add(new DefaultMutableTreeNode("Comment: " + str_comment));
		// The relations line is shown only when the raw properties report sub-element relations.
		if (hasSubElementRelations()) {
			add(new DefaultMutableTreeNode("Se Relationship:"+ reportRawProperties.getSubElementRelationsString()));
		}
		if (reportRawProperties != null)
		    add(reportRawProperties);

	}

	/**
	 * @return String containing comment
	 */
	public String getComment() {
		return str_comment;
	}

	/**
	 * Returns the report style.
	 *
	 * @return	String containing the report style.
	 */
	public String getStyleSheet() {
		return str_url;
	}

	public String getStyleSheetDetails() {
		return str_url;
	}

	public ReportRawProperties getRawProperties() {
		return reportRawProperties;
	}

	public void setModified() {
		hasChanged = true;
	}

	public boolean isModified() {
		return hasChanged;
	}

	public void addDeployment(String groupID, String ordering) {
		// The list is created lazily, so a reporter with no deployments keeps it null.
		if (deployments == null) {
			deployments = new ArrayList();
		}
		deployments.add(new ReportDeployment(idx_ind, groupID, ordering));
	}

	/**
	 * Removes only the first deployment whose group equals groupID. Nulling the emptied list keeps
	 * the rule that an empty deployment set is null, which getDetails and writeDatabaseRecord test
	 * for.
	 */
	public void removeDeployment(String groupID) {
		if (deployments == null) return;
		for (Iterator it = deployments.iterator(); it.hasNext(); ) {
			ReportDeployment rd = (ReportDeployment) it.next();
			if (groupID.equals(rd.getGroup())) {
				it.remove();
				break;
			}
		}
		if (deployments.size() == 0) deployments = null;
	}

	/**
	 * Returns a fresh list, so callers can change it without touching this reporter's deployments.
	 */
	public ArrayList getDeployments() {
		if (deployments == null) return new ArrayList();
		return new ArrayList(deployments);
	}

	public ArrayList getDrilldowns() {
		if (reportRawProperties == null) {
			return new ArrayList();
		}
		return reportRawProperties.getDrilldowns();
	}

	@Override
	public String getDetails(ContentTree fTree, ContentTree rTree,
	                         ContentTree gTree) {
		// Deployment paths are wrapped by tracking lineLength, which starts at 13, the length of
		// "Deployed at: ". For paths of 30, 25 and 10 characters, lineLength goes 13 to 43 (first
		// path, no separator) and then to 68 (", " plus the second path). Because 68 > 60, the
		// third path starts a new line indented by 13 spaces and lineLength becomes 23. The ", "
		// separators are not counted.
		boolean startOfLine = true;
		SubElementTree groups = (SubElementTree) gTree;
		StringBuffer sb = new StringBuffer("Name: ");
		sb.append(this.toString());
		sb.append("\nStyleSheet: ");
		sb.append(str_url);
		sb.append("\nComment: ");
		sb.append(str_comment);
		sb.append("\n");
		if (deployments != null) {
			sb.append("Deployed at: ");
			int lineLength = 13;
			for (int i = 0; i < deployments.size(); i++) {
				String gId = ((ReportDeployment) deployments.get(i)).
						getGroupId();
				boolean foundIt = false;
				// Finds the group rule for this deployment, skipping rules of type "generated",
				// and stops at the first match. Unmatched ids are written as "group <id> " without
				// changing the wrap state.
				for (Iterator it = groups.objectIterator(); it.hasNext(); ) {
					SubElementRule rule = (SubElementRule) it.next();
					if (gId.equals(rule.getIndexValue())) {
						if (!rule.getType().equals("generated")) {
							foundIt = true;
							String path = rule.getProvisoPath();
							if (lineLength > 60) {
								sb.append(",\n             ");
								lineLength = 13;
								startOfLine = true;
							}
							lineLength += path.length();
							if (startOfLine) {
								sb.append(path);
								startOfLine = false;
							} else {
								sb.append(", "); sb.append(path);
							}
							break;
						}
					}
				}
				if (!foundIt) {
					sb.append("group " + gId + " ");
				}
			}
		} else {
			sb.append("Report is not deployed.");
		}

		Set repMetrics = reportRawProperties.getMetrics();
		FormulaTree frmlTree = (FormulaTree) fTree;
		sb.append("\nMetrics: ");
		// Each metric id is resolved in the formula tree; ids with no formula are listed as
		// non-existent. The entries are separated by a newline and nine spaces, which aligns them
		// under "Metrics: ".
		for (Iterator metIt = repMetrics.iterator(); metIt.hasNext(); ) {
			String mId = (String) metIt.next();
			Formula frml = (Formula) frmlTree.getObjectById(mId);
			if (frml == null) {
				sb.append("Non-existent formula "); sb.append(mId);
			} else {
				sb.append(frml.getProvisoPath()); sb.append("~");
				sb.append(frml.toString());
			} 
			if (metIt.hasNext()) {
				sb.append("\n         ");
			}
		}
		return sb.toString();
	}

	public Set getMetrics() {
		return reportRawProperties.getMetrics();
	}

	public Set getChartStyles() {
		return reportRawProperties.getChartStyles();
	}

	public Set getProperties() {
		return reportRawProperties.getProperties();
	}

	public ArrayList getPropertyNames() {
		return reportRawProperties.getPropertyNames();
	}

	/**
	 * Compares key fields, comment, deployments and stylesheet in that order. Raw properties are
	 * diffed in detail only when diffEquals returns true for the pair.
	 */
	public void diff(APDiffable obj, DiffModel diffModel) {
		Reporter rpt = (Reporter) obj;
		this.diffKeys(rpt, diffModel);
		diffModel.diffNonKeyValue("Comment", this, getComment(),
		                          rpt, rpt.getComment());
		equalDeploymentLists(rpt, diffModel);
		diffModel.diffNonKeyValue("stylesheet", this, getStyleSheet(),
		                          rpt, rpt.getStyleSheet());
		if (getRawProperties().diffEquals(rpt.getRawProperties())) {
			getRawProperties().diff(rpt.getRawProperties(), diffModel);
		}
	}

	/**
	 * Works out which deployments each side has that the other lacks, using removeAll and
	 * therefore ReportDeployment.equals. If both lists are null, nothing is reported.
	 */
	private void equalDeploymentLists(Reporter ref, DiffModel diffModel) {
		List refNotOther, otherNotRef;
		if (ref == null) {
			refNotOther = new ArrayList();
			otherNotRef = new ArrayList(ref.deployments);
		} else if (ref.deployments == null) {
			if (this.deployments == null) return;
			refNotOther = new ArrayList(this.deployments);
			otherNotRef = new ArrayList();
		} else if (this.deployments == null) {
			refNotOther = new ArrayList();
			otherNotRef = new ArrayList(ref.deployments);
		} else {
			refNotOther = new ArrayList(this.deployments);
			otherNotRef = new ArrayList(ref.deployments);

			refNotOther.removeAll(ref.deployments);
			otherNotRef.removeAll(this.deployments);
		}
		// Deployments found only on this reporter are recorded with this side's group and null for
		// ref.
		if (!refNotOther.isEmpty()) {
			for (Iterator it = refNotOther.iterator(); it.hasNext(); ) {
				ReportDeployment dep = (ReportDeployment)it.next();
				diffModel.diffNonKeyValue("report deployment",
				                          this,
				                          dep.getGroup(),
				                          ref,
				                          null);
			}
		}
		// Deployments found only on ref are recorded the other way round: null for this side,
		// ref's group for the other.
		if (!otherNotRef.isEmpty()) {
			for (Iterator it = otherNotRef.iterator(); it.hasNext(); ) {
				ReportDeployment dep = (ReportDeployment)it.next();
				diffModel.diffNonKeyValue("report deployment",
				                          this,
				                          null,
				                          ref,
				                          dep.getGroup());
			}
		}
	}

	@Override
	public APTreeNode deepClone() {
		// The raw properties and the source element are cloned. The deployments list is a new
		// ArrayList, but it holds the same ReportDeployment objects as the source list.
		Reporter newrep = new Reporter(this.idx_ind);
		newrep.str_name = this.str_name;
		newrep.str_url = this.str_url;
		newrep.int_app_type = this.int_app_type;
		newrep.str_comment = this.str_comment;
		newrep.int_order = this.int_order;

		newrep.reportRawProperties = (ReportRawProperties)
				reportRawProperties.clone();
		newrep.thisElement = (thisElement == null) ? null : (Element) thisElement.clone();
		newrep.ssDef = this.ssDef;

		if (this.deployments != null) {
			newrep.deployments = (ArrayList) this.deployments.clone();
		}

		return newrep;
	}

	/**
	 * Raw properties are re-indexed first. Then, for each deployment, the reporter and group ids
	 * found in indexMap are replaced by their static ids, and ids without a mapping are kept as
	 * they are.
	 */
	public void reIndex(IdMapList indexMap) {
		// re-index all ids known by this reporter:
		// reportRawProperties, deployments
		reportRawProperties.reIndex(indexMap);

		if (deployments != null) {
			for (int i = 0; i < deployments.size(); i++) {
				ReportDeployment dep = (ReportDeployment) deployments.get(i);
				if (indexMap.containsKey(dep.getReporter())) {
					IdMapping idMap = (IdMapping) indexMap.get(dep.getReporter());
					dep.setReporter(idMap.getStatic());
				}
				if (indexMap.containsKey(dep.getGroup())) {
					IdMapping idMap = (IdMapping) indexMap.get(dep.getGroup());
					dep.setGroup(idMap.getStatic());
				}
			}
		}
	}

	// begin database interface methods

	@Override
	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException {
		ReportDeployment repDep = null;
		boolean dbChanged = false;

		// A null element means no stored row exists, so both the APP_DESC row and the group member
		// row are inserted.
		Element el = dba.getRecordAsXML(this);
		if (el == null) {
			// write new element and write app group member
			Logging.debug("Inserting " + this.toString());
			dba.insertRecordAsXML(this, this.toElement(true));
			DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
			dbr.setTableName("APP_GRP_APP_MEMBER");
			dba.insertRecordAsXML(dbr, this.appGroupMemberElement(true));
			dbChanged = true;
		} else {
			// record exists.  Update if it has changed, log error if change
			// is a key column.
			try {
				// The stored row is rebuilt as a Reporter so it can be compared. diffElement
				// returns null when nothing but the key differs, and then the record is reported
				// as ignored instead of updated.
				Reporter dbRep = new Reporter(el, this.int_order);
				el = this.diffElement(dbRep, true);
			} catch (IOException ex) {
				// if it is too messed up to load, it will REALLY need to be
				// written.
				el = this.toElement(true);
			}
			if (el != null) {
				Logging.debug("Updating " + this.toString());
				dba.updateRecordAsXML(this, el);
				dbChanged = true;
			} else {
				dba.fireRecordIgnored(this);
			}
		}
		// after all that is done, make sure that reportDeployments match up...
		if (deployments != null) {
			DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
			dbr.setTableName("SE_GRP_APP_MEMBER");
			dbr.setWildcard(true);
			dbr.setWhereClause("IDX_APP = " + idx_ind);
			List dbRecords = dba.getRecordsAsXML(dbr);
			// now look for deployments in memory lacking in the database
			List additions = new ArrayList(deployments);
			int inx;
			for (inx = 0; inx < dbRecords.size(); inx++) {
				additions.remove(new ReportDeployment((Element)dbRecords.get(inx)));
			}
			// additions has the new reportDeployments added to this report
			for (inx = 0; inx < additions.size(); inx++) {
				repDep = (ReportDeployment)additions.get(inx);
				try {
					Logging.debug("Inserting " + repDep.toString());
					dba.insertRecordAsXML(dbr, repDep.toElement(true));
				} catch (SQLException sex) {
					// A failure whose message contains that database error code is logged as a
					// deployment on a missing group and the loop continues; any other SQLException
					// ends the write.
					String code = sex.getMessage();
					if (code.indexOf("ORA-02291") >= 0) {
						Logging.warning("Reporter " + this.toString() + " deployed on missing group " + repDep.getGroup());
					} else {
						throw sex;
					}
				}
			}
		}
		return dbChanged;
	}

	//  writing to flat files
	public static final String crlf = System.getProperty("line.separator");

	@Override
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
		// Flat output order is the APP_DESC element, the group member element, then each
		// deployment, with every element on its own line.
		outXml.output(this.toElement(false), outFile);
		outFile.newLine();
		outXml.output(this.appGroupMemberElement(false), outFile);
		outFile.newLine();
		if (deployments != null) {
			for (int i = 0; i < deployments.size(); i++) {
				ReportDeployment dep = (ReportDeployment)deployments.get(i);
				outXml.output(dep.toElement(false), outFile);
				outFile.newLine();
			}
		}
	}

	/**
	 * With xmlFormat true, IDX_IND is written as a child element for database use; with false, it
	 * is written as an attribute for flat files.
	 */
	private Element toElement(boolean xmlFormat) {
		Element el = new Element("APP_DESC");
		if (xmlFormat) {
			addSubElement("IDX_IND", idx_ind, null, el);
		} else {
			el.setAttribute("IDX_IND", idx_ind);
		}
		addSubElement("STR_NAME", str_name, null, el);
		addSubElement("STR_URL", str_url, null, el);
		addSubElement("INT_APP_TYPE", int_app_type, null, el);
		addSubElement("RAW_PROPERTIES", reportRawProperties.toString(), null, el);
		// An empty comment is stored as the node path, "~" and the name. For example, path "A/B"
		// and name "R1" give "A/B~R1".
		if (str_comment.length() == 0) {
			String str = getProvisoPath() + "~" + str_name;
			addSubElement("STR_COMMENT", str, null, el);
		} else {
			addSubElement("STR_COMMENT", str_comment, null, el);
		}
		addSubElement("STR_TYPE", "Reporter", null, el);
		return el;
	}

	public boolean hasThresholds() {
		if (ssDef != null) {
			return ssDef.hasThresholds();
		} else {
			return false;
		}
	}

	/**
	 * Builds an update element in which the key always appears. The other record's value is passed
	 * to addSubElement for name, URL and comment, and raw properties are added only when their
	 * content differs.
	 */
	private Element diffElement(Reporter other, boolean xmlFormat) {
		Element el = new Element("APP_DESC");
		if (!idx_ind.equals(other.idx_ind)) {
			Logging.error(this.toString() + " has different index value from " + other.toString());
		}
		if (xmlFormat) {
			addSubElement("IDX_IND", idx_ind, null, el);
		} else {
			el.setAttribute("IDX_IND", idx_ind);
		}
		addSubElement("STR_NAME", str_name, other.str_name, el);
		addSubElement("STR_URL", str_url, other.str_url, el);
		addSubElement("STR_COMMENT", str_comment, other.str_comment, el);
		if (!reportRawProperties.equalsContent(other.reportRawProperties)) {
			addSubElement("RAW_PROPERTIES", reportRawProperties.toString(), null, el);
		}
		// In database form the key is a child, so more than one child means a change; in flat form
		// the key is an attribute, so any child at all counts.
		if (xmlFormat && el.getContentSize() > 1) {
			return el;
		} else if (!xmlFormat && el.getContentSize() > 0){
			return el;
		} else {
			return null;
		}
	}

	private Element appGroupMemberElement(boolean xmlFormat) {
		Element el = new Element("APP_GRP_APP_MEMBER");
		if (!xmlFormat) {
			// Requires the parent tree node to be a ReportGroup; its index becomes IDX_GROUP for
			// this reporter's membership row.
			el.setAttribute("IDX_GROUP", ((ReportGroup)parent).getIndexValue());
			el.setAttribute("IDX_APP", idx_ind);
		} else {
			Element subEl = new Element("IDX_GROUP");
			subEl.addContent(((ReportGroup)parent).getIndexValue());
			el.addContent(subEl);

			subEl = new Element("IDX_APP");
			el.addContent(subEl.addContent(idx_ind));
		}
		// INT_ORDER is added in both formats, taken from the ordering given at construction.
		Element subEl = new Element("INT_ORDER");
		el.addContent(subEl.addContent(int_order));
		return el;
	}

	/**
	 * All APP_DESC columns this record type declares to the database layer.
	 */
	private static final String[] COLUMN_NAMES = {
			"IDX_IND", "STR_NAME", "STR_URL","INT_APP_TYPE",
			"RAW_PROPERTIES", "STR_COMMENT", "STR_TYPE", "IDX_OWNER",
			"STR_ALIAS", "STR_ORIGIN", "STR_USER", "INT_DATE_U"};

	private static String[] INDEX_COLUMN_NAMES;
	private static String[] UPDATE_COLUMN_NAMES;
	private static final String TABLE = "APP_DESC";

	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	@Override
	public String[] getIndexColumnNames() {
		return INDEX_COLUMN_NAMES;
	}

	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String[] getUpdateColumnNames() {
		return UPDATE_COLUMN_NAMES;
	}

	// end database interface methods

	private String str_url;
	private String int_app_type;
	private String str_comment;
	private String int_order;
	/**
	 * Holds ReportDeployment entries; it is null rather than empty when there are none.
	 */
	private ArrayList deployments;
	private Element thisElement;
	private ReportRawProperties reportRawProperties;
	private boolean hasChanged;

	/**
	 * Stylesheet definition resolved when the reporter is loaded from XML; it is null for an
	 * unrecognised stylesheet or when the toolkit constructor is used.
	 */
	private StylesheetDefinition ssDef;

	/**
	 * @param str_url the str_url to set
	 */
	public void setStr_url(String str_url) {
		this.str_url = str_url;
	}

	public void setStr_comment(String str_comment) {
		this.str_comment = str_comment;
	}

	/**
	 * @return the ssDef
	 */
	public StylesheetDefinition getSsDef() {
		return ssDef;
	}
	
	//returns true if any table of the reporter's stylesheet is a group summary
	public boolean isGST(){
		// Looks the stylesheet up again in the current StylesheetList instead of using the cached
		// field, then checks tables 1 to maxTables inclusive.
		StylesheetList ssList = StylesheetList.getInstance();
		StylesheetDefinition ssDef = ssList.get(this.getStyleSheet());
		if (ssDef!=null){
			int maxTables = ssDef.getMaxTables();
			for(int i=1;i<maxTables+1;i++){
				if(ssDef.getTableElement(i).isGroupSummary()){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasSubElementRelations(){
		return reportRawProperties.hasSubElementRelations();
		
	}
	
	public Collection getSubElementRelationIDs(){
		return reportRawProperties.getSubElementRelationIDs();
	}
	
}
