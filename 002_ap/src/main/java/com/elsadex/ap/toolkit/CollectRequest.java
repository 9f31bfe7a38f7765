/*
 * Holds one collection request row of the TSK_DESC table. The row is filled either from an XML
 * element or column by column through setColumnString. toElement turns the fields into a TSK_DESC
 * element, and several of its columns always get fixed values. writeDatabaseRecord builds a
 * numeric where clause, stores it in whereClause, looks for matching rows through DatabaseAccess,
 * and inserts a new row only when none match. Equality, ordering and diffing all key on the
 * formula and target ids.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This is a representation of a line in TSK_DESC, described by:
 * <ul>
 * <li> IDX_IND
 * <li> IDX_FORMULA
 * <li> IDX_TARGET
 * <li> STR_STATUS
 * <li> INT_PERIOD
 * <li> INT_DATE_U
 * <li> STR_STORAGE
 * <li> STR_STATE	"on"
 * <li> STR_TARGET_TYPE	alias_group
 * <li> STR_STATUS	idle
 * <li> STR_ORIGIN	APinstall
 * <li> STR_USER	APdev
 * <li> BOOL_DO_RA	0
 * <li> BOOL_DO_GA	0
 * <li> STR_TSK_TYPE	collection
 * </ul>
 */
public class CollectRequest extends ContentObject {

	private String idx_formula;
	private String idx_target;
	private String str_status;
	private String str_state;
	private String str_storage;
	private String int_period;
	private String int_date_u;

	/**
	 * Lists the full row, IDX_IND included. getColumnNames returns it unless the inherited
	 * useWildcard flag asks for "*".
	 */
	static final String [] COLUMN_NAMES = {
			"IDX_IND", "STR_TARGET_TYPE", "STR_STATUS", "STR_STORAGE", "STR_STATE",
			"STR_ORIGIN", "STR_USER",
			"IDX_FORMULA", "IDX_TARGET",
			"INT_PERIOD", "INT_DATE_U", 
			"BOOL_DO_RA", "BOOL_DO_GA", 
			"STR_TSK_TYPE"
	};
	/**
	 * The order is relied on: writeDatabaseRecord uses positions 0, 1 and 2 for formula, target
	 * and period, and getIndexColumnValues fills its array in the same order.
	 */
	static final String [] INDEX_COLUMN_NAMES = {"IDX_FORMULA", "IDX_TARGET", "INT_PERIOD"};
	static final String TABLE = "TSK_DESC";
	static final String INDEX_NAME = "IDX_IND";
	
	/**
	 * Set by writeDatabaseRecord just before the record is passed to getRecordsAsXML, or from
	 * outside through setWhereClause.
	 */
	String whereClause;
	
	/** Create a new CollectRequest object from the given Element */
	public CollectRequest(Element el) {
		// JDOM's getChildTextTrim gives null for a missing child, so any of these fields can stay
		// null.
		idx_formula = el.getChildTextTrim("IDX_FORMULA");
		idx_target  = el.getChildTextTrim("IDX_TARGET");
		str_status  = el.getChildTextTrim("STR_STATUS");
		int_period  = el.getChildTextTrim("INT_PERIOD");
		int_date_u  = el.getChildTextTrim("INT_DATE_U");
		str_storage = el.getChildTextTrim("STR_STORAGE");
		// STR_STATE goes through setColumnString so that a missing or blank value becomes "on".
		setColumnString("STR_STATE", el.getChildTextTrim("STR_STATE"));
	}

	/** Creates an empty request whose columns are set via setColumnString */
	public CollectRequest() {
	}
	
	public String getGroupId() {
		return idx_target;
	}

	public String getFormulaId() {
		return idx_formula;
	}
	
	public String getStatus() {
		return str_status;
	}

