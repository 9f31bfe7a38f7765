/*
 * Installs local .properties files into a bundle jar kept on a server. install downloads the jar
 * through LocalizationJarUtil into runDir, merges local property directories into it, and uploads
 * it only when both the download and the merge returned SUCCESS. retrievedJarFile is shared state:
 * each directory merge opens it as an AppPackBundle, merges a temporary jar of that directory's
 * files into it, and copies the result back over it, so directories build up one after another in
 * the same file. Status travels as strings, either SUCCESS or an error message.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.filefilters.APFilter;
import com.elsadex.ap.util.files.TextFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * This class installs localized dvAppack property files: it downloads the
 * bundle jar, merges local property files into it and uploads it again.
 */
public class LocalizationInstaller {
    
    /**
     * Results are compared against this exact string, and any other string is treated as an error
     * message.
     */
    public static final String SUCCESS = "Success";
    private String runDir;
    private File retrievedJarFile;
    /**
     * Default name of the downloaded jar inside runDir, used by the no-argument getJarFromSS.
     */
    private String DVAPPPACKBUNDLE = "DVAppPackBundles.jar";
    private DBConnectionInfo dbConnectInfo;
    private LocalizationJarUtil jarUtil;
    /**
     * Outcome of the last mergeLocalPropFiles run, which install reads after the merge.
     */
    private String mergeResult = SUCCESS;
    
    public LocalizationInstaller (DBConnectionInfo dbConnectionInfo){

        dbConnectInfo =  dbConnectionInfo;      
        try {
            // When the environment variable is unset, runDir falls back to the user directory. An
            // IOException is only logged, and in that case jarUtil stays null.
            runDir = ToolKitData.getEnvironmentVariable("PVMHOME"); 
            if (runDir == null){
                runDir = ToolKitData.getUserDirectory().getCanonicalPath();
            }
            jarUtil  = new LocalizationJarUtil (dbConnectInfo);
        } catch (IOException e) {
            Logging.error(e);
        }
    }
    
    public String install(){
        Logging.debug("Run Dir = " + getRunDir());
        
        String results = SUCCESS;
        // The merge below still runs after a failed download, but the download's message is kept
        // as the result and no upload happens.
        results = getJarFromSS();
        
        mergeLocalPropFiles();
        if (results.equals(SUCCESS)){
            results = mergeResult;
        }
        
        if (results.equals(SUCCESS)){
            try {
                // The local copy is deleted only after a successful upload. If the upload throws
                // an IOException, its message is returned and the file stays in runDir.
                writeJarToServer(retrievedJarFile);
                deleteFile(retrievedJarFile);
            } catch (IOException e) {
                Logging.error(e.getMessage(),e);
                return e.getMessage();
            } 
        }
          
        return results;
    }
    

    // look in 
    //  +pvmhome
    //  +pvmHome/APFiles/*/dataview/
    //  +pvmHome/APLocalization/
    private void mergeLocalPropFiles(){
        Logging.debug("Starting file merge");
        // Reset so that a failure from an earlier run is not reported again.
        mergeResult = SUCCESS;
        try {
            APFilter filter = new APFilter (".properties", false);
            File file = new File (runDir);
            
            Logging.debug("Looking for propertyFiles");
            // Order matters here. Each directory merges into the result of the ones before it, and
            // the local files are the incoming side of AppPackBundle.merge, so a later directory's
            // group replaces the current one unless the current version is strictly higher.
            mergePropertyFilesFromDir ( file,  filter) ;
                               
            file = new File (file, "APFiles");
            
            if (file.exists()){
                File []packFolders =  file.listFiles();
                // Only subdirectories of APFiles are searched, and only their dataview child; a
                // missing dataview is skipped by mergePropertyFilesFromDir.
                for (int i=0; i < packFolders.length; i++){
                    if (packFolders [i].isDirectory()){
                        //Now in a pack dir, look for dataview
                        File dataView = new File (packFolders [i],"dataview");
                        mergePropertyFilesFromDir ( dataView,  filter);
                    }
                }
            }
            
            file =  new File (runDir, "APLocalization");
            mergePropertyFilesFromDir ( file,  filter);
            
        } catch (Exception e) {            
            e.printStackTrace();
            Logging.debug(e.getMessage(), e);
            Logging.error(e.getMessage());
            // Any exception ends the remaining directories, and its message becomes the merge
            // result that install returns.
            mergeResult = "File merge failed: " + e.getMessage();
        }
        Logging.debug("File merge complete");
        
    }
    
    
    /**
     * If the file cannot be deleted now, its removal is deferred until the JVM exits.
     */
    private void deleteFile(File file){
        String name = file.getName();
        boolean del = file.delete();
        Logging.debug("Deleting file: " + name+ " = " + del);
        if (!del){
            file.deleteOnExit();
        }
    }
    
