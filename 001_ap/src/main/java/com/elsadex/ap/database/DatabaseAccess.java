package com.elsadex.ap.database;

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
 * This is a singleton, which maintains the state of the database
 * connection.
 * 
 * We use Oracle's XML extensions to the JDBC API to query and add
 * records.<BR>
 * 
 * @see DatabaseRecord
 */
public final class DatabaseAccess {

	public static final int DATABASE_NOACTION = 0;
	public static final int DATABASE_INSERT   = 1;
	public static final int DATABASE_UPDATE   = 2;
    
	public static final int NORMAL_FIELD_SIZE = 4000;
	
    /**
     * Name of the method currently running. Each method saves the previous name and restores it at
     * the end, so after a nested call the caller's name is shown again.
     */
    public String activeMethod;
	
    private Connection dbCon;
    private DatabaseMetaData dbMetaData;
    
    private static DatabaseAccess theInstance;

    private DOMBuilder domBuilder = new DOMBuilder();

    private Map tableMetaData = new HashMap();

    private Map selectStatements = new HashMap();
    private Map insertStatements = new HashMap();

    private final String dbName;

    /**
     * Constructor
     * 
     * @param dbName  Name of database to connect to.
     * @param dbUser  User name to use.
     * @param dbPassword  password for user.
     * 
     * @throws ClassNotFoundException  if JDBC driver can't be loaded.
     * @throws SQLException  if DB connection can't be made,
     */   	
    private DatabaseAccess(String dbName, String dbUser, String dbPassword)
    	throws ClassNotFoundException, SQLException
    {
        this.dbName = dbName;

        activeMethod = "DatabaseAccess";

        // Loads the driver class so it registers with DriverManager before the connection is
        // requested.
        Class.forName("oracle.jdbc.driver.OracleDriver");

		String databaseURL = new String( "jdbc:oracle:thin:@" + dbName );

		Logging.debug("Connecting to "+databaseURL);

		dbCon = DriverManager.getConnection(databaseURL, dbUser, dbPassword);

        dbMetaData = dbCon.getMetaData();
		
        activeMethod = null;
	}
	
    /**
     * Initialise singleton.
	 * 
     * @param dbName  Name of database to connect to.
     * @param dbUser  User name to use.
     * @param dbPassword  password for user.
     * 
     * @throws ClassNotFoundException  if JDBC driver can't be loaded.
     * @throws SQLException  if DB connection can't be made,
     */
	public static void init(String dbName, String dbUser, String dbPassword)
		throws ClassNotFoundException, SQLException
	{
		// Calling this again builds a new connection and replaces the instance; code still holding
		// the old instance keeps using its connection.
		theInstance =  new DatabaseAccess(dbName, dbUser, dbPassword);
	}
	
	/**
	 * Get the one and only instance.
	 * 
	 * @return  the DatabaseAccess singleton.
	 * 
	 * @exception  IllegalStateException  If database is not initialised.
	 */
	public static DatabaseAccess getInstance() {

		// Throws until init has succeeded.
		if (null == theInstance) {
			throw new IllegalStateException("Database not initialised");
		}
		
		return theInstance;
	}
    
	/** Get the current version of a named component.
	 * 
	 * @param component  component name.
	 * 
	 * @return  component version, or null if not found.
	 * 
	 * @throws SQLException 
	 */
	public String getVersion(String application, String component, String compId)
						throws SQLException
	{
		return getRevision(application, component, compId, "V");
	}
	
	/**
	 * Get the current build of a component.
	 * 
	 * @param component  component name.
	 * 
	 * @return build, or null if not found.
	 * 
	 * @throws SQLException
	 */
	public String getBuild(String application, String component, String compId)
						throws SQLException
	{
		return getRevision(application, component, compId, "B");
	}

