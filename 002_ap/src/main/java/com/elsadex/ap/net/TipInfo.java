package com.elsadex.ap.net;

import com.elsadex.ap.install.DBConnectionInfo;

import java.net.ConnectException;

import org.jdom.Element;

/**
 * @brief Handles settings needed to connect to a TIP server
 */
public class TipInfo {

	/** Password padding */
	private static final int[] pad1 ={0};  
	    private static final int[] pad2 ={0}; 	
	    private static final int magicNumber = 65;  // A
	    
	    
	private String hostName;
	private String dbName;
	private String port;
	private String pw;
	private String user;
	private boolean selected=true;
	private DBConnectionInfo dbConnectionInfo;
	
	/**
	 * Constructor
	 * @param tip element holding the TIP settings, with the password encrypted
	 */
	public TipInfo(Element tip){
		hostName = tip.getChildText("TARGET_HOST");
    	dbName = tip.getChildText("DV_CONTEXT_ROOT");
    	pw = tip.getChildText("IALOCAL_WASPassword");
    	user = tip.getChildText("IAGLOBAL_WASUserID");
    	port = tip.getChildText("IAGLOBAL_WC_adminhost");
    	dbConnectionInfo = new DBConnectionInfo();
    	dbConnectionInfo.setTIPDB(dbName);
    	dbConnectionInfo.setTIPHost(hostName);
    	// Optional suffix appended to the TIP host name
    	String hostHelp = System.getProperty("HOST_URL_ADD","");
    	dbConnectionInfo.setTIPHost(hostName+hostHelp);
    	
    	dbConnectionInfo.setTIPPort(port);
    	dbConnectionInfo.setTIPUser(user);
    	dbConnectionInfo.setTIPPW(decrypt(pw));
	}

	public TipInfo(DBConnectionInfo dbInfo) throws ConnectException{
		
		dbConnectionInfo =dbInfo;
		
		hostName = dbInfo.getTIPHost();
    	dbName = dbInfo.getTIPDB();
    	pw = dbInfo.getTIPPW();
    	user = dbInfo.getTIPUser();
    	port = dbInfo.getTIPPort();
    	
    	if ( hostName==null || dbName == null || pw == null ||
    			user==null || port==null)
    		throw new ConnectException("Could not connect to TIP server:"+this);
    	
	}
	
	
	/**
	 * Decodes a password where each character is written as two letters from 'A'.
	 * @param s the encrypted password
	 * @return the decrypted password, or "" for null or empty input
	 */
	public String decrypt(String s) 
	  {
	    if(s == null || s.length() ==0)
	      return "";
	    int len = s.length();
	    
	    // Even number of characters needed
	    if(len % 2 != 0)
	      throw new IllegalArgumentException();
	    StringBuffer sb = new StringBuffer(len/2);
	    
	    int rand = 0;
	    for(int i=0;i < s.length();i+=2){
	      char c1 = s.charAt(i);
	      char c2 = s.charAt(i+1);
	      int ci =  (c2 - magicNumber) + ((c1 - magicNumber) * 16);

	      char c = (char)(ci ^ pad2[rand % pad2.length] ^ pad1[rand % pad1.length]);
	      sb.append(c);
	      rand++;
	    }
	    return sb.toString();
	  }
	
	   	
	public String getHostName() {
		return hostName;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public DBConnectionInfo getDbConnectionInfo() {
		return dbConnectionInfo;
	}
	
	public boolean equals(Object obj){
		if ( obj instanceof TipInfo){
			TipInfo his = (TipInfo)obj;
			return getMyString().equals(his.getMyString());
		}
			
		return false;
	}
	
	protected String getMyString(){
		return (toString()+pw);
	}

	public int hashCode(){
		return getMyString().hashCode();
	}
	
	public String toString(){
		return "Host: "+hostName +"\n"+
			"DB: "+ dbName +"\n"+
			"Port: "+port +"\n"+
			"User: "+user +"\n"+
			"PW: ";
			
	}
}
