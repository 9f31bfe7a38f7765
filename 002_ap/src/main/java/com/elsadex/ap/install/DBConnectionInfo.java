/*
 * Holds login settings for three back ends, grouped by the pv, ss and tip field prefixes, and
 * checks that they work before a silent install. Values start as built-in defaults, can be
 * replaced from a properties file in the home directory by readFromFile or through the setters,
 * and are then checked by validate. validate first opens DatabaseAccess with the pv settings, then
 * tests either the tip server or the ss HTTP server, depending on the version that DatabaseAccess
 * reports. The ToolkitHTTP and TIPServer helpers are built lazily from this object and cached;
 * clearToolkitHTTP drops the cached ToolkitHTTP so the next getToolkitHTTP call builds a new one.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.net.TIPServer;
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
	private TIPServer tipServer;
	
	
	/**
	 * Applies the defaults and then clears all three passwords, so validate fails on the null pv
	 * password until setPvPW supplies one.
	 */
	public DBConnectionInfo ()
	{
		setDefaults();
		ssPW = null;
		pvPW = null;
		tipPW = null;
	}

	public String getPvUser() {
		return pvUser;
	}

	public void setPvUser(String string) {
		pvUser = string;
	}

	public String getPvPW() {
		return pvPW;
	}

	public void setPvPW(String string) {
		pvPW = string;
	}

	public String getPvHost() {
		return pvHost;
	}

	public void setPvHost(String string) {
		pvHost = string;
	}

	public String getPvSid() {
		return pvSid;
	}

	public void setPvSid(String string) {
		pvSid = string;
	}

	public String getPvPort() {
		return pvPort;
	}

	public void setPvPort(String string) {
		pvPort = string;
	}

	public String getSsUser() {
		return ssUser;
	}

	public void setSsUser(String string) {
		ssUser = string;
	}

	public String getSsPW() {
		return ssPW;
	}

	public void setSsPW(String string) {
		ssPW = string;
	}

	public String getSsHost() {
		return ssHost;
	}

	public void setSsHost(String string) {
		ssHost = string;
	}

	public String getSsPort() {
		return ssPort;
	}

	public void setSsPort(String string) {
		ssPort = string;
	}

	public String getSsDB() {
		return ssDB;
	}

	public void setSsDB(String string) {
		ssDB = string;
	}

	public void initDBA() throws ClassNotFoundException, SQLException
	{
		// Joins the pv settings as host:port:sid, so the defaults give "localhost:1521:PV".
		DatabaseAccess.init(pvHost + ":" + pvPort + ":" + pvSid, pvUser, pvPW);
	}
	
	public boolean validate() 
	{
		// Each null check is and-ed in, so one missing pv value makes the result false and skips
		// the connection test.
		boolean valid = pvUser != null;
		valid &= pvPW != null;
		valid &= pvHost != null;
		valid &= pvSid != null;
		valid &= pvPort != null;
		
		if (valid){
			valid = testOracleConnection();
		}
		
		if (valid ){
			// Relies on DatabaseAccess having been initialised by testOracleConnection just above.
			// In this branch the tip fields are not null-checked; only the tip connection test
			// decides the result.
			if (DatabaseAccess.getInstance().getProvisoVersion().startsWith("5")){
				valid = testTipConnection();
			}
			else {
				// The ss fields are required only when the reported version does not start with
				// "5".
				valid &= ssUser != null;
				valid &= ssPW != null;
				valid &= ssHost != null;
				valid &= ssPort != null;
				valid &= ssDB != null;
				
				if (valid){
					valid &= testSilverStreamConnection();
				}
			}
		}
		
		if (!valid){
			// The logged text comes from toString, which prints "-" in place of both pv and ss
			// passwords.
			Logging.error(" Insufficient login information to install silently:\n" + this);
		}
		
		return valid;
	}
	 
	public String toString()
	{
		return	"PVUser:" + pvUser + "\n" +
				"PVPW  :-" + "\n" +
				"PVHost:" + pvHost + "\n" +
				"PVSid :" + pvSid + "\n" +
				"PVPort:" + pvPort + "\n" +
				"SSUser:" + ssUser + "\n" +
				"SSPW  :-" + "\n" +
				"SSHost:" + ssHost + "\n" +
				"SSPort:" + ssPort + "\n" +
				"SSDB  :" + ssDB  + "\n";
	}
	public void setDefaults()
	{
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
	 * success starts false, so with || testTipConnection runs only if testSilverStreamConnection
	 * returned false. The result is true when the pv test passes and at least one of the other two
	 * passes.
	 */
	public boolean testConnections() 
	{
		boolean success = false;
		
		if (testOracleConnection())
		{
			success = success || testSilverStreamConnection();
			success = success || testTipConnection();
		}
		return success;
	}
	public boolean testTipConnection() 
	{
		return getTipServer().testConnection();
	}
	public boolean testOracleConnection() 
	{
		boolean success = false;
		
		Logging.debug("Testing Oracle Connection");
		// Success means only that DatabaseAccess.init returned without throwing. Both expected
		// exceptions are logged and turned into false.
		try {
			initDBA();	
			success = true;
		} 
		catch (ClassNotFoundException e1) {
			Logging.error("Could not establish connection to the Oracle Database.  Please ensure that the JDBC driver's (class12.zip) are in the class path", e1);
		} catch (SQLException e1) {
			e1.printStackTrace();
			Logging.error("Login Error Connecting to Oracl DB:\n" + this);
		}
		return success;
	}
	public boolean testSilverStreamConnection() 
	{
		// Starts true, so when isEWAS reports true no request is made and the test passes.
		boolean success = true;
		Logging.debug("Testing Silverstream Connection");
		try{
			ToolkitHTTP ssServer = getToolkitHTTP();
			if(!ssServer.isEWAS()){
				URLConnection connection = null;
				// Opening and closing the input stream of this fixed path forces a real request.
				// Only an IOException makes the test fail.
				connection = ssServer.openConnection("/SilverStream/Classes/Jars/pvr.jar");
				
				InputStream inputStream = connection.getInputStream();
				
				inputStream.close();
			}
		}
		catch(IOException e){
			success = false;
			Logging.error("Error Connecting to SilverStream:" + e.getMessage() +
			 "\nPlease ensure SilverStream is running and that user login information is correct. \n" + this);
		}
		return success;
	}
	/**
	 * Returns true only when HOME is set and the file exists and loads. Passwords are not read
	 * from the file, so they keep whatever value they had before.
	 */
	public boolean readFromFile()
	{
		String home = ToolKitData.getEnvironmentVariable("HOME");
		
		if (home != null){
			try{
				File file = new File(home,".provisoap.cfg");
				if (!file.exists()){
					return false;
				}
				Logging.info("Reading Login info from:" + file.getCanonicalPath());
				
				Properties prop = new Properties();
		
				FileInputStream fin = new FileInputStream(file);
				
				prop.load(fin);
				
				// Missing keys become empty strings rather than null, so validate's null checks
				// still pass for them.
				pvUser = prop.getProperty("PVUser","").trim();
				pvHost = prop.getProperty("PVHost","").trim();
				pvSid = prop.getProperty("PVSid","").trim();
				pvPort = prop.getProperty("PVPort","").trim();
				
				ssUser = prop.getProperty("SSUser","").trim();
				ssHost = prop.getProperty("SSHost","").trim();
				ssPort = prop.getProperty("SSPort","").trim();
				ssDB = prop.getProperty("SSDB","").trim();
				
				tipUser = prop.getProperty("TIPUser","").trim();
				tipHost = prop.getProperty("TIPHost","").trim();
				tipPort = prop.getProperty("TIPPort","").trim();
				tipDB = prop.getProperty("TIPDB","").trim();
			} catch(Exception e){
				// Any exception here, including a malformed file, is logged and reported as false
				// rather than thrown.
				Logging.error("Error loading persisted login information from '" + home + ".provisoap.cfg' :" + e.getMessage());
				return false;
			}
				

		}
		else
			return false;
		return true;
	}
	public void clearToolkitHTTP() {
		connection = null;
		
	}
	/**
	 * Built on first use from this object and reused afterwards, until clearToolkitHTTP resets it.
	 */
	public ToolkitHTTP getToolkitHTTP() {
		if (connection == null){
			connection = new ToolkitHTTP(this);
		}
		return connection;
	}
	public TIPServer getTipServer()
	{
		// Built once on first use and never reset by this class.
		if (tipServer == null){
			tipServer = new TIPServer(this);
		}
		return tipServer;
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
