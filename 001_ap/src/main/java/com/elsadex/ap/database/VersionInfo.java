package com.elsadex.ap.database;

import com.elsadex.ap.util.logging.Logging;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class VersionInfo {

	public static final String VERS_COMPONENT = "VERS_COMPONENT";
	public static final String STR_COMPONENT_ID = "STR_COMPONENT_ID";
	public static final String STR_COMPONENT_NAME = "STR_COMPONENT_NAME";
	public static final String STR_APPLICATION = "STR_APPLICATION";
	
	public static final String AP = "AP";
	public static final String DC = "DC";
	public static final String DV = "DV";
	public static final String DM = "DM";
	public static final String DL = "DL";
	
	public static Vector getAllInfo ( DatabaseAccess dba ) {
		Vector records = new Vector();
	
		records.addAll( getAppInfo( dba, AP ) );
		records.addAll( getAppInfo( dba, DC ) );
		records.addAll( getAppInfo( dba, DV ) );
		records.addAll( getAppInfo( dba, DM ) );
		records.addAll( getAppInfo( dba, DL ) );
		
		return records;
	}
	
	public static Vector getComponentIds ( DatabaseAccess dba, String app, String comp ) {
		Vector results = new Vector();
		
		Vector records = getAppInfo( dba, app );

		for ( int i = 0; i < records.size(); i++ ) {
			Vector v = (Vector) records.get( i );
			if ( comp.equals(v.get(1)) ) {
				results.add( v.get(2) );
			} 
		}
		
		return results;
	}
	
	
	public static Vector getAppInfo ( DatabaseAccess dba, String app ) {
		Vector appRecords = new Vector();
		try {
			List dbRecords = getComponentList( dba, app );
			Logging.debug( dbRecords.size() + " " + app + " records found in VERS_COMPONENT table.");
			addRows( dba, dbRecords, appRecords );
		} catch (SQLException ex) {
			Logging.warning( ex.getMessage() );
		}
		return appRecords;
	}
	

	
	private static void addRows( DatabaseAccess dba, List records, Vector rows ) throws SQLException {
		for ( Iterator it = records.iterator(); it.hasNext(); ) {
			Vector row = new Vector();
			
			Element record = (Element) it.next();
			
			row.add( record.getChildText( STR_APPLICATION ) );
			row.add( record.getChildText( STR_COMPONENT_NAME ) );
			row.add( record.getChildText( STR_COMPONENT_ID ) );
			row.add( getVersionForElement ( dba, record ) );
			row.add( getBuildForElement ( dba, record ) );
			
			rows.add(row);
		}


		
	}

	private static List getComponentList(DatabaseAccess dba, String app) {
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		dbr.setWildcard(true);
		dbr.setTableName(VERS_COMPONENT);
		// escape quotes so the application name cannot break out of the SQL literal
		dbr.setWhereClause( STR_APPLICATION + " = '" + String.valueOf( app ).replace( "'", "''" ) + "'");
		List records = dba.getRecordsAsXML(dbr);
		return records;
	}
	
	
	private static String getBuildForElement(DatabaseAccess dba, Element record) throws SQLException {
		return dba.getBuild(record.getChildText(STR_APPLICATION), 
							record.getChildText(STR_COMPONENT_NAME), 
							record.getChildText(STR_COMPONENT_ID) );
	}

	private static String getVersionForElement(DatabaseAccess dba, Element record) throws SQLException {
		return dba.getVersion(record.getChildText(STR_APPLICATION), 
							  record.getChildText(STR_COMPONENT_NAME), 
							  record.getChildText(STR_COMPONENT_ID) );
	}

	public static String[] getAppPackVersionInfo (	DatabaseAccess dba,
												 	String appPackName ) {
		String[] retValue = new String[2];
		Element record;		
		try {
			List dbRecordsList = getComponentList( dba, AP );
			Iterator iterator = dbRecordsList.iterator();
			do{
				if (!iterator.hasNext() ) {
					return null;
				}
				record = (Element) iterator.next();
			}while (!record.getChildText( STR_COMPONENT_NAME ).equals( appPackName ));
			retValue[0] = getVersionForElement(dba, record);
			retValue[1] = getBuildForElement(dba, record); 
		} catch (SQLException e) {
			Logging.warning( e.getMessage() );
			return null;
		}
		
		return retValue;
	}



	/**
	 * This function compares 2 vertion / build combinations and returns an int 
	 * describing wich version / build is greater. The logic is naturally extended 
	 * to version / build strings. So e.g. comparing version "1.2.3" to "1.2.3.0" yields that
	 * "1.2.3" is lower than "1.2.3.0". But comparing "1.2.3.5" to "1.2.3.0" yields that "1.2.3.5"
	 * will be higher than "1.2.3.0". A null String for the build information will always yield that 
	 * a version will be considered lower than with build information. So "1.2.3.0" with build
	 * information is higher then the same without.<br>
	 * As a side note: This may cause some problems with hotfixes that add version information
	 * afterwards but no build. So 1.2.3.4 will be colidered higher then 1.2.3.4.5 which might not 
	 * be the case.
	 * @param rev1 The first revision string
	 * @param build1 The first build string
	 * @param rev2 The second revision string
	 * @param build2 The second build string
	 * @return 0 if the 2 combinations are the same; &gt; 0 if the the first is less; &lt; 0 when the 
	 * second is less.
	 * @throws NumberFormatException if one of the string cannot be represents as an integer.
	 */
	public static int compareVersion( String rev1, String build1, String rev2, String build2 )throws NumberFormatException{
		int retValue = 0;
		if (rev1 != null){
			if (rev2 != null){
				String[] r1arr = rev1.split( "\\." );
				String[] r2arr = rev2.split( "\\." );
				int i1, i2;
				for (int i = 0; i < r1arr.length && i < r2arr.length && retValue == 0; i++) {
					i1 = Integer.valueOf(r1arr[i]);
					i2 = Integer.valueOf(r2arr[i]);
					retValue = i2 - i1;
				}
				if ((r1arr.length < 4 || r2arr.length < 4) && retValue == 0){
					retValue = r2arr.length - r1arr.length;
				}
			} else {
				retValue = -1;
			}
		} else {
			if (rev2 != null) retValue = 1;
		}
		if (retValue == 0){
			if (build1 != null){
				if (build2 != null){
					int i1 = Integer.valueOf(build1);
					int i2 = Integer.valueOf(build2);
					retValue = i2 - i1;
				} else {
					retValue = -1;
				}
			} else {
				if (build2 != null) retValue = 1;
			}
		}
		return retValue;
	}
}