	/**
	 * Get revision details (private method)
	 * 
	 * @param component  name of component.
	 * @param field  part of revision (V) = version or (B) = build
	 * 
	 * @return  revision details or null if not found.
	 * 
	 * @throws SQLException
	 */
	private String getRevision(String application, String component, String compId, String field)
						throws SQLException
	{
	    PreparedStatement stmt = null;
		ResultSet rs;
		// Three outcomes: "" when the query gives no row, null when the function reports the
		// component missing, and otherwise its text.
		String answer = "";
	
		stmt = dbCon.prepareStatement("Select Pvm_Version.Component_Version_Info(?, ?, ?, ?) from Dual");
		stmt.setString(1, application);
		stmt.setString(2, component);
		stmt.setString(3, compId);
		stmt.setString(4, field);
		rs = stmt.executeQuery();

		if (rs.next()) {
			answer = new String(rs.getString(1));
			
			/* Very simple test if entry in table or not. */
			if (answer.equals("Component not found")) {
				answer = null;
			}
		}

		return answer;
	}    

	/**
	 * Set revision.
	 * 
	 * Returns previous version, if any.
	 * 
	 * @param component  component name.
	 * @param revision  new version.
	 * @param dbHost  component id.
	 * 
	 * @return old version.
	 * 
	 * @throws SQLException  on error.
	 * 
	 */
	public String setRevision(String component, String revision, String dbHost, String buildNum)
		throws SQLException
	{
		PreparedStatement stmt = null;
		String answer = "";
		String savedMethod = activeMethod;
		
		activeMethod = "setRevision";

		/* See if there is a current version */
		try {
			// A failed lookup is only logged; the new version is still registered. The previous
			// value comes back as "" if no row came back and null if the component is unknown.
			stmt = dbCon.prepareStatement("Select Pvm_Version.Component_Version_Info('AP', ?) from Dual");
			stmt.setString(1, component);
			ResultSet rs = stmt.executeQuery();
	
			if (rs.next()) {
				answer = new String(rs.getString(1));
				
				/* Very simple test if entry in table or not. */
				if (answer.equals("Component not found")) {
					answer = null;
				}
			}
		} catch (SQLException SQLe) {
			Logging.warning(SQLe.getMessage()+" on lookup");
		}

		/* Now set the version */
		stmt = dbCon.prepareStatement("Begin\nPvm_Version.Register_Current_Version('AP', ?, ?, ?, ?);\nEnd;");
		stmt.setString(1, revision);
		stmt.setString(2, component);
		stmt.setString(3, buildNum);
		stmt.setString(4, dbHost);
		
		stmt.execute();
		
		activeMethod = savedMethod;
		return answer;
	}

	/**
	 * Execute an SQL statement.
	 * 
	 * @param type  type of statement. (currently supported only 'execute')
	 * @param code  the SQL code.
	 */
	public void execStatement(String type, String code) {
		Statement stmt = null;
		String savedMethod = activeMethod;
	
		activeMethod = "execStatement";
		Logging.debug(type+" on statement "+code);

		try {
			stmt = dbCon.createStatement();
			
			// Only "execute" runs anything; other types and SQL errors are logged, never thrown.
			if (type.equalsIgnoreCase("execute")) {
				stmt.execute(code);	
			} else {
				Logging.warning("Unrecognised statement type: "+type);
			}
		} catch (SQLException SQLe) {
			Logging.warning(SQLe.getMessage()+" on statement exec");
		}

		activeMethod = savedMethod;
	}
	
	/**
	 * Prepare a select statement for a given table.
	 * 
	 * @param table  table name.
	 * @param keys  key columns.
	 * 
	 * @return PreparedStatement to be executed.
	 * 
	 * @throws SQLException
	 */
	protected PreparedStatement prepareSelectStatement(String table, Vector keys)
		throws SQLException
	{
		String savedMethod = activeMethod;
		activeMethod = "prepareSelectStatement";
		
		// Statements are cached by table name alone, so the keys passed on later calls do not
		// change the SQL of the cached statement.
		PreparedStatement stmt = (PreparedStatement) selectStatements.get(table);
		
		if (null == stmt) {
			StringBuffer query = new StringBuffer("SELECT * FROM ");
			query.append(table).append(" WHERE ");

			// For keys [a, b] this builds "SELECT * FROM t WHERE a = ? AND b = ?". Callers bind
			// values in key order, starting at index 1.
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0) query.append(" AND ");
				
				query.append(keys.get(i));
				query.append(" = ?");
			}
			
