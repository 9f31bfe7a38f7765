/*
 * Connects to one database through a single shared instance and gives callers three kinds of
 * access: plain SQL, parameterised statements cached per table, and XML rows read and written
 * through the Oracle XML SQL utility. Reads build a SELECT from a DatabaseRecord's column, table
 * and index names, turn the result into JDOM elements and strip the row-id attribute. Inserts and
 * updates send a detached element back as a DOM document. Columns that table metadata marks as
 * special are first swapped for placeholders and then written separately, after which registered
 * DBAccessListeners are told. init must run before getInstance, and the
 * startTransaction/endTransAction flag decides whether commit() reaches the connection.
 */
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

public final class DatabaseAccess {
  public static final int DATABASE_NOACTION = 0;
  public static final int DATABASE_INSERT = 1;
  public static final int DATABASE_UPDATE = 2;

  public static final int NORMAL_FIELD_SIZE = 4000;

  /**
   * Public connection opened by the constructor; every query here and any caller using it directly
   * share this one session, and so share its commit and rollback state.
   */
  public Connection dbCon;

  private DatabaseMetaData dbMetaData;
  private static DatabaseAccess theInstance;
  private DOMBuilder domBuilder = new DOMBuilder();
  /**
   * Cache of TableMetaData keyed by table name, filled only by hasSpecialColumns and read by the
   * special-column helpers.
   */
  private Map tableMetaData = new HashMap();
  /**
   * Prepared SELECTs keyed by table name only, so the first key list used for a table fixes its
   * WHERE clause for later calls.
   */
  private Map selectStatements = new HashMap();
  /**
   * Prepared INSERTs keyed by table name only; the column order built on first use applies to all
   * later callers for that table.
   */
  private Map insertStatements = new HashMap();

  private final String dbName;
  private APStatusListener statusListener;
  private ArrayList listeners;
  /**
   * While true, commit() does nothing, so a run of saves can be committed together by
   * endTransAction.
   */
  private boolean batch;

  /**
   * Loads the JDBC driver class by name before asking DriverManager for a connection, then reads
   * the connection metadata once for later column lookups.
   */
  private DatabaseAccess(String dbName, String dbUser,
                         String dbPassword) throws ClassNotFoundException,
      SQLException {
    this.dbName = dbName;
    Class.forName("oracle.jdbc.driver.OracleDriver");
    // dbName follows the thin-driver "@" form, e.g. "host:1521:db" gives
    // "jdbc:oracle:thin:@host:1521:db".
    String databaseURL = new String("jdbc:oracle:thin:@" + dbName);
    Logging.debug("Connecting to " + databaseURL);
    dbCon =
        DriverManager.getConnection(databaseURL, dbUser,
                                    dbPassword);
    dbMetaData = dbCon.getMetaData();
    listeners = new ArrayList();
  }

  /**
   * Each call builds a new instance with its own connection and replaces the shared one; callers
   * holding the earlier instance keep using its connection.
   */
  public static void init(String dbName, String dbUser,
                          String dbPassword) throws ClassNotFoundException,
      SQLException {
    theInstance = new DatabaseAccess(dbName, dbUser, dbPassword);
  }

  /**
   * Fails fast with IllegalStateException until init has succeeded.
   */
  public static DatabaseAccess getInstance() {
    if (theInstance == null) {
      throw new IllegalStateException("Database not initialised");
    }
    return theInstance;
  }


  /**
   * Passes "V" as the field selector to the database function; getBuild passes "B" for the same
   * lookup.
   */
  public String getVersion(String application, String component,
                         String compId) throws SQLException {
    return getRevision(application, component, compId, "V");
  }

  public String getBuild(String application, String component,
                         String compId) throws SQLException {
    return getRevision(application, component, compId, "B");
  }

  /**
   * Returns "" when the function yields no row, null when it answers "Component not found", and
   * otherwise the text it returns.
   */
  private String getRevision(String application, String component,
                             String compId, String field) throws SQLException {

    PreparedStatement stmt = null;
    String answer = "";

    stmt = dbCon.prepareStatement(
        "Select Pvm_Version.Component_Version_Info(?, ?, ?, ?) from Dual");
    stmt.setString(1, application);
    stmt.setString(2, component);
    stmt.setString(3, compId);
    stmt.setString(4, field);
    ResultSet rs = stmt.executeQuery();
    if (rs.next()) {
      answer = new String(rs.getString(1));
      if (answer.equals("Component not found")) {
        answer = null;
      }
    }
    stmt.close();
    return answer;
  }

