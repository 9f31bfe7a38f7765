package com.elsadex.ap.database;

import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.debug.ElementPrinter;
import com.elsadex.ap.util.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.sql.BLOB;
import oracle.xml.sql.OracleXMLSQLException;
import oracle.xml.sql.dml.OracleXMLSave;
import oracle.xml.sql.query.OracleXMLQuery;

import org.jdom.Element;
import org.jdom.IllegalAddException;
import org.jdom.IllegalDataException;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Document;

/**
*
* Manages access to and from DB.  Uses singleton pattern.
*/

public final class DatabaseAccess {
    public final static int DATABASE_NOACTION = 0x00;
    public final static int DATABASE_INSERT   = 0x01;
    public final static int DATABASE_UPDATE   = 0x02;
	
	public final static int NORMAL_FIELD_SIZE = 4000;

    /** Database connection for data access */
    public Connection dbCon;

    /** Meta Data knowledge about connected db. */
    private DatabaseMetaData dbMetaData;

    /** AP session instantiates only one of these */
    private static DatabaseAccess theInstance = null;

    /** Tool for generating DOM items for JDOM */
    private DOMBuilder domBuilder = new DOMBuilder();

    /** Several components will probably ask for the same Meta Data so keep a copy locally */
    private Map tableMetaData = new HashMap();

    /** Re-use of statements instead of re-parsing SQL */
    private Map selectStatements = new HashMap();

    /** Re-use of statements instead of re-parsing SQL */
    private Map insertStatements = new HashMap();

    /** Machine name of db */
    private final String dbName;

    /** Provides a mechanism for updating user */
    private APStatusListener statusListener;
    
    /** allow listeners to be called on record updates */
    private ArrayList listeners;
    
	/** indicates that a batch is started and that commit is no longer needed */
    private boolean batch;

    /**
     * Constructor to handle setup and creation
     * of the DB connection.
     */
    private DatabaseAccess(String dbName, String dbUser, String dbPassword) throws ClassNotFoundException, SQLException {
        this.dbName = dbName;
        // Load the JDBC Drivers
        Class.forName("oracle.jdbc.driver.OracleDriver");
        // dbName is appended after the '@' of a thin-driver URL, so it must be in a form that
        // driver accepts as the database address.
        String databaseURL = new String("jdbc:oracle:thin:@" + dbName);

        Logging.debug("Connecting to "+ databaseURL);
        dbCon = DriverManager.getConnection(databaseURL, dbUser, dbPassword);
        dbMetaData = dbCon.getMetaData();
        
        listeners = new ArrayList();
    }

    /**
     * Establishes db link.
     */
    public static void init(String dbName, String dbUser, String dbPassword) throws ClassNotFoundException, SQLException {
        // Each call opens a new connection and replaces the instance, so the statement and
        // metadata caches start empty.
        theInstance = new DatabaseAccess(dbName, dbUser, dbPassword);
    }

    public static DatabaseAccess getInstance() {
        // Every access before init throws, so init must run once at start-up.
        if (theInstance == null) {
            throw new IllegalStateException("Database not initialised");
        }
        return theInstance;
    }

    /**
     * Looks up the version of the given component held in the database.
     * @param application AP, etc.
     * @param component name of AP component (Main, Dependencies, XMLDefs, etc.) Case specific.
     * @param compId class name of the program
     * @return String version number.  null indicates version not known to DB.
     */
    public String getVersion(String application, String component, String compId) throws SQLException {
        return getRevision(application, component, compId, "V");
    }

    public String getBuild(String application, String component, String compId) throws SQLException {
        return getRevision(application, component, compId, "B");
    }

