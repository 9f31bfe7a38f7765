package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.MibFile;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class MibsRepository implements APDiffable
{
	private static final ArrayList excludedMibs = new ArrayList();
	static
	{
			//Modules for which no warning is logged when their mib file is not found
			excludedMibs.add("RFC-1155");
			excludedMibs.add("RFC-1212");
			excludedMibs.add("RFC-1215");
			excludedMibs.add("SNMPv2-CONF");
	};
	
	private Element myRecordList = new Element("REP_MIBS_LIST");
	private String zipFileName;
	private ZipInputStream zin;
	private int zipInputResets;
	private JarEntry jarEntry;
	private JarFile jarFile;
	private HashMap mibFileMap;
	private HashMap mibNameToFileNameMap;
	
	public MibsRepository(String packName)
	{
		zipFileName = packName+"Mibs.zip";
		mibFileMap = new HashMap();
	}
	
	public MibsRepository(String packName, Element theRoot)
	{
		this(packName);
		get(theRoot);
	}
	
	public MibsRepository(String packName, Set mList) throws IOException, SQLException
	{
		this(packName);
		get(mList);
	}
	
	public void writeXml(XMLOutputter xmlOutput,
					     BufferedWriter bw) throws IOException
	{

			Iterator it = mibFileMap.values().iterator();
			while(it.hasNext())
			{
				MibFile mf = (MibFile)it.next();
				mf.writeFlatXml(xmlOutput, bw);
			}
	}


	public void diff(APDiffable diffable, DiffModel diffModel)
	{
		MibsRepository compMibsRepository = (MibsRepository)diffable;
		List srcList = new ArrayList(getMibFileList());
		List compList = new ArrayList(compMibsRepository.getMibFileList());


		Iterator srcIterator = srcList.iterator();
        while (srcIterator.hasNext())
        {
            final MibFile srcMib = (MibFile) srcIterator.next();

            Iterator compIterator = compList.iterator();
            while (compIterator.hasNext())
            {
				final MibFile compMib = (MibFile) compIterator.next();

				if (srcMib.diffElement(compMib) == null)
				{
					srcIterator.remove();
					compIterator.remove();
				}
            }
        }
        
        srcIterator = srcList.iterator();
        while (srcIterator.hasNext())
        {
        	final MibFile mibFile = (MibFile)srcIterator.next();	
        }
        
        Iterator compIterator = compList.iterator();
        while (compIterator.hasNext())
        {
        	final MibFile mibFile = (MibFile)compIterator.next();
        }
        
	}

	@Override
	public boolean diffEquals(APDiffable diffable)
	{
		return false;
	}

	@Override
	public void diffKeys(APDiffable diffable, DiffModel diffModel)
	{

	}

	@Override
	public String getID()
	{
		return null;
	}
	
	public boolean isEmpty()
	{
		return mibFileMap.isEmpty();
	}
	
	public boolean writeToDatabase(DatabaseAccess dba) throws SQLException, IOException
	{
		boolean dbChanged = false;
		int nInserts = 0;
		
		zin = getZin();
		
		Iterator it = mibFileMap.values().iterator();
		while(it.hasNext())
		{
			MibFile mf = (MibFile)it.next();
			if(mf.writeDatabaseRecord(dba))
			{
				putBlob(dba, mf);	
				dbChanged = true;
				nInserts++;
			}
		}
		
		if(dbChanged)
			dba.commit();
		
		if(nInserts >0)
			Logging.debug("Done updating MIBs Repository. " + nInserts+" MIB records added");
		
		return dbChanged;
	}
	
	private void get(Element theRoot)
	{
		List repMibsElements = theRoot.getChildren("REP_MIBS");
		
		Iterator it = repMibsElements.iterator();
		while(it.hasNext())
		{
			Element el = (Element)it.next();
			it.remove();
			theRoot.removeContent(el);
			myRecordList.addContent(el);
			MibFile mf = new MibFile(el);
			String name = mf.getName();
			mibFileMap.put(name, mf);
		}
	}
	
	/**
	 * Gets the mibs records and blobs for the mib names specified in Set mibNameList and stores them in a Zip file specified by the ZipFileName
	 * @param mibNameList - Set containing	mibs to load.
	 * @throws IOException 
	 * @throws SQLException 
	 */
	private void get(Set mibNameList) throws IOException, SQLException
	{
		DatabaseAccess dba = DatabaseAccess.getInstance();
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFileName));
		Set checkedNames = new HashSet();
		MibFile emptyMib = new MibFile();
		mibNameToFileNameMap = new HashMap();
		
		Logging.info("Building Mib module to file references");
		buildStandartMibNameMap();
		buildPathMibMapping(mibNameList);
		
		
		ArrayList list = new ArrayList(mibNameList);
		
		Logging.info("Retrieving mibs from db ");
		while (list.size() > 0)
		{
			final String mibName = (String)list.get(0);
			emptyMib.setWhereClause("STR_PATH LIKE '%"+mibName.replace("'", "''")+"%'");
			checkedNames.add(mibName);
			list.remove(mibName);
			
			List mibRecords =  dba.getRecordsAsXML(emptyMib);
			
			boolean srcFound = false;
			boolean oidFound = false;
			
			Iterator pathIt = mibRecords.iterator();
			while(pathIt.hasNext())
			{
				Element el = (Element)pathIt.next();
				String pathName = el.getChildTextTrim("STR_PATH");
				
				if(pathName.endsWith(mibName) || pathName.endsWith(mibName+".oid"))
				{
					MibFile mf = new MibFile(el);
					if(pathName.endsWith(mibName))
					{
						srcFound = true;
						mibFileMap.put(mf.getName(), mf);
					}
					else
					{
						mibFileMap.put(mf.getName(), mf);
						oidFound = true;
					}
					
					if(mf.getFileSize() > 0)
					{
						byte[] blob = getBlob(mf);

						checkIncludes(blob, mf, checkedNames, list);
						
						writeBlobToZip(blob, zout, mf.getFilePath());
					}
				}
			}
			
			if(!srcFound)
			{
				Logging.warning("Source file missing for "+mibName);
			}
			if(!oidFound)
			{
				Logging.warning("Oid file missing for "+mibName);
			}
		}
		zout.close();
	}
		
	/**
	 * Write the Zip Entry
	 * @param blob
	 * @param zout
	 * @param path
	 * @throws IOException
	 */
	private void writeBlobToZip(byte[] blob, ZipOutputStream zout, String path) throws IOException
	{
		ZipEntry ze = new ZipEntry(path);
		ze.setSize(blob.length);
		zout.putNextEntry(ze);
		zout.write(blob, 0, blob.length);
		zout.closeEntry();
	}
	
	/**
	 * Maps the module names of all mib files found in the directories of the given mibs to their file names
	 * @param mibNameList
	 * @throws IOException
	 * @throws SQLException
	 */
	private void buildPathMibMapping(Set mibNameList) throws IOException, SQLException 
	{
		HashSet pathList = new HashSet();
		//Collect the directories holding the requested mibs
		Iterator iter = mibNameList.iterator();
		while (iter.hasNext())
		{
			final MibFile emptyMib = new MibFile();
			emptyMib.setWhereClause("STR_PATH LIKE '%"+((String)iter.next()).replace("'", "''")+"%'");
			List mibRecords =  DatabaseAccess.getInstance().getRecordsAsXML(emptyMib);
			Iterator pathIt = mibRecords.iterator();
			while(pathIt.hasNext())
			{
				Element el = (Element)pathIt.next();
				MibFile mf = new MibFile(el);
				String mibPath = mf.getFilePath();
				mibPath = mibPath.substring(0, mibPath.lastIndexOf("/"));
				//oid, frozen and standard directories are not searched
				if (!mibPath.startsWith("oid") && !mibPath.startsWith("frozen") && !mibPath.startsWith("src/Standard"))
				{
					pathList.add(mibPath);
				}
			}
		}
		

		iter = pathList.iterator();
		while (iter.hasNext())
		{
			final String pathName = (String)iter.next();
			final MibFile emptyMib = new MibFile();
			emptyMib.setWhereClause("STR_PATH LIKE '%"+pathName.replace("'", "''")+"%'");
			List mibRecords =  DatabaseAccess.getInstance().getRecordsAsXML(emptyMib);
			Iterator pathIt = mibRecords.iterator();
			while(pathIt.hasNext())
			{
				Element el = (Element)pathIt.next();
				MibFile mf = new MibFile(el);
				
				if(mf.getFileSize() > 0)
				{
					byte[] blob = getBlob(mf);
		
					mapMibFiletoMibName(blob, mf);
				}
			}
		}
		
	}
	
	/**
	 * Builds a map of standard mib names to their filenames
	 * @throws IOException
	 * @throws SQLException
	 */
	private void buildStandartMibNameMap() throws IOException, SQLException 
	{
		final MibFile emptyMib = new MibFile();
		emptyMib.setWhereClause("STR_PATH LIKE 'src/Standard/%'");
		List mibRecords =  DatabaseAccess.getInstance().getRecordsAsXML(emptyMib);
		
		Iterator pathIt = mibRecords.iterator();
		while(pathIt.hasNext())
		{
			Element el = (Element)pathIt.next();
			MibFile mf = new MibFile(el);
			
			if(mf.getFileSize() > 0)
			{
				byte[] blob = getBlob(mf);
	
				mapMibFiletoMibName(blob, mf);
			}
		}
		
	}

	/**
	 * Gets a mib blob from the database
	 * @param mf
	 * @return
	 * @throws IOException
	 * @throws SQLException
	 */
	private byte[] getBlob(MibFile mf) throws IOException, SQLException
	{
		byte[] buff = new byte[mf.getFileSize()];
		Blob aBlob = DatabaseAccess.getInstance().getBlob(mf, mf.getBlobColumnName());
		InputStream blobDataStream = aBlob.getBinaryStream();
		int off = 0, n;
		while (off < buff.length && (n = blobDataStream.read(buff, off, buff.length - off)) > 0)
			off += n;
		return buff;
	}
	
	public void put() throws IOException, SQLException
	{
		DatabaseAccess dba = DatabaseAccess.getInstance();
		int itemNumber = 0;
		
		zin = getZin();
		
		List mibList = myRecordList.getChildren();
		Iterator mibIterator = mibList.iterator();
		while(mibIterator.hasNext())
		{
			Element mibEl = (Element)mibIterator.next();
			itemNumber++;
			
			MibFile mf = new MibFile(mibEl);
			Element currentDBEl = dba.getRecordAsXML(mf); //Check database for existing records
			if (currentDBEl == null) {
				Logging.debug("Inserting mib "+mf.getIndexValue());
				Element mibElCopy = (Element)mibEl.clone();
				dba.insertRecordAsXML(mf, mibElCopy);
				putBlob(dba, mf); //Write binary blob file back into BLOB column
			}
			else {
				
				MibFile currentDBMf = new MibFile(currentDBEl);
				if (mf.equals(currentDBMf)) {
					Logging.debug("No update required on id "+mf.getIndexValue());
				}
				else { //Update required
					Logging.debug("Update required on id "+mf.getIndexValue());
					Element mibElCopy = (Element)mibEl.clone();
					dba.updateRecordAsXML(mf, mibElCopy);
					putBlob(dba, mf); //Write binary blob file back into BLOB column
				}
			}
		}
	}
	
	
	/**
	 * Updates a mib blob in the database
	 * @param dba
	 * @param mf
	 * @throws IOException
	 */
	private void putBlob(DatabaseAccess dba, MibFile mf) throws IOException
	{
		if(mf.getFileSize() == 0)
		{
			Logging.debug("File size 0 for mib: "+mf.getName()+"  No blob written.");
			return;
		}
		ZipEntry ze = getZipEntry(mf.getFilePath());
		if (ze == null)
		{
			Logging.debug("No zip entry found for "+mf.getFilePath() +", Blob not updated in database");
			throw new FileNotFoundException("No zip entry found for "+mf.getFilePath());
		}
		byte [] buff = new byte[mf.getFileSize()];
		int bytesRead;
		int entryLength = 0;
		bytesRead = zin.read(buff,entryLength,mf.getFileSize()-entryLength);
		while (bytesRead >0)
		{
			entryLength+=bytesRead;
			bytesRead = zin.read(buff,entryLength,mf.getFileSize()-entryLength);
		}
		if (entryLength!=mf.getFileSize())
		{
			throw new EOFException("file is "+mf.getFileSize() +", zip entry is "+entryLength);
		}
		Logging.debug("Updating Blob "+ze.getName());
		dba.updateBlob(mf, mf.getBlobColumnName(), buff);
		zin.closeEntry();
	}

	/**
	 * Gets the next zip entry in the zip input stream and resets the stream to
	 * the first entry when no next entry is found.  If the desired entry is not
	 * found after scanning through the entire zip input stream, this function
	 * will return null
	 * @param desiredName - name of desired zip entry
	 * @return - zipEntry
	 * @throws IOException - zin.getNextEntry returned IOException
	 */
	private ZipEntry getZipEntry(String desiredName) throws IOException {
		ZipEntry ze = zin.getNextEntry();
		if (ze !=null && desiredName.equals(ze.getName()))
		{
			return ze;
		}
		while (ze != null && !desiredName.equals(ze.getName()))
		{
			zin.closeEntry();
			ze = zin.getNextEntry();
		}
		if (ze != null) {
			return ze;
		}
		else {
			// close zin, reset to beginning and try again
			zin.close();
			zin = getZin();
			zipInputResets++;
			ze = zin.getNextEntry();
			while (ze != null && !desiredName.equals(ze.getName()))
			{
				zin.closeEntry();
				ze = zin.getNextEntry();
			}
			return ze;
		}
	}
	
	public ArrayList getMibFileList() 
	{
		return new ArrayList(mibFileMap.values());
	}
	
	public ArrayList getMibNamesList() 
	{
		return new ArrayList(mibFileMap.keySet());
	}
	/**
	 * Performs a mib check for dependencies by iterating through the mib data for each mib analyzed and searching for the imports.
	 * @param buff  - array of data containing the mib data
	 * @param mf - mib file object to to search in
	 * @param checkedNames - set of already checked mib files
	 * @param list - List of file names to check subsequently  
	 */
	private void checkIncludes(byte[] buff, MibFile mf, Set checkedNames, ArrayList list)
	{
		if (!mf.getFilePath().endsWith("oid")) //no mibs in the oid files anyway, but don't waste the time
		{
			Logging.debug("Checking mib for dependencies: "+ mf.getName());
			String contents = new String(buff);
			int imports = contents.indexOf("IMPORTS");
			if (imports > -1)
			{
				contents = contents.substring(imports, contents.indexOf(";", imports));
				String[] tokens = contents.split("[\\s]+"); //tokenize mib for searching easier
				
				for (int i = 0; i<tokens.length; i++)
				{
					if (tokens[i].equals("FROM"))
					{
						String mibName = tokens[i+1]; //module name following FROM
						//is this a file that we need to get?
						String mibFileName = (String)mibNameToFileNameMap.get(mibName);
						Logging.debug("Found Dependency for mib: "+ mibName + "  mib file name:" + mibFileName);
						
						
						if (mibFileName == null)
						{
							if(!excludedMibs.contains(mibName))
								Logging.warning("Mib File Not Found for Mib Module \""+mibName+"\"");
						}
						else if (!(list.contains(mibFileName)||checkedNames.contains(mibFileName))) //make sure we don't check any file more than once
						{
							list.add(mibFileName);
						}
					}	
				}
			}
		}
		
	}

	/**
	 * Makes sure the zipfile input stream is set and returns it
	 * @return zipfile input stream
	 */
	public ZipInputStream getZin() 
	{
		try
		{		
			
			if (jarFile !=null) {
				zin = new ZipInputStream(jarFile.getInputStream(jarEntry));
			} else {
				zin = new ZipInputStream(new FileInputStream(zipFileName));
			}
		}
		catch(Exception e)
		{
			Logging.error("Error retrieving Mib Zip file", e);
		}
		return zin;
	}

	public void setMibJarEntry(JarFile jarFile, JarEntry jarEntry)
	{
		this.jarFile = jarFile;
		this.jarEntry = jarEntry;
	}
	
	/**
	 * The default zipfile name is packageName + "Mibs.zip"
	 * @param zipFileName
	 */
	public void setZipFileName(String zipFileName) 
	{
		this.zipFileName = zipFileName;
	}
	
	/**
	 * Maps the module name, taken from the first non-comment line of the mib data, to the mib file name.
	 * @param buff
	 * @param mf
	 */
	private void mapMibFiletoMibName(byte[] buff, MibFile mf)
	{
		if (!mf.getFilePath().endsWith("oid")) //no mibs in the oid files anyway, but don't waste the time
		{
			String contents = new String(buff);
			String[] split = contents.split("\n");
			for (int i = 0; i<split.length; i++)
			{
				if(!split[i].trim().startsWith("--") && split[i].trim().length() > 0)
				{
					String mibName = split[i].trim();
					mibName = mibName.split(" ")[0].trim();
					mibNameToFileNameMap.put(mibName, mf.getName());
					break;
				}
			}
			
		}
		
	}
}
