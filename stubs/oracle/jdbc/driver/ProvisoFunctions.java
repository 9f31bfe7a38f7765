/*
 * Server side of the Proviso "PV" schema stand-in (no Oracle database can be had here): the
 * stored functions the installer calls, as static methods that stubs/proviso-schema.sql maps
 * with CREATE ALIAS. The H2 server runs them, so it must have this class on its class path
 * (java -cp ProvisoPackInstaller.jar org.h2.tools.Server ...). H2 passes the calling session's
 * connection as the first argument, so they work in that session's schema and transaction.
 *
 *   PVM_VERSION.COMPONENT_VERSION_INFO(app, component)            -> version
 *   PVM_VERSION.COMPONENT_VERSION_INFO(app, component, id, 'V'|'B') -> version or build
 *       both give 'Component not found' when VERS_COMPONENT has no such row
 *   PVM_VERSION.REGISTER_CURRENT_VERSION(app, version, component, build, host)
 *       records the version in VERS_COMPONENT (one row per application and component; the
 *       host the installer names is kept as the component id)
 *   SEQUENCE()    -> next value of the PV_SEQUENCE sequence (new IDX_IND of TSK_DESC, REP_MIBS)
 *   EMPTY_BLOB()  -> a zero-length binary value
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class ProvisoFunctions {

    public static final String NOT_FOUND = "Component not found";

    private ProvisoFunctions() {
    }

    /** Version of the most recently registered row of this application and component. */
    public static String componentVersionInfo(Connection conn, String application, String component)
            throws SQLException {
        return lookup(conn, "SELECT STR_VERSION FROM VERS_COMPONENT WHERE STR_APPLICATION = ?"
                + " AND STR_COMPONENT_NAME = ? ORDER BY DTE_INSTALL DESC",
                new String[] {application, component});
    }

    /** field 'V': version, 'B': build of the row of this application, component and component id. */
    public static String componentVersionInfo(Connection conn, String application, String component,
            String componentId, String field) throws SQLException {
        String column;
        if ("V".equalsIgnoreCase(field)) {
            column = "STR_VERSION";
        } else if ("B".equalsIgnoreCase(field)) {
            column = "STR_BUILD";
        } else {
            throw new SQLException("Component_Version_Info: field must be 'V' or 'B', not '" + field + "'", "22023");
        }
        return lookup(conn, "SELECT " + column + " FROM VERS_COMPONENT WHERE STR_APPLICATION = ?"
                + " AND STR_COMPONENT_NAME = ? AND STR_COMPONENT_ID = ?",
                new String[] {application, component, componentId});
    }

    public static void registerCurrentVersion(Connection conn, String application, String version,
            String component, String build, String host) throws SQLException {
        String id = (host == null || host.length() == 0) ? component : host;
        String[] values = {version, build, id, application, component};
        int n = update(conn, "UPDATE VERS_COMPONENT SET STR_VERSION = ?, STR_BUILD = ?, STR_COMPONENT_ID = ?,"
                + " DTE_INSTALL = CURRENT_TIMESTAMP WHERE STR_APPLICATION = ? AND STR_COMPONENT_NAME = ?", values);
        if (n == 0) {
            update(conn, "INSERT INTO VERS_COMPONENT (STR_VERSION, STR_BUILD, STR_COMPONENT_ID, STR_APPLICATION,"
                    + " STR_COMPONENT_NAME, DTE_INSTALL) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", values);
        }
    }

    public static long sequence(Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        try {
            ResultSet rs = st.executeQuery("VALUES NEXT VALUE FOR PV_SEQUENCE");
            rs.next();
            return rs.getLong(1);
        } finally {
            st.close();
        }
    }

    public static byte[] emptyBlob() {
        return new byte[0];
    }

    private static String lookup(Connection conn, String sql, String[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return NOT_FOUND;
            }
            return rs.getString(1);
        } finally {
            ps.close();
        }
    }

    private static int update(Connection conn, String sql, String[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
