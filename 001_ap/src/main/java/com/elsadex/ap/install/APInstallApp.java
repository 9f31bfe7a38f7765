/*
 * Installs application packs into a database and then places their support files below PVMHOME. A
 * pack is loaded by name, taken one by one from the pack source, or set directly. install() parses
 * the pack XML into an APModel, opens the shared DatabaseAccess connection from this object's
 * host, port, SID, user and password, and checks the pack's dependencies against versions recorded
 * in the database. If the check passes, it records the new version and writes each part of the
 * model in a fixed order between optional pre- and post-install statements. It then unpacks the
 * support zip and, for the prerequisites pack, moves configuration files into PVMHOME/conf.
 * Connection settings and an optional StatusMonitor must be set before install() runs.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.application.AppPackDependency;
import com.elsadex.ap.application.DependencyList;
import com.elsadex.ap.application.PackParameters;
import com.elsadex.ap.application.SpecialProcessing;
import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.database.VersionInfo;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Element;

/**
 * APInstallApp.java
 * Application for installing AppPack XML files into a database
 *
 */

public class APInstallApp {

    /**
     * Read once when the class loads; unZipFileToPVMHome and checkconf do nothing with PVMHOME
     * when isPVMHomeSet finds this null or empty.
     */
    static String pvmHome = ToolKitData.getEnvironmentVariable("PVMHOME");
    private String dbHost;
    private String dbUser = "PV_Admin";
    private String dbPassword;
    /**
     * Connection defaults that setConnectionData or the setters replace; install() joins host,
     * port and SID with colons, so host "db1" with these defaults gives "db1:1521:PV".
     */
    private String dbPort = "1521";
    private String dbSid = "PV";
    private APModel model;
    /**
     * Top-level children of the model's root element, taken in install(); loadRandomRecords
     * removes each element it tries to insert, so afterwards only the skipped ones remain.
     */
    private List randomRecords;
    /**
     * Receives progress text and percentages; install() falls back to a StatusLogger when none was
     * set.
     */
    private StatusMonitor statusMonitor;
    /**
     * Pack currently being installed; install(String) and installAll replace it before each call
     * to install().
     */
    private AppPackData appPackData;