    /**
     * Number used in temp jar name prefixes; it is static, so it keeps counting across instances.
     */
    static int counter = 1;
    /**
     * Jars all .properties files from the passed directory into /var/tmp.
     * This file will then be passed to the AppPackBundle object
     * for merging.  The merged repository file will be copied over the one 
     * downloaded from metadata server.
     * 
     * @param file
     * @param filter
     * @throws IOException
     */
    private void mergePropertyFilesFromDir(File file, FileFilter filter) throws IOException{
        Logging.debug("Merging files from directory: "+ file);
        if (!file.exists()){
            Logging.debug("Directory does not exist");
            return;
        }
        
        AppPackBundle bundle = null;
        try{
            // The file is reopened on every call because the previous call replaced its contents.
            // A file that cannot be read as a zip, such as one left empty by a failed download, is
            // replaced through createCleanJar. If that returns null, the next call on bundle
            // throws, and mergeLocalPropFiles reports the merge as failed.
            bundle = new AppPackBundle (retrievedJarFile);
        }catch (ZipException zipED){
            Logging.debug("Error opening downloaded Zipfile creating clean copy ");
            bundle = createCleanJar(); 
        }
        
        Logging.debug("Directory Found");
        File[] files = file.listFiles(filter);
        Logging.debug(files.length + " child Property files found");
        
        if (files.length > 0){
            File toFile = new File ("/var/tmp/");
            if (!toFile.exists()){
                toFile.mkdirs();
                toFile.deleteOnExit();
            }
            toFile = File.createTempFile ("loc" + counter + "_", ".jar", toFile);
            counter++;  
            
            toFile.createNewFile();
            
            AppPackBundle tempBundle =  jarPropertyFiles (files, toFile);
            
            // merge closes tempBundle and writes to its own temp file, which copy then moves into
            // retrievedJarFile before the next directory is processed.
            File merged = bundle.merge(tempBundle);
            copy (merged, retrievedJarFile);
            tempBundle.close();
            toFile.deleteOnExit();  
        }
        
        bundle.close();   
        
    }

    /**
     * Jars a set of property files
     * 
     * @param files
     * @param file
     * @throws IOException
     */
    private AppPackBundle jarPropertyFiles(File []files, File file) throws IOException {
        // Every file is stored as General/ plus its plain name, so it merges only with a bundle
        // entry at that exact path. Its text is turned into bytes with the platform default
        // charset. Each putNextEntry closes the previous entry, so no closeEntry call is needed.
        FileOutputStream fileOut =  new FileOutputStream ( file );
        JarOutputStream jarOut = new JarOutputStream (fileOut);
        
        for ( int i=0; i < files.length; i++) {
                        
            ZipEntry entry = new ZipEntry ("General/"+files[i].getName());
            Logging.debug("Adding " + entry.getName() + " to " + file.getName());
            jarOut.putNextEntry(entry);
            
            TextFile textFile = new TextFile (files[i]);
            jarOut.write(textFile.getText().getBytes());
        }
        
        jarOut.close();
        fileOut.close();
        
        // The jar is reopened for reading only after both streams are closed, so it is complete.
        return new AppPackBundle (file);
    }
    
