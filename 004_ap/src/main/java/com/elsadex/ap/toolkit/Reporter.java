/*
 * Represents one report description as a display tree node, built from an APP_DESC XML element or
 * from just an index. It holds the stylesheet URL, comment, parsed raw properties and a list of
 * group deployments. It can render a text summary, compare itself with another Reporter through a
 * DiffModel, re-map ids, and write itself either to a database or to a flat XML stream.
 * writeDatabaseRecord first inserts or updates the APP_DESC row and then, only if that row
 * changed, adds deployment rows that are missing from the database.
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
 * idx_ind, str_name and parent are inherited from ContentObject and form the record key, name and
 * owning group used by the output methods.
 */
public class Reporter extends ContentObject implements DatabaseRecord {
	// newline reference
	public static final String crlf = System.getProperty("line.separator");

	/**
	 * Column order for the APP_DESC table as reported through getColumnNames; toElement writes
	 * only some of these columns.
	 */
	private static final String[] COLUMN_NAMES = { "IDX_IND", "STR_NAME", "STR_URL", "INT_APP_TYPE",
			"RAW_PROPERTIES", "STR_COMMENT", "STR_TYPE", "IDX_OWNER", "STR_ALIAS", "STR_ORIGIN", "STR_USER",
			"INT_DATE_U" };
	private static String[] INDEX_COLUMN_NAMES;
	private static String[] UPDATE_COLUMN_NAMES;
	private static final String TABLE = "APP_DESC";

	// reporter attributes
	private String str_url;
	/**
	 * Kept as the raw INT_APP_TYPE text and copied unchanged by deepClone.
	 */
	private String int_app_type;
	private String str_comment;
	/**
	 * Not read from the element; supplied by the caller and written as INT_ORDER of the group
	 * member record.
	 */
	private String int_order;
	/**
	 * Stays null while there are no deployments, and removeDeployment sets it back to null when
	 * the last one is removed; every reader treats null as "not deployed".
	 */
	private ArrayList deployments;
	// element this reporter was created from
	private Element thisElement;
	// reporter properties
	private ReportRawProperties reportRawProperties;
	/**
	 * Set only through setModified; nothing in this class clears it.
	 */
	private boolean hasChanged;

	/**
	 * Null when the stylesheet URL is not in StylesheetList, in which case hasThresholds returns
	 * false.
	 */
	private StylesheetDefinition ssDef;

	/**
	 * Reads the record's columns from the element. The raw properties are parsed with the
	 * stylesheet definition when one is known; a parse IOException is logged and rethrown, which
	 * lets writeDatabaseRecord fall back to a full update.
	 */
	public Reporter(Element el, String ord) throws IOException {
		super(el);
		str_url = el.getChildTextTrim("STR_URL");
		int_app_type = el.getChildTextTrim("INT_APP_TYPE");
		str_comment = el.getChildTextTrim("STR_COMMENT");
		// A missing comment becomes "" because toElement calls length() on it.
		if (str_comment == null) {
			Logging.debug(toString() + " has a null comment");
			str_comment = "";
		}
		int_order = ord;
		thisElement = el;
		// identify the ReportType
		ssDef = StylesheetList.getInstance().get(str_url);
		if (ssDef == null) {
			Logging.debug("Unsupported report style " + str_url);
			try {
				reportRawProperties = new ReportRawProperties(this, el.getChildTextTrim("RAW_PROPERTIES"));
			} catch (IOException ex) {
				Logging.info(ex.getMessage());
				throw ex;
			}
		} else {
			try {
				reportRawProperties = new ReportRawProperties(this, el.getChildTextTrim("RAW_PROPERTIES"), ssDef);
			} catch (IOException ex) {
				Logging.info(ex.getMessage());
				throw ex;
			}
		}
		// Display children are added in the order stylesheet, comment, optional relation summary,
		// then the raw properties node; reportRawProperties is set by this point because both
		// branches either assign it or rethrow.
		add(new DefaultMutableTreeNode("Stylesheet: " + str_url));
		add(new DefaultMutableTreeNode("Comment: " + str_comment));
		if (hasSubElementRelations()) {
			add(new DefaultMutableTreeNode("Se Relationship:" + reportRawProperties.getSubElementRelationsString()));
		}
		if (reportRawProperties != null) {
			add(reportRawProperties);
		}
	}

