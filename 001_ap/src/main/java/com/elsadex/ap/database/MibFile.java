/*
 * Represents one file row of the REP_MIBS table and keeps it in step with the database.
 * writeDatabaseRecord builds a STR_PATH where clause and passes this record to DatabaseAccess to
 * find matching rows. If none match, it inserts a full element from toElement with a new id.
 * Otherwise it wraps the first match in a second MibFile and sends only what diffElement reports.
 * The Element constructor reads a row's child texts into string fields and takes the file name
 * from the last path segment.
 */
package com.elsadex.ap.database;

import com.elsadex.ap.toolkit.APTreeNode;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class MibFile implements DatabaseRecord
{
	/**
	 * Holds "writeDatabaseRecord" while that call runs and is then put back to its earlier value;
	 * an SQLException skips the restore.
	 */
	public String activeMethod;
		
	String idx_ind;
	String str_path;
	String int_file_size;
	String int_file_checksum;
	String dte_file_date;
	String bool_is_compressed;
	String str_user;
	String str_origin;
	
	boolean useWildcard;
	String whereClause;
	
	/**
	 * -1 means not yet parsed; getFileSize parses int_file_size on first use and caches the
	 * number.
	 */
	int fileSize = -1;
	String sourceFileName;
	
	static final String[] COLUMN_NAMES =
		{
			"IDX_IND",
			"STR_PATH",
			"INT_FILE_SIZE",
			"INT_FILE_CHECKSUM",
			"BOOL_IS_COMPRESSED",
			"DTE_FILE_DATE",
			"STR_USER",
			"STR_ORIGIN" };

	static final String[] KEY_COLUMN_NAMES =
		{ "IDX_IND", "STR_PATH" };

	static final String TABLE_NAME = "REP_MIBS";
	static final String INDEX_NAME = "IDX_IND";

	public static final String FROM = "FROM";
	public static final String IMPORTS = "IMPORTS";	
	
	public MibFile() {}
	
	public MibFile(Element anEl) {
		idx_ind = anEl.getChildTextTrim("IDX_IND");
		
		// An empty IDX_IND counts as absent, so getIndexValue returns null rather than "".
		if (idx_ind != null && idx_ind.length() == 0)
		{
			Logging.debug("idx_ind is an empty string");
			idx_ind = null;
		}
		
		str_path = anEl.getChildTextTrim("STR_PATH");
		int_file_size = anEl.getChildTextTrim("INT_FILE_SIZE");
		int_file_checksum = anEl.getChildTextTrim("INT_FILE_CHECKSUM");
		bool_is_compressed = anEl.getChildTextTrim("BOOL_IS_COMPRESSED");
		dte_file_date = anEl.getChildTextTrim("DTE_FILE_DATE");
		str_user = anEl.getChildTextTrim("STR_USER");
		str_origin = anEl.getChildTextTrim("STR_ORIGIN");
		
		// A STR_PATH of "mibs/std/IF-MIB.txt" splits into three parts and gives the name
		// "IF-MIB.txt"; a path with no slash is its own name. A missing STR_PATH makes split throw
		// NullPointerException.
		String[] pathParts = str_path.split("/");
		sourceFileName = pathParts[pathParts.length -1];
	}
	

	public String getFilePath() {
		return str_path;
	}
	
	public int getFileSize() {
		if (fileSize == -1)
			fileSize = Integer.parseInt(int_file_size);
			
		return fileSize;
	}
	
	public String getName() {
		return sourceFileName;
	}
	
	/**
	 * Equality compares only checksum, user and origin, so path, size, date and index are ignored.
	 * A null in any of those three fields of this object throws NullPointerException.
	 */
	public boolean equals(Object obj)
	{
		if ( null == obj )
		{
			return false;
		}
		if ( getClass() != obj.getClass() )
		{
			return false;
		}
	
		MibFile theOther = (MibFile)obj;		
			
		if ( false == int_file_checksum.equals(theOther.int_file_checksum) )
		{
			return false;
		}
		else if ( false == str_user.equals(theOther.str_user) )
		{
			return false;
		}
		else if ( false == str_origin.equals(theOther.str_origin) )
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public String toString() {
		return str_path;
	}
	
	public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw)
		throws IOException
	{
		// Writes the element without an index value, and the newline keeps one record per line.
		xmlOutput.output(toElement(null), bw);
		bw.newLine();
	}

	public boolean writeDatabaseRecord(DatabaseAccess dba)
		throws SQLException
	{
		boolean dbChanged = false;
		
		String savedMethod = activeMethod;
		activeMethod = "writeDatabaseRecord";
		
		// A null path appends the text "null", giving STR_PATH = 'null'; the clause is stored in
		// whereClause before the lookup receives this record.
		StringBuffer sb = new StringBuffer("STR_PATH");
		sb.append(" = '");
		// quotes in the path are doubled so the literal stays intact
		sb.append(str_path == null ? null : str_path.replace("'", "''"));
		sb.append("'");
		whereClause = sb.toString();
		
		List matchingRequests = dba.getRecordsAsXML(this);
		
		if (matchingRequests.isEmpty())
		{
			Logging.debug("Inserting " + toString());
			dba.insertRecordAsXML(this, toElement(dba.getNextMetricId()));
			dbChanged = true;
		}
	    else
	    {
	    	// Only the first matching row is compared, and any further matches are ignored.
	    	MibFile dbMibFile = new MibFile((Element)matchingRequests.get(0));
					
			Element el = diffElement(dbMibFile);
			
			if (el != null)
			{
		        Logging.debug("Updating " + toString());
		        
				dba.updateRecordAsXML(this, el);
				dbChanged = true;
			}
			else {
				Logging.debug(toString() + " already up to date");
			}
		}
	    
	    activeMethod = savedMethod;
	    return dbChanged;
	}
	
	private Element toElement(String idxValue)
	{
	    // Origin, user and the compression flag are always written as "APinstall", "APdev" and
	    // "0", whatever was parsed. The blob column gets the text EMPTY_BLOB().
	    final Element el = new Element(TABLE_NAME);

	    if (idxValue != null)
	    	APTreeNode.addSubElement("IDX_IND", idxValue, null, el);
	    
	    APTreeNode.addSubElement("STR_PATH", str_path, null, el);
	    APTreeNode.addSubElement("INT_FILE_SIZE", int_file_size, null, el);
	    APTreeNode.addSubElement("INT_FILE_CHECKSUM", int_file_checksum, null, el);
	    
	    // A missing date is set to the current time in whole seconds since the epoch and kept in
	    // the field, so later calls reuse it.
	    if (dte_file_date == null)
			dte_file_date = Long.toString((new Date()).getTime()/1000);
	    
	    APTreeNode.addSubElement("DTE_FILE_DATE", dte_file_date, null, el);
	    APTreeNode.addSubElement("BOOL_IS_COMPRESSED", "0", null, el);
	    APTreeNode.addSubElement("STR_ORIGIN", "APinstall", null, el);
	    APTreeNode.addSubElement("STR_USER", "APdev", null, el);
	    APTreeNode.addSubElement(this.getBlobColumnName(), "EMPTY_BLOB()", null, el);

	    return el;
	}
	
	public Element diffElement(MibFile dbMib)
	{
		Element el = new Element(TABLE_NAME);
		
		APTreeNode.addSubElement("IDX_IND", dbMib.idx_ind, null, el);
	    APTreeNode.addSubElement("STR_PATH", str_path, null, el);
	    APTreeNode.addSubElement("INT_FILE_SIZE", int_file_size, dbMib.int_file_size, el);
	    APTreeNode.addSubElement("INT_FILE_CHECKSUM", int_file_checksum, dbMib.int_file_checksum, el);

	    // Origin, user and date are added only when the size and checksum steps have already grown
	    // the element past its first two entries (index and path).
	    if (el.getContentSize() > 2)
	    {
	    	APTreeNode.addSubElement("STR_ORIGIN", "APinstall", dbMib.str_origin, el);
	        APTreeNode.addSubElement("STR_USER", "APdev", dbMib.str_user, el);
	        
	    	if (dte_file_date == null)
				dte_file_date = Long.toString((new Date()).getTime()/1000);
	    	
	        APTreeNode.addSubElement("DTE_FILE_DATE", dte_file_date, null, el);
	    }
	    
	    // Returning null tells writeDatabaseRecord the row is already up to date, so no update is
	    // sent.
	    if (el.getContentSize() > 2)
	        return el;
	    else
	        return null;
	}
	
	public String getTableName()
	{
		return TABLE_NAME;
	}

	public String[] getColumnNames() {
		String all[] = {"*"};	

		// With the wildcard flag set, "*" replaces the explicit column list.
		if (useWildcard) return all;
		return COLUMN_NAMES;
	}

	public String[] getIndexColumnValues() {
		return null;
	}

	public String[] getUpdateColumnNames() {
		return null;
	}


	public String getRowTag() {
		return TABLE_NAME;
	}


	public String getIndexName() {
		return INDEX_NAME;
	}


	public String getIndexValue() {
		return idx_ind;
	}


	public String getBlobColumnName() {
		// This is the column that toElement fills with EMPTY_BLOB().
		return "BLOB_FILE";
	}


	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getIndexColumnNames()
	 */
	public String[] getIndexColumnNames()
	{
		// The key is made of the id together with the path.
		return KEY_COLUMN_NAMES;
	}


	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#getWhereClause()
	 */
	public String getWhereClause()
	{
		return whereClause;
	}


	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#setWildcard(boolean)
	 */
	public void setWildcard(boolean b)
	{
		useWildcard = b;
	}


	/* (non-Javadoc)
	 * @see com.elsadex.ap.database.DatabaseRecord#setWhereClause(java.lang.String)
	 */
	public void setWhereClause(String s)
	{
		whereClause = s;
	}

}
