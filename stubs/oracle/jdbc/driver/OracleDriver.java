/*
 * Stand-in for ojdbc's oracle.jdbc.driver.OracleDriver (the Oracle JDBC driver cannot be had
 * here). It takes the thin URL jdbc:oracle:thin:@host:port:sid (or @//host:port/service) and
 * connects to the H2 TCP server at the same host and port, database <sid>, in Oracle mode, with
 * the same user and password. IFEXISTS=TRUE makes a wrong SID fail as it would on Oracle, rather
 * than create an empty database; a wrong host, port or password fails in H2 as it would there.
 * As on Oracle, the session works in the schema named after the user when there is one
 * (stubs/proviso-schema.sql creates it).
 *
 * The connection, its statements and result sets are java.lang.reflect.Proxy wrappers that
 * - turn an anonymous PL/SQL block of procedure calls (Begin\n Pkg.Proc(..);\n End;) into CALLs;
 * - add _ROWID_ to a single-table SELECT ... FOR UPDATE, so that getBlob can return an
 *   oracle.sql.BLOB that writes back into that row (DatabaseAccess.updateBlob);
 * - return oracle.sql.BLOB from getBlob, and OraclePreparedStatement from prepareStatement.
 * sequence(), EMPTY_BLOB() and the PVM_VERSION package are functions in the schema script
 * (ProvisoFunctions), so that SQL goes to H2 unchanged.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:";

    /** @host:port:sid or @//host:port/service */
    private static final Pattern ADDRESS = Pattern.compile("@(?://)?([^:/@]+):(\\d+)[:/]([A-Za-z0-9_$#.\\-]+)");

    /** An anonymous PL/SQL block. */
    private static final Pattern PLSQL_BLOCK = Pattern.compile("(?is)^\\s*BEGIN\\s+(.*?)\\s*END\\s*;?\\s*$");

    /** SELECT list FROM rest FOR UPDATE [NOWAIT|WAIT n|SKIP LOCKED] */
    private static final Pattern FOR_UPDATE = Pattern.compile(
            "(?is)^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(.+?\\s+FOR\\s+UPDATE(?:\\s+NOWAIT|\\s+WAIT\\s+\\d+|\\s+SKIP\\s+LOCKED)?)\\s*;?\\s*$");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = ADDRESS.matcher(url.substring(PREFIX.length()));
        if (!m.find()) {
            throw new SQLException("Invalid Oracle URL (expected jdbc:oracle:thin:@host:port:sid): " + url, "08001");
        }
        String h2Url = "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3)
                + ";MODE=Oracle;IFEXISTS=TRUE";
        Connection con = new org.h2.Driver().connect(h2Url, info);
        useOwnSchema(con);
        return (Connection) wrap(con, null, Connection.class, false);
    }

    /** Oracle puts a session in the user's own schema; do so when the schema exists. */
    private static void useOwnSchema(Connection con) throws SQLException {
        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery(
                    "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = CURRENT_USER");
            if (rs.next()) {
                con.setSchema(rs.getString(1));
            }
        } finally {
            st.close();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 19;
    }

    public int getMinorVersion() {
        return 3;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** SQL as H2 takes it: a PL/SQL block of procedure calls becomes CALL statements. */
    static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher m = PLSQL_BLOCK.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        StringBuffer out = new StringBuffer();
        List<String> calls = splitStatements(m.group(1));
        for (int i = 0; i < calls.size(); i++) {
            String call = calls.get(i).trim();
            if (call.length() == 0 || call.equalsIgnoreCase("NULL")) {
                continue;
            }
            if (out.length() > 0) {
                out.append(";\n");
            }
            out.append("CALL ").append(call);
        }
        return out.length() == 0 ? "SELECT 1 FROM DUAL WHERE 1 = 0" : out.toString();
    }

    /** Splits on ; outside string literals. */
    private static List<String> splitStatements(String body) {
        List<String> parts = new ArrayList<String>();
        StringBuffer cur = new StringBuffer();
        boolean inQuote = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\'') {
                inQuote = !inQuote;
            }
            if (c == ';' && !inQuote) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    /** For SELECT .. FOR UPDATE: the same query with _ROWID_ as an extra last column, else null. */
    static String withRowId(String sql) {
        Matcher m = (sql == null) ? null : FOR_UPDATE.matcher(sql);
        if (m == null || !m.matches()) {
            return null;
        }
        return "SELECT " + m.group(1) + ", _ROWID_ FROM " + m.group(2);
    }

    static Object wrap(Object target, Handler parent, Class<?> iface, boolean rowIdLast) {
        Class<?>[] ifaces = (iface == PreparedStatement.class)
                ? new Class<?>[] {OraclePreparedStatement.class}
                : new Class<?>[] {iface};
        Handler h = new Handler(target, parent, rowIdLast);
        Object proxy = Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), ifaces, h);
        h.self = proxy;
        return proxy;
    }

    /**
     * One handler for the wrapped connection, statements, result sets and result set metadata.
     * parent: the connection's handler for a statement, the statement's for a result set.
     */
    static final class Handler implements InvocationHandler {
        final Object target;
        final Handler parent;
        /** The query was run with the _ROWID_ column of withRowId as its last column, which the
         *  result set metadata hides and getBlob uses to find the row again. */
        final boolean rowIdLast;
        Object self;

        Handler(Object target, Handler parent, boolean rowIdLast) {
            this.target = target;
            this.parent = parent;
            this.rowIdLast = rowIdLast;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("equals") && args != null && args.length == 1) {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (name.equals("hashCode") && args == null) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            if ((name.equals("getConnection") || name.equals("getStatement")) && parent != null && args == null) {
                return parent.self;
            }
            if (target instanceof Connection) {
                return onConnection(method, args);
            }
            if (target instanceof Statement) {
                return onStatement(method, args);
            }
            if (target instanceof ResultSet) {
                return onResultSet(method, args);
            }
            if (target instanceof ResultSetMetaData && rowIdLast && name.equals("getColumnCount")) {
                return Integer.valueOf(((ResultSetMetaData) target).getColumnCount() - 1);
            }
            return call(method, args);
        }

        private Object onConnection(Method method, Object[] args) throws Throwable {
            String name = method.getName();
            Connection con = (Connection) target;
            if (name.equals("createStatement")) {
                return wrap(call(method, args), this, Statement.class, false);
            }
            if (name.equals("prepareStatement") || name.equals("prepareCall")) {
                String sql = rewrite((String) args[0]);
                String rowIdSql = withRowId(sql);
                Class<?> iface = name.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
                if (rowIdSql != null && args.length == 1 && iface == PreparedStatement.class) {
                    try {
                        return wrap(con.prepareStatement(rowIdSql), this, iface, true);
                    } catch (SQLException e) {
                        // not a plain one-table query: run it as it is, without a writable BLOB
                    }
                }
                args[0] = sql;
                return wrap(call(method, args), this, iface, false);
            }
            if (name.equals("nativeSQL")) {
                return rewrite((String) args[0]);
            }
            return call(method, args);
        }

        private Object onStatement(Method method, Object[] args) throws Throwable {
            String name = method.getName();
            boolean sqlArg = args != null && args.length > 0 && args[0] instanceof String;
            if (name.equals("executeQuery") && sqlArg) {
                String sql = rewrite((String) args[0]);
                String rowIdSql = withRowId(sql);
                if (rowIdSql != null) {
                    try {
                        return wrap(((Statement) target).executeQuery(rowIdSql), this, ResultSet.class, true);
                    } catch (SQLException e) {
                        // see onConnection
                    }
                }
                return wrap(((Statement) target).executeQuery(sql), this, ResultSet.class, false);
            }
            if (sqlArg && (name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = rewrite((String) args[0]);
                return call(method, args);
            }
            if (name.equals("executeQuery") || name.equals("getResultSet")) {
                ResultSet rs = (ResultSet) call(method, args);
                return (rs == null) ? null : wrap(rs, this, ResultSet.class, rowIdLast);
            }
            if (name.equals("getMetaData") && rowIdLast) {
                return wrap(call(method, args), null, ResultSetMetaData.class, true);
            }
            return call(method, args);
        }

        private Object onResultSet(Method method, Object[] args) throws Throwable {
            String name = method.getName();
            ResultSet rs = (ResultSet) target;
            if (name.equals("getBlob") || (name.equals("getObject") && args.length == 1)) {
                int col = (args[0] instanceof Integer) ? ((Integer) args[0]).intValue() : rs.findColumn((String) args[0]);
                Object value = call(method, args);
                return (value instanceof Blob) ? toBLOB(rs, col, (Blob) value) : value;
            }
            if (name.equals("getMetaData") && rowIdLast) {
                return wrap(rs.getMetaData(), null, ResultSetMetaData.class, true);
            }
            return call(method, args);
        }

        /** An oracle.sql.BLOB with the value, and the row's locator when it was selected FOR UPDATE. */
        private Object toBLOB(ResultSet rs, int col, Blob blob) throws SQLException {
            byte[] bytes = blob.getBytes(1, (int) blob.length());
            if (!rowIdLast) {
                return new BLOB(bytes, null, null, null);
            }
            ResultSetMetaData md = rs.getMetaData();
            Object rowId = rs.getObject(md.getColumnCount());
            String table = quote(md.getTableName(col));
            String schema = md.getSchemaName(col);
            if (schema != null && schema.length() > 0) {
                table = quote(schema) + "." + table;
            }
            String update = "UPDATE " + table + " SET " + quote(md.getColumnName(col)) + " = ? WHERE _ROWID_ = ?";
            Connection con = ((Statement) parent.target).getConnection();
            return new BLOB(bytes, con, update, rowId);
        }

        private static String quote(String name) {
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }

        private Object call(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
