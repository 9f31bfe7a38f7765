/*
 * Stand-in for Oracle XSU's oracle.xml.sql.dml.OracleXMLSave (xsu12.jar), which no registry
 * serves. Written from what DatabaseAccess needs: each row element of a W3C document (the root
 * itself when it carries the row tag, as DatabaseAccess sends it, otherwise the root's children
 * with that tag) holds one child element per column, and is inserted, updated or deleted over
 * JDBC. An empty element is NULL. Text is converted to the column's type as the JDBC metadata
 * gives it: numbers, dates in XSU's MM/dd/yyyy HH:mm:ss, binary as hex (EMPTY_BLOB() = empty).
 * An SQL error undoes the rows of this call and is thrown as OracleXMLSQLException with XSU's
 * message form "Exception '<sql error>' encountered during processing ROW element <n>. ...",
 * which DatabaseAccess.parseXmlSqlMessage takes apart.
 */
package oracle.xml.sql.dml;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.xml.sql.OracleXMLSQLException;
import oracle.xml.sql.query.OracleXMLQuery;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the row elements of a DOM document into one table over JDBC. Column types are read once,
 * from a SELECT that returns no rows. Each row element becomes a map of upper-cased column names
 * to text, and saveRow builds and runs one INSERT, UPDATE or DELETE for it. All rows of a call
 * share one transaction: it is committed at the end when auto-commit was on, and guarded by a
 * savepoint otherwise. Any SQLException rolls the rows back and is rethrown as
 * OracleXMLSQLException naming the zero-based index of the failing row. Updates need key columns,
 * while deletes fall back to every column of the row.
 */
public class OracleXMLSave {

    private static final int INSERT = 0;
    private static final int UPDATE = 1;
    private static final int DELETE = 2;

    private final Connection conn;
    private final String table;
    private String rowTag = "ROW";
    private String[] keyColumns;
    private String[] updateColumns;
    /** Upper-case column name -> {real name, java.sql.Types code}, read once per instance. */
    private Map<String, Object[]> columns;

    public OracleXMLSave(Connection conn, String table) {
        this.conn = conn;
        this.table = table;
    }

    public void setRowTag(String tag) {
        rowTag = tag;
    }

    public void setKeyColumnList(String[] names) {
        keyColumns = names;
    }

    public void setUpdateColumnList(String[] names) {
        updateColumns = names;
    }

    public int insertXML(Document doc) {
        return save(doc, INSERT);
    }

    public int updateXML(Document doc) {
        return save(doc, UPDATE);
    }

    public int deleteXML(Document doc) {
        return save(doc, DELETE);
    }

    /**
     * Releases nothing here, unlike XSU's close, which frees the context the saver holds.
     */
    public void close() {
    }