  /**
   * Reads the current revision with the two-argument form of the lookup for application 'AP', then
   * registers the new one in an anonymous PL/SQL block. A failed lookup is only logged, so
   * registration still runs and the method returns "" in that case. The value returned is the
   * revision found before registering.
   */
  public String setRevision(String component, String revision, String dbHost,
                            String buildNum) throws SQLException {
    PreparedStatement stmt = null;
    String answer = "";

    try {
      stmt = dbCon.prepareStatement(
          "Select Pvm_Version.Component_Version_Info('AP', ?) from Dual");
      stmt.setString(1, component);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
        answer = rs.getString(1);
        if (answer.equals("Component not found")) {
          answer = null;
        }
      }
    }
    catch (SQLException SQLe) {
      Logging.warning(SQLe.getMessage() + " on lookup");

    }

    stmt.close();
    String register =
        "Begin\nPvm_Version.Register_Current_Version('AP', ?, ?, ?, ?);\nEnd;";
    Logging.debug(register + " [" + revision + ", " + component + ", " +
                  buildNum + ", " + dbHost + "]");
    // Bind order is revision, component, build number, host, which differs from this method's
    // parameter order.
    stmt = dbCon.prepareStatement(register);
    stmt.setString(1, revision);
    stmt.setString(2, component);
    stmt.setString(3, buildNum);
    stmt.setString(4, dbHost);
    stmt.execute();
    stmt.close();

