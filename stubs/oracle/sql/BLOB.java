/*
 * Stand-in for ojdbc's oracle.sql.BLOB (the Oracle JDBC driver cannot be had here; the driver
 * stand-in oracle.jdbc.driver.OracleDriver runs on H2). DatabaseAccess.updateBlob casts
 * rs.getBlob(..) to BLOB and writes through getBinaryOutputStream(); MibFile reads through
 * getBinaryStream(). The driver stand-in returns this class from every getBlob. It holds a copy
 * of the bytes and, when the row was selected FOR UPDATE, the way back to the row: an UPDATE
 * ... SET column = ? WHERE _ROWID_ = ? run on the same connection (so within the caller's
 * transaction, as an Oracle LOB locator write is). Like Oracle's, the output stream writes from
 * the first byte on, over the old content, without truncating it.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BLOB implements Blob {

    private byte[] data;
    private final Connection conn;
    private final String updateSql;
    private final Object rowId;

    /**
     * @param data      the value read from the result set
     * @param conn      connection to write through, or null when the row was not selected FOR UPDATE
     * @param updateSql UPDATE statement with the new value as parameter 1 and the row id as parameter 2
     * @param rowId     the row's _ROWID_
     */
    public BLOB(byte[] data, Connection conn, String updateSql, Object rowId) {
        this.data = data;
        this.conn = conn;
        this.updateSql = updateSql;
        this.rowId = rowId;
    }

    /** Oracle's (deprecated) stream onto the LOB, writing from its first byte. */
    public OutputStream getBinaryOutputStream() throws SQLException {
        return setBinaryStream(1);
    }

    public long length() throws SQLException {
        return data.length;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        int start = (int) pos - 1;
        if (start < 0 || start > data.length || length < 0) {
            throw new SQLException("Invalid LOB position " + pos);
        }
        int n = Math.min(length, data.length - start);
        byte[] out = new byte[n];
        System.arraycopy(data, start, out, 0, n);
        return out;
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data);
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) throws SQLException {
        for (int i = (int) start - 1; i >= 0 && i + pattern.length <= data.length; i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length && match; j++) {
                match = data[i + j] == pattern[j];
            }
            if (match) {
                return i + 1;
            }
        }
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        int start = (int) pos - 1;
        if (start < 0 || start > data.length) {
            throw new SQLException("Invalid LOB position " + pos);
        }
        byte[] next = new byte[Math.max(data.length, start + len)];
        System.arraycopy(data, 0, next, 0, data.length);
        System.arraycopy(bytes, offset, next, start, len);
        store(next);
        return len;
    }

    public OutputStream setBinaryStream(final long pos) throws SQLException {
        checkWritable();
        return new ByteArrayOutputStream() {
            private int written;

            public void flush() throws IOException {
                if (count > written) {
                    try {
                        setBytes(pos, buf, 0, count);
                    } catch (SQLException e) {
                        throw new IOException(e.getMessage(), e);
                    }
                    written = count;
                }
            }

            public void close() throws IOException {
                flush();
            }
        };
    }

    public void truncate(long len) throws SQLException {
        byte[] next = new byte[(int) Math.min(len, data.length)];
        System.arraycopy(data, 0, next, 0, next.length);
        store(next);
    }

    public void free() throws SQLException {
        data = new byte[0];
    }

    /** Writes the new value into the selected row and keeps it as this LOB's content. */
    private void store(byte[] next) throws SQLException {
        checkWritable();
        PreparedStatement ps = conn.prepareStatement(updateSql);
        try {
            ps.setBytes(1, next);
            ps.setObject(2, rowId);
            if (ps.executeUpdate() != 1) {
                throw new SQLException("The row holding this LOB no longer exists");
            }
        } finally {
            ps.close();
        }
        data = next;
    }

    private void checkWritable() throws SQLException {
        if (conn == null) {
            throw new SQLException("ORA-22920: row containing the LOB value is not locked", "72000", 22920);
        }
    }
}