    /**
     * Returns "" when the query yields no row, and null when the database function reports
     * "Component not found".
     */
    private String getRevision(String application, String component, String compId, String field) throws SQLException {
        Statement stmt = null;
        String answer = "";

        StringBuffer sb = new StringBuffer("Select Pvm_Version.Component_Version_Info('");
        sb.append(application);
        sb.append("', '");
        sb.append(component);
        sb.append("', '");
        sb.append(compId);
        sb.append("', '");
        sb.append(field);
        sb.append("') from Dual");

        stmt = dbCon.createStatement();
        ResultSet rs = stmt.executeQuery(sb.toString());
        if (rs.next()) {
            answer = new String(rs.getString(1));
            if (answer.equals("Component not found")) {
                answer = null;
            }
        }
        stmt.close();


        return answer;
    }


    /** Write AP version and datafile name/revision to db */
    public String setRevision(String component, String revision, String dbHost, String buildNum) throws SQLException {
        Statement stmt = null;
        String answer = "";

        StringBuffer sb = new StringBuffer("Select Pvm_Version.Component_Version_Info('AP', '");
        sb.append(component);
        sb.append("') from Dual");

        /* Check here if component (file, really) is already there */
        try {
            stmt = dbCon.createStatement();
            ResultSet rs = stmt.executeQuery(sb.toString());
            if (rs.next()) {
                answer = rs.getString(1);
                if (answer.equals("Component not found")) {
                    answer = null;
                }
            }

        } catch (SQLException SQLe) {
            Logging.warning(SQLe.getMessage() + " on lookup");
        }

        sb.setLength(0);
        sb.append("Begin\nPvm_Version.Register_Current_Version('AP', '");
        sb.append(revision);
        sb.append("', '");
        sb.append(component);
        sb.append("', '");
        sb.append(buildNum);
        sb.append("', '");
        sb.append(dbHost);
        sb.append("');\nEnd;");

        Logging.debug(sb.toString());
        stmt.execute(sb.toString());
        stmt.close();

        return answer;
    }

    public void execStatement(String type, String code) {
        Statement stmt = null;

        Logging.debug(type + " on statement " + code);

        try {
            stmt = dbCon.createStatement();
            // Only the type "execute", in any case, runs the code. SQL errors are logged, not
            // thrown.
            if (type.equalsIgnoreCase("execute")) {
                stmt.execute(code);
            }
            else {
                Logging.warning("Unrecognised statement type: " + type);
            }

        } catch (SQLException SQLe) {
            Logging.warning(SQLe.getMessage() + " on statement exec");
        } finally {
            try {
    			stmt.close();
            } catch (SQLException SQLe) {}
    	}
    }


    /** Builds and caches a select PreparedStatement per table */
    protected PreparedStatement prepareSelectStatement(String table, Vector keys) throws SQLException {
        // The cache key is the table name alone. The key list shapes the SQL only on the first
        // call for a table, and later calls get that statement back whatever keys they pass.
        PreparedStatement stmt = (PreparedStatement) selectStatements.get(table);
        if (stmt == null) {
            StringBuffer query = new StringBuffer("SELECT * FROM ");
            query.append(table);
            query.append(" WHERE ");

            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    query.append(" AND ");
                }
                query.append(keys.get(i));
                query.append(" = ?");
            }