    return answer;
  }

  /**
   * Only the type "execute", in any letter case, runs the SQL; other types are logged and skipped.
   * SQL errors are logged rather than thrown.
   */
  public void execStatement(String type, String code) {
    Statement stmt = null;
    Logging.debug(type + " on statement " + code);

    try {
      stmt = dbCon.createStatement();
      if (type.equalsIgnoreCase("execute")) {
        stmt.execute(code);
      }
      else {
        Logging.warning("Unrecognised statement type: " + type);
      }
    }
    catch (SQLException SQLe) {
      Logging.warning(SQLe.getMessage() + " on statement exec");
    }
    finally {
      try {
        stmt.close();
      }
      catch (SQLException e) {
      }
    }
  }

  /**
   * Builds "SELECT * FROM table WHERE k1 = ? AND k2 = ?" from the key names; e.g. keys [A, B] on T
   * give "SELECT * FROM T WHERE A = ? AND B = ?". The caller binds the values in key order.
   */
  protected PreparedStatement prepareSelectStatement(String table, Vector keys)
      throws SQLException {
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

  /**
   * Key columns come first, then the other columns, with one placeholder each; e.g. keys [ID] and
   * columns [A, B] on T give "INSERT INTO T (ID, A, B) VALUES (?, ?, ?)". The caller must bind in
   * that same order.
   */
  protected PreparedStatement prepareInsertStatement(String table,
      Vector columns, Vector keyColumns) throws SQLException {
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
        query.append(", ");
        query.append(columns.get(k));
        dataTemplate.append(", ?");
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

  /**
   * JDBC columns are numbered from 1, hence i + 1; the vector keeps the result set's column order.
   */
  protected Vector getColumnNames(ResultSetMetaData rsmd) throws SQLException {
    int nCols = rsmd.getColumnCount();
    Vector names = new Vector(nCols);
    for (int i = 0; i < nCols; i++) {
      names.add(rsmd.getColumnName(i + 1));
    }
    return names;
  }

  /**
   * Returns the first column of the one-row query as text, or null when the query fails or returns
   * no row.
   */
  public String getNextMetricId() {
    Statement stmt = null;
    ResultSet rSet = null;
    String query = "Select sequence() from dual";
    String answer = null;

    try {
      stmt = dbCon.createStatement();
      rSet = stmt.executeQuery(query);
      if (rSet.next()) {
        answer = new String(rSet.getString(1));
      }
    }
    catch (SQLException SQLe) {
      Logging.error("DatabaseAccess::getNextMetricId: " + SQLe.getMessage());
    }
    finally {
      try {
        stmt.close();
      }
      catch (SQLException e) {
      }
    }
    Logging.debug("DatabaseAccess::getNextMetricId: returning ID " + answer);
    return answer;
  }

  /**
   * Takes the next value of the SEQUENCE_RU sequence; the result is null on error or when no row
   * comes back.
   */
  protected String getNextResourceId() {
    Statement stmt = null;
    ResultSet rSet = null;
    String query = "Select SEQUENCE_RU.Nextval As seq From dual";
    String answer = null;

    try {
      stmt = dbCon.createStatement();
      rSet = stmt.executeQuery(query);
      if (rSet.next()) {
        answer = new String(rSet.getString(1));
      }
    }
    catch (SQLException SQLe) {
      Logging.error("DatabaseAccess::getNextResourceId: " + SQLe.getMessage());
    }
    finally {
      try {
        stmt.close();
      }
      catch (SQLException e) {
      }
    }
    Logging.debug(
        "DatabaseAccess::getNextResourceId: returning ID " + answer);
    return answer;
  }


  /**
   * Failures are logged only, so the caller cannot tell whether the mode changed.
   */
  public void setAutoCommit(boolean b) {
    try {
      dbCon.setAutoCommit(b);
    }
    catch (SQLException ex) {
      Logging.warning("Can't set autocommit: " + ex.getMessage());
    }
  }

  public void startTransaction() {
    batch = true;
  }

  /**
   * Clears the batch flag before calling commit(), because commit() skips the connection while the
   * flag is set.
   */
  public void endTransAction() {
    batch = false;
    commit();
  }

  public void commit() {
    if (!batch) {
      try {
        dbCon.commit();
      }
      catch (SQLException ex) {
        Logging.warning("Can't commit: " + ex.getMessage());
      }
    }
  }

  /**
   * The batch flag is cleared only if the rollback itself succeeds.
   */
  public void rollback() {
    try {
      dbCon.rollback();
      batch = false;
    }
    catch (SQLException ex) {
      Logging.warning("Can't rollback: " + ex.getMessage());
    }
  }

  /**
   * Locks the row with SELECT ... FOR UPDATE to get a writable locator. If the column is null, or
   * already holds data, it is reset to EMPTY_BLOB() and committed, and the row is selected again.
   * That gives a locator that exists and is empty, so the new bytes become the whole value. The
   * commit also releases the first lock, which is why the FOR UPDATE select runs again. Commits go
   * straight to the connection whatever the batch flag says, and errors are logged rather than
   * thrown.
   */
  public void updateBlob(DatabaseRecord dbRec, String colName,
                         byte[] blobData) {
    ResultSet rs = null;
    Blob aBlob;
    OutputStream ostr;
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
      if (!rs.next()) {
        Logging.error("Bummer: result set is empty.");
      }
      aBlob = rs.getBlob(1);
      rs.close();
      if (aBlob == null || (aBlob != null && aBlob.length() > 0)) {
        stmt.close();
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
          dbCon.commit();
        }
        catch (SQLException SQLe) {
          Logging.error("Set blob empty failed " + SQLe.getMessage() +
                        " in " +
                        query2.toString());
        }
        stmt = dbCon.createStatement();
        rs = stmt.executeQuery(query.toString());
        if (!rs.next()) {
          Logging.error("Bummer: result set is empty.");
        }
        aBlob = rs.getBlob(1);
        rs.close();
      }
      // Writing through getBinaryOutputStream needs the driver's own oracle.sql.BLOB class behind
      // the java.sql.Blob interface.
      ostr = ( (BLOB) aBlob).getBinaryOutputStream();
      ostr.write(blobData);
      ostr.flush();
      ostr.close();
      stmt.close();
    }
    catch (SQLException ex) {
      Logging.error(ex);
    }
    catch (IOException ex) {
      Logging.error(ex);
    }
    try {
      dbCon.commit();
    }
    catch (SQLException ex) {
      Logging.warning("Problem getting committed: " + ex.getMessage());
    }

  }

  /**
   * Selects the column by the record's single index name and value. The value is appended as
   * written, so text keys must already carry their quotes. Returns the Blob locator, which is null
   * when the column is null.
   */
  public Blob getBlob(DatabaseRecord dbRec, String colName) throws
      SQLException {
    ResultSet rs = null;
    Blob aBlob;
    StringBuffer query = new StringBuffer("SELECT ");
    query.append(colName);
    query.append(" FROM ");
    query.append(dbRec.getTableName());
    query.append(" WHERE ");
    query.append(dbRec.getIndexName());
    query.append(" = ");
    query.append(dbRec.getIndexValue());
    Statement stmt = dbCon.createStatement();
    rs = stmt.executeQuery(query.toString());
    if (!rs.next()) {
      Logging.error("Bummer: result set is empty.");
    }
    aBlob = rs.getBlob(1);
    rs.close();
    stmt.close();
    if (aBlob == null) {
      Logging.error("the Blob is NULL???");
    }
    return aBlob;
  }

  /**
   * Builds the SELECT from the record's column list. The WHERE clause comes from the index
   * name/value pairs when they exist, otherwise from the single index name and value. Returns the
   * first row element, detached from its generated document, or null when no row matched.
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

    String[] indexNames = dbRec.getIndexColumnNames();
    // Names and values are paired by position, so both arrays must be the same length; values are
    // pasted in as written.
    if (indexNames != null) { // Use the pairs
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

    // Notify
    updateStatus("Performing Query: Table " + dbRec.getTableName() + " Key:" +
                 dbRec.getIndexValue());

    Logging.debug("Query: " + sb.toString());
    OracleXMLQuery query = new OracleXMLQuery(dbCon, sb.toString());
    query.setRowTag(dbRec.getRowTag());
    // A null attribute name stops the utility from adding a row-number attribute to each row
    // element.
    query.setRowIdAttrName(null);
    Document w3cDoc = query.getXMLDOM();
    query.close();
    org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
    Element rowElement = jdomDoc.getRootElement().getChild(dbRec.getRowTag());
    if (rowElement != null) {
      // Detaching lets the element later become the root of a new Document, which
      // insertRecordAsXML and updateRecordAsXML do; JDOM rejects an element that still has a
      // parent.
      rowElement.detach();
    }
    return rowElement;
  }

  private void updateStatus(String msg) {
    if (statusListener != null) {
      statusListener.setStatusText(msg);

    }
  }

  /**
   * Conditions are optional and joined with AND: e.g. index ID = 5 plus where clause "STATUS =
   * 'A'" give "... WHERE ID = 5 AND STATUS = 'A'". With neither, every row is read. An
   * IllegalDataException from the JDOM build is logged and gives an empty list.
   */
  public List getRecordsAsXML(DatabaseRecord dbRec) {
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

    OracleXMLQuery query = new OracleXMLQuery(dbCon, sb.toString());
    query.setRowTag(dbRec.getRowTag());
    query.setRowIdAttrName(null);
    Document w3cDoc = query.getXMLDOM();
    query.close();
    List result;
    try {
      org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
      // JDOM's getChildren list belongs to the root, so these elements stay attached and must be
      // detached before being passed to the insert or update methods.
      result = jdomDoc.getRootElement().getChildren();
    }
    catch (IllegalDataException ex) {
      Logging.warning(ex.getMessage());
      result = new ArrayList();
    }
    return result;
  }

  /**
   * Reads every row of the table with the record's column list and row tag; the elements are still
   * attached to their generated root.
   */
  public List getTableAsXML(DatabaseRecord dbRec) {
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

    OracleXMLQuery
        query = new OracleXMLQuery(dbCon, sb.toString());
    query.setRowTag(dbRec.getRowTag());
    query.setRowIdAttrName(null);
    Document w3cDoc = query.getXMLDOM();
    query.close();
    org.jdom.Document jdomDoc = domBuilder.build(w3cDoc);
    List records = jdomDoc.getRootElement().getChildren();
    return records;
  }

  /**
   * Wraps the element in a new document and hands it to the XML save utility's delete. Utility
   * errors become SQLException carrying the message text extracted by parseXmlSqlMessage.
   */
  public void deleteRecordAsXml(DatabaseRecord dbRec, Element el) throws
      SQLException {
    Document w3cDoc = null;
    try {
      org.jdom.Document jdomDoc = new org.jdom.Document(el);
      w3cDoc = new DOMOutputter().output(jdomDoc);
    }
    catch (IllegalAddException iaex) {
      String msg = "Element " + el.getName() + " is attached to parent " +
          el.getParentElement().getName();
      Logging.error(msg);
    }
    catch (JDOMException jdomex) {
      Logging.error("Cannot create W3C DOM document ", jdomex);
    }
    oracle.xml.sql.dml.OracleXMLSave oxs = new OracleXMLSave(dbCon,
        dbRec.getTableName());
    oxs.setRowTag(dbRec.getRowTag());
    try {
      oxs.deleteXML(w3cDoc);
    }
    catch (OracleXMLSQLException oex) {
      throw new SQLException(parseXmlSqlMessage(oex.getMessage()));
    }
    oxs.close();
  }

  /**
   * hasSpecialColumns runs first because it loads the table metadata that extractSpecialColumns
   * reads. The row is inserted with placeholder values in the special columns, then the saved
   * copies are written into them, and only after that are listeners told of the insert.
   */
  public void insertRecordAsXML(DatabaseRecord dbRec, Element el) throws
      SQLException {
    Document w3cDoc = null;
    List specialColumns = null; // Blob, etc.
    String tableName = dbRec.getTableName();
    if (hasSpecialColumns(tableName)) {
      specialColumns = extractSpecialColumns(tableName, el);
    }
    try {
      org.jdom.Document jdomDoc = new org.jdom.Document(el);
      w3cDoc = new DOMOutputter().output(jdomDoc);
    }
    catch (IllegalAddException iaex) {
      String msg = "Element " + el.getName() + " is attached to parent " +
          el.getParentElement().getName();
      Logging.error(msg, iaex);
    }
    catch (JDOMException jdomex) {
      Logging.error("Cannot create W3C DOM document " + jdomex);
    }
    OracleXMLSave oxs = new OracleXMLSave(dbCon, tableName);
    oxs.setRowTag(dbRec.getRowTag());
    try {
      oxs.insertXML(w3cDoc);
    }
    catch (OracleXMLSQLException oex) {
      // On failure the element is logged in full before the error is rethrown as SQLException.
      Logging.debug(ElementPrinter.elementToString(el));
      Logging.error(parseXmlSqlMessage(oex.getMessage()), oex);
      throw new SQLException(parseXmlSqlMessage(oex.getMessage()));
    }
    oxs.close();
    if (specialColumns != null) {
      updateSpecialColumns(dbRec, tableName, specialColumns);

    }
    recordInserted(dbRec);
  }

  /**
   * Same sequence as the insert, but the utility matches rows on key columns. These are the index
   * pairs' names, or just the single index name when no pairs are set. An optional update column
   * list limits which columns are written.
   */
  public void updateRecordAsXML(DatabaseRecord dbRec, Element el) throws
      SQLException {
    Document w3cDoc = null;
    List specialColumns = null; // Blob, etc.
    String tableName = dbRec.getTableName();
    if (hasSpecialColumns(tableName)) {
      specialColumns = extractSpecialColumns(tableName, el);

    }
    try {
      org.jdom.Document jdomDoc = new org.jdom.Document(el);
      w3cDoc = new DOMOutputter().output(jdomDoc);
    }
    catch (IllegalAddException iaex) {
      String msg = "Element " + el.getName() + " is attached to parent " +
          el.getParentElement().getName();
      Logging.error(msg);
    }
    catch (JDOMException jdomex) {
      Logging.error("Cannot create W3C DOM document ", jdomex);
    }
    OracleXMLSave oxs = new OracleXMLSave(dbCon, tableName);
    String[] indexNames = dbRec.getIndexColumnNames();
    if (indexNames == null) {
      indexNames = new String[1];
      indexNames[0] = dbRec.getIndexName();
    }
    oxs.setKeyColumnList(indexNames);
    if (dbRec.getUpdateColumnNames() != null) {
      oxs.setUpdateColumnList(dbRec.getUpdateColumnNames());
    }
    oxs.setRowTag(dbRec.getRowTag());
    try {
      oxs.updateXML(w3cDoc);
    }
    catch (OracleXMLSQLException oex) {
      throw new SQLException(parseXmlSqlMessage(oex.getMessage()));
    }
    oxs.close();
    if (specialColumns != null) {
      updateSpecialColumns(dbRec, tableName, specialColumns);

    }
    recordUpdated(dbRec);
  }

  /**
   * Loads and caches the table's column metadata on first use. Later callers such as
   * extractSpecialColumns and updateSpecialColumns depend on that cache entry, so this must run
   * first for the table.
   */
  private boolean hasSpecialColumns(String table) throws SQLException {
    TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);
    if (tableInfo == null) { //Need to load Meta Info on this table
      tableInfo = new TableMetaData(table, dbMetaData.getColumns(null, null,
          table, "%"));
      tableMetaData.put(table, tableInfo);
    }
    return tableInfo.hasSpecialColumn();
  }

  /**
   * For each child whose name metadata marks as special, keeps a clone holding the real content.
   * The original's text becomes "EMPTY_BLOB()" for BLOB columns, or a single space for other
   * special columns, so the XML save writes only a placeholder. Changes the caller's element in
   * place.
   */
  private List extractSpecialColumns(String table, Element el) {
    List specialColumns = new ArrayList();
    TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);
    // Look for special columns
    Iterator it = el.getChildren().iterator();
    while (it.hasNext()) {
      Element subEl = (Element) it.next();
      String colName = subEl.getName();
      if (tableInfo.isSpecialColumn(colName)) {
        specialColumns.add(subEl.clone());
        if (Types.BLOB == tableInfo.getColumnType(colName)) {
          subEl.setText("EMPTY_BLOB()");
        }
        else {
          subEl.setText(" ");
        }
      }
    }
    return specialColumns;
  }

  /**
   * Only columns whose metadata type code is -1 are written, through updateLongColumn; others are
   * logged as errors and left with their placeholder.
   */
  private void updateSpecialColumns(DatabaseRecord dbRec, String table,
                                    List specialColumns) throws SQLException {
    TableMetaData tableInfo = (TableMetaData) tableMetaData.get(table);
    Iterator it = specialColumns.iterator();
    while (it.hasNext()) {
      Element el = (Element) it.next();
      String colName = el.getName();
      if (-1 == tableInfo.getColumnType(colName)) {
        Logging.debug("Updating " + colName + " index " +
                      dbRec.getIndexValue());
        updateLongColumn(dbRec, table, el);
      }
      else {
        Logging.error("Write code for " + table);

      }
    }
  }

  /**
   * Writes the saved text into one column with a bound ASCII stream, matching the row by the
   * record's single index name and value. Anything other than exactly one updated row is logged as
   * a warning but not thrown.
   */
  private void updateLongColumn(DatabaseRecord dbRec, String table,
                                Element el) throws SQLException {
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
    PreparedStatement pstmt = dbCon.prepareStatement(query.toString());
    byte[] ba = longData.getBytes();
    InputStream is = new ByteArrayInputStream(ba);

    pstmt.setAsciiStream(1, is, longData.length());
    int result = pstmt.executeUpdate();
    if (result != 1) {
      Logging.warning("Unexpected result value " + result);
    }
    else {
      Logging.debug("Succeeded");

    }
    pstmt.close();
  }

  /**
   * Returns the text between the first pair of single quotes minus its last character. E.g. "error
   * 'bad value.' found" splits into ["error ", "bad value.", " found"], so the result is "bad
   * value". A message with no quote leaves no second piece and indexing throws.
   */
  private String parseXmlSqlMessage(String oracleMsg) {
    String[] sqlMsg;
    sqlMsg = oracleMsg.split("'");
    return sqlMsg[1].substring(0, sqlMsg[1].length() - 1);
  }

  public String getDbName() {
    return dbName;
  }

  public void setStatusListener(APStatusListener statusListener) {
    this.statusListener = statusListener;
  }

  /**
   * Listeners are kept in the order added and called in that order; nothing removes them.
   */
  public void addDBListener(DBAccessListener listener) {
    listeners.add(listener);
  }

  private void recordUpdated(DatabaseRecord dbRec) {
    DBAccessListener listener;
    for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
      listener = (DBAccessListener) iter.next();
      listener.recordUpdated(dbRec);
    }
  }

  private void recordInserted(DatabaseRecord dbRec) {
    DBAccessListener listener;
    for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
      listener = (DBAccessListener) iter.next();
      listener.recordInserted(dbRec);
    }
  }

  /**
   * Public so callers that decide to skip a record can tell the same listeners that get insert and
   * update events.
   */
  public void fireRecordIgnored(DatabaseRecord dbRec) {
    DBAccessListener listener;
    for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
      listener = (DBAccessListener) iter.next();
      listener.recordIgnored(dbRec);
    }
  }

  /**
   * Statements come from the shared connection, so they follow its auto-commit and transaction
   * state.
   */
  public Statement createStatement() throws SQLException {
    return dbCon.createStatement();
  }

  /**
   * Goes through getInstance rather than this object, so it queries whichever instance init
   * created last. Returns "" when no row comes back or any exception occurs.
   */
  public String getProvisoVersion() {
    try {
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
