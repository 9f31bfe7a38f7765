/*
 * Inserts one topology XML file into the Vers_Topology table as a test. main sets up default
 * connection info with a fixed database host and tests the Oracle connection. It then reads the
 * file as text and binds that text to the CLOB_TOPOLOGY column through a character stream, with
 * fixed index, origin and user values. Any exception is printed, and the insert does not happen.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.util.files.TextFile;
import com.elsadex.ap.util.files.XMLFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.StringReader;

import oracle.jdbc.driver.OraclePreparedStatement;

/**
 * @brief Tool for writing topology files to Topology XML DB
 *
 * TopologyWriter
 */
public class TopologyWriter {
  
	
	
	/**
	 * main 
	 * writes a test topology file to the Vers_Topology table.
	 * @param args ignored
	 */
	public static void main(String[] args) {
	    Logging.setLogFile("TIPServer.log");
	    Logging.setConsolOut(true);
	    Logging.setDebug(true);
	    
	    String cmd = "read";
	    
	    DBConnectionInfo connectionInfo = new DBConnectionInfo();
	    connectionInfo.setDefaults();
	    
	    // Set after setDefaults() so that the default host cannot replace it before the connection
	    // test.
	    connectionInfo.setPvHost("db-host.example");
	    connectionInfo.testOracleConnection();

	    
	    DatabaseAccess da = DatabaseAccess.getInstance();
	    OraclePreparedStatement ps;
		try {
			TextFile tf = new TextFile("F:\\test\\installtest\\Topology.xml");
			XMLFile xmlf = new XMLFile("F:\\test\\installtest\\Topology.xml");
			xmlf.getRootElement();
			

			String sql = "INSERT INTO Vers_Topology(IDX_IND, STR_ORIGIN, STR_USER,CLOB_TOPOLOGY) values(?,?,?,?)";
			ps = (OraclePreparedStatement)da.dbCon.prepareStatement(sql);
			ps.setLong(1, 1l);
			ps.setString(2, "test");
			ps.setString(3, "me");
			String text =tf.getText();

			StringReader reader = new StringReader(text);

			System.out.println(text.toCharArray().length);
			// The length argument counts characters, which matches what the StringReader delivers;
			// the same count is printed just above.
			ps.setCharacterStream(4, reader,text.length() );
			ps.execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	  }
	  
}