	public String getPeriod() {
		return int_period;
	}

	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Formula ID = ");
		sb.append(idx_formula);
		sb.append(", Group ID = ");
		sb.append(idx_target);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {

		// A null period on both sides counts as equal, but formula and target are compared
		// directly.
		if (obj != null && obj.getClass()==this.getClass()) {
			CollectRequest cr = (CollectRequest) obj;
			if (!idx_formula.equals(cr.idx_formula)) {
				return false;
			} else if (!idx_target.equals(cr.idx_target)) {
				return false;
			} else if (int_period == null ? cr.int_period != null : !int_period.equals(cr.int_period)) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Change the indices used in this request according to the provided map.
	 * @param indexMap
	 */
	public void reIndex(IdMapList indexMap) {

		// Only ids found in the map change; each is replaced by its mapping's getStatic value. For
		// example, if the map holds key "12", an idx_formula of "12" takes that mapping's static
		// id. Formula and target are looked up in the same map.
		if (indexMap.containsKey(idx_formula)) {
			IdMapping idMap = (IdMapping) indexMap.get(idx_formula);
			idx_formula = idMap.getStatic();
		}
		if (indexMap.containsKey(idx_target)) {
			IdMapping idMap = (IdMapping) indexMap.get(idx_target);
			idx_target = idMap.getStatic();
		}
	}

	
	@Override
	public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
						
		// Written without IDX_IND
		Element el = toElement(null);
		// The flat form leaves out IDX_IND, so rows written here carry no index value.
		xmlOutput.output(el, bw);
		bw.newLine();
	}

	
	/**
	 * Builds a TSK_DESC element for this request.
	 * 
	 * @param idx_ind The IDX_IND value, or null to leave it out
	 * @return The TSK_DESC element
	 */
	public Element toElement(String idx_ind) {
		
		Element el = new Element(TABLE);
		
		if (idx_ind != null) {
			addSubElement(INDEX_NAME, idx_ind, null, el);
		}
		
		addSubElement("IDX_FORMULA", 	idx_formula, 	null, el);
		addSubElement("IDX_TARGET", 	idx_target, 	null, el);
		addSubElement("INT_PERIOD", 	int_period, 	null, el);
		addSubElement("INT_DATE_U", 	int_date_u, 	null, el);
		addSubElement("STR_STORAGE",	str_storage, 	null, el);
		addSubElement("STR_STATE",		str_state, 		null, el);

		// These columns are fixed for every request. In particular, STR_STATUS is always written
		// as "idle", whatever was read into str_status.
		addSubElement("STR_TARGET_TYPE",	"alias_group", null, el);
		addSubElement("STR_STATUS",		"idle", 		null, el);
		addSubElement("STR_ORIGIN",		"APinstall", 	null, el);
		addSubElement("STR_USER", 		"APdev", 		null, el);
		addSubElement("BOOL_DO_RA",		"0", 			null, el);
		addSubElement("BOOL_DO_GA",		"0", 			null, el);
		addSubElement("STR_TSK_TYPE", 	"collection", 	null, el);

		return el;
	}


	@Override
	public APTreeNode deepClone() {
		Logging.error("CollectRequest::deepClone: not implemented");
		return null;
	}


	@Override
	public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {

		// Dump the element to a String for lazy humans
		Element element = toElement(null);
		// Produces one tab-indented "name:text" line for each child of the flat element, under a
		// "TSK_DESC:" heading. The three tree arguments are not used.
		StringBuffer sb = new StringBuffer();
		sb.append(element.getName());
		sb.append(":\n");
		Iterator iter = element.getChildren().iterator();
		while (iter.hasNext()) {
			Element subElement = (Element) iter.next();
			sb.append("\t");
			sb.append(subElement.getName());
			sb.append(":");
			sb.append(subElement.getText());
			sb.append("\n");
		}
		return sb.toString();
	}



	@Override
	public String getProvisoPath() {
		Logging.error("CollectRequest::getProvisoPath: not implemented");
		return null;
	}


	@Override
	public boolean writeDatabaseRecord(DatabaseAccess dba) {

		boolean dbChanged = false;

		// Build the where clause from the numeric formula and group IDs
		long formulaId;
		long targetId;
		Long periodId;
		try {
			// A null id throws NullPointerException and a non-numeric id throws
			// NumberFormatException; both are caught below as RuntimeException. For example,
			// formula " 42 " and target "7" with no period give "IDX_FORMULA = 42 AND IDX_TARGET =
			// 7"; a period of "3600" adds " AND INT_PERIOD = 3600".
			formulaId = Long.parseLong(idx_formula.trim());
			targetId = Long.parseLong(idx_target.trim());
			periodId = (int_period == null) ? null : Long.valueOf(int_period.trim());
		} catch (RuntimeException ex) {
			Logging.warning("Request " + toString() + " has a non-numeric formula, group or period and could not be written");
			return dbChanged;
		}
		StringBuffer sb = new StringBuffer(INDEX_COLUMN_NAMES[0]);
		sb.append(" = ");
		sb.append(formulaId);
		sb.append(" AND ");
		sb.append(INDEX_COLUMN_NAMES[1]);
		sb.append(" = ");
		sb.append(targetId);
		if (periodId != null) {
			sb.append(" AND ");
			sb.append(INDEX_COLUMN_NAMES[2]);
			sb.append(" = ");
			sb.append(periodId);
		}
		whereClause = sb.toString();

		// Any match means the request is left as it is, since no update path exists here
		// (getUpdateColumnNames returns null).
		List matchingRequests = dba.getRecordsAsXML(this);
		if (matchingRequests.isEmpty()) {
			// We have a new collection request, so create it
			Logging.debug("Inserting request " + toString());
			try {
				// The new row's IDX_IND comes from dba.getNextMetricId(). dbChanged becomes true
				// only when the insert succeeds.
				dba.insertRecordAsXML(this, toElement(dba.getNextMetricId()));
				dbChanged = true;
			} catch (SQLException sex) {
				String msg = sex.getMessage();
				// A message naming the FK_TSDE_FRDE constraint is reported as a reference to a
				// missing formula. Any other SQL failure is logged with its message. In both cases
				// the method returns false.
				if (msg.indexOf("FK_TSDE_FRDE") > -1) {
					Logging.warning("Request refers to formula " + idx_formula + " which does not exist");	
				} else {
					Logging.warning("Exception raised on insert, " + msg);
				}
				Logging.warning("Request " + toString() + " could not be inserted");
			}
		} else {
			dba.fireRecordIgnored(this);
			Logging.debug(toString() + " already up to date");
		}

		return dbChanged;
	}


	@Override
	public String[] getColumnNames() {
 		String[] joker = {"*"};
		if (useWildcard) {
			return joker;
		}
		return COLUMN_NAMES;
	}

	
	@Override
	public String[] getIndexColumnNames() {
		return INDEX_COLUMN_NAMES;
	}


	@Override
	public String[] getIndexColumnValues() {
		String[] values = new String[3];
		values[0] = idx_formula;
		values[1] = idx_target;
		values[2] = int_period;
		return values;
	}


	@Override
	public String getIndexName() {
		return INDEX_NAME;
	}


	@Override
	public String getIndexValue() {
		return idx_ind;
	}


	@Override
	public String getWhereClause() {
		return whereClause;
	}


	@Override
	public String getRowTag() {
		return TABLE;
	}


	@Override
	public String getTableName() {
		return TABLE;
	}


	@Override
	public String[] getUpdateColumnNames() {
		return null;
	}


	@Override
	public void setWhereClause(String s) {
		whereClause = s;
	}


	@Override
	public int compareTo(Object obj) {

		// Orders by the sum of the formula and group IDs
		long myId = Long.parseLong(idx_formula) + Long.parseLong(idx_target);

		// The ordering key is formula plus target. For example, (10, 5) against (3, 2) gives 15 -
		// 5 = 10, a positive result. The difference is cast to int, and non-numeric ids throw
		// NumberFormatException.
		if (obj.getClass() == this.getClass()) {
			long hisId = Long.parseLong(((CollectRequest) obj).getFormulaId()) + 
						Long.parseLong(((CollectRequest) obj).getGroupId());
			return (int)(myId - hisId);
		}
		// No sensible default
		return -1;
	}

	
	// Keys are compared in diff()
	@Override
	public void diffKeys(APDiffable diffable, DiffModel model) {
	}

	
	/**
	 * Formula and target are reported as key values; period and status are reported as non-key
	 * values.
	 */
	public void diff(APDiffable apdiffable, DiffModel diffModel) {

		CollectRequest collectRequest = (CollectRequest) apdiffable;
		diffModel.diffKeyValue("IDX_FORMULA", this, getFormulaId(), collectRequest, collectRequest.getFormulaId());
		diffModel.diffKeyValue("IDX_TARGET", this, getGroupId(), collectRequest, collectRequest.getGroupId());
		diffModel.diffNonKeyValue("INT_PERIOD", this, getPeriod(), collectRequest, collectRequest.getPeriod());
		diffModel.diffNonKeyValue("STR_STATUS", this, getStatus(), collectRequest, collectRequest.getStatus());
	}

	
	@Override
	public boolean diffEquals(APDiffable other) {
		
		if (other == null) {
			return false;
		} else if (!this.getClass().equals(other.getClass())) {
			return false;
		} else {
			CollectRequest request = (CollectRequest) other;
			// Equivalence - note ignoring group names here
			return getFormulaId().equals(request.getFormulaId()) && getGroupId().equals(request.getGroupId());
		}
	}


	public void setColumnString(String column, String value) {

		// Only five column names are recognised. Anything else, STR_STATUS included, is logged at
		// info level and dropped, so str_status can only be set through the Element constructor.
		if (column.equals("IDX_FORMULA")) {
			idx_formula = value;
		} else if (column.equals("IDX_TARGET")) {
			idx_target = value;
		} else if (column.equals("STR_STORAGE")) {
			str_storage = value;
		} else if (column.equals("INT_PERIOD")) {
			int_period = value;
		} else if (column.equals("STR_STATE")) {
			// Default to 'on' when no state is given
			if (value != null && value.trim().length() > 0) {
				str_state = value;
			} else {
				Logging.debug("Setting STR_STATE to default value 'on'");
				str_state = "on";
			}
		} else {
			// Ignore everything else
			Logging.info("Dropping column map value: " + column + " = " + value);
		}		
	}
}