    /**
     * Install App PackData
     * @param packName -  name of the app pack to load and install
     */
    public void install(String packName){
        PackDataSource.setWorkingDirectory(packName);
        AppPackData appPack = PackDataSource.getAppPack(packName);
        if (appPack == null){
            Logging.error("Could not load pack file:" + packName);
        }
        // The looked-up pack, null or not, becomes the current pack and install() runs on it.
        setAppPackData(appPack);
        install();
    }
    /**
     * Install an App Pack that has beed loaded
     */
    public void install(){
        try {
            if (statusMonitor == null){
                statusMonitor = new StatusLogger();
            }
            Logging.timing("File read begin");
            // Warning popups are turned off only while the XML is parsed into the model, then
            // restored to their earlier setting, so parse warnings are not shown as popups.
            boolean warn = Logging.isWarningPopupsEnabled();
            Logging.setWarningPopupsEnabled(false);
            if (appPackData != null) {
                model = new APModel(appPackData.getFileStream(),appPackData.getTitle());
                // Points the model's MIB repository at the pack's MIB zip, which is either a jar
                // entry or a file beside the pack file.
                appPackData.setModelMibInfo(model);
            } else {
                Logging.error("App Pack Data == null");
            }
            Logging.setWarningPopupsEnabled(warn);
            // Kept for loadRandomRecords, which inserts these elements as rows in tables named
            // after each element.
            randomRecords = model.getRootElement().getChildren();
            Logging.timing("File read complete");
            statusMonitor.setStatusText("Reading APContent from file: " +
                    appPackData.getFileName());
            statusMonitor.setStatusText("Initializing Proviso database connection");
            try {
                // Init failures are only logged; getInstance is then called regardless.
                DatabaseAccess.init(dbHost + ":" + dbPort + ":" + dbSid,dbUser,dbPassword);
            } catch (ClassNotFoundException ex) {
                Logging.error("DB class initialization ",ex);
            } catch (SQLException ex) {
                Logging.error("SQL initialize ",ex);
            }
            DatabaseAccess dbConn = DatabaseAccess.getInstance();
            // Auto-commit is off so the writes below form one transaction; the commit in this
            // class happens at the end of loadRandomRecords.
            dbConn.setAutoCommit(false);
            // Nothing is versioned, written or copied unless every dependency passes; a failed
            // check still ends at 100 percent with a failure message.
            if (checkDependancies()){
                // The revision is recorded before any content is written, and a failure to record
                // it is logged without stopping the install.
                setVersion();
                // pre install processing
                execStatement(model.getPackParameters().getPreInstall(), dbConn);

                try {
                    // Parts are written in a fixed order, group tree first and loose records last;
                    // an SQL or IO error skips the remaining writes, but post-install processing,
                    // file copying and the conf check still run.
                    statusMonitor.setStatusText("Writing Grouping tree");
                    model.getGroupTree().writeToDatabase(dbConn);
                    statusMonitor.setStatusPercent(20);
                    statusMonitor.setStatusText("Writing Formula tree");
                    model.getFormulaTree().writeToDatabase(dbConn);
                    //Mibs repository load
                    if (!model.getMibsRepository().isEmpty()){
                        Logging.info("Writing MIBs repository");
                        model.getMibsRepository().writeToDatabase(dbConn);
                    }
                    statusMonitor.setStatusPercent(50);
                    statusMonitor.setStatusText("Writing Reporter tree");
                    model.getReportTree().writeToDatabase(dbConn);
                    statusMonitor.setStatusPercent(90);
                    statusMonitor.setStatusText("Writing Properties");
                    model.getPropertySet().writeToDatabase(dbConn);
                    statusMonitor.setStatusPercent(95);
                    statusMonitor.setStatusText("Writing Collect requests");
                    model.getCollectRequests().writeToDatabase(dbConn);
                    statusMonitor.setStatusText("Writing Aggregate requests");
                    model.getAggregateRequests().writeToDatabase(dbConn);
                    statusMonitor.setStatusText("Writing Thresholds");
                    model.getThresholdSet().writeToDatabase(dbConn);
                    loadRandomRecords(dbConn);
                    statusMonitor.setStatusPercent(95);
                    statusMonitor.setStatusText("Done writing database");
                } catch (SQLException ex) {
                    Logging.error(ex.getMessage(), ex);
                } catch (IOException ex) {
                    Logging.error(ex.getMessage(), ex);
                }
                // post install processing
                execStatement(model.getPackParameters().getPostInstall(), dbConn);
                // post IO
                copyFiles();
                checkconf();
                statusMonitor.setStatusPercent(100);
                statusMonitor.setStatusText("Pack install complete");
            }
            else{
                statusMonitor.setStatusPercent(100);
                statusMonitor.setStatusText("Pack failed dependency check");
            }
        } catch (Exception e) {
            Logging.warning("Error encountered installing pack:" + model.getTitle()
               + "\n----" + e.getMessage());
            Logging.debug("Error", e);
        }

    }
    /**
     * Runs a pre- or post-install statement only when the pack defines one and it reports itself
     * valid; otherwise nothing happens.
     */
    private void execStatement(SpecialProcessing specialProcessing,
            DatabaseAccess dbConn) {
        if ( specialProcessing != null && specialProcessing.isValid()){
            dbConn.execStatement(
                    specialProcessing.getStatementType(),
                    specialProcessing.getStatement());
        }

    }
    /**
     * Checks each dependency of the pack against the version and build recorded in the database,
     * collects one message block per dependency and logs them all in one warning if any failed.
     * Without a dependency list the pack passes. A dependency with neither minimum nor maximum
     * revision only has to be installed; otherwise it must be installed and must not fall outside
     * the given bounds.
     */
    private boolean checkDependancies() {
        boolean valid = true;
        DependencyList dependencyList = model.getPackParameters().getDependencyList();
        if (dependencyList != null ){
            StringBuffer buff = new StringBuffer();
            Iterator iterator = dependencyList.iterator();
            while(iterator.hasNext()){
                AppPackDependency dependency = (AppPackDependency) iterator.next();
                // Holds the installed version at index 0 and the build at index 1, or is null when
                // the named pack is not installed.
                String[] versionInfo = VersionInfo.
                getAppPackVersionInfo(DatabaseAccess.getInstance(),dependency.getName());
                if (dependency.getMinRev() == null &&
                        dependency.getMaxRev() == null){
                    if (versionInfo == null){
                        buff.append("A Required Application Pack is not installed.");
                        buff.append("\n").append(dependency.getDependancyMessage());
                        valid = false;
                    }
                    else{
                        buff.append(dependency.getDependancyMessage());
                        buff.append(" OK ");
                    }
                }
                else if (versionInfo == null){
                    buff.append("A Required Application Pack is not installed.");
                    buff.append("\n").append(dependency.getDependancyMessage());
                    valid = false;
                }
                else{
                    boolean thisonevalid = true;
                    if (dependency.getMinRev() != null ){
                        // The required revision and build go first and the installed ones second;
                        // a negative result is reported as an installed version below the minimum.
                        int check = VersionInfo.compareVersion(dependency.getMinRev(),
                                dependency.getMinBuild(),versionInfo[0],versionInfo[1]);
                        if (check < 0){
                            buff.append("Installed version less than minimum required.");
                            buff.append("\n1. ");
                            buff.append(dependency.getDependancyMessage());
                            buff.append("\n2. ");
                            buff.append(" Found Version:").append(versionInfo[0]);
                            buff.append(" Build:").append(versionInfo[1]);
                            valid = false;
                            thisonevalid = false;
                        }
                    }
                    if (dependency.getMaxRev() != null ){
                        // With the same argument order, a positive result is reported as an
                        // installed version above the maximum.
                        int check = VersionInfo.compareVersion(dependency.getMaxRev(),
                                dependency.getMaxBuild(),versionInfo[0],versionInfo[1]);
                        if (check > 0){
                            buff.append("Installed version higher than maximum allowed.");
                            buff.append("\n1. ");
                            buff.append(dependency.getDependancyMessage());
                            buff.append("\n2. ");
                            buff.append(" Found Version:").append(versionInfo[0]);
                            buff.append(" Build:").append(versionInfo[1]);
                            valid = false;
                            thisonevalid = false;
                        }
                        // The OK line is added inside the maximum-revision branch, once neither
                        // bound has failed for this dependency.
                        if(thisonevalid){
                            buff.append(dependency.getDependancyMessage());
                            buff.append(" OK ");
                        }
                    }
                }
                // A blank line separates each dependency's block in the warning text.
                buff.append("\n\n");
            }
            if(!valid){
                Logging.warning(" Version Check Failed: cannot install " +
                        model.getPackParameters().getPackName() + "\n" + buff.toString());
            }
        }
        return valid;
    }
    /**
     * Copies all the files in the support zip file below PVMHOME
     */
    private void copyFiles(){
        // When the pack has a support zip, its entries are unpacked below PVMHOME; if that returns
        // false, the user is told to copy the zip by hand, and for jar sources the zip is also
        // written to the local directory.
        if (appPackData.hasSupportZip()){
            try {
                ZipInputStream zin = appPackData.getPackZip();
                if (! unZipFileToPVMHome(zin)){
                    Logging.warning("Copy " + appPackData.getZipFileName() +
                            " to DataMart system by hand.");
                    // if using jar support, write the support zip to local storage.
                    if (PackDataSource.isJarSource()){
                        appPackData.copySupportZipLocal();
                    }
                }
                zin.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
        }
    }
    private void checkconf() {
        // Only the pack titled prerequisites has configuration files to place.
        if (appPackData.getTitle().equals("prerequisites")){
            if (isPVMHomeSet()){
                File confDir = new File(pvmHome,"conf");
                if (!confDir.exists()){
                    confDir.mkdirs();
                }
                // Moves each file from the unpacked prerequisites conf directory into PVMHOME/conf
                // and leaves any file already there untouched, so existing configuration survives
                // a reinstall.
                File prereqDir = new File(pvmHome,"APFiles/prerequisites/datamart/conf/");
                File[] prereqFiles = prereqDir.listFiles();
                for (int i = 0; i < prereqFiles.length; i++) {
                    File confTarget = new File(confDir,prereqFiles[i].getName());
                    if(!confTarget.exists()){
                        prereqFiles[i].renameTo(confTarget);
                    }
                }
            }
        }
        
    }
    /**
     * Unpacks every entry of the stream to the matching path below PVMHOME and closes the stream.
     * Returns false when PVMHOME is unset or an IO error occurs, and true otherwise, even when
     * some entries were skipped.
     */
    public static boolean unZipFileToPVMHome(ZipInputStream zin){
        try {
            if (!isPVMHomeSet()) return false;
            // Canonical, so the containment check compares fully resolved paths.
            File pvmHomeDir = new File(pvmHome).getCanonicalFile();
            ZipEntry zentry;
            for (zentry = zin.getNextEntry(); zentry != null; zentry = zin.getNextEntry()){
                File dmFile = new File(
                        pvmHome + File.separator + zentry.getName());
                // An entry such as ../outside.txt resolves above PVMHOME, fails the prefix check
                // and is skipped without writing.
                if (!isInsideDirectory(pvmHomeDir, dmFile)){
                    Logging.warning("Skipping zip entry outside PVMHOME: " + zentry.getName());
                    zin.closeEntry();
                    continue;
                }
                dmFile.getParentFile().mkdirs();
                // An existing read-only target is made writable first so it can be overwritten.
                if (dmFile.exists() && !dmFile.canWrite()){
                    ToolKitData.changeFilePermissions(dmFile.toString(),"+","w");
                }
                // write the zip file into the correct directory
                if (!dmFile.exists() || dmFile.lastModified() < zentry.getTime()){
                    FileOutputStream dmFileWriter = new FileOutputStream(dmFile);
                    byte[] buff = new byte[4096];
                    int bytesRead = 0;
                    while((bytesRead = zin.read(buff,0,buff.length)) > 0){
                        dmFileWriter.write(buff,0,bytesRead);
                    }
                    dmFileWriter.flush();
                    dmFileWriter.close();
                }
                zin.closeEntry();
            }
            zin.close();
        } catch (IOException ex) {
            Logging.error(ex);
            return false;
        }
        return true;
    }
    private static boolean isPVMHomeSet(){
        return ! (pvmHome == null || pvmHome.length() == 0);
    }
    /**
     * True when the file's canonical path starts with the base path plus a trailing separator; the
     * separator keeps a sibling such as /opt/pvm2/a from matching the base /opt/pvm.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String base = baseDir.getPath();
        if (!base.endsWith(File.separator)){
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    /**
     * Records the pack's name, version, host and build through setRevision, which returns the
     * previous revision or null when the pack was not installed before; only the outcome is
     * logged.
     */
    private void setVersion() {
        DatabaseAccess dba = DatabaseAccess.getInstance();
        String oldRevision = null;
        PackParameters packP = model.getPackParameters();
        try {
            oldRevision = dba.setRevision(
                    packP.getPackName(),
                    packP.getVersion(),
                    dbHost,
                    packP.getBuild());
        } catch (SQLException sqle){
            Logging.warning("Cannot set version: " + sqle.getMessage());
            return;
        }
        if (oldRevision == null) {
            Logging.info("AppPack not previously installed: " +
                    model.getPackParameters().getPackName());
        }
        else {
            Logging.info("Previous revision of AppPack: " +
                    oldRevision + ", new revision " + packP.getVersion());
        }
    }
    /**
     * Inserts each loose root child as a row in the table named after the element, reusing one
     * DefaultDatabaseRecord whose table name is reset for each element, then commits.
     */
    private void loadRandomRecords(DatabaseAccess dba) {
        boolean calendarExists = false;
        if (randomRecords.isEmpty())
            return;
        Logging.debug("Loading about " + randomRecords.size() +
                " random records.");
        DefaultDatabaseRecord dbRec = new DefaultDatabaseRecord();
        Iterator it = randomRecords.iterator();
        while (it.hasNext()){
            Element recordEl = (Element)it.next();
            String elName = recordEl.getName();
            Logging.debug("Checking Random record.  Name: " + elName);
            // ID_MAP_LIST and STYLESHEET_LIST elements are never inserted here, and
            // SE_GRP_CAL_MEMBER elements are skipped once a CAL_GLOB insert has failed earlier in
            // document order; skipped elements stay in randomRecords.
            if (elName.equals("ID_MAP_LIST") ||
                    elName.equals("STYLESHEET_LIST") ||
                    (calendarExists && elName.equals("SE_GRP_CAL_MEMBER"))){
                Logging.debug("Skipping Database insertion for Random Record");
                continue;
            }
            // Removed before the insert, so records whose insert fails are dropped from the list
            // too.
            it.remove();
            dbRec.setTableName(elName);
            try {
                dba.insertRecordAsXML(dbRec,recordEl);
            } catch (SQLException sqle){
                // If a database insert fails, don't die.
                Logging.debug("Problem loading " + elName + ": " +
                        sqle.getMessage());
                //if there's a problem with CAL_GLOB, skip any
                //SE_GRP_CAL_MEMBER.  These are meaningless if they
                //do not refer to a valid calendar.
                if (elName.equals("CAL_GLOB"))
                    calendarExists = true;
            }
        }
        // Commits the transaction opened in install(); when there are no records the method
        // returns before reaching this commit.
        dba.commit();
    }
    /**
     * @return Returns the dbHost.
     */
    public String getDbHost() {
        return dbHost;
    }
    /**
     * @param dbHost The dbHost to set.
     */
    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }
    /**
     * @return Returns the dbPassword.
     */
    public String getDbPassword() {
        return dbPassword;
    }
    /**
     * @param dbPassword The dbPassword to set.
     */
    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }
    /**
     * @return Returns the dbPort.
     */
    public String getDbPort() {
        return dbPort;
    }
    /**
     * @param dbPort The dbPort to set.
     */
    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }
    /**
     * @return Returns the dbSid.
     */
    public String getDbSid() {
        return dbSid;
    }
    /**
     * @param dbSid The dbSid to set.
     */
    public void setDbSid(String dbSid) {
        this.dbSid = dbSid;
    }
    /**
     * @return Returns the dbUser.
     */
    public String getDbUser() {
        return dbUser;
    }
    /**
     * @param dbUser The dbUser to set.
     */
    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    /**
     * @param statusMonitor The statusMonitor to set.
     */    
    public void setStatusMonitor(StatusMonitor statusMonitor) {
        this.statusMonitor = statusMonitor;
    }
    
    /**
     * Copies all five connection settings; this must happen before install(), which builds the
     * connection string from these fields.
     */
    public void setConnectionData(DataBaseConnectionInfo connectInfo){
        setDbHost(connectInfo.getHost());
        setDbUser(connectInfo.getUser());
        setDbPassword(connectInfo.getPw());
        setDbPort(connectInfo.getPort());
        setDbSid(connectInfo.getSid());
    }
    public void setAppPackData(AppPackData data){
        appPackData = data;
    }

    /**
     * Install all AppPacks from the pack data source.
     */
    public void installAll(){
        // Each pack from the source goes through install() in turn, replacing the current pack,
        // model and record list; an empty source is logged as an error and the loop then does
        // nothing.
        Logging.setErrorExit(false);
        List appPacks = PackDataSource.getAppPackDataList();
        if (appPacks.size() == 0){
            Logging.error("No Pack Definitions found");
        }
        Iterator iter = appPacks.iterator();
        while(iter.hasNext()){
            AppPackData pack = (AppPackData)iter.next();
            setAppPackData(pack);
            install();
        }
    }
    
    /**
     * Prints each pack name on its own line to standard output.
     */
    public void listPacks(){
        String[] names = PackDataSource.getApPackList();
        for (int i = 0; i < names.length; i++) {
           System.out.println(names[i]);
        }
    }

    /**
     * Passes the flag straight to PackDataSource; this class keeps no copy.
     */
    public void setInstallAll(boolean all) {
        PackDataSource.setAll(all);
    }
}
