/*
 * Represents one aggregation task row of the TSK_DESC table, read from the child texts of an XML
 * element and written back as an element that adds fixed task attributes and defaults.
 * writeDatabaseRecord builds a WHERE clause from the formula and target ids and stores it in
 * whereClause. It then passes this object to DatabaseAccess, which reads the clause back through
 * getWhereClause, and inserts a row only when no match comes back. reIndex can rewrite the formula
 * and target ids through an id map beforehand. Equality and hashing use formula, target and
 * period, while the diff methods treat formula and group ids as keys and period and status as
 * non-key values.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.debug.ElementPrinter;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class AggregateRequest extends ContentObject{

    /**
     * Column and child-element names; the trailing comments give the constant value toElement
     * writes for that column.
     */
    private static final String STR_TARGET_TYPE = "STR_TARGET_TYPE"; // alias_group
    private static final String STR_STATUS = "STR_STATUS"; // idle/active
    private static final String IDX_FORMULA = "IDX_FORMULA";
    private static final String IDX_TARGET = "IDX_TARGET";
    private static final String STR_STORAGE = "STR_STORAGE"; // always
    private static final String STR_STATE = "STR_STATE"; // on
    private static final String INT_PERIOD = "INT_PERIOD";
    private static final String INT_PCTILE_LEVEL = "INT_PCTILE_LEVEL";
    private static final String STR_USER = "STR_USER";

    private static final String STR_ORIGIN = "STR_ORIGIN";
    private static final String BOOL_DO_RA = "BOOL_DO_RA"; // 0
    private static final String BOOL_DO_GA = "BOOL_DO_GA"; // 0
    private static final String STR_TSK_TYPE = "STR_TSK_TYPE"; // aggregation

    private static final String INT_DATE_U = "INT_DATE_U";


    // Instance variables

    private String idx_formula;
    /**
     * Child texts are kept as strings; idx_target is the value getGroupId returns.
     */
    private String idx_target;
    private String str_status;
    private String int_period;
    private String int_date_u;
    private String int_pctile_level;
    private String str_user;

    // class vars

    static final String[] COLUMN_NAMES = {
        STR_TARGET_TYPE,
        STR_STATUS,
        IDX_FORMULA,
        IDX_TARGET,
        STR_STORAGE,
        STR_STATE,
        INT_PERIOD,
        INT_PCTILE_LEVEL,
        STR_TSK_TYPE,
        STR_USER,
    };


    /**
     * Formula, target and period identify a request; getIndexColumnValues returns values in this
     * same order, but writeDatabaseRecord matches on the first two only.
     */
    static final String[] INDEX_COLUMN_NAMES = {
        IDX_FORMULA,
        IDX_TARGET,
        INT_PERIOD
    };

    static final String TABLE = "TSK_DESC";
    static final String INDEX_NAME = "IDX_IND"; // HACK

    /**
     * Set by writeDatabaseRecord or setWhereClause and read through getWhereClause, so the lookup
     * in writeDatabaseRecord sees the clause built just before the call.
     */
    String whereClause;


    // ------------------------------------------------------------------ Constructors

    public AggregateRequest (Element el) {
        // JDOM's getChildTextTrim gives null for a missing child, so any absent field stays null.
        idx_formula = el.getChildTextTrim(IDX_FORMULA);
        idx_target = el.getChildTextTrim(IDX_TARGET);
        str_status = el.getChildTextTrim(STR_STATUS);
        int_period = el.getChildTextTrim(INT_PERIOD);
        int_date_u = el.getChildTextTrim(INT_DATE_U);
        str_user = el.getChildTextTrim(STR_USER);
        int_pctile_level = el.getChildTextTrim(INT_PCTILE_LEVEL);
    }

    public AggregateRequest() {}

    // ------------------------------------------------------------------ Interface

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

    // ------------------------------------------------------------------ Object overrides

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(idx_formula);
        sb.append(" (");
        sb.append(idx_target);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Requests match on class, formula, target and period; status, user, date and percentile level
     * are ignored. For example, formula 5, target 7, period 300 with status idle equals the same
     * ids with status active.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj.getClass() == this.getClass()) {
            AggregateRequest cr = (AggregateRequest) obj;

            if (!idx_formula.equals(cr.idx_formula)) return false;
            if (!idx_target.equals(cr.idx_target)) return false;
            if (!int_period.equals(cr.int_period)) return false;

            return true;

        }
        else {
            return false;
        }

    }

    /**
     * Sums the hashes of the same three fields equals compares, so equal requests hash alike.
     */
    public int hashCode() {
        return idx_formula.hashCode() + idx_target.hashCode() + int_period.hashCode();
    }

    /**
     * Ids not in the map keep their value, and found ids are replaced by the mapping's static id.
     * Call this before writeDatabaseRecord so the WHERE clause and the inserted row use the mapped
     * ids.
     */
    public void reIndex(IdMapList indexMap) {

        if (indexMap.containsKey(idx_formula)) {
            IdMapping idMap = (IdMapping) indexMap.get(idx_formula);
            idx_formula = idMap.getStatic();
        }

        if (indexMap.containsKey(idx_target)) {
            IdMapping idMap = (IdMapping) indexMap.get(idx_target);
            idx_target = idMap.getStatic();
        }
    }

    public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
        xmlOutput.output(this.toElement(null), bw);
        bw.newLine();
    }

    /**
     * A null idxValue omits the IDX_IND child; writeDatabaseRecord passes the next metric id so
     * inserted rows carry one. Per-request values come first, then constant task attributes, then
     * defaults.
     */
    public Element toElement(String idxValue) {

        Element el = new Element("TSK_DESC");

        if(idxValue != null)
            addSubElement("IDX_IND", idxValue, null, el);

        addSubElement(IDX_FORMULA, idx_formula, null, el);
        addSubElement(IDX_TARGET, idx_target, null, el);
        addSubElement(INT_PERIOD, int_period, null, el);
        addSubElement(INT_DATE_U, int_date_u, null, el);
        addSubElement(INT_PCTILE_LEVEL, int_pctile_level, null, el);
        addSubElement(STR_USER, str_user, null, el);

        // == common attribute values

        addSubElement(STR_TARGET_TYPE, "alias_group", null, el);
        addSubElement(STR_STATUS, "idle", null, el);
        addSubElement(STR_STORAGE, "always", null, el);
        addSubElement(STR_STATE, "on", null, el);
        addSubElement(STR_TSK_TYPE, "aggregation", null, el);

        // == fill in defaults

        addSubElement(BOOL_DO_RA, "0", null, el);
        addSubElement(BOOL_DO_GA, "0", null, el);
        addSubElement(STR_ORIGIN, "APInstall", null, el);

        return el;
    }

    public APTreeNode deepClone() {
        Logging.error("CollectRequest::deepClone: not implemented");
        return null;
    }

    /**
     * Lists each child of toElement(null) as a tab-indented "name:text" line under "TSK_DESC:";
     * the three trees are not read.
     */
    public String getDetails(ContentTree fTree,
                             ContentTree rTree,
                             ContentTree gTree) {

        Element element = this.toElement(null);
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

    public String getProvisoPath() {
        Logging.error("CollectRequest::getProvisoPath: not implemented");
        return null;
    }

    /**
     * Returns true only when a new row was inserted.
     */
    public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException {

        boolean dbChanged = false;

        // Checks if the DB already has a row with the same
        // idx_formula / idx_target; only inserts when there is none.

        StringBuffer sb = new StringBuffer(INDEX_COLUMN_NAMES[0]);
        sb.append(" = ");
        // numericLiteral reduces each id to a plain integer literal, giving for example
        // "IDX_FORMULA = 12 AND IDX_TARGET = 40". A non-numeric id throws SQLException before any
        // query runs.
        sb.append(numericLiteral(idx_formula));
        sb.append(" AND ");
        sb.append(INDEX_COLUMN_NAMES[1]);
        sb.append(" = ");
        sb.append(numericLiteral(idx_target));

        // Stored on the object because getRecordsAsXML receives this and reads the clause through
        // getWhereClause. Period is not in the clause, so an existing row with the same formula
        // and target but another period still prevents the insert.
        whereClause = sb.toString();

        List matchingRequests = dba.getRecordsAsXML(this);
        if (matchingRequests.isEmpty()) {
            Logging.debug(new StringBuffer().append("Inserting ").append(sb.toString()).toString());
            // The IDX_IND value is fetched from the database only when an insert actually happens.
            Element element = this.toElement(dba.getNextMetricId());
            Logging.debug(new StringBuffer().append("Element = ").append(ElementPrinter.elementToString(element)).toString());
            dba.insertRecordAsXML(this, element);
            dbChanged = true;
        }

        return dbChanged;
    }

    /**
     * Null becomes the SQL keyword null, and other text is parsed as a long and printed again. So
     * "007" becomes "7", while " 12" or "abc" throws SQLException.
     */
    private static String numericLiteral(String value) throws SQLException {
        if (value == null) {
            return "null";
        }
        try {
            return String.valueOf(Long.parseLong(value));
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid index value: " + value);
        }
    }

    // ------------------------------------------------------------------ DatabaseRecord

    public String[] getColumnNames() {
        // useWildcard selects "*" instead of the explicit column list; the list is cloned so
        // callers cannot change the static array.
        String[] joker = {"*"};
        if(useWildcard) {
            return joker;
        } else {
            return (String[]) COLUMN_NAMES.clone();
        }
    }
    public String[] getIndexColumnNames() {
        return (String[]) INDEX_COLUMN_NAMES.clone();
    }

    public String[] getIndexColumnValues() {

        // Values follow the INDEX_COLUMN_NAMES order: formula, target, period.
        String[] INDEX_COLUMN_VALUES = new String[3];
        INDEX_COLUMN_VALUES[0] = this.idx_formula;
        INDEX_COLUMN_VALUES[1] = this.idx_target;
        INDEX_COLUMN_VALUES[2] = this.int_period;
        return  INDEX_COLUMN_VALUES;

    }
    public String getIndexName() {
        return AggregateRequest.INDEX_NAME;
    }

    public String getIndexValue() {
        return this.idx_ind;
    }
    public String getWhereClause() {
        return whereClause;
    }
    public String getRowTag() {
        return "TSK_DESC";
    }
    public String getTableName() {
        return AggregateRequest.TABLE;
    }
    public String[] getUpdateColumnNames() {
        // Not currently allowed
        return null;
    }



    public void setWhereClause(String s) {
        this.whereClause = s;
    }

// APDiffable public methods
// =========================

    public void diff(APDiffable diffable, DiffModel diffModel) {

        // The cast requires diffable to be an AggregateRequest; any other type raises
        // ClassCastException.
        AggregateRequest aggregateRequest = (AggregateRequest) diffable;

        diffModel.diffNonKeyValue("Period", this, this.getPeriod(), aggregateRequest, aggregateRequest.getPeriod());
        diffModel.diffNonKeyValue("Status", this, this.getStatus(), aggregateRequest, aggregateRequest.getStatus());

    }


    public void diffKeys(APDiffable diffable, DiffModel diffModel) {

        AggregateRequest aggregateRequest = (AggregateRequest) diffable;

        diffModel.diffKeyValue("Formula ID", this, this.getFormulaId(), aggregateRequest, aggregateRequest.getFormulaId());
        diffModel.diffKeyValue("Group ID ",  this, this.getGroupId(),    aggregateRequest, aggregateRequest.getGroupId());

    }


    /**
     * Matches on formula and group id only, whereas equals also requires the same period.
     */
    public boolean diffEquals(APDiffable diffable) {

        AggregateRequest aggregateRequest = (AggregateRequest) diffable;
        return this.getFormulaId().equals(aggregateRequest.getFormulaId()) && this.getGroupId().equals(aggregateRequest.getGroupId());

    }

    public int compareTo(Object obj) {

        // Orders by the sum of the two numeric ids, so formula 3 with target 10 and formula 10
        // with target 3 compare as 0. The long difference is cast to int, and an object of another
        // class always gives -1.
        long myId = Long.parseLong(idx_formula) + Long.parseLong(idx_target);

        if (obj.getClass() == this.getClass()) {
            long hisId = Long.parseLong(((AggregateRequest) obj).getFormulaId()) + Long.parseLong(((AggregateRequest) obj).getGroupId());
            return (int) (myId - hisId);
        }

       return -1;
    }

}