	// creates a reporter object holding only its index
	public Reporter(String id) {
		// Leaves every other field null; deepClone relies on this and fills the fields in itself.
		idx_ind = id;
	}

	// creates a default Reporter object with empty raw properties
	public Reporter(String id, boolean newReporter) {
		// If parsing the empty properties fails, the exception is only printed, so
		// reportRawProperties can stay null and no display children are added.
		this(id);
		try {
			reportRawProperties = new ReportRawProperties(this, "");
			str_url = "Undefined";
			str_comment = "Default";
			add(new DefaultMutableTreeNode("Stylesheet: " + str_url));
			add(new DefaultMutableTreeNode("Comment: " + str_comment));
			add(reportRawProperties);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public String getComment() {
		return str_comment;
	}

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

	/**
	 * Creates the list lazily and does not check for duplicates, so the same group can be deployed
	 * twice.
	 */
	public void addDeployment(String groupId, String order) {
		if (deployments == null)
			deployments = new ArrayList();
		deployments.add(new ReportDeployment(idx_ind, groupId, order));
	}

	/**
	 * Removes only the first deployment whose group equals groupId.
	 */
	public void removeDeployment(String groupId) {
		if (deployments == null)
			return;
		Iterator it = deployments.iterator();
		while (it.hasNext()) {
			ReportDeployment rd = (ReportDeployment) it.next();
			if (groupId.equals(rd.getGroup())) {
				it.remove();
				break;
			}
		}
		if (deployments.size() == 0)
			deployments = null;
	}

	/**
	 * Returns a new list so callers cannot change the internal one; the ReportDeployment objects
	 * themselves are shared.
	 */
	public ArrayList getDeployments() {
		if (deployments == null)
			return new ArrayList();
		else
			return new ArrayList(deployments);
	}

	public ArrayList getDrilldowns() {
		if (reportRawProperties == null)
			return new ArrayList();
		return reportRawProperties.getDrilldowns();
	}

	// fTree is Formula Tree, rTree is Report Tree, gTree is Group Tree
	public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
		/*
		 * Name: StyleSheet: Comment: Deployed at: Metrics:
		 */
		boolean startOfLine = true;
		// The group tree must be a SubElementTree, or this cast fails.
		SubElementTree groups = (SubElementTree) gTree;
		StringBuffer sb = new StringBuffer("Name: ");
		sb.append(toString());
		sb.append("\nStyleSheet: ");
		sb.append(str_url);
		sb.append("\nComment: ");
		sb.append(str_comment);
		sb.append("\n");
		if (deployments != null) {
			sb.append("Deployed at: ");
			// Thirteen is the width of "Deployed at: ", and wrapped lines are indented by the same
			// thirteen spaces.
			int lineLength = 13;
			for (int i = 0; i < deployments.size(); i++) {
				String gId = ((ReportDeployment) deployments.get(i)).getGroupId();
				boolean foundIt = false;
				// first check Groups
				Iterator it = groups.objectIterator();
				while (it.hasNext()) {
					SubElementRule rule = (SubElementRule) it.next();
					// Rules of type "generated" are skipped. A deployment with no matching rule is
					// printed as "group <id> " and leaves lineLength and startOfLine unchanged.
					if (gId.equals(rule.getIndexValue()) && !(rule.getType().equals("generated"))) {
						foundIt = true;
						String path = rule.getProvisoPath();
						// The wrap check runs before a path is added and counts only path lengths,
						// not the ", " separators. With paths of 30 and 35 characters, lineLength
						// reaches 78, so the third path starts a new line.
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
							sb.append(", ");
							sb.append(path);
						}
						break;
					}
				}
				if (!foundIt)
					sb.append("group " + gId + " ");
			}
		} else {
			sb.append("Report is not deployed.");
		}
		// Each metric id is looked up in the formula tree; ids with no formula are listed as
		// "Non-existent formula <id>". The nine-space continuation matches the width of "Metrics:
		// ".
		Set repMetrics = reportRawProperties.getMetrics();
		FormulaTree frmlTree = (FormulaTree) fTree;
		sb.append("\nMetrics: ");
		Iterator metIt = repMetrics.iterator();
		while (metIt.hasNext()) {
			String mId = (String) metIt.next();
			Formula frml = (Formula) frmlTree.getObjectById(mId);
			if (frml == null) {
				sb.append("Non-existent formula ");
				sb.append(mId);
			} else {
				sb.append(frml.getProvisoPath());
				sb.append("~");
				sb.append(frml.toString());
			}
			if (metIt.hasNext())
				sb.append("\n         ");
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

	// __________________________ diff
	// methods___________________________________
	public void diff(APDiffable obj, DiffModel diffModel) {
		// obj must be a Reporter. Keys are compared first, then comment, deployments, stylesheet
		// and raw properties.
		Reporter rpt = (Reporter) obj;
		diffKeys(rpt, diffModel);
		// compare Comment
		diffModel.diffNonKeyValue("Comment", this, getComment(), rpt, rpt.getComment());
		// compare Group Deployments
		equalDeploymentLists(rpt, diffModel);
		// compare stylesheets
		diffModel.diffNonKeyValue("stylesheet", this, getStyleSheet(), rpt, rpt.getStyleSheet());
		// compare Raw Properties
		if (getRawProperties().diffEquals(rpt.getRawProperties()))
			getRawProperties().diff(rpt.getRawProperties(), diffModel);
	}

	// compares the deployment lists (this, ref) of ReportDeployment objects
	// based on equality
	// method based on list1.removeAll(list2) used to evaluate leftovers
	private void equalDeploymentLists(Reporter ref, DiffModel diffModel) {
		// refNotOther ends up holding this reporter's deployments that are absent from ref, and
		// otherNotRef holds ref's deployments that are absent from this one. Matching uses
		// ReportDeployment.equals through removeAll.
		List refNotOther;
		List otherNotRef;
		// check special case of one list is null
		if (deployments == null && ref.deployments != null) {
			refNotOther = new ArrayList();
			otherNotRef = new ArrayList(ref.deployments);
		} else if (ref.deployments == null) {
			// When both lists are null there is nothing to report.
			if (deployments == null)
				return;
			refNotOther = new ArrayList(deployments);
			otherNotRef = new ArrayList();
		} else {
			refNotOther = new ArrayList(deployments);
			otherNotRef = new ArrayList(ref.deployments);
			refNotOther.removeAll(ref.deployments);
			otherNotRef.removeAll(deployments);
		}
		if (!refNotOther.isEmpty()) {
			Iterator it = refNotOther.iterator();
			while (it.hasNext()) {
				ReportDeployment dep = (ReportDeployment) it.next();
				// Each unmatched deployment is reported with its group on one side and null on the
				// other.
				diffModel.diffNonKeyValue("report deployment", this, dep.getGroup(), ref, null);
			}
		}
		if (!otherNotRef.isEmpty()) {
			Iterator it = otherNotRef.iterator();
			while (it.hasNext()) {
				ReportDeployment dep = (ReportDeployment) it.next();
				diffModel.diffNonKeyValue("report deployment", this, null, ref, dep.getGroup());
			}
		}
	}

	// _________________________Concrete
	// methods________________________________________
	public APTreeNode deepClone() {
		// The copy starts from the index-only constructor, so it gets no display child nodes from
		// this method. Its stylesheet definition is shared rather than copied.
		Reporter newrep = new Reporter(idx_ind);
		newrep.str_name = str_name;
		newrep.str_url = str_url;
		newrep.int_app_type = int_app_type;
		newrep.str_comment = str_comment;
		newrep.int_order = int_order;
		newrep.reportRawProperties = (ReportRawProperties) reportRawProperties.clone();
		if (thisElement != null)
			newrep.thisElement = (Element) thisElement.clone();
		newrep.ssDef = ssDef;
		if (deployments != null) {
			newrep.deployments = new ArrayList();
			for (int i = 0; i < deployments.size(); i++)
				newrep.deployments.add(new ReportDeployment(((ReportDeployment) deployments.get(i)).toElement(true)));
		}
		return newrep;
	}

	public void reIndex(IdMapList indexMap) {
		// check for generatedId in RawProperties
		reportRawProperties.reIndex(indexMap);
		if (deployments != null) {
			for (int i = 0; i < deployments.size(); i++) {
				ReportDeployment dep = (ReportDeployment) deployments.get(i);
				// is the associated Reporter being REINDEXed?
				if (indexMap.containsKey(dep.getReporter())) {
					IdMapping idMap = (IdMapping) indexMap.get(dep.getReporter());
					// only need the static part
					dep.setReporter(idMap.getStatic());
				}
				// is an associated Group being REINDEXed?
				if (indexMap.containsKey(dep.getGroup())) {
					IdMapping idMap = (IdMapping) indexMap.get(dep.getGroup());
					// only need the static part
					dep.setGroup(idMap.getStatic());
				}
			}
		}
	}

	/*
	 * Writes the database representation of the Reporter record If an entry
	 * exists, updates it
	 * 
	 * Each database access method needs to attempt to write the deployment
	 * records
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException {
		boolean dbChanged = false;
		// check is this object already in the database?
		Element el = dba.getRecordAsXML(this);
		if (el == null) {
			Logging.debug("Inserting " + toString());
			// insert directly in XML format
			dba.insertRecordAsXML(this, toElement(true));
			dbChanged = true;
			// need to update the group join table too
			DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
			dbr.setTableName("APP_GRP_APP_MEMBER");
			// A new reporter also needs its APP_GRP_APP_MEMBER row linking it to its parent group.
			dba.insertRecordAsXML(dbr, appGroupMemberElement(true));
		} else {
			Reporter dbRep = null;
			try {
				// The stored row is parsed into a Reporter so diffElement can compare column by
				// column. If parsing fails, the whole element is written instead.
				dbRep = new Reporter(el, int_order);
				el = diffElement(dbRep, true);
			} catch (IOException ex) {
				// use the full entry of this reporter
				el = toElement(true);
			}
			if (el != null) {
				Logging.debug("Updating " + toString());
				dba.updateRecordAsXML(this, el);
				dbChanged = true;
			} else
				dba.fireRecordIgnored(this);
		}
		// This step only inserts deployments that are missing from SE_GRP_APP_MEMBER; rows already
		// in the table but absent from the list are left as they are.
		if (dbChanged && deployments != null) {
			DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
			dbr.setTableName("SE_GRP_APP_MEMBER");
			dbr.setWildcard(true);
			// With the wildcard set, this fetches every deployment row for this reporter's index.
			dbr.setWhereClause("IDX_APP = " + idx_ind);
			List dbRecords = dba.getRecordsAsXML(dbr);
			// list of new deployment records
			List additions = new ArrayList(deployments);
			// check differences in the deployment lists records
			int inx;
			// remove all records that match
			for (inx = 0; inx < dbRecords.size(); inx++)
				additions.remove(new ReportDeployment((Element) dbRecords.get(inx)));
			// insert any left-over deployments
			// check for case where the group has been deleted
			ReportDeployment repDep = null;
			for (inx = 0; inx < additions.size(); inx++) {
				repDep = (ReportDeployment) additions.get(inx);
				try {
					Logging.debug("Inserting " + repDep.toString());
					// dbr still names SE_GRP_APP_MEMBER here, so it serves as the target of each
					// insert.
					dba.insertRecordAsXML(dbr, repDep.toElement(true));
				} catch (SQLException sex) {
					String code = sex.getMessage();
					// A failure whose message contains this code is logged as a deployment on a
					// missing group and skipped. Any other SQLException is rethrown, and the
					// remaining additions are not inserted.
					if (code.indexOf("ORA-02291") >= 0) {
						Logging.warning("Reporter " + toString() + " deployed on missing group " + repDep.getGroup());
					} else
						throw sex;
				}
			}
		}
		return dbChanged;
	}

	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
		// Writes three kinds of record in attribute form, one per line: the APP_DESC row, the
		// group member row, then each deployment.
		outXml.output(toElement(false), outFile);
		outFile.newLine();
		// database output is a list of two db records
		outXml.output(appGroupMemberElement(false), outFile);
		outFile.newLine();
		if (deployments != null) {
			for (int i = 0; i < deployments.size(); i++) {
				ReportDeployment dep = (ReportDeployment) deployments.get(i);
				outXml.output(dep.toElement(false), outFile);
				outFile.newLine();
			}
		}
	}

	// _______________Private Methods_______________________________
	private Element toElement(boolean xmlFormat) {
		Element el = new Element("APP_DESC");
		// In XML format IDX_IND is a child element; in flat format it is an attribute.
		if (xmlFormat) {
			addSubElement("IDX_IND", idx_ind, null, el);
		} else
			el.setAttribute("IDX_IND", idx_ind);
		addSubElement("STR_NAME", str_name, null, el);
		addSubElement("STR_URL", str_url, null, el);
		addSubElement("INT_APP_TYPE", int_app_type, null, el);
		// this call grabs the whole raw properties string
		addSubElement("RAW_PROPERTIES", reportRawProperties.toString(), null, el);
		// name the comment after myself if empty
		if (str_comment.length() == 0) {
			String str = (getProvisoPath() + "~" + str_name);
			addSubElement("STR_COMMENT", str, null, el);
		} else
			addSubElement("STR_COMMENT", str_comment, null, el);
		addSubElement("STR_TYPE", "Reporter", null, el);
		return el;
	}

	public boolean hasThresholds() {
		if (ssDef != null)
			return ssDef.hasThresholds();
		else
			return false;
	}

	// returns null if not different
	private Element diffElement(Reporter other, boolean xmlFormat) {
		Element el = new Element("APP_DESC");
		// A differing index is only logged, and this reporter's index is still used.
		if (!idx_ind.equals(other.idx_ind))
			Logging.error(toString() + " has different index value from " + other.toString());
		if (xmlFormat) {
			addSubElement("IDX_IND", idx_ind, null, el);
		} else
			el.setAttribute("IDX_IND", idx_ind);
		addSubElement("STR_NAME", str_name, other.str_name, el);
		addSubElement("STR_URL", str_url, other.str_url, el);
		addSubElement("STR_COMMENT", str_comment, other.str_comment, el);
		// RAW_PROPERTIES is added only when its content differs; INT_APP_TYPE is not compared.
		if (!reportRawProperties.equalsContent(other.reportRawProperties))
			addSubElement("RAW_PROPERTIES", reportRawProperties.toString(), null, el);
		// handle special logic for xml output where don't want empty blocks
		if (xmlFormat && (el.getContentSize() > 1))
			return el;
		else if (!xmlFormat && (el.getContentSize() > 0))
			return el;
		else
			return null;
	}

	// return Database format for that table
	private Element appGroupMemberElement(boolean xmlFormat) {
		Element el = new Element("APP_GRP_APP_MEMBER");
		if (!xmlFormat) {
			// The parent must be a ReportGroup, so this requires the reporter to be attached under
			// a group.
			el.setAttribute("IDX_GROUP", ((ReportGroup) parent).getIndexValue());
			el.setAttribute("IDX_APP", idx_ind);
		} else {
			Element subEl = new Element("IDX_GROUP");
			subEl.addContent(((ReportGroup) parent).getIndexValue());
			el.addContent(subEl);
			subEl = new Element("IDX_APP");
			el.addContent(subEl.addContent(idx_ind));
		}
		// INT_ORDER is always a child element, even in flat format.
		Element subEl = new Element("INT_ORDER");
		el.addContent(subEl.addContent(int_order));
		return el;
	}

	// implementation of database record
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	public String[] getIndexColumnNames() {
		return INDEX_COLUMN_NAMES;
	}

	public String getTableName() {
		return TABLE;
	}

	public String[] getUpdateColumnNames() {
		return UPDATE_COLUMN_NAMES;
	}

	public void setStr_url(String str_url) {
		this.str_url = str_url;
	}

	public void setStr_comment(String str_comment) {
		this.str_comment = str_comment;
	}

	public StylesheetDefinition getSsDef() {
		return ssDef;
	}

	public boolean isGST() {
		// Looks the stylesheet up again rather than using the cached ssDef field, which this local
		// variable hides.
		StylesheetDefinition ssDef = StylesheetList.getInstance().get(getStyleSheet());
		if (ssDef != null) {
			// Table indexes run from 1 through getMaxTables inclusive, and the first group-summary
			// table found returns true.
			for (int i = 1; i < ssDef.getMaxTables() + 1; i++) {
				if (ssDef.getTableElement(i).isGroupSummary())
					return true;
			}
		}
		return false;
	}

	public boolean hasSubElementRelations() {
		return reportRawProperties.hasSubElementRelations();
	}

	public Collection getSubElementRelationIDs() {
		return reportRawProperties.getSubElementRelationIDs();
	}
}
