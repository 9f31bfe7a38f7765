/*
 * Stand-in for ojdbc's oracle.jdbc.driver.OraclePreparedStatement (the Oracle JDBC driver cannot
 * be had here). TopologyWriter (002) casts dbCon.prepareStatement(..) to it and uses only
 * PreparedStatement methods, so it adds nothing; every prepared statement the stand-in driver
 * (OracleDriver) hands out implements it.
 */
package oracle.jdbc.driver;

import java.sql.PreparedStatement;

/**
 * Declares none of the Oracle-specific methods of the driver's own type.
 */
public interface OraclePreparedStatement extends PreparedStatement {
}
