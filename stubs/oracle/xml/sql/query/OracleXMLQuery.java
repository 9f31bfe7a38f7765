/*
 * Stand-in for Oracle XSU's oracle.xml.sql.query.OracleXMLQuery (xsu12.jar), which no registry
 * serves. Written from what DatabaseAccess needs: run a SELECT over JDBC and give the result as a
 * W3C DOM in XSU's canonical form
 *   <ROWSET><ROW num="1"><COLUMN>value</COLUMN>...</ROW>...</ROWSET>
 * with XSU's defaults: row tag ROW, row id attribute "num" (1-based row number), NULL columns
 * left out, dates as MM/dd/yyyy HH:mm:ss, numbers as plain text, binary data as hex. As XSU does
 * unless setRaiseException(true) is called (the project never calls it), an SQL error does not
 * throw: the document returned is <ERROR>message</ERROR>.
 */
package oracle.xml.sql.query;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.sql.OracleXMLSQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OracleXMLQuery {

    /** XSU's default date mask, used both for generating and (in OracleXMLSave) for reading. */
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final Connection conn;
    private final String sql;
    private String rowTag = "ROW";
    private String rowIdAttrName = "num";

    public OracleXMLQuery(Connection conn, String sql) {
        this.conn = conn;
        this.sql = sql;
    }

    public void setRowTag(String tag) {
        rowTag = (tag == null) ? "ROW" : tag;
    }

    /** null: no row number attribute on the row elements. */
    public void setRowIdAttrName(String attrName) {
        rowIdAttrName = attrName;
    }

    public Document getXMLDOM() {
        Document doc = newDocument();
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetMetaData md = rs.getMetaData();
            int nCols = md.getColumnCount();
            Element rowset = doc.createElement("ROWSET");
            doc.appendChild(rowset);
            int rowNum = 0;
            while (rs.next()) {
                rowNum++;
                Element row = doc.createElement(rowTag);
                if (rowIdAttrName != null) {
                    row.setAttribute(rowIdAttrName, Integer.toString(rowNum));
                }
                for (int i = 1; i <= nCols; i++) {
                    String value = columnText(rs, md.getColumnType(i), i);
                    if (value != null) {
                        Element col = doc.createElement(xmlName(md.getColumnLabel(i)));
                        col.appendChild(doc.createTextNode(value));
                        row.appendChild(col);
                    }
                }
                rowset.appendChild(row);
            }
            rs.close();
        } catch (SQLException e) {
            doc = newDocument();
            Element error = doc.createElement("ERROR");
            error.appendChild(doc.createTextNode(OracleXMLSQLException.class.getName() + ": " + e.getMessage()));
            doc.appendChild(error);
        } finally {
            close(stmt);
        }
        return doc;
    }

    /** Nothing stays open between calls; kept because callers close the query. */
    public void close() {
    }

    /** The text XSU writes for one column of the current row, or null for SQL NULL. */
    static String columnText(ResultSet rs, int type, int i) throws SQLException {
        switch (type) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE: {
                java.sql.Timestamp ts = rs.getTimestamp(i);
                return (ts == null) ? null : new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(ts);
            }
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL: {
                BigDecimal bd = rs.getBigDecimal(i);
                return (bd == null) ? null : plain(bd);
            }
            case Types.BLOB: {
                Blob b = rs.getBlob(i);
                return (b == null) ? null : hex(b.getBytes(1, (int) b.length()));
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: {
                byte[] bytes = rs.getBytes(i);
                return (bytes == null) ? null : hex(bytes);
            }
            default:
                return rs.getString(i);
        }
    }

    /** Oracle NUMBER as text: no exponent, no trailing zeros (10.50 -> 10.5, 1E+1 -> 10). */
    private static String plain(BigDecimal bd) {
        if (bd.signum() == 0) {
            return "0";
        }
        return bd.stripTrailingZeros().toPlainString();
    }

    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** A column label usable as an element name; other characters become _xHHHH_ as in XSU. */
    private static String xmlName(String label) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            boolean ok = Character.isLetter(c) || c == '_'
                    || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
            if (ok) {
                sb.append(c);
            } else {
                sb.append(String.format("_x%04X_", (int) c));
            }
        }
        return sb.toString();
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new OracleXMLSQLException("Cannot create a DOM document: " + e.getMessage(), e);
        }
    }

    private static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ignored) {
                // nothing to do
            }
        }
    }
}
