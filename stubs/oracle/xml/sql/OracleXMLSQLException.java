/*
 * Stand-in for Oracle XSU's oracle.xml.sql.OracleXMLSQLException (xsu12.jar), which no registry
 * serves. Like the original it is the unchecked exception the XML-SQL Utility throws; the project
 * (DatabaseAccess) only catches it and reads getMessage().
 */
package oracle.xml.sql;

public class OracleXMLSQLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OracleXMLSQLException(String message, Exception cause) {
        super(message, cause);
    }
}
