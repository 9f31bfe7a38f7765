/*
 * Runs the localization install: getJarFromSS downloads the bundle jar through LocalizationJarUtil
 * into the run directory. mergeLocalPropFiles then folds local .properties files into that same
 * file in place via AppPackBundle, and writeJarToServer uploads the result before the local copy
 * is deleted. retrievedJarFile is shared state set by getJarFromSS, so that call must come before
 * any merge. Outcomes travel as strings, either SUCCESS or an error message, rather than as
 * exceptions.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.filefilters.APFilter;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class LocalizationInstaller {
    
    public static final String SUCCESS = "Success";
    
    private String runDir;
    
    private File retrievedJarFile;
    
    /**
     * Default file name under runDir for the downloaded jar.
     */
    private String DVAPPPACKBUNDLE="DVAppPackBundles.jar";
    
    private DBConnectionInfo dbConnectInfo;
    
    private LocalizationJarUtil jarUtil;
    
    public LocalizationInstaller(){
        super();

		// runDir comes from the PVMHOME environment variable, falling back to the user directory;
		// an IOException is only logged, leaving any field not yet assigned null.
		try {
			runDir = ToolKitData.getEnvironmentVariable("PVMHOME");
			if (runDir == null)
				runDir = ToolKitData.getUserDirectory()
						.getCanonicalPath();
			dbConnectInfo = new DBConnectionInfo();
			jarUtil = new LocalizationJarUtil(dbConnectInfo);
		} catch (IOException e) {
			Logging.error(e);
		}
    }

    /**
     * Launch install process.
     * @return results of the install
     */
    public String install() {
    	Logging.debug("Run Dir = " + getRunDir());
        String results = SUCCESS;

        results = getJarFromSS();
        
        // The merge runs even when retrieval failed, but a retrieval error takes precedence over a
        // merge error in the returned result.
        String mergeResult = mergeLocalPropFiles();
        if (results.equals(SUCCESS)){
            results = mergeResult;
        }
        
        // The upload happens only when both retrieval and merge reported SUCCESS.
        if (results.equals(LocalizationInstaller.SUCCESS)) {
            try {
                this.writeJarToServer(retrievedJarFile);
                // The local jar is deleted only after a successful upload; on an upload failure it
                // stays and the exception message is returned.
                deleteFile(retrievedJarFile);
            } catch (IOException e) {
    			Logging.error(e.getMessage(), e);
    			return e.getMessage();
    		}
        }      
        return results;
    }

    /**
     * Merges from runDir itself, then each APFiles/<pack>/dataview folder, then
     * runDir/APLocalization. Each pass rewrites the same jar, so later sources see earlier
     * results. The first exception stops the remaining passes and becomes "File merge failed: ..."
     * text.
     */
    private String mergeLocalPropFiles(){
    	Logging.debug("Starting file merge");
    	String mergeResult = SUCCESS;
    	try {
    		APFilter filter = new APFilter(".properties", false);
    		
    		File file = new File(runDir);
    		Logging.debug("Looking for propertyFiles");
    		mergePropertyFilesFromDir(file, filter);
    		
    		file = new File(file, "APFiles");
    		if(file.exists()) {
    			File[] packFolders = file.listFiles();

    			for(int i=0; i<packFolders.length; i++) {
    				if(packFolders[i].isDirectory()) {

    					File dataView = new File(packFolders[i], "dataview");
    					mergePropertyFilesFromDir(dataView, filter);

    				}
    			}
    		}
    		
    		file = new File(runDir, "APLocalization");
    		mergePropertyFilesFromDir(file, filter);
    		
    	} catch (Exception e) {
    		Logging.debug(e.getMessage(), e);
    		Logging.error(e.getMessage());
    		mergeResult = "File merge failed: " + e.getMessage();
    	}    	
    	Logging.debug("File merge complete");
    	return mergeResult;
    }
    
    /**
     * Falls back to deleteOnExit when the file cannot be deleted now.
     */
    private void deleteFile(File file){
    	String name = file.getName();
    	boolean del = file.delete(); 
    	Logging.debug("Deleting file: "+name+" = "+del);
    	if (!del)
    		file.deleteOnExit();
    }

	private void mergePropertyFilesFromDir(File file, FileFilter filter) throws IOException{
		Logging.debug("Merging files from directory: "+file);
		if(file.exists()) { 

			// A fresh AppPackBundle is opened per directory because merge(File[]) rewrites the jar
			// file and closes the bundle, so the next pass must reopen the updated file.
			AppPackBundle bundle = new AppPackBundle(retrievedJarFile);
			Logging.debug("Directory Found");

			File[] files = file.listFiles(filter);
			Logging.debug(files.length+" child Property files found");
			// A directory without matching files leaves the jar untouched.
			if(files.length>0)
				bundle.merge(files);
			bundle.close();
		} else {
			Logging.debug("Directory does not exist");
		}
	}

    /**
     * @return the runDir
     */
    public String getRunDir() {
        return runDir;
    }

    /**
     * @param runDir
     *            the runDir to set
     */
    public void setRunDir(String runDir) {
        this.runDir = runDir;
    }

    /**
     * @param dbConnectInfo
     *            the connection information to set
     */
    public void setDataBaseConnectionInfo(DBConnectionInfo dbConnectInfo) {
        this.dbConnectInfo = dbConnectInfo;
        // jarUtil is rebuilt so later downloads and uploads use the new connection details;
        // setDbConnectInfo does the same.
        jarUtil = new LocalizationJarUtil(dbConnectInfo);
    }
    
    /**
     * Retrieve the localization jar under the default file name.
     * @return SUCCESS or an error message
     */
    public String getJarFromSS(){
    	return getJarFromSS(DVAPPPACKBUNDLE);   	
    }
    
    /**
     * Retrieve the localization jar file and save it in the run directory.
     * 
     * @param saveAs file name to save the jar as
     * @return SUCCESS or an error message
     */
    public String getJarFromSS(String saveAs) {
    	// The file is created in runDir before LocalizationJarUtil writes into it.
    	try {
    		retrievedJarFile =new File(runDir,saveAs);
    		retrievedJarFile.createNewFile();
    		jarUtil.writeJarToFile(retrievedJarFile);
			return SUCCESS;
		} catch (UnknownHostException e) {
			// An unknown host is reported as "Unknown Host:" followed by the exception message.
			String msg = "Unknown Host:"+e.getMessage();
			Logging.warning(msg);
			Logging.debug(msg,e);
			return msg;
		} catch (Exception e){
			// Any other failure is reported as its bare exception message.
			Logging.debug("SS login error", e);
			Logging.warning(e.getMessage());
			return e.getMessage();
		}
    }

    /**
     * Write Jar to server
     * 
     * @param file jar file to write
     * @return SUCCESS
     * @throws IOException
     */
    public String writeJarToServer(File file) throws IOException {
		jarUtil.writeJarToServer(file);
		return SUCCESS;
    }
    
    /**
     * Test connection to URL of Localization
     * 
     * @return true if connection to localization URL results in success
     * @throws IOException
     */
    public boolean testConnect() throws IOException {
    	// Returns true only by reaching the end; any connection or read failure surfaces as an
    	// IOException, so false is never returned.
    	Logging.debug("Testing connection");
	    HttpURLConnection connection = jarUtil.createConnection();
		InputStream inputStream = connection.getInputStream();
		inputStream.close();
	    connection.disconnect();
		return true;
    }

    /**
     * 
     * @return database connection detail
     */
	public DBConnectionInfo getDbConnectInfo() {
		return dbConnectInfo;
	}

	public void setDbConnectInfo(DBConnectionInfo dbConnectInfo) {
		this.dbConnectInfo = dbConnectInfo;
		jarUtil = new LocalizationJarUtil(dbConnectInfo);
	}
}