            stmt = dbCon.prepareStatement(query.toString());
            selectStatements.put(table, stmt);
        }
        for (int i = 0; i < keys.size(); i++) {
        }

        return stmt;
    }


    /** Builds and caches an insert PreparedStatement per table */
    protected PreparedStatement prepareInsertStatement(String table, Vector columns, Vector keyColumns) throws SQLException {
        // Key columns come first, then the other columns, so parameters 1..nKeys bind the keys.
        // For example, keys [ID] and columns [A, B] give INSERT INTO T (ID, A, B) VALUES (?, ?,
        // ?). The statement is cached by table name, as in prepareSelectStatement.
        int nKeys = keyColumns.size();
        PreparedStatement stmt = (PreparedStatement) insertStatements.get(table);
        if (stmt == null) {
            boolean notFirstField = false;
            StringBuffer query = new StringBuffer("INSERT INTO ");
            query.append(table);
            query.append(" (");

            StringBuffer dataTemplate = new StringBuffer(128);

            for (int k = 0; k < nKeys; k++) {
                if (notFirstField) {
                    query.append(", ");
                    dataTemplate.append(", ");
                }
                else {
                    notFirstField = true;
                }
                query.append(keyColumns.get(k));
                dataTemplate.append("?");
            }

            for (int k = 0; k < columns.size(); k++) {
                if (notFirstField) {
                    query.append(", ");
                    dataTemplate.append(", ");
                }
                else {
                    notFirstField = true;
                }
                query.append(columns.get(k));
                dataTemplate.append("?");
            }

            query.append(") VALUES (");
            query.append(dataTemplate.toString());
            query.append(")");

            Logging.debug("Statement built: " + query.toString());

            stmt = dbCon.prepareStatement(query.toString());

            insertStatements.put(table, stmt);
        }
        Logging.debug("statement for " + table + " set to " + stmt.toString());

        return stmt;
    }

    /** Use meta data from result set to get column names */
    protected Vector getColumnNames(ResultSetMetaData rsmd) throws SQLException {
        int nCols = rsmd.getColumnCount();
        Vector names = new Vector(nCols);

        // JDBC columns are numbered from 1, the vector from 0.
        for (int i = 0; i < nCols; i++) {
            names.add(rsmd.getColumnName(i + 1));
        }

        return names;
    }

    public String getNextMetricId() {
        Statement stmt = null;
        ResultSet rSet;
        String query = "Select sequence() from dual";
        String answer = null;

        try {
            stmt = dbCon.createStatement();
            rSet = stmt.executeQuery(query);

            // Returns null when the query fails or yields no row.
            if (rSet.next()) {
                answer = new String(rSet.getString(1));
            }
        } catch (SQLException SQLe) {
            Logging.error("DatabaseAccess::getNextMetricId: " + SQLe.getMessage());
        } finally {
            try {
    			stmt.close();
            } catch (SQLException SQLe) {}
    	}
        Logging.debug("DatabaseAccess::getNextMetricId: returning ID " + answer);
        return answer;
    }

    protected String getNextResourceId() {
        Statement stmt = null;
        ResultSet rSet = null;
        String query = "Select SEQUENCE_RU.Nextval As seq From dual";
        String answer = null;

        try {
            stmt = dbCon.createStatement();
            rSet = stmt.executeQuery(query);

            // Returns null when the query fails or yields no row.
            if (rSet.next()) {
                answer = new String(rSet.getString(1));
            }
        } catch (SQLException SQLe) {
            Logging.error("DatabaseAccess::getNextResourceId: " + SQLe.getMessage());

        } finally {
            try {
    			stmt.close();
            } catch (SQLException SQLe) {}
        }
        Logging.debug("DatabaseAccess::getNextResourceId: returning ID " + answer);
        return answer;
    }

    /** Sets auto-commit on the connection */
    public void setAutoCommit(boolean b) {
        try {
	        dbCon.setAutoCommit(b);
	    } catch (SQLException ex) {
	    	Logging.warning("Can't set autocommit: " + ex.getMessage());
	    }
    }

	public void startTransaction() {
	    // Until endTransAction or rollback, commit() does nothing; the blob writes in updateBlob
	    // still commit.
	    batch = true;
	}

	/**
	 * Clears the batch flag first so the commit below is not skipped.
	 */
	public void endTransAction() {
	    batch = false;
	    commit();
	}

    /**
     * Does nothing while a batch is open; with auto-commit on it adds nothing.
     */
    public void commit() {
		if (!batch) {
		    try {
		        dbCon.commit();
		    } catch (SQLException ex) {
		    	Logging.warning("Can't commit: " + ex.getMessage());
		    }
		}
    }

    /**
     * Rolls back the connection and ends any batch.
     */
    public void rollback() {
    	// The batch flag is cleared only if the rollback succeeds.
    	try {
	        dbCon.rollback();
	        batch = false;
			//TODO we may want to set up an alert here.
		}  catch (SQLException ex) {
	    	Logging.warning("Can't rollback: " + ex.getMessage());
	    }
	}


    /**
     * Exports given blob in db.
     * @param dbRec Internal record about a given alignment.
     * @param colName name of column in database.
     * @param blobData bytes to write to the blob column.
     */
    public void updateBlob(DatabaseRecord dbRec, String colName, byte[] blobData) {
        ResultSet rs = null;

        StringBuffer query = new StringBuffer("SELECT ");
        query.append(colName);
        query.append(" FROM ");
        query.append(dbRec.getTableName());
        query.append(" WHERE ");
        query.append(dbRec.getWhereClause());
        query.append(" FOR UPDATE");

        try {
            Statement stmt = dbCon.createStatement();
            rs = stmt.executeQuery(query.toString());
            /* If we haven't got anything back */
            if (!rs.next()) {
                Logging.error("Bummer: result set is empty.");
            }
            Blob aBlob = rs.getBlob(1);

            rs.close();
            // A null or non-empty locator is replaced by a fresh EMPTY_BLOB() and selected again.
            // The stream below writes from the start of the locator, so bytes of a longer old
            // value would otherwise remain after the new data.
            if ((aBlob == null) || (aBlob.length() > 0)) {
                /* Null or non-empty blob: reset the column to EMPTY_BLOB() and select the locator again */
                stmt.close();

                /* Set empty_blob() */
                StringBuffer query2 = new StringBuffer("UPDATE ");
                query2.append(dbRec.getTableName());
                query2.append(" SET ");
                query2.append(colName);
                query2.append(" = EMPTY_BLOB() WHERE ");
                query2.append(dbRec.getWhereClause());

                try {
                    stmt = dbCon.createStatement();
                    stmt.executeUpdate(query2.toString());
                    stmt.close();
                    // This commit ends the transaction, which releases the FOR UPDATE lock taken
                    // by the first select, so the row is selected FOR UPDATE again below. It runs
                    // even while a batch is open.
                    dbCon.commit();
                } catch (SQLException SQLe) {
                    Logging.error("Set blob empty failed " + SQLe.getMessage()
                                   + " in " + query2.toString());
                }

                stmt = dbCon.createStatement();
                rs = stmt.executeQuery(query.toString());
                /* If we haven't got anything back */
                if (!rs.next()) {
                    Logging.error("Bummer: result set is empty.");
                }
                aBlob = rs.getBlob(1);

                rs.close();

            }

            /** Write data to the column as a stream */
            OutputStream ostr = ((BLOB) aBlob).getBinaryOutputStream();

            ostr.write(blobData);

            ostr.flush();
            ostr.close();
            stmt.close();

        } catch (SQLException ex) {
            Logging.error(ex);
        } catch (IOException ex) {
            Logging.error(ex);
        }

        try {
            /* Meant to save results */
            dbCon.commit();
        } catch (SQLException ex) {
	    	Logging.warning("Problem getting committed: " + ex.getMessage());
	    }

	}

	public Blob getBlob(DatabaseRecord dbRec, String colName) throws SQLException {
        ResultSet rs = null;

        StringBuffer query = new StringBuffer("SELECT ");
        query.append(colName);
        query.append(" FROM ");
        query.append(dbRec.getTableName());

        query.append(" WHERE ");
        query.append(dbRec.getIndexName());
        query.append(" = ");
        // The index value is appended as given, so a string key must already be quoted. A missing
        // row is only logged, and the null check below only logs, so null can be returned.
        query.append(dbRec.getIndexValue());

        Statement stmt = null;
        stmt = dbCon.createStatement();
        rs = stmt.executeQuery(query.toString());
        /* If we haven't got anything back */
        if (!rs.next()) {
            Logging.error("Bummer: result set is empty.");
        }

        Blob aBlob = (Blob) rs.getBlob(1);
        rs.close();
		stmt.close();

		if (aBlob == null) {
			Logging.error("the Blob is NULL???");
		}

		return aBlob;
	}

    /**
     * Returns row as XML element.
     */
    public Element getRecordAsXML(DatabaseRecord dbRec) {
        String[] fieldList = dbRec.getColumnNames();

        StringBuffer sb = new StringBuffer("SELECT ");

        for (int i = 0; i < fieldList.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fieldList[i]);
        }

        sb.append(" FROM ");
        sb.append(dbRec.getTableName());

        sb.append(" WHERE ");

        /** A set of index columns, when given, is matched column by column. */
        String[] indexNames = dbRec.getIndexColumnNames();
        // Index columns, when present, take precedence over the single index. Values are matched
        // to names by position and appended unquoted, so string keys must arrive already quoted.
        if (indexNames != null) {
            String[] indexValues = dbRec.getIndexColumnValues();

            for (int i = 0; i < indexNames.length; i++) {
                if (i > 0) {
                    sb.append(" AND ");
                }
                sb.append(indexNames[i]);
                sb.append(" = ");
                sb.append(indexValues[i]);
            }
        }
        else {
            sb.append(dbRec.getIndexName());
            sb.append(" = ");
            sb.append(dbRec.getIndexValue());
        }

        updateStatus("Performing Query: Table " + dbRec.getTableName() + " Key:" + dbRec.getIndexValue());
        Logging.debug("Query: " + sb.toString());

        OracleXMLQuery query = new OracleXMLQuery(dbCon, sb.toString());
        query.setRowTag(dbRec.getRowTag());
        // With no row-id attribute name, the row elements carry no row-number attribute.
        query.setRowIdAttrName(null);

        /* I don't bother with DTD or Schema yet */
        Document w3cDoc = (Document) query.getXMLDOM();
        query.close();

        org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
        Element rowElement = jdomDoc.getRootElement().getChild(dbRec.getRowTag());

        if (rowElement != null) {
            // Detached so the caller can add the row to another document. The result is null when
            // no row matched; only the first matching row is returned.
            rowElement.detach();
        }

        return rowElement;
    }

    /**
     * Show updated status.
     */
    private void updateStatus(String msg) {
        if (statusListener != null) {
            statusListener.setStatusText(msg);
        }
    }

    /**
     * Formulates appropriate query and converts query resultset to list of Elements suitable for XmlSave.
     * Provision is made (by passing a null index value)
     * to re-use code for creating insert records which do not belong to relations
     */
    public java.util.List getRecordsAsXML(DatabaseRecord dbRec) {
        /* The SQL is generated from the column names */
        String[] fieldList = dbRec.getColumnNames();

        StringBuffer sb = new StringBuffer("SELECT ");

        for (int i = 0; i < fieldList.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fieldList[i]);
        }

        sb.append(" FROM ");
        sb.append(dbRec.getTableName());
        boolean whereStarted = false;

        /* Some tables (e.g. modification details) won't have an index name */
        if (dbRec.getIndexValue() != null) {
            sb.append(" WHERE ");

            sb.append(dbRec.getIndexName());
            sb.append(" = ");
            sb.append(dbRec.getIndexValue());
            whereStarted = true;
        }
        if (dbRec.getWhereClause() != null) {
            if (whereStarted) {
                sb.append(" AND ");
            }
            else {
                sb.append(" WHERE ");
            }

            sb.append(dbRec.getWhereClause());

        }

        Logging.debug("Query: " + sb.toString());

        OracleXMLQuery query = new OracleXMLQuery(dbCon, sb.toString());
        query.setRowTag(dbRec.getRowTag());
        query.setRowIdAttrName(null);

        /* I don't bother with DTD or Schema yet */
        Document w3cDoc = (Document) query.getXMLDOM();
        query.close();
        java.util.List result;

        try {
	        org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
	        // The returned children are still attached to the built document, so a caller must
	        // detach or clone them before adding them to another document.
	        result = jdomDoc.getRootElement().getChildren();
		} catch (IllegalDataException ex) {
	    	Logging.warning(ex.getMessage());  //e.g. expected 'o' (\x6f); was 'w' (\x77).;.windows.;
	        // Data JDOM rejects gives an empty list, the same as finding no rows.
	        result = new java.util.ArrayList();
		}

        Logging.debug(result.size() + " rows returned");
        return result;
    }

    /**
     * Puts an entire table into a list of Elements suitable for XmlSave.
     */
    public java.util.List getTableAsXML(DatabaseRecord dbRec) {

        /* The SQL is generated from the column names */
        String[] fieldList = dbRec.getColumnNames();

        StringBuffer sb = new StringBuffer("SELECT ");

        for (int i = 0; i < fieldList.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fieldList[i]);
        }

        sb.append(" FROM ");
        sb.append(dbRec.getTableName());

        OracleXMLQuery query = new OracleXMLQuery(dbCon, sb.toString());
        query.setRowTag(dbRec.getRowTag());
        query.setRowIdAttrName(null);

        /* I don't bother with DTD or Schema yet */
        Document w3cDoc = (org.w3c.dom.Document) query.getXMLDOM();
        query.close();

        org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
        java.util.List records = jdomDoc.getRootElement().getChildren();

        return records;
    }


    /**
     * Deletes the rows described by the given element through Oracle XSU.
     */
    public void deleteRecordAsXml(DatabaseRecord dbRec, Element el) throws SQLException {
        org.w3c.dom.Document w3cDoc = null;

        // convert the element to a Document
        try {
            org.jdom.Document jdomDoc = new org.jdom.Document(el);
            DOMOutputter out = new DOMOutputter();
            w3cDoc = out.output(jdomDoc);
        } catch (IllegalAddException iaex) {
            String msg="Element "+el.getName()+" is attached to parent "+el.getParentElement().getName();
            Logging.error(msg);
        } catch (JDOMException jdomex) {
            Logging.error("Cannot create W3C DOM document ", jdomex);
        }

        /* Delete through Oracle XSU */
        OracleXMLSave oxs = new OracleXMLSave(dbCon, dbRec.getTableName());
        oxs.setRowTag(dbRec.getRowTag());

        try {
            oxs.deleteXML(w3cDoc);
        } catch (OracleXMLSQLException oex) {
            throw new SQLException(parseXmlSqlMessage(oex.getMessage()));
        }

        oxs.close();
    }

    public void insertRecordAsXML(DatabaseRecord dbRec, Element el) throws SQLException {
        org.w3c.dom.Document w3cDoc = null;
        List specialColumns = null;
        String tableName = dbRec.getTableName();

        /** Check to see if any unusual (long or blob) columns are being used.  These are
         * blanked for the XSU insert and written separately afterwards.
         */
        if (hasSpecialColumns(tableName)) {
            // Must come before the DOM conversion below, which takes the element text as it stands
            // at that moment.
            specialColumns = extractSpecialColumns(tableName, el);
        }

        // convert the element to a Document
        try {
            // The element must have no parent. A new Document throws IllegalAddException for an
            // attached element, and the element stays attached to this document afterwards.
            org.jdom.Document jdomDoc = new org.jdom.Document(el);
            DOMOutputter out = new DOMOutputter();
            w3cDoc = out.output(jdomDoc);
        } catch (IllegalAddException iaex) {
            String msg="Element "+el.getName()+" is attached to parent "+el.getParentElement().getName();
            Logging.error(msg, iaex);
        } catch (JDOMException jdomex) {
            Logging.error("Cannot create W3C DOM document " + jdomex);
        }


        /* Insert through Oracle XSU */
        OracleXMLSave oxs = new OracleXMLSave(dbCon, tableName);
        oxs.setRowTag(dbRec.getRowTag());

        try {
            oxs.insertXML(w3cDoc);
        } catch (OracleXMLSQLException oex) {
	    	Logging.debug(ElementPrinter.elementToString(el));
            Logging.error(parseXmlSqlMessage(oex.getMessage()), oex);

            throw new SQLException(parseXmlSqlMessage(oex.getMessage()));

        }

        oxs.close();

        if (specialColumns != null) {
            // Runs after the XSU insert because it issues an UPDATE, which needs the row to exist
            // already.
            updateSpecialColumns(dbRec, tableName, specialColumns);
        }

        // Listeners hear of the insert only after XSU and the special-column writes have
        // succeeded; any SQLException skips them.
        recordInserted(dbRec);
    }

    public void updateRecordAsXML(DatabaseRecord dbRec, Element el) throws SQLException {
        org.w3c.dom.Document w3cDoc = null;
        List specialColumns = null;
        String tableName = dbRec.getTableName();

        /** Check to see if any unusual (long or blob) columns are being used.  These are
         * blanked for the XSU update and written separately afterwards.
         */
        if (hasSpecialColumns(tableName)) {
            specialColumns = extractSpecialColumns(tableName, el);
        }

        // convert the element to a Document
        try {
            org.jdom.Document jdomDoc = new org.jdom.Document(el);
            DOMOutputter out = new DOMOutputter();
            w3cDoc = out.output(jdomDoc);
        } catch (IllegalAddException iaex) {
            String msg="Element "+el.getName()+" is attached to parent "+el.getParentElement().getName();
            Logging.error(msg);
        } catch (JDOMException jdomex) {
            Logging.error("Cannot create W3C DOM document ", jdomex);
        }

        OracleXMLSave oxs = new OracleXMLSave(dbCon, tableName);

        /* If a set of columns is used for a key */
        String[] indexNames = dbRec.getIndexColumnNames();

        // With no set of key columns, the single index column becomes the key for the XSU update.
        if (indexNames == null) {
            indexNames = new String[1];
            indexNames[0] = dbRec.getIndexName();
        }

        oxs.setKeyColumnList(indexNames);

        /* To force subset (e.g. comments)  */
        if (dbRec.getUpdateColumnNames() != null) {
            oxs.setUpdateColumnList(dbRec.getUpdateColumnNames());
        }

        oxs.setRowTag(dbRec.getRowTag());

        try {
            oxs.updateXML(w3cDoc);
        } catch (OracleXMLSQLException oex) {
            throw new SQLException(parseXmlSqlMessage(oex.getMessage()));
        }

        oxs.close();

        if (specialColumns != null) {
            updateSpecialColumns(dbRec, tableName, specialColumns);
        }

		recordUpdated(dbRec);
    }

    /**
     * First time for a given table get some MetaData from the database about the table
     */
    private boolean hasSpecialColumns(String table) throws SQLException {
        boolean answer;

        TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);
        if (tableInfo == null) {
            tableInfo = new TableMetaData(table, dbMetaData.getColumns(null, null, table, "%"));
            tableMetaData.put(table, tableInfo);
        }

        answer = tableInfo.hasSpecialColumn();
        return answer;
    }

    /**
     * Any longs (if table contains them) or blobs (if table contains them) can't be inserted or updated through Oracle XSU
     * Note I make no attempt to check if the relevant column has a non-null value
     */
    private List extractSpecialColumns(String table, Element el) {
        List specialColumns = new ArrayList();
        TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);

        // Special columns are replaced in the caller's element before it is converted for XSU, so
        // XSU only sees the placeholders. The clones keep the real text for updateSpecialColumns.
        Iterator it = el.getChildren().iterator();
        while (it.hasNext()) {
            Element subEl = (Element) it.next();
            String colName = subEl.getName();
            if (tableInfo.isSpecialColumn(colName)) {
                specialColumns.add(subEl.clone()); // elements already in a document can't be added to other documents
                if (Types.BLOB == tableInfo.getColumnType(colName)) {
                    subEl.setText("EMPTY_BLOB()");
                }
                else {
                    subEl.setText(" "); // XSU won't insert zero length strings
                }
            }
        }

        return specialColumns;
    }

    /** XSU won't handle long columns, so they are written here after the XSU call */
    private void updateSpecialColumns(DatabaseRecord dbRec, String table, List specialColumns) throws SQLException {
        TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);

        Iterator it = specialColumns.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();

            String colName = el.getName();
            // This next line will throw an exception if mismatch between supplied table name in arguments and table elements belong to
            if (-1 == tableInfo.getColumnType(colName)) {
                Logging.debug("Updating " + colName + " index " + dbRec.getIndexValue());
                updateLongColumn(dbRec, table, el);
            }
            else {
                Logging.error("Write code for " + table);
            }
        }
    }

    /** Writes the element text into a long column through an ASCII stream */
    private void updateLongColumn(DatabaseRecord dbRec, String table, Element el) throws SQLException {
        StringBuffer query = new StringBuffer("UPDATE ");
        query.append(table);
        query.append(" SET ");
        query.append(el.getName());
        query.append(" = (?) WHERE ");
        query.append(dbRec.getIndexName());
        query.append(" = ");
        query.append(dbRec.getIndexValue());


        String longData = el.getText();

        Logging.debug("Long field length is " + longData.length());

        // Prepared per call, not cached like the select and insert statements.
        PreparedStatement pstmt = dbCon.prepareStatement(query.toString());

        byte[] ba = longData.getBytes();
        InputStream is = new ByteArrayInputStream(ba);
        pstmt.setAsciiStream(1, is, longData.length());

        int result = pstmt.executeUpdate();
        // Exactly one row is expected to match the index; any other count is only logged.
        if (result != 1) {
            Logging.warning("Unexpected result value " + result);
        }
        else {
            Logging.debug("Succeeded");
        }
        pstmt.close();
    }

    /** Messy utility routine to get a more user friendly message */
    private String parseXmlSqlMessage(String oracleMsg) {
        String[] sqlMsg = oracleMsg.split("'");
        // Takes the text between the first and second single quote of the XSU message and drops
        // its last character. For example, "...'Row insert failed!'..." gives "Row insert failed".
        // A message with no quote, or with nothing between the quotes, throws an unchecked
        // exception here instead of the SQLException the callers mean to raise.
        return sqlMsg[1].substring(0, sqlMsg[1].length() - 1); // don't need the excl. mark
    }

    public String getDbName() {
        return dbName;
    }

    public void setStatusListener(APStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void addDBListener(DBAccessListener listener) {
		listeners.add(listener);
	}

    /**
     * Listeners are called in the order added, on the caller's thread. An exception from one stops
     * the rest and reaches the caller of the insert or update.
     */
    private void recordUpdated(DatabaseRecord dbRec) {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
		    DBAccessListener listener = (DBAccessListener) iter.next();
		    listener.recordUpdated(dbRec);
		}
	}
	private void recordInserted(DatabaseRecord dbRec) {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
		    DBAccessListener listener = (DBAccessListener) iter.next();
		    listener.recordInserted(dbRec);
		}
	}

	/**
	 * Tells listeners that a record was ignored.
	 */
	public void fireRecordIgnored(DatabaseRecord dbRec) {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
		    DBAccessListener listener = (DBAccessListener) iter.next();
		    listener.recordIgnored(dbRec);
		}
	}

    public Statement createStatement() throws SQLException {
    	return dbCon.createStatement();
    }

  public String getProvisoVersion() {
    try {
      // Goes through the singleton rather than this instance. Any failure, or no row, gives "".
      Statement statement = DatabaseAccess.getInstance().createStatement();
      ResultSet result = statement.executeQuery(
          "Select Pvm_Version.Component_Version_Info('DB','Database') From Dual");
      if (!result.next()) {
        return "";
      }
      String version = result.getString(1);

      return version;

    }
    catch (Exception e) {
      Logging.warning("Could not determing Proviso Version");
      return "";

    }
  }


}
