package com.elsadex.ap.install;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.net.SilverStreamHTTP;
import com.elsadex.ap.net.ToolkitHTTP;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This is a POJO class that represents the connection parameters for Oracle
 * and SilverStream.
 */
public class DBConnectionInfo {
	private String pvUser;
	private String pvPW;
	private String pvHost;
	private String pvSid;
	private String pvPort;

	private String ssUser;
	private String ssPW;
	private String ssHost;
	private String ssPort;
	private String ssDB;

	private String tipUser;
	private String tipPW;
	private String tipHost;
	private String tipPort;
	private String tipDB;

	private ToolkitHTTP connection;

	/**
	 * Creates a new instance of the class and sets defaults. The default passwords are set to null.  Any attempt to
	 * validate or test connections information in this state will fail.
     */
	public DBConnectionInfo(){
		setDefaults();
		ssPW = null;
		pvPW = null;
		tipPW = null;
	}

    /**
     * Returns the pvUser ID.
     * @return String
     */
    public String getPvUser() {
        return pvUser;
    }

    /**
     * Sets the pvUser ID
     * @param pvUser
     */
    public void setPvUser(String pvUser) {
        this.pvUser = pvUser;
    }

    /**
     * Returns the pvPW.
     * @return String
     */
    public String getPvPW() {
        return pvPW;
    }

    /**
     * Sets the pvPW
     * @param pvPW
     */
    public void setPvPW(String pvPW) {
        this.pvPW = pvPW;
    }

    /**
     * Returns the pvHost.
     * @return String
     */
    public String getPvHost() {
        return pvHost;
    }

    /**
     * Sets the pvHost
     * @param pvHost
     */
    public void setPvHost(String pvHost) {
        this.pvHost = pvHost;
    }

    /**
     * Returns the pvSid.
     * @return String
     */
    public String getPvSid() {
        return pvSid;
    }

    /**
     * Sets the pvSid
     * @param pvSid
     */
    public void setPvSid(String pvSid) {
        this.pvSid = pvSid;
    }

    /**
     * Returns the pvPort.
     * @return String
     */
    public String getPvPort() {
        return pvPort;
    }

    /**
     * Sets the pvPort
     * @param pvPort
     */
    public void setPvPort(String pvPort) {
        this.pvPort = pvPort;
    }

    /**
     * Returns the ssUser.
     * @return String
     */
    public String getSsUser() {
		return ssUser;
    }

    /**
     * Sets the ssUser
     * @param ssUser
     */
    public void setSsUser(String ssUser) {
        this.ssUser = ssUser;
    }

    /**
     * Returns the ssPW.
     * @return String
     */
    public String getSsPW() {
        return ssPW;
    }

    /**
     * Sets the ssPW
     * @param ssPW
     */
    public void setSsPW(String ssPW) {
        this.ssPW = ssPW;
    }

    /**
     * Returns the ssHost.
     * @return String
     */
    public String getSsHost() {
        return ssHost;
    }

    /**
     * Sets the ssHost
     * @param ssHost
     */
    public void setSsHost(String ssHost) {
        this.ssHost = ssHost;
    }

    /**
     * Returns the ssPort.
     * @return String
     */
    public String getSsPort() {
        return ssPort;
    }

    /**
     * Sets the ssPort
     * @param ssPort
     */
    public void setSsPort(String ssPort) {
        this.ssPort = ssPort;
    }

    /**
     * Returns the ssDB.
     * @return String
     */
    public String getSsDB() {
        return ssDB;
    }

    /**
     * Sets the ssDB
     * @param ssDB
     */
    public void setSsDB(String ssDB) {
        this.ssDB = ssDB;
    }

	/**
	 * Initializes the global Provisioning database access with the currently set
	 * connection parameters.
	 *
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void initDBA() throws ClassNotFoundException, SQLException{
		DatabaseAccess.init(new StringBuffer().append(pvHost).append(":").append(pvPort)
		.append(":").append(pvSid).toString(), pvUser, pvPW);
	}

	/**
	 * Validates whether or not the login information has been set and is a
	 * valid login to the system.
	 *
	 * @return true if the information is valid and false otherwise
	 */
	public boolean validate(){
		boolean valid = pvUser!=null;

		valid &= pvPW!=null;
		valid &= pvHost!=null;
		valid &= pvSid!=null;
		valid &= pvPort!=null;
		valid &= ssUser!=null;
		valid &= ssPW!=null;
		valid &= ssHost!=null;
		valid &= ssPort!=null;
		valid &= ssDB!=null;

		if(!valid)
			Logging.error(new StringBuffer(" Insufficient login information to install silently:\n")
					.append(this).toString());
		else
			valid = testConnections();

		return valid;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return new StringBuffer().append("PVUser:").append(pvUser).append("\n").
				append("PVPW  :").append(mask(pvPW)).append("\n").append("PVHost:").append(pvHost).append("\n").
				append("PVSid :").append(pvSid).append("\n").append("PVPort:").append(pvPort).append("\n").
				append("SSUser:").append(ssUser).append("\n").append("SSPW  :").append(mask(ssPW)).append("\n").
				append("SSHost:").append(ssHost).append("\n").append("SSPort:").append(ssPort).append("\n").
				append("SSDB  :").append(ssDB).append("\n").toString();
	}