    /**
     * runDir is the root install directory from which this jar
     * is being run.
     * @return
     */
    public String getRunDir() {
        return runDir;
    }

    public void setRunDir(String runDir) {
        this.runDir = runDir;
    }
    
    public void setDataBaseConnectionInfo(DBConnectionInfo info){
        dbConnectInfo = info;
        // Replacing jarUtil makes later downloads and uploads use the new connection info;
        // setDbConnectInfo does the same.
        jarUtil  = new LocalizationJarUtil (info);
    }
    
    /**
     * Recreates the retrieved jar file and overlays the output file
     * with the contents of the input file.
     * 
     * @param inputFile - File to be read from
     * @param outputFile - File to write to 
     * @throws IOException
     */
    private void copy(File inputFile, File outputFile) throws IOException {
        
        Logging.debug("Copying :" + inputFile.getCanonicalPath() + " -> " + outputFile.getCanonicalPath());
        Logging.debug("deleting " + outputFile.getCanonicalPath() );
        
        // In the only call here, outputFile is retrievedJarFile itself. The target is deleted,
        // recreated empty and then overwritten, and the field is reset to a new File on the same
        // canonical path.
        String canonicalPath = retrievedJarFile.getCanonicalPath();
        boolean deleted = retrievedJarFile.delete();
        
        Logging.debug("deleted =" + deleted);
        
        retrievedJarFile =  new File(canonicalPath);
        boolean created = retrievedJarFile.createNewFile();
        Logging.debug("recreated = " + created);
        
   
        Logging.debug("creating clean " + outputFile.getCanonicalPath() + ": "
                + outputFile.delete());
        
        FileInputStream inFile = new FileInputStream (inputFile);
        FileOutputStream outFile = new FileOutputStream (outputFile);
        int count = 0;
        int c;
        // Bytes are copied one at a time, and the count is used only for the debug log.
        while ((c = inFile.read()) != -1 ) {
            ++count;
            outFile.write(c);
        }   
        Logging.debug("bytes copied:" + count);
        inFile.close();
        outFile.close();
    }
    public String getJarFromSS (){
        return getJarFromSS (DVAPPPACKBUNDLE);         
    }
    
    /**
     * Retrieves localizedJar from Ss and saves to file in runDir
     * @param saveAs
     * @return Success or Failure Reason
     */
    public String getJarFromSS (String saveAs){
        try {
            
            
//          Retrieve originates localized jar file from Server;
            retrievedJarFile = new File (runDir, saveAs );
            retrievedJarFile.createNewFile();
            jarUtil.writeJarToFile(retrievedJarFile);        
              
            return SUCCESS;
        } catch (UnknownHostException e) {
            String msg = "Unknown Host:" + e.getMessage();
            Logging.warning(msg);
            Logging.debug(msg, e);
            return msg;
        } catch (Exception e2){
            Logging.debug("SS login error", e2);
            Logging.warning(e2.getMessage());
            return e2.getMessage();
        } 
    }
    
    /**
     * Whenever this returns, the result is SUCCESS; failures come out only as IOException.
     */
    public String writeJarToServer (File file) throws IOException {
        jarUtil.writeJarToServer (file);
        return SUCCESS;
    }
    
    
    /**
     * Opens a connection and its input stream, then closes both without reading. Failure shows up
     * only as a thrown exception, so a return always means true.
     */
    public boolean testConnect ()throws IOException{
        Logging.debug("Testing connection");
        HttpURLConnection connection = jarUtil.createConnection(); 
        InputStream inputStream = connection.getInputStream();
        inputStream.close();
        connection.disconnect();
        return true;
    }

    public DBConnectionInfo getDbConnectInfo() {
        return dbConnectInfo;
    }

    public void setDbConnectInfo(DBConnectionInfo dbConnectInfo) {
        this.dbConnectInfo = dbConnectInfo;
        jarUtil  = new LocalizationJarUtil (dbConnectInfo);
    }