			stmt = dbCon.prepareStatement(query.toString());
			selectStatements.put(table, stmt);
		}
		
		for (int i = 0; i < keys.size(); i++) {
		}
		
		activeMethod = savedMethod;
		return stmt;
	}
	
	/**
	 * Prepare an insert statement for a given table.
	 * 
	 * @param table  table name.
	 * @param columns  columns.
	 * @param keyColumns  key columns.
	 * 
	 * @return PreparedStatement to be executed.
	 * 
	 * @throws SQLException
	 */
	protected PreparedStatement prepareInsertStatement(String table, Vector columns, Vector keyColumns)
		throws SQLException
	{
		String savedMethod = activeMethod;
		activeMethod = "prepareInsertStatement";

		int nKeys = keyColumns.size();

		// Cached by table name alone, like the select statements; columns passed on later calls do
		// not change the SQL.
		PreparedStatement stmt = (PreparedStatement) insertStatements.get(table);
		
		if (null == stmt) {
			boolean notFirstField = false;
			StringBuffer query = new StringBuffer("INSERT INTO ");
			query.append(table).append(" (");

			/* power up dataTemplate with what we know */
			StringBuffer dataTemplate = new StringBuffer(128);
			// Placeholders list key columns first, then the other columns. For keys [id] and
			// columns [name, size] the SQL is "INSERT INTO t (id, name, size) VALUES (?, ?, ?)",
			// and values must be bound in that order. notFirstField spans both loops, so the
			// separators are right even with no keys.
			for (int k = 0; k < nKeys; k++) {
				if (notFirstField) {
					query.append(", ");
					dataTemplate.append(", ");
				} else {
					notFirstField = true;
				}
				query.append(keyColumns.get(k));
				dataTemplate.append("?");
			}

			/* complete additions to query string and dataTemplate. */
			for (int k = 0; k < columns.size(); k++) {
				if (notFirstField) {
					query.append(", ");
					dataTemplate.append(", ");
				} else {
					notFirstField = true;
				}
				query.append(columns.get(k));
				dataTemplate.append("?");
			}
			
			query.append(") VALUES (");
			query.append(dataTemplate.toString());
			query.append(")");

			Logging.debug("Statement built: "+query.toString());
			stmt = dbCon.prepareStatement(query.toString());
			insertStatements.put(table, stmt);
		}
		Logging.debug("statement for "+table+" set to "+stmt.toString());
		activeMethod = savedMethod;
		return stmt;
	}
	
	/**
	 * Get the column names of a REsultSetMetaData object.
	 *  
	 * @param rsmd  meta data object.
	 * 
	 * @return  vector of column names.
	 * 
	 * @throws SQLException
	 */
	protected Vector getColumnNames(ResultSetMetaData rsmd)
		throws SQLException
	{
		int nCols = rsmd.getColumnCount();
		Vector names = new Vector(nCols);
		String savedMethod = activeMethod;
		activeMethod = "getColumnNames";
		
		for (int i = 0; i < nCols; i++) {			
			// JDBC column indexes start at 1, the vector at 0.
			names.add(rsmd.getColumnName(i+1));
		}

		activeMethod = savedMethod;
		return names;
	}
	
    /**
	 * Get the next MetricId from the DB sequence.
	 * 
     * @return  String containing next id, or null if not available.
	 */
    public String getNextMetricId() {
       	Statement stmt = null;
    	ResultSet rSet = null;
    	String query = "Select sequence() from dual";
    	// Stays null when the query fails or returns no row.
    	String answer = null;

    	try {
    		stmt = dbCon.createStatement();
    		rSet = stmt.executeQuery(query);    		

    		if (rSet.next()) {
        		answer = new String(rSet.getString(1));
    		} 
    	} catch (SQLException SQLe) {
    		Logging.error("DatabaseAccess::getNextMetricId: "+SQLe.getMessage());
    	}
    	
    	Logging.debug("DatabaseAccess::getNextMetricId: returning ID "+answer); 
    	return answer;
    }
    
	/**
	 * Get the next ResourceId from the DB sequence.
	 * 
     * @return  String containing next id, or null if not available.
	 */
    protected String getNextResourceId() {
      	Statement stmt = null;
    	ResultSet rSet = null;
    	String query = "Select SEQUENCE_RU.Nextval As seq From dual";
    	// Stays null when the query fails or returns no row.
    	String answer = null;

    	try {
    		stmt = dbCon.createStatement();
    		rSet = stmt.executeQuery(query);    		

    		if (rSet.next()) {
        		answer = new String(rSet.getString(1));
    		} 
    	} catch (SQLException SQLe) {
    		Logging.error("DatabaseAccess::getNextResourceId: "+SQLe.getMessage());
    	}
    	
    	Logging.debug("DatabaseAccess::getNextResourceId: returning ID "+answer);
    	return answer;

    }
      	
    /**
     * Set autocommit property.
     * 
     * @param b  Option value - true => autocommit is on.
    */
    public void setAutoCommit(boolean b) {
		String savedMethod = activeMethod;
		activeMethod = "setAutoCommit";

		try {
            dbCon.setAutoCommit(b);
		} catch (SQLException ex) {
			Logging.warning("Can't set autocommit: "+ex.getMessage());
        }
		activeMethod = savedMethod;
    }
    
    /**
     * Commit transactions.
     * 
     */
    public void commit() {
		String savedMethod = activeMethod;
		activeMethod = "commit";

		try {
            dbCon.commit();
		} catch (SQLException ex) {
			Logging.warning("Can't commit: "+ex.getMessage());
        }
		activeMethod = savedMethod;
    }

    /**
     * Rollback transactions.
     * 
     */
    public void rollback() {
		String savedMethod = activeMethod;
		activeMethod = "rollback";

		try {
            dbCon.rollback();
		} catch (SQLException ex) {
			Logging.warning("Can't rollback: "+ex.getMessage());
        }
		activeMethod = savedMethod;
    }
	
	/**
	 * Update a LOB.
	 * (This method is strictly not a part of Oracle XML.)
	 * 
	 * @param dbRec  DatabaseRecord being updated.
	 * @param colName - column being updated.
	 * @param blobData - data to write.
	 */
    public void updateBlob(DatabaseRecord dbRec, String colName, byte[] blobData)
	{
    	ResultSet rs = null;
		String savedMethod = activeMethod;
		activeMethod = "updateBlob";
      	
    	StringBuffer query = new StringBuffer("SELECT ");
    	query.append(colName).append(" FROM ").append(dbRec.getTableName());
    	query.append(" WHERE ").append(dbRec.getWhereClause()).append(" FOR UPDATE");
    	
    	try {
    		Statement stmt = dbCon.createStatement();
    		rs = stmt.executeQuery(query.toString());
     
    		// An empty result is only logged; the getBlob call that follows then throws, and that
    		// is caught and logged below.
    		if (rs.next()) {
    			// proceed
    		} else {
    			Logging.error("Bummer: result set is empty.");
    		}
    
    		Blob aBlob = rs.getBlob(1);
    		rs.close();

    		// A NULL column has no locator to write through, and the stream writes from the start
    		// without shortening the value, so older longer data would keep its tail. The column
    		// is therefore reset to EMPTY_BLOB() first.
    		if ((null == aBlob) || (0 < aBlob.length())) {
    			stmt.close();
    	    
    			StringBuffer query2 = new StringBuffer("UPDATE ");
    			query2.append(dbRec.getTableName());
    			query2.append(" SET ").append(colName).append(" = EMPTY_BLOB()");
    			query2.append(" WHERE ").append(dbRec.getWhereClause());

    			try {
    				stmt = dbCon.createStatement();
    				stmt.executeUpdate(query2.toString());
    				stmt.close();
    				// This commit ends the transaction that took the FOR UPDATE lock, so the row
    				// is selected again below to lock it and get the new empty locator.
    				dbCon.commit();
    			} catch (SQLException SQLe) {
    				Logging.error("Set blob empty failed "+SQLe.getMessage()+" in "+query2.toString());
    			}

    			/* Try reading it again */
    			stmt = dbCon.createStatement();
    			rs = stmt.executeQuery(query.toString());
    	     
    			if (rs.next()) {
    				// proceed
    			} else {
    				Logging.error("Bummer: result set is empty.");
    			}
    	    
    			aBlob = rs.getBlob(1);
    			rs.close();

    		}

    		// The cast needs the Oracle driver's BLOB class; a Blob from another driver fails
    		// here.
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
    	
        // Commits even when the write above failed and was only logged.
        try { dbCon.commit(); }
        catch(SQLException ex) {
            Logging.warning("Problem getting committed: " +ex.getMessage());
        }
    	
      	activeMethod = savedMethod;
    }

	/**
	 * Get a LOB from row specified by dbRec.
	 * 
	 * @param dbRec  Database record.
	 * @param colName  Column name of Blob wanted.
	 * 
	 * @return The blob, or null if the column holds no blob.
	 * 
	 * @throws SQLException
	 */
    public Blob getBlob(DatabaseRecord dbRec, String colName)
    	throws SQLException
	{
    	ResultSet rs = null;
		String savedMethod = activeMethod;
		activeMethod = "getBlob";
		
    	StringBuffer query = new StringBuffer("SELECT ");
    	query.append(colName).append(" FROM ").append(dbRec.getTableName());
    	// The value is concatenated without quoting, so it must already be a valid SQL literal.
    	query.append(" WHERE ").append(dbRec.getIndexName()).append(" = ");
    	query.append(dbRec.getIndexValue());

    	Statement stmt = dbCon.createStatement();
    	rs = stmt.executeQuery(query.toString());
     
    	if (rs.next()) {
    		// proceed
    	} else {
    		Logging.error("Bummer: result set is empty.");
    	}
    	
    	Blob aBlob = rs.getBlob(1);
    	rs.close();
    	stmt.close();

    	if (null == aBlob) {
    		Logging.error("the Blob is NULL???");
    	}

    	activeMethod = savedMethod;
    	return aBlob;
	    		
	}

    /**
     * Get current record as an XML DOM object (JDOM).
     * 
     * @param dbRec  DatabaseRecord containing key details
     */
    public Element getRecordAsXML(DatabaseRecord dbRec) {
    	String[] fieldList = dbRec.getColumnNames();
		String savedMethod = activeMethod;
		activeMethod = "getRecordAsXML";
    	
    	StringBuffer sb = new StringBuffer("SELECT ");
    	for (int i = 0; i < fieldList.length; i++) {
    		if (i > 0) sb.append(", ");
    		
    		sb.append(fieldList[i]);
    	}
    	
    	sb.append(" FROM ").append(dbRec.getTableName()).append(" WHERE ");
    	// The index value is appended as is, so it must already be a valid SQL literal, with
    	// strings quoted.
    	sb.append(dbRec.getIndexName()).append(" = ").append(dbRec.getIndexValue());
    	
    	String[] indexNames = dbRec.getIndexColumnNames();
    	if (null != indexNames) {
        	String[] indexValues = dbRec.getIndexColumnValues();
    		// Starts at 1 because the first condition is already written from
    		// getIndexName()/getIndexValue(), so element 0 is taken to be that same column.
    		for (int i = 1; i < indexNames.length; i++) {
    			sb.append(" AND ").append(indexNames[i]);
    			sb.append(" = ").append(indexValues[i]);
    		}
    	}
    	
		OracleXMLQuery query = new OracleXMLQuery(dbCon, sb.toString());

		query.setRowTag(dbRec.getRowTag());
		// With no row id attribute name, row elements carry only the column children.
		query.setRowIdAttrName(null);

		Document w3cDoc = query.getXMLDOM();
		query.close();

		/* Using JDOM */
		org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
        // Only the first row is returned. It is detached because a JDOM element can have only one
        // parent, and the caller may add it to another document.
        Element rowElement = jdomDoc.getRootElement().getChild(dbRec.getRowTag());
        if (null != rowElement) 
        	rowElement.detach();
        
        activeMethod = savedMethod;
        return rowElement;
    }
    
    /**
     * Get as XML records matching dbRec..
     * 
     * @param dbRec  DatabaseRecord
     * 
     * @return a List containing Elements matching the record search
     * parameters.
     */
    public List getRecordsAsXML(DatabaseRecord dbRec) {
    	String[] fieldList = dbRec.getColumnNames();
    	
    	StringBuffer sb = new StringBuffer("SELECT ");
    	for (int i = 0; i < fieldList.length; i++) {
    		if (i > 0) sb.append(", ");
    		
    		sb.append(fieldList[i]);
    	}
    	
    	sb.append(" FROM ").append(dbRec.getTableName());
    	
    	boolean whereStarted = false;
    	
    	// Index and where-clause filters are joined with AND; with neither, every row of the table
    	// is returned.
    	if (null != dbRec.getIndexValue()) {
    		sb.append(" WHERE ").append(dbRec.getIndexName());
    		sb.append(" = ").append(dbRec.getIndexValue());
    		whereStarted = true;
    	}
    	
    	if (null != dbRec.getWhereClause()) {
    		if (whereStarted) { 
    			sb.append(" AND ");
    		} else {
    			sb.append(" WHERE ");
    		}
    		
    		sb.append(dbRec.getWhereClause());
    	}
    	
		OracleXMLQuery query = new OracleXMLQuery(dbCon, sb.toString());

		query.setRowTag(dbRec.getRowTag());
		query.setRowIdAttrName(null);

		Document w3cDoc = query.getXMLDOM();
		query.close();

		List result;
		
		/* Using JDOM */
		try {
			org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
	        // The elements in this list are still children of the root element; each must be
	        // detached before it is added elsewhere. Data that JDOM rejects yields an empty list
	        // rather than an exception.
	        result = jdomDoc.getRootElement().getChildren();
		} catch (IllegalDataException ex) {
			Logging.warning(ex.getMessage());
			result = new ArrayList();
		}
        
        return result;
    }
    
    /**
     * Get the whole table as XML.
     * 
     * @param dbRec  DatabaseRecord to obtain metadata from.
     * 
     * @return a List of children Elements matching the query
     * (that is, the whole table)
     */
    public List getTableAsXML(DatabaseRecord dbRec) {
    	String[] fieldList = dbRec.getColumnNames();
		String savedMethod = activeMethod;
		activeMethod = "getTableAsXML";
    	
    	StringBuffer sb = new StringBuffer("SELECT ");
    	for (int i = 0; i < fieldList.length; i++) {
    		if (i > 0) sb.append(", ");
    		
    		sb.append(fieldList[i]);
    	}
    	
    	sb.append(" FROM ").append(dbRec.getTableName());
    	
		OracleXMLQuery query = new OracleXMLQuery(dbCon, sb.toString());

		query.setRowTag(dbRec.getRowTag());
		query.setRowIdAttrName(null);

		Document w3cDoc = query.getXMLDOM();
		query.close();

		/* Using JDOM */
		org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
        List records = jdomDoc.getRootElement().getChildren();
        
		activeMethod = savedMethod;
	
        return records;
    }
    
	/**
	 * Delete record as defined by supplied XML element.
	 * 
	 * @param dbRec  DatabaseRecord defining table, row and indices.
	 * @param el  Element of supplied XML corresponding to the record. 
	 * 
	 * @throws SQLException
	 */
	public void deleteRecordAsXml(DatabaseRecord dbRec, Element el)
		throws SQLException
	{
      	String savedMethod = activeMethod;
      	Document w3cDoc = null;
		activeMethod = "deleteRecordAsXml";

		/* Convert to W3C DOM Document */
		try {
			// el must have no parent. Otherwise the Document constructor throws
			// IllegalAddException, w3cDoc stays null, and null is what is passed to the save
			// below.
			org.jdom.Document jdomDoc = new org.jdom.Document(el);    		  	
			w3cDoc = (new DOMOutputter()).output(jdomDoc);    		
		} catch (IllegalAddException iaex) {
			String msg = "Element "+el.getName()+" is attached to parent "+el.getParentElement().getName();
			Logging.error(msg);
		} catch (JDOMException jdomex) {	
			Logging.error("Cannot create W3C DOM document ", jdomex);
		}

		/* Issue the delete. */
		OracleXMLSave oxs = new OracleXMLSave(dbCon, dbRec.getTableName());
		oxs.setRowTag(dbRec.getRowTag());
		
		try {
			oxs.deleteXML(w3cDoc);
		} catch (OracleXMLSQLException oex) {
			throw new SQLException(parseXmlSqlMessage(oex.getMessage()));
		}
		oxs.close();

		activeMethod = savedMethod;
	}
	
    /**
	 * Insert a new record from XML element.
	 * 
	 * @param dbRec  Database record with data.
	 * @param el  containing data to insert.
	 * 
	 * @throws SQLException
	 */
    public void insertRecordAsXML(DatabaseRecord dbRec, Element el)
    	throws SQLException
    {
      	String savedMethod = activeMethod;
      	Document w3cDoc = null;
      	List specialColumns = null;
      	String tableName = dbRec.getTableName();
    	
		activeMethod = "insertRecordAsXML";

		/* Deal with any LONGS */
		if (hasSpecialColumns(tableName)) {
			specialColumns = extractSpecialColumns(tableName, el);
		}
		
		/* Convert to W3C DOM Document */
    	try {
    		
    		org.jdom.Document jdomDoc = new org.jdom.Document(el);    		  	
    		w3cDoc = (new DOMOutputter()).output(jdomDoc);    		
    	} catch (IllegalAddException iaex) {
			String msg = "Element "+el.getName()+" is attached to parent "+el.getParentElement().getName();
			Logging.error(msg, iaex);
    	} catch (JDOMException jdomex) {	
    	    Logging.error("Cannot create W3C DOM document "+jdomex);
    	}
    	
    	OracleXMLSave oxs = new OracleXMLSave(dbCon, tableName);  

   		oxs.setRowTag(dbRec.getRowTag());
  
		try {
			oxs.insertXML(w3cDoc);
		} catch (OracleXMLSQLException oex) {
			throw new SQLException(parseXmlSqlMessage(oex.getMessage()));
		}
	
		oxs.close();

		if (null != specialColumns) {
			updateSpecialColumns(dbRec, tableName, specialColumns);
		}
		
		activeMethod = savedMethod;
    }

    /**
	 * Update the current record in the database from XML element.
	 * 
	 * @param dbRec  Database record with keys.
	 * @param el  modified XML element.
	 * 
	 * @throws SQLException
	 */
	public void updateRecordAsXML(DatabaseRecord dbRec, Element el)
    	throws SQLException
    {
      	String savedMethod = activeMethod;
		Document w3cDoc = null;
		List specialColumns = null;
		String tableName = dbRec.getTableName();
    	
		activeMethod = "updateRecordAsXML";

		/* Deal with any LONGS */
		if (hasSpecialColumns(tableName)) {
			specialColumns = extractSpecialColumns(tableName, el);
		}
		
		/* Convert to W3C DOM Document */
    	try {
    		org.jdom.Document jdomDoc = new org.jdom.Document(el);    		  	
    		w3cDoc = (new DOMOutputter()).output(jdomDoc);   		
    	} catch (IllegalAddException iaex) {
			String msg = "Element "+el.getName()+" is attached to parent "+el.getParentElement().getName();
			Logging.error(msg);
    	} catch (JDOMException jdomex) {	
    	  	Logging.error("Cannot create W3C DOM document ", jdomex);
    	}

		OracleXMLSave oxs = new OracleXMLSave(dbCon, tableName);  

		// With no composite key, the single index column is the key used to match rows.
		String[] indexNames = dbRec.getIndexColumnNames();
		if (null == indexNames) {
			indexNames = new String[1];
			indexNames[0] = dbRec.getIndexName();
		}
  		oxs.setKeyColumnList(indexNames);
  		
  		if (null != dbRec.getUpdateColumnNames()) {
  			oxs.setUpdateColumnList(dbRec.getUpdateColumnNames());
  		}
  		
   		oxs.setRowTag(dbRec.getRowTag());

		try {
			oxs.updateXML(w3cDoc);
		} catch (OracleXMLSQLException oex) {
			throw new SQLException(parseXmlSqlMessage(oex.getMessage()));
		}
		
		oxs.close();

		if (null != specialColumns) {
			updateSpecialColumns(dbRec, tableName, specialColumns);
		}
		
		activeMethod = savedMethod;
    }

	/* Any table with LONGs and LOBs.*/
	private boolean hasSpecialColumns(String table)
		throws SQLException 
	{
		TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);
		
		if (null == tableInfo) {
			// Metadata is read once per table and kept for the life of this instance. The table
			// name is used as a pattern, so its case must match the data dictionary.
			tableInfo = new TableMetaData(table, dbMetaData.getColumns(null, null, table, "%"));
			tableMetaData.put(table, tableInfo);
		}	
	
		return tableInfo.hasSpecialColumn();
		
	}

	/*
	 * Extract any LONG and LOB columns.
	 * 
	 * Copies of the columns are returned; their text in el is replaced
	 * by a placeholder.
	 */
	private List extractSpecialColumns(String table, Element el) {
		List specialColumns = new ArrayList();
		// Relies on hasSpecialColumns having already cached this table; otherwise tableInfo is
		// null.
		TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);
		 
		Iterator it = el.getChildren().iterator();
		while (it.hasNext()) {
			Element subEl = (Element) it.next();
			String colName = subEl.getName();
			if (tableInfo.isSpecialColumn(colName)) {
				specialColumns.add(subEl.clone());

				if (Types.BLOB  == tableInfo.getColumnType(colName)) {
					// Placeholder text; other special types get a single space.
					subEl.setText("EMPTY_BLOB()");
				} else {
					subEl.setText(" ");
				}
			}
		}

		return specialColumns;
	}
	
	/* Update special columns LONGs and LOBs */
	private void updateSpecialColumns(DatabaseRecord dbRec, String table, List specialColumns)
		throws SQLException
	{
		TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);
		
		Iterator it = specialColumns.iterator();
		while (it.hasNext()) { 
			Element el = (Element) it.next();
			String colName = el.getName();				

			// Only LONG (LONGVARCHAR) columns get their real value written; any other special
			// column is logged and keeps its placeholder text.
			if (Types.LONGVARCHAR == tableInfo.getColumnType(colName)) {
				Logging.debug("Updating "+colName+" index "+dbRec.getIndexValue());
				updateLongColumn(dbRec, table, el);
			} else {
				Logging.error("Write code for "+table);
			}
		}
	}
	
	/**
	 * Update a column whith LONG as type.
	 * 
	 * @param dbRec  DatabaseRecord
	 * @param table  table name.
	 * @param el - Element corresponding to row.
	 * 
	 * @throws SQLException
	 */
	private void updateLongColumn(DatabaseRecord dbRec, String table, Element el)
		throws SQLException
	{
		StringBuffer query = new StringBuffer("UPDATE ");
    	query.append(table);	
    	query.append(" SET ").append(el.getName());
    	query.append(" = (?) WHERE ");
    	query.append(dbRec.getIndexName());
    	query.append(" = ");
    	query.append(dbRec.getIndexValue());
    	
		String longData = el.getText();
		
		Logging.debug("Long field length is "+longData.length());

    	PreparedStatement pstmt = dbCon.prepareStatement(query.toString());

    	/* Write as an ascii stream */
		byte[] ba = longData.getBytes();
    	InputStream is = new ByteArrayInputStream(ba);
    	pstmt.setAsciiStream(1, is, longData.length());

    	int result = pstmt.executeUpdate();
    	
    	// Exactly one row is expected to match; any other count is only logged.
    	if (1 != result) {
    		Logging.warning("Unexpected result value "+result);
    	} else {
    		Logging.debug("Succeeded");
    	}
    	
    	pstmt.close();
		
	}
	
	private String parseXmlSqlMessage(String oracleMsg) {
		// Returns the text between the first and second single quote, minus its last character.
		// For example, "x 'ORA-00001: unique constraint.' y" splits into "x ", "ORA-00001: unique
		// constraint." and " y", giving "ORA-00001: unique constraint". A message with no quote
		// throws ArrayIndexOutOfBoundsException, and an empty quoted part throws
		// StringIndexOutOfBoundsException.
		String[] sqlMsg = oracleMsg.split("'");
		return sqlMsg[1].substring(0, sqlMsg[1].length()-1);
	}
	
	public String getDbName() {
		return dbName;
	}
}