	/**
	 * Hides a password for output, while still showing whether it is set.
	 */
	private static String mask(String password){
		return password == null ? null : "****";
	}

	/**
	 * Sets the default values for the connection-specific attributes.  These defaults represent
	 * connection defaults on localhost.  They are meant only to guide the user in filling in the proper values.
	 *
	 */
	public void setDefaults(){
		pvUser = "PV_Admin";
		pvPW = "pv";
		pvHost = "localhost";
		pvSid = "PV";
		pvPort = "1521";
		ssUser = "administrator";
		ssPW = "admin";
		ssHost = "localhost";
		ssPort = "8080";
		ssDB = "PV";
		tipUser = "tipadmin";
		tipPW = "tipadmin";
		tipHost = "localhost";
		tipPort = "16315";
		tipDB = "PV";
	}

    /**
     *  Test both the SilverStream and Oracle connection and return false if either one fails to connect.
	 *  Test Oracle first and Silverstream second.
     *
     * @return  True if connections are good.
     */
    public boolean testConnections() {
		return (testOracleConnection() ? testSilverStreamConnection() : false);
    }

	/**
	 * Tests if there is a valid Oracle connection using the currently set
	 * parameters.
	 *
	 */
	public boolean testOracleConnection(){
		Logging.debug("Testing Oracle Connection");

		try {
			initDBA();
			return true;
		} catch (ClassNotFoundException e1) {
			Logging.error("Could not establish connection to the Oracle Database.  Please ensure that the JDBC driver's (class12.zip) are in the class path", e1);
			return false;
		} catch (SQLException e1) {
			Logging.error(new StringBuffer().append("Login Error Connecting to Oracl DB:\n").append(this).toString());
			return false;
		}
	}

	/**
	 * Test if there is a valid connection to SilverStream using the currently set
	 * parameters.
	 */
	public boolean testSilverStreamConnection(){
		Logging.debug("Testing Silverstream Connection");

		try {
			SilverStreamHTTP ssServer = new SilverStreamHTTP(this);
			URLConnection connection = ssServer.openConnection("/SilverStream/Classes/Jars/DVAppPackBundles.jar");
			//opening the stream throws an error if the connection is invalid.
			InputStream inputStream = connection.getInputStream();
			inputStream.close();
			return true;
		} catch (IOException e) {
			Logging.error(new StringBuffer()
					.append("Error Connecting to SilverStream:")
					.append(e.getMessage())
					.append("\nPlease ensure SilverStream is running and that user login information is correct. \n")
					.append(this).toString());
		}
		return false;
	}

	/**
	 * Reads any persisted configuration information from the users configuration file.
	 * @return boolean True if the conection info was read false if a connection has never been saved.
	 */
	public boolean readFromFile() {
		String home = ToolKitData.getEnvironmentVariable("HOME");
		if (home != null) {
			try {
				File file = new File(home, ".provisoap.cfg");
		    if (!file.exists()) {
		    	return false;
		    }
		    Logging.info(new StringBuffer().append("Reading Login info from:").append(file.getCanonicalPath()).toString());
		    Properties prop = new Properties();
		    FileInputStream fin = new FileInputStream(file);
		    try {
		    	prop.load(fin);
		    } finally {
		    	fin.close();
		    }
		    pvUser = prop.getProperty("PVUser", "").trim();
		    pvHost = prop.getProperty("PVHost", "").trim();
		    pvSid = prop.getProperty("PVSid", "").trim();
		    pvPort = prop.getProperty("PVPort", "").trim();
		    ssUser = prop.getProperty("SSUser", "").trim();
		    ssHost = prop.getProperty("SSHost", "").trim();
		    ssPort = prop.getProperty("SSPort", "").trim();
		    ssDB = prop.getProperty("SSDB", "").trim();
		    tipUser = prop.getProperty("TIPUser", "").trim();
		    tipHost = prop.getProperty("TIPHost", "").trim();
		    tipPort = prop.getProperty("TIPPort", "").trim();
		    tipDB = prop.getProperty("TIPDB", "").trim();
		    return true;
			} catch (Exception e) {
				Logging.error(new StringBuffer().append("Error loading persisted login information from '")
						.append(home).append(".provisoap.cfg' :").append(e.getMessage()).toString());
			}
		}
		return false;
	}

	public ToolkitHTTP getToolkitHTTP() {
		if (connection == null){
			connection = new ToolkitHTTP(this);
		}
		return connection;
	}
	public void setTIPUser(String tipUser) {
		this.tipUser = tipUser;
	}
	public void setTIPDB(String tipDB) {
		this.tipDB = tipDB;
	}
	public void setTIPHost(String tipHost) {
		this.tipHost = tipHost;
	}
	public void setTIPPW(String tipPW) {
		this.tipPW = tipPW;
	}
	public void setTIPPort(String tipPort) {
		this.tipPort = tipPort;
	}

	public String getTIPUser()
	{
		return tipUser;
	}

	public String getTIPPW()
	{
		return tipPW;
	}

	public String getTIPHost()
	{
		return tipHost;
	}

	public String getTIPPort()
	{
		return tipPort;
	}

	public String getTIPDB()
	{
		return tipDB;
	}
}