    /**
     * Runs a full install by hand with debug logging to a local log file, using connection details
     * set in code.
     */
    public static void main(String[] args) {
        Logging.setLogFile("LocalInst.log");
        Logging.setDebug(true);
        
        DBConnectionInfo dbci = new DBConnectionInfo();
        dbci.setDefaults();
        dbci.setSsHost("devhost.example");
        dbci.setSsPort("16315");
        dbci.setPvPW("<password>");
        dbci.setSsUser("admin");
        
        LocalizationInstaller localizationInstaller = new LocalizationInstaller(dbci);
        localizationInstaller.install();
        
    }
    
    /**
     * Creates a jar holding the default properties for updating.
     * 
     * @return the new bundle, or null if it could not be created
     */
    private AppPackBundle createCleanJar() {
        
        // Overwrites retrievedJarFile with a jar holding a single General/ entry built from
        // defaultProps and reopens it. Any exception yields null.
        try{
            
            FileOutputStream outFile = new FileOutputStream (retrievedJarFile);
            JarOutputStream jarOut = new JarOutputStream(outFile);
            
            ZipEntry entry = new ZipEntry ("General/DVAppPacksBundle.properties");
            jarOut.putNextEntry(entry);
            jarOut.write(defaultProps.getBytes());
            
            jarOut.close();
            outFile.close();
                
            return  new AppPackBundle (retrievedJarFile);            
        }catch (Exception e){
            return null;
        }
    }
    
    //  Include default globals
    String defaultProps = 
    	"#Globals for Report header information/titles\n"+
    	"AP.global.Availability = Availability\n"+
    	"AP.global.Baseline_Report = Baseline Report\n"+
    	"AP.global.Dashboard_Report = Dashboard Report\n"+
    	"AP.global.Distribution_Range_Report = Distribution Range Report\n"+
    	"AP.global.Export_CSV = Export CSV\n"+
    	"AP.global.Group_Summary_Report = Group Summary Report\n"+
    	"AP.global.Monthly_Trend = Monthly Trend\n"+
    	"AP.global.Rank_Variation_Report = Resource Activity Report\n"+
    	"AP.global.Resource_BottomN_Report = Resource BottomN Report\n"+
    	"AP.global.Resource_Detail_Charts = Resource Detail Report\n"+
    	"AP.global.Resource_Distribution = Resource Distribution\n"+
    	"AP.global.Resource_Summary_Report = Resource Summary Report\n"+
    	"AP.global.Resource_TopN_Report = Resource TopN Report\n"+
    	"AP.global.Return_to_On_Demand_Report = Return to OnDemand Report\n"+
    	"AP.global.Search_for_Specific_Resource = Find a Specific Resource\n"+
    	"AP.global.Show_Real_Time_Report = Show Realtime Report\n"+
    	"AP.global.Status = Status\n"+
    	"AP.global.Threshold_Violation_Report = Threshold Violation Report\n"+
    	"AP.global.Welcome = Welcome:\n"+
    	"\n"+
    	"#Globals for Generic Formulas\n"+
    	"AP.global.Availability_(percent) = Availability (percent)\n"+
    	"AP.global.CPU_Utilization_(percent)_(avg_last_5_minutes) = CPU Utilization (percent) (avg last 5 minutes)\n"+
    	"AP.global.Inbound_Utilization_(percent) = Inbound Utilization (percent)\n"+
    	"AP.global.Interface_Availability_(percent) = Interface Availability (percent)\n"+
    	"AP.global.Memory_Utilization_(percent) = Memory Utilization (percent)\n"+
    	"AP.global.Outbound_Utilization_(percent) = Outbound Utilization (percent)\n"+
    	"AP.global.Temperature_(celsius) = Temperature (celsius)\n"+
    	"AP.global.Voltage_Level = Voltage Level (millivolt)\n"+
    	"\n"+
    	"#Legacy stuff\n"+
    	"Availability = Availability\n"+
    	"Average = Average\n"+
    	"Date = Date\n"+
    	"exportcsv = Export CSV\n"+
    	"Period = Period\n"+
    	"Welcome = Welcome";
}