    private int save(Document doc, int op) {
        List<Element> rows = rowElements(doc);
        if (rows.isEmpty()) {
            throw failure("No rows to modify -- the row enclosing tag missing. Specify the correct row enclosing tag.", 0, null);
        }
        if (op == UPDATE && (keyColumns == null || keyColumns.length == 0)) {
            throw failure("No key columns specified before updateXML", 0, null);
        }
        int count = 0;
        int rowIndex = 0;
        boolean autoCommit = false;
        Savepoint savepoint = null;
        try {
            autoCommit = conn.getAutoCommit();
            if (autoCommit) {
                conn.setAutoCommit(false);
            } else {
                savepoint = conn.setSavepoint();
            }
            readColumns();
            for (; rowIndex < rows.size(); rowIndex++) {
                Map<String, String> values = rowValues(rows.get(rowIndex));
                count += saveRow(values, op);
            }
            if (autoCommit) {
                conn.commit();
            } else {
                conn.releaseSavepoint(savepoint);
            }
            return count;
        } catch (SQLException e) {
            try {
                if (autoCommit) {
                    conn.rollback();
                } else if (savepoint != null) {
                    conn.rollback(savepoint);
                }
            } catch (SQLException ignored) {
                // the first error is the one to report
            }
            throw failure(e.toString(), rowIndex, e);
        } finally {
            if (autoCommit) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException ignored) {
                    // connection is unusable anyway
                }
            }
        }
    }

    private int saveRow(Map<String, String> values, int op) throws SQLException {
        List<String> names = new ArrayList<String>();
        List<String> params = new ArrayList<String>();
        StringBuffer sql = new StringBuffer();
        if (op == INSERT) {
            StringBuffer marks = new StringBuffer();
            for (String col : values.keySet()) {
                if (names.size() > 0) {
                    marks.append(", ");
                }
                names.add(col);
                params.add(col);
                marks.append('?');
            }
            sql.append("INSERT INTO ").append(table).append(" (").append(joinQuoted(names, ", "))
               .append(") VALUES (").append(marks).append(')');
        } else if (op == UPDATE) {
            List<String> keys = upper(keyColumns);
            List<String> set = new ArrayList<String>();
            if (updateColumns != null) {
                for (String col : upper(updateColumns)) {
                    if (values.containsKey(col)) {
                        set.add(col);
                    }
                }
            } else {
                for (String col : values.keySet()) {
                    if (!keys.contains(col)) {
                        set.add(col);
                    }
                }
            }
            if (set.isEmpty()) {
                return 0;
            }
            sql.append("UPDATE ").append(table).append(" SET ").append(joinQuoted(set, " = ?, ")).append(" = ?");
            params.addAll(set);
            appendWhere(sql, params, keys, values);
        } else {
            List<String> keys = (keyColumns != null && keyColumns.length > 0)
                    ? upper(keyColumns) : new ArrayList<String>(values.keySet());
            sql.append("DELETE FROM ").append(table);
            appendWhere(sql, params, keys, values);
        }

        PreparedStatement ps = conn.prepareStatement(sql.toString());
        try {
            int p = 1;
            for (String col : params) {
                bind(ps, p++, col, values.get(col));
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** WHERE k1 = ? AND k2 IS NULL ...; a key that is absent from the row is an error. */
    private void appendWhere(StringBuffer sql, List<String> params, List<String> keys, Map<String, String> values) throws SQLException {
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if (!values.containsKey(key)) {
                throw new SQLException("Key column " + key + " is missing from the row element");
            }
            sql.append(i == 0 ? " WHERE " : " AND ").append(quote(column(key)[0]));
            if (values.get(key) == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                params.add(key);
            }
        }
    }

    /** Binds a column's text converted to the column type; null text is SQL NULL. */
    private void bind(PreparedStatement ps, int index, String col, String text) throws SQLException {
        int type = ((Integer) column(col)[1]).intValue();
        if (text == null) {
            ps.setNull(index, type);
            return;
        }
        switch (type) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                try {
                    ps.setBigDecimal(index, new BigDecimal(text.trim()));
                } catch (NumberFormatException e) {
                    throw new SQLException("Invalid number '" + text + "' for column " + col, "22018");
                }
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                ps.setTimestamp(index, parseDate(col, text.trim()));
                break;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                ps.setBytes(index, parseHex(col, text.trim()));
                break;
            default:
                ps.setString(index, text);
        }
    }

    private static Timestamp parseDate(String col, String text) throws SQLException {
        SimpleDateFormat format = new SimpleDateFormat(OracleXMLQuery.DEFAULT_DATE_FORMAT);
        format.setLenient(false);
        try {
            return new Timestamp(format.parse(text).getTime());
        } catch (ParseException e) {
            throw new SQLException("Date '" + text + "' for column " + col
                    + " does not match the format " + OracleXMLQuery.DEFAULT_DATE_FORMAT, "22007");
        }
    }

    private static byte[] parseHex(String col, String text) throws SQLException {
        if (text.equalsIgnoreCase("EMPTY_BLOB()")) {
            return new byte[0];
        }
        if (text.length() % 2 != 0) {
            throw new SQLException("Invalid hex value for binary column " + col, "22018");
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16);
            int lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new SQLException("Invalid hex value for binary column " + col, "22018");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** The row elements: the root when it has the row tag, otherwise its children with that tag. */
    private List<Element> rowElements(Document doc) {
        List<Element> rows = new ArrayList<Element>();
        Element root = (doc == null) ? null : doc.getDocumentElement();
        if (root == null) {
            return rows;
        }
        if (rowTag != null && rowTag.equals(root.getNodeName())) {
            rows.add(root);
            return rows;
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (rowTag == null || rowTag.equals(n.getNodeName()))) {
                rows.add((Element) n);
            }
        }
        return rows;
    }

    /** Column (upper case) -> text, null for an empty element. Unknown columns are an error. */
    private Map<String, String> rowValues(Element row) throws SQLException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String col = n.getNodeName().toUpperCase();
            column(col);
            StringBuffer text = new StringBuffer();
            for (Node t = n.getFirstChild(); t != null; t = t.getNextSibling()) {
                if (t.getNodeType() == Node.TEXT_NODE || t.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(t.getNodeValue());
                }
            }
            values.put(col, text.length() == 0 ? null : text.toString());
        }
        if (values.isEmpty()) {
            throw new SQLException("Row element " + row.getNodeName() + " has no column elements");
        }
        return values;
    }

    private void readColumns() throws SQLException {
        if (columns != null) {
            return;
        }
        Map<String, Object[]> map = new HashMap<String, Object[]>();
        Statement stmt = conn.createStatement();
        try {
            ResultSetMetaData md = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0").getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String name = md.getColumnName(i);
                map.put(name.toUpperCase(), new Object[] {name, Integer.valueOf(md.getColumnType(i))});
            }
        } finally {
            stmt.close();
        }
        columns = map;
    }

    private Object[] column(String upperName) throws SQLException {
        Object[] col = columns.get(upperName);
        if (col == null) {
            throw new SQLException("Column \"" + upperName + "\" not found in table " + table, "42S22");
        }
        return col;
    }

    private String joinQuoted(List<String> upperNames, String separator) throws SQLException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < upperNames.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(quote(column(upperNames.get(i))[0]));
        }
        return sb.toString();
    }

    private static String quote(Object name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    private static List<String> upper(String[] names) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                list.add(names[i].toUpperCase());
            }
        }
        return list;
    }

    /** XSU's message form; quotes inside the SQL error become " so the quoted part stays whole. */
    private static OracleXMLSQLException failure(String detail, int rowIndex, Exception cause) {
        String msg = "Exception '" + detail.trim().replace('\'', '"') + "\n' encountered during processing ROW element "
                + rowIndex + ". All prior XML row changes were rolled back. in the XML document.";
        return new OracleXMLSQLException(msg, cause);
    }
}
