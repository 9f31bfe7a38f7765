/*
 * Installs technology packs into a database and related server, either by showing an InstallWizard
 * or by running headless over a list of packs. Callers choose packs by name, take all of them, or
 * set one with setAppPackData and call install(). For each pack, install() writes the pack model
 * to the database, runs pre- and post-install statements and copies support files under PVMHOME.
 * While records are written, this class listens for them and collects referenced style sheets,
 * collect requests and changes that need a confReload. After every pack is installed, those
 * collected results drive style sheet upload, localization, request activation and the confReload
 * step.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.application.AppPackDependency;
import com.elsadex.ap.application.DependencyList;
import com.elsadex.ap.application.PackParameters;
import com.elsadex.ap.application.SpecialProcessing;
import com.elsadex.ap.database.DBAccessListener;
import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.database.MibFile;
import com.elsadex.ap.database.VersionInfo;
import com.elsadex.ap.install.wizard.StatusLogger;
import com.elsadex.ap.io.AppPackZipFile;
import com.elsadex.ap.localize.install.LocalizationInstaller;
import com.elsadex.ap.net.ConfReload;
import com.elsadex.ap.net.SilverStreamCss;
import com.elsadex.ap.net.SilverStreamStyleSheet;
import com.elsadex.ap.net.ToolkitHTTP;
import com.elsadex.ap.toolkit.CollectRequest;
import com.elsadex.ap.toolkit.Formula;
import com.elsadex.ap.toolkit.Reporter;
import com.elsadex.ap.toolkit.Threshold;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.VersionData;
import com.elsadex.ap.util.filefilters.APFilter;
import com.elsadex.ap.util.files.TextFile;
import com.elsadex.ap.util.logging.Logging;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * This class installs the AppPacks to the database. AppPacks can be chosen
 * interactively, or through code. Normally, the process is managed from an
 * InstallWizard.
 *
 */
public class APInstallApp implements DBAccessListener {
    /**
     * Read once when the class loads, so later changes to PVMHOME are not seen; isPVMHomeSet gates
     * every use under it.
     */
    static String pvmHome = ToolKitData.getEnvironmentVariable("PVMHOME");
    private APModel model;
    private APStatusListener statusListener;
    /**
     * The pack that install() works on; installApPacks sets it for each pack in turn before
     * calling install().
     */
    private AppPackData appPackData;
    private boolean statusOnly;
    private boolean silent;
    /**
     * Style sheet names from Reporter records seen by dataBaseChanged; loadStyleSheets uploads
     * only .meta files whose names end with one of these, unless forced.
     */
    private HashSet styleSheetsInstalled;
    private boolean poc;
    /**
     * Created only by setActivateRequests(true), so it is null unless activation was enabled
     * before the records were written.
     */
    private List installedCollectRequests;
    /**
     * Created only by setPoc(true); dataBaseChanged checks it for null before adding thresholds.
     */
    private List pocThresholds;
    private DBConnectionInfo dbConnectionInfo;
    private BundleInstaller bundleInstaller;
    /**
     * Sticky across packs: once any bundle install reports MIBs, doConfReload runs the dbRep
     * checkin even if the last bundle installer did not.
     */
    private boolean bundleMibsInstalled;
    private boolean activateRequests;
    /**
     * Copied into each ConfReload when installApPacks creates one or setConfReloadUtil is called,
     * so it must be set before those calls to take effect.
     */
    private boolean enableConfReload = true;
    private ConfReload confReloadUtil;
    private boolean skipInstallerVersionCheck = false;

    /**
     * Creates an installer with default connection info.
     */
    public APInstallApp() {
        // The default connection info can be replaced later through setDbConnectionInfo.
        dbConnectionInfo = new DBConnectionInfo();
        styleSheetsInstalled = new HashSet();
    }

    /**
     * Will install the AppPacks requested. Every pack whose file name contains
     * one of the given names is marked selected; packs that match none are
     * dropped. If any requested name matches no pack the installer exits.
     *
     * @param packNames is a list of names to match against the pack file names
     */
    public boolean install(ArrayList packNames) {
        List appPacks = PackDataSource.getAppPackDataList();
        // grab pack names to test against
        HashSet matchedNames = new HashSet();
        // Filters the shared pack list in place: a pack stays only if its file name contains one
        // of the requested names as a substring. For example, the name "abc" keeps "xabc_1.jar".
        Iterator iterator = appPacks.iterator();
        while (iterator.hasNext()) {
            AppPackData packData = (AppPackData) iterator.next();
            boolean found = false;
            // check each passed in packname
            Iterator nameIter = packNames.iterator();
            // Stops at the first name that matches this pack, so later names are never tested
            // against it. With names ["ab","abc"] and a single pack "abc.jar", "ab" claims the
            // pack and "abc" stays unmatched, which causes an exit below.
            while (nameIter.hasNext() && !found) {
                String packName = (String) nameIter.next();
                if (packData.getFileName() != null && packData.getFileName().indexOf(packName) != -1) {
                    matchedNames.add(packName);  // if found remember to remove from collection
                    packData.setSelected(true);
                    found = true;
                }
            }
            if (!found) {
                iterator.remove();  // remove item
            }
        }
        // Changes the caller's list, leaving only the names that matched no pack.
        packNames.removeAll(matchedNames);
        // check to see if all the packs were found
        if (packNames.size() > 0) {
            for (int i = 0; i < packNames.size(); i++) {
                Logging.error("Could not find pack for: " + packNames.get(i));
            }
            // Ends the JVM instead of returning, so no pack is installed when any requested name
            // is unmatched.
            System.exit(-1);
        }
        // Unlike installAll, this path does not filter packs by installer version.
        return installApPacks(appPacks);
    }

    public boolean installAll() {
        // Replaces the load listener so that pack loading progress goes to standard output.
        PackDataSource.setLoadListener(new LoadListener() {
            public void updateLoadStatus(String message) {
                System.out.println(message);
            }
        });
        List appPacks = PackDataSource.getAppPackDataList();
        checkInstallerVersion(appPacks);
        if (appPacks.size() == 0) {
            Logging.error("No Pack Definitions found");
            // Returns true when there are no packs, the same result as a completed headless run.
            return true;
        }
        return installApPacks(appPacks);
    }

    /**
     * Drops every pack whose version is newer than the installer's own version data, unless
     * setSkipInstallerVersionCheck(true) was called.
     */
    private void checkInstallerVersion(List appPacks) {
        if (!skipInstallerVersionCheck) {
            VersionData versionData = ToolKitData.getVersionData();
            // Walks the list from the end so that removing an element does not shift the indexes
            // still to be visited.
            for (int i = appPacks.size() - 1; i >= 0; i--) {
                AppPackData appPackData = (AppPackData) appPacks.get(i);
                VersionData packversionData = appPackData.getVersionData();
                if (packversionData.isNewerThan(versionData)) {
                    System.out.println("Pack " + appPackData.getPackContentName() + " " + packversionData + " is incompattable with with this version of the installer " + versionData + ". Please check for an updated pack installer.");
                    System.out.println("Pack " + appPackData.getPackContentName() + " removed from install list.");
                    appPacks.remove(appPackData);
                }
            }
        }
    }

    /**
     * Returns false only when the wizard was shown; the wizard then drives the install through
     * this object. Every headless path returns true.
     */
    private boolean installApPacks(List appPacks) {
        // Logging errors then no longer end the process; the exits here are the explicit
        // System.exit calls.
        Logging.setErrorExit(false);
        if (isPoc()) {
            // In poc mode, the packs that were not prepared for poc are removed from the list
            // before either branch runs.
            validatePoc(appPacks);
        }
        // The GUI is used unless silent or statusOnly is set.
        if (!silent && !statusOnly) {
            try {
                InstallWizard installWizard = new InstallWizard(dbConnectionInfo, this);
                installWizard.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                installWizard.setVisible(true);
            } catch (InternalError e) {
                Logging.error("Could not launch Install Wizard. A potential cause for this is The DISPLAY environment variable not being set correctly\nCurrent Value for: DISPLAY='" + ToolKitData.getEnvironmentVariable("DISPLAY") + "'");
                return true;
            }
            return false;
        }
        if (dbConnectionInfo.validate()) {
            // The ConfReload must exist before any pack is installed, because dataBaseChanged
            // reports collect requests, MIBs and formulas to it while records are written.
            confReloadUtil = new ConfReload(DatabaseAccess.getInstance(), statusListener);
            confReloadUtil.setEnabled(enableConfReload);
            HashMap styleSheetZips = new HashMap();
            Iterator iter = appPacks.iterator();
            while (iter.hasNext()) {
                AppPackData pack = (AppPackData) iter.next();
                // Style sheet zips are collected only from packs that are not bundle wraps, keyed
                // by jar entry, and loaded after all packs are installed.
                if (!pack.isBundleWrap()) {
                    JarEntry styleSheetZipJarEntry = pack.getStyleSheetZipJarEntry();
                    JarFile jar = pack.getJar();
                    if (styleSheetZipJarEntry != null && jar != null) {
                        styleSheetZips.put(styleSheetZipJarEntry, jar);
                    }
                }
                // install() reads its pack from the appPackData field, so that field must be set
                // first.
                setAppPackData(pack);
                install();
            }
            // When the TIP connection tests true, the TIP server handles the style sheets.
            // Otherwise localization, style sheets and a server restart run here directly.
            if (dbConnectionInfo.testTipConnection()) {
                dbConnectionInfo.getTipServer().install(this, styleSheetZips, false);
                statusListener.setStatusText("Executing confReload");
                if (isActivateRequests()) {
                    statusListener.setStatusText("Activating Collect Requests");
                    // The list only holds the collect requests recorded during the writes above,
                    // because activation was turned on beforehand.
                    PocUtil.activateCollectRequests(installedCollectRequests);
                }
                doConfReload();
            } else {
                statusListener.setStatusText("Adding localization file to server");
                doLocalization();
                statusListener.setStatusText("Writing stylesheets to server");
                loadStyleSheets(styleSheetZips);
                if (isActivateRequests()) {
                    statusListener.setStatusText("Activating Collect Requests");
                    PocUtil.activateCollectRequests(installedCollectRequests);
                }
                statusListener.setStatusText("Executing confReload");
                doConfReload();
                statusListener.setStatusText("Restarting silverstream server");
                try {
                    ToolkitHTTP silverStreamHTTP = dbConnectionInfo.getToolkitHTTP();
                    // A failed restart is only logged as a warning, so the method still returns
                    // true.
                    silverStreamHTTP.restartSilverStream();
                } catch (IOException e) {
                    Logging.warning("Error restarting Silver Stream", e);
                }
            }
        } else {
            // Invalid connection info ends the JVM with no pack installed.
            System.exit(-1);
        }
        return true;
    }

    /**
     * Runs the dbRep MIB checkin first, but only when a bundle installed MIBs, and then the
     * collected confReload commands. A failure in either step is logged and does not stop the
     * other.
     */
    public void doConfReload() {
        statusListener.setStatusMax(4);
        if (bundleMibsInstalled || (bundleInstaller != null && bundleInstaller.installedMibs())) {
            try {
                CmdLine cmdline = new CmdLine();
                cmdline.setStatusListener(statusListener);
                // The status maximum is raised for the checkin, which reports progress through the
                // same listener, and is otherwise left at 4.
                statusListener.setStatusMax(3250);
                // Builds the command with pvmHome, which is null when PVMHOME is unset.
                cmdline.exec("dbRep checkin mibs -r " + pvmHome + File.separator + "mibs -dodelete t");
            } catch (Exception e) {
                Logging.error("Error encountered performing dbRep checkin:" + e.getMessage() + "\nPlease ensure current user has execute permisson on dbRep");
                Logging.debug("", e);
            }
        }
        try {
            Logging.info("Start Executing confReload commands ===========");
            confReloadUtil.doConfReload();
            statusListener.setStatusText("");
            Logging.info("End Executing confReload commands   ===========");
        } catch (Exception e) {
            Logging.error("Error encountered performing confReload:" + e.getMessage() + "\nPlease ensure current user has execute permisson on confReload", e);
        }
    }

    /**
     * Keeps only packs whose outer jar has a poc/delivery.xml entry. It exits the JVM if none are
     * left, if the connection test fails, or if PVMHOME is not set.
     */
    private void validatePoc(List appPacks) {
        int pocCount = 0;
        int nonPocCount = 0;
        // keep only the packs prepared for poc installation
        Iterator iterator = appPacks.iterator();
        while (iterator.hasNext()) {
            AppPackData packData = (AppPackData) iterator.next();
            JarFile jarfile = packData.getOutterJar();
            JarEntry pocEntry = (JarEntry) jarfile.getEntry("poc/delivery.xml");
            if (pocEntry != null) {
                pocCount++;
            } else {
                nonPocCount++;
                iterator.remove();
            }
        }
        if (pocCount == 0) {
            Logging.error("-poc Option requires an Technology Pack prepared for poc installation: None of the jars present contain this setup.");
            System.exit(-1);
        }
        if (!dbConnectionInfo.testConnections()) {
            System.exit(-1);
        }
        if (!isPVMHomeSet()) {
            Logging.error("-poc Option requires PVMHOME environment var set.\nPlease source dataMart.env and rerun the installer");
            System.exit(-1);
        }
    }

    /**
     * Installs the pack designated by appPackData.
     */
    public void install() {
        if (statusListener == null) {
            statusListener = new StatusLogger();
        }
        // Bundle wraps are handled entirely by BundleInstaller and return early, skipping the
        // model, dependency and database steps below.
        if (appPackData.isBundleWrap()) {
            bundleInstaller = new BundleInstaller(appPackData, statusListener, dbConnectionInfo);
            String error = bundleInstaller.install();
            // The MIB flag is combined with OR so that an earlier bundle's MIBs are still checked
            // in by doConfReload.
            bundleMibsInstalled = bundleMibsInstalled || bundleInstaller.installedMibs();
            if (error == null) {
                // Adds the bundle's style sheet names to the set, only on success, so that
                // loadStyleSheets will upload them.
                bundleInstaller.registerStyleSheets(styleSheetsInstalled);
                appPackData.writeTargetedFiles();
            } else {
                // A Swing status listener gets a dialog; any other listener just shows the error
                // text.
                if (statusListener instanceof JComponent) {
                    JOptionPane.showMessageDialog(((Component) statusListener), error, "Bundle Install Error", JOptionPane.ERROR_MESSAGE);
                } else {
                    statusListener.setStatusText(error);
                }
            }
            return;
        }
        try {
            Logging.timing("File read begin");
            if (appPackData == null) {
                Logging.error("App Pack Data == null");
                return;
            }
            appPackData.setModelMibInfo();
            // Builds the pack model from the pack's file stream, named by its pack parameters,
            // before any database work.
            model = new APModel(appPackData.getFileStream(), appPackData.getPackParameters().getPackName());
            model.setPackParameters(appPackData.getPackParameters());
            Logging.timing("File read complete");
            DatabaseAccess dbConn = null; // return to the connection we had already started
            statusListener.setStatusText("Reading APContent from file: " + appPackData.getFileName());
            // The catch treats an IllegalStateException as meaning no shared connection exists
            // yet. It then initializes one from dbConnectionInfo and fetches it again.
            try {
                dbConn = DatabaseAccess.getInstance();
            } catch (IllegalStateException ex) {
                statusListener.setStatusText("Initializing Proviso database connection");
                try {
                    dbConnectionInfo.initDBA();
                    dbConn = DatabaseAccess.getInstance();
                } catch (ClassNotFoundException cx) {
                    Logging.error("DB class initialization ", cx);
                } catch (SQLException sqx) {
                    Logging.error("SQL initialize ", sqx);
                }
            }
            // Auto-commit is turned off before writing. This object is registered as a listener so
            // that each inserted, updated or ignored record reaches dataBaseChanged.
            dbConn.setAutoCommit(false); // set transactions to map in with this install
            dbConn.addDBListener(this);
            // check dependencies
            if (checkDependancies()) {
                // The version row is written before the pack content, so a failure in PackWriter
                // below still leaves the new revision recorded.
                setVersion(model.getPackParameters(), dbConnectionInfo);
                execStatement(model.getPackParameters().getPreInstall(), dbConn);
                try {
                    PackWriter writer = new PackWriter(model);
                    writer.setStatusMonitor(statusListener);
                    writer.writeToDB(dbConn);
                } catch (Exception ex) {
                    Logging.error(ex.getMessage(), ex);
                }
                execStatement(model.getPackParameters().getPostInstall(), dbConn);
                copyFiles();
                checkconf();
                statusListener.setStatusPercent(100);
                statusListener.setStatusText("Pack install complete");
                if (appPackData.isStandAloneWrap()) {
                    // Stand-alone wraps may carry an inner mini pack, installed after the main
                    // pack only when its stream is present.
                    InputStream packStream = appPackData.getMiniPackInputStream();
                    if (packStream != null) {
                        MiniPack mini = new MiniPack(packStream, model.getName());
                        mini.install();
                    }
                }
                appPackData.writeTargetedFiles();
                if (poc) {
                    appPackData.writePocFiles();
                }
            } else {
                statusListener.setStatusPercent(100);
                statusListener.setStatusText("Pack failed dependency check");
                Logging.error("Pack Failed Dependency Check");
            }
            try {
                // Closes the shared zip input instance; an error here, such as no file being open,
                // is only logged at debug level.
                AppPackZipFile.getInputInstance().close();
            } catch (Exception e) {
                // no open file no worries
                Logging.debug(e.getMessage());
            }
        } catch (Exception e) {
            Logging.warning("Error encountered installing pack:" + appPackData.getFileName() + "\n----" + e.getMessage());
            Logging.debug("Error", e);
        }
    }

    /**
     * Runs a pre- or post-install statement only when one is defined and reports itself valid,
     * passing its statement type through to the database.
     */
    private void execStatement(SpecialProcessing specialProcessing, DatabaseAccess dbConn) {
        if (specialProcessing != null && specialProcessing.isValid()) {
            dbConn.execStatement(specialProcessing.getStatementType(), specialProcessing.getStatement());
        }
    }

    /**
     * Returns false if any dependency fails; all dependencies are still checked so that the
     * warning lists every result. Each dependency's installed version is looked up by name, and a
     * null result means the pack is not installed.
     */
    private boolean checkDependancies() {
        boolean valid = true;
        DependencyList dependencyList = model.getPackParameters().getDependencyList();
        if (dependencyList != null) {
            // check all dependencys
            StringBuffer buff = new StringBuffer();
            Iterator iterator = dependencyList.iterator();
            while (iterator.hasNext()) {
                AppPackDependency dependency = (AppPackDependency) iterator.next();
                Logging.debug("Checking Dependencies for:" + dependency.getDependancyMessage());
                String[] versionInfo = VersionInfo.getAppPackVersionInfo(DatabaseAccess.getInstance(), dependency.getName());
                // With no minimum and no maximum, a dependency only needs the pack to be
                // installed.
                if (dependency.getMinRev() == null && dependency.getMaxRev() == null) {
                    if (versionInfo == null) { // appack not found
                        buff.append("A Required Technology Pack is not installed.");
                        buff.append("\n").append(dependency.getDependancyMessage());
                        valid = false;
                    } else {
                        buff.append(dependency.getDependancyMessage());
                        buff.append(" OK ");
                    }
                } else {
                    boolean thisonevalid = true;
                    if (dependency.getMinRev() != null) {
                        // no version found
                        if (versionInfo == null) {
                            // appack not found
                            buff.append("A Required Technology Pack is not installed.");
                            buff.append("\n").append(dependency.getDependancyMessage());
                            valid = false;
                            thisonevalid = false;
                        } else {
                            // A negative result is treated as the installed version and build
                            // being below the minimum.
                            int check = VersionInfo.compareVersion(dependency.getMinRev(), dependency.getMinBuild(), versionInfo[0], versionInfo[1]);
                            if (check < 0) {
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
                    }
                    if (dependency.getMaxRev() != null) {
                        // When the pack is not installed, the maximum check is skipped, so a
                        // dependency with only a maximum passes for a missing pack.
                        if (versionInfo != null) {
                            int check = VersionInfo.compareVersion(dependency.getMaxRev(), dependency.getMaxBuild(), versionInfo[0], versionInfo[1]);
                            if (check > 0) {
                                buff.append("Installed version higher than maximum allowed.");
                                buff.append("\n1. ");
                                buff.append(dependency.getDependancyMessage());
                                buff.append("\n2. ");
                                buff.append(" Found Version:").append(versionInfo[0]);
                                buff.append(" Build:").append(versionInfo[1]);
                                valid = false;
                                thisonevalid = false;
                            }
                        }
                        // The OK text is added only inside the maximum branch, so a passing
                        // dependency with just a minimum adds no OK line.
                        if (thisonevalid) {
                            buff.append(dependency.getDependancyMessage());
                            buff.append(" OK ");
                        }
                    }
                }
                buff.append("\n\n");
            }
            if (!valid) {
                Logging.warning(" Version Check Failed: cannot install " + model.getPackParameters().getPackName() + "\n" + buff.toString());
            }
        }
        return valid;
    }

    /**
     * Copies all files supplied with the pack to their approppriate location in
     * the DataMart file structure (if set).
     */
    public void copyFiles() {
        if (appPackData.hasSupportZip()) {
            try {
                ZipInputStream zin = appPackData.getPackZip();
                // Falls back to a local copy when the files cannot be unpacked under PVMHOME,
                // either because it is unset or because of an IO error.
                if (!unZipFileToPVMHome(zin)) {
                    // cant copy to Pvhome, resort to local copy
                    Logging.warning("Copy " + appPackData.getZipFileName() + " to DataMart system by hand.");
                    appPackData.copySupportZipLocal();
                }
                zin.close();
            } catch (IOException e) {
                Logging.error("Error Unpacking files:" + e);
            }
        }
    }

    private void checkconf() {
        // Only for the pack named "prerequisites": moves each file from its APFiles conf folder
        // into PVMHOME/conf, leaving existing files in conf untouched.
        if (appPackData.getPackParameters().getPackName().equals("prerequisites") && isPVMHomeSet()) {
            File confDir = new File(pvmHome, "conf");
            if (!confDir.exists()) {
                confDir.mkdirs();
            }
            File prereqDir = new File(pvmHome, "APFiles/prerequisites/datamart/conf/");
            File[] prereqFiles = prereqDir.listFiles();
            for (int i = 0; i < prereqFiles.length; i++) {
                File confTarget = new File(confDir, prereqFiles[i].getName());
                if (!confTarget.exists()) {
                    prereqFiles[i].renameTo(confTarget);
                }
            }
        }
    }

    /**
     * unzips a file to the PVMHOME location instead of the temp location form
     * which other versions write the files contained
     *
     * @param zin is the ZipInputStream to unzip to PVMHome location.
     * @return returns true if the files contained were written to PVMHome
     */
    public static boolean unZipFileToPVMHome(ZipInputStream zin) {
        try {
            // Returns before reading any entry when PVMHOME is unset, so the caller can still read
            // the whole stream itself.
            if (!isPVMHomeSet()) {
                return false;
            }
            ZipEntry zentry = zin.getNextEntry();
            while (zentry != null) {
                // Entry names are resolved against PVMHOME. Entries whose canonical path falls
                // outside it are skipped without being read.
                File dmFile = new File(pvmHome + File.separator + zentry.getName());
                if (!isInsidePVMHome(dmFile)) {
                    Logging.warning("Skipping zip entry outside PVMHOME: " + zentry.getName());
                    zin.closeEntry();
                    zentry = zin.getNextEntry();
                    continue;
                }
                if (zentry.isDirectory()) {
                    dmFile.mkdirs();
                    zin.closeEntry();
                    zentry = zin.getNextEntry();
                    continue;
                }
                dmFile.getParentFile().mkdirs();
                Logging.debug("++Extracting File:" + dmFile.getCanonicalPath());
                if (!dmFile.exists()) {
                    Logging.debug("++Writing file:" + dmFile.getCanonicalPath());
                } else {
                    // A read-only existing file is made writable before it is overwritten.
                    if (dmFile.exists() && !dmFile.canWrite()) {
                        ToolKitData.changeFilePermissions(dmFile.toString(), "+", "w");
                    }
                    Logging.debug("++Over Writing existing File:" + dmFile.getCanonicalPath());
                }
                FileOutputStream dmFileWriter = new FileOutputStream(dmFile);
                byte[] buff = new byte[4096];
                int bytesRead = 0;
                // Copies the current entry in 4096-byte chunks until the stream reports the end of
                // that entry.
                while ((bytesRead = zin.read(buff, 0, buff.length)) > 0) {
                    dmFileWriter.write(buff, 0, bytesRead);
                }
                dmFileWriter.flush();
                dmFileWriter.close();
                zin.closeEntry();
                zentry = zin.getNextEntry();
            }
            // The stream is closed here on success, so callers that close it again are closing an
            // already closed stream.
            zin.close();
        } catch (IOException ex) {
            Logging.error(ex);
            // Returns false on any IO error, even after some entries were already written.
            return false;
        }
        return true;
    }

    private static boolean isInsidePVMHome(File file) throws IOException {
        String base = new File(pvmHome).getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is added so that a sibling directory with the same prefix does not count
        // as inside. With base /opt/pvm, /opt/pvm/a passes, while /opt/pvm2/a and ../etc resolving
        // to /opt/etc both fail.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * returns true if the PVMHOME is set such that files can be copied from
     * within this installer to that local location.
     */
    public static boolean isPVMHomeSet() {
        // An empty PVMHOME counts as not set.
        return (pvmHome != null && pvmHome.length() != 0);
    }

    /**
     * will set the version of the current pack into the local table VersionInfo
     *
     * @param packP is the packParameters object that defines the current Appack
     * @param dbConnectionInfo is main connection info for version
     */
    public static void setVersion(PackParameters packP, DBConnectionInfo dbConnectionInfo) {
        DatabaseAccess dba = DatabaseAccess.getInstance();
        String oldRevision = null;
        try {
            // setRevision returns the revision that was stored before, or null if the pack had
            // none. Any SQL error is only logged, and the install goes on.
            oldRevision = dba.setRevision(packP.getPackName(), packP.getVersion(), dbConnectionInfo.getPvHost(), packP.getBuild());
        } catch (SQLException sqle) {
            // ignore the table may not be there or may fail for some other reason
            Logging.warning("Cannot set version: " + sqle.getMessage());
            return;
        }
        if (oldRevision == null) {
            Logging.info("AppPack not previously installed: " + packP.getPackName());
        } else {
            Logging.info("Previous revision of AppPack: " + oldRevision + ", new revision " + packP.getVersion());
        }
    }

    /**
     * Sets the status monitor for the installer. The <code>APStatusListener</code>
     * provides a way for the installer to report on the status of the installing
     * AppPack. If detailed status is not required write a short class that
     * implements <code>APStatusListener</code> or use the one provided by
     * <code>StatusLogger</code>
     *
     * @param statusMonitor is the <code>APStatusListener</code> to use for
     * status reporting
     */
    public void setStatusMonitor(APStatusListener statusMonitor) {
        statusListener = statusMonitor;
    }

    /**
     * Sets the AppPack to install.
     */
    public void setAppPackData(AppPackData data) {
        appPackData = data;
    }

    /**
     * Lists all packs found to the standard output
     */
    public void listPacks() {
        String[] names = PackDataSource.getApPackList();
        for (int i = 0; i < names.length; i++) {
            System.out.println(names[i]);
        }
    }

    /**
     * Does nothing; the parameter is ignored.
     *
     * @param installAll no longer does anything
     */
    public void setInstallAll(boolean installAll) {
    }

    public DBConnectionInfo getDbConnectionInfo() {
        return dbConnectionInfo;
    }

    public void setDbConnectionInfo(DBConnectionInfo dbConnectionInfo) {
        this.dbConnectionInfo = dbConnectionInfo;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Installs localization through the connection info, then deletes the bundle jar under
     * PVMHOME, both at once and again when the JVM exits.
     */
    public void doLocalization() {
        LocalizationInstaller localizationInstaller = new LocalizationInstaller(dbConnectionInfo);
        localizationInstaller.install();
        File f = new File(pvmHome, "DVAppPackBundles.jar");
        f.deleteOnExit();
        f.delete();

    }

    public void loadStyleSheets(HashMap styleSheetZips) {
        loadStyleSheets(styleSheetZips, false);
    }

    /**
     * For each collected zip, unpacks its entries under PVMHOME or, failing that, merges them into
     * data/APStyleSheets.zip. It then uploads the .meta and .css files found in
     * PVMHOME/APStyleSheets. When force is false, only style sheets named in styleSheetsInstalled
     * are uploaded.
     */
    public void loadStyleSheets(HashMap styleSheetZips, boolean force) {
        Iterator iterator = styleSheetZips.keySet().iterator();
        ZipOutputStream ssZipOut = null;
        while (iterator.hasNext()) {
            ZipEntry zipEntry = (ZipEntry) iterator.next();
            ZipFile file = (ZipFile) styleSheetZips.get(zipEntry);
            try {
                Logging.debug(zipEntry.getName() + " entry for file " + file);
                ZipInputStream zipInStream = new ZipInputStream(file.getInputStream(zipEntry));
                if (!unZipFileToPVMHome(zipInStream)) {
                    // This fallback copy reads the same stream that unZipFileToPVMHome had, which
                    // is unread only when PVMHOME was unset.
                    while ((zipEntry = zipInStream.getNextEntry()) != null) {
                        if (ssZipOut == null) {
                            // The merged zip is opened once and shared by all packs, then closed
                            // after the loop.
                            File styleSheetZipFile = new File("data" + File.separator + "APStyleSheets.zip");
                            if (!styleSheetZipFile.exists()) {
                                styleSheetZipFile.createNewFile();
                            }
                            ssZipOut = new ZipOutputStream(new FileOutputStream(styleSheetZipFile));
                        }
                        try {
                            ssZipOut.putNextEntry(zipEntry);
                            int length = 0;
                            byte[] bytes = new byte[2024];
                            while ((length = zipInStream.read(bytes)) > -1) {
                                ssZipOut.write(bytes, 0, length);
                            }
                            ssZipOut.closeEntry();
                        } catch (ZipException ze) {
                            // duplicate zip entry probably do nothing
                            // May be merging other APPacks
                            Logging.debug(ze.getMessage(), ze);
                        }
                    }
                }
                zipInStream.close();
            } catch (Exception e) {
                Logging.error("Error installing stylesheets", e);
            }
        }
        if (ssZipOut != null) {
            try {
                ssZipOut.close();
            } catch (IOException e) {
                Logging.debug("Error installing stylesheets", e);
            }
        }

        //if we have pvmHome set up, upload the style sheets found there
        if (isPVMHomeSet()) {
            File ssFolder = new File(pvmHome, "APStyleSheets");
            if (ssFolder.exists()) {
                ToolkitHTTP connection = dbConnectionInfo.getToolkitHTTP();

                // style sheet installation
                File[] styleSheets = ssFolder.listFiles(new APFilter(".meta", false));
                for (int i = 0; i < styleSheets.length; i++) {
                    try {
                        String ssName = styleSheets[i].getCanonicalPath();
                        // Strips the extension, so a path ending in Foo.meta becomes one ending in
                        // Foo, which is then matched against installed names with endsWith.
                        ssName = ssName.substring(0, ssName.indexOf(".meta"));
                        boolean installed = false;
                        // Force uploads every .meta file, named by the part after the last
                        // separator, whether or not any reporter referenced it.
                        if (force) {
                            System.out.println(ssName);
                            String ssInstalled = ssName.substring(ssName.lastIndexOf(File.separator) + 1);
                            System.out.println(ssInstalled);
                            writeStyleSheet(ssFolder, connection, styleSheets, i, ssInstalled);
                        } else {
                            // Each installed name that this path ends with triggers an upload, so
                            // several matching names can upload the same file more than once.
                            for (Iterator itterator = styleSheetsInstalled.iterator(); itterator.hasNext(); ) {
                                try {
                                    String ssInstalled = (String) itterator.next();
                                    if (ssName.endsWith(ssInstalled)) {
                                        installed = true;
                                        writeStyleSheet(ssFolder, connection, styleSheets, i, ssInstalled);
                                    }
                                } catch (Exception e) {
                                    // probably null pointer ignore
                                    Logging.error(e);
                                }
                            }
                        }

                        if (!installed) {
                            Logging.info("Style Sheet Found, but not installed due to no reporter referencing it:" + styleSheets[i].getCanonicalPath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // CSS installer
                File[] files = ssFolder.listFiles(new APFilter(".css", false));
                for (int j = 0; j < files.length; j++) {
                    try {
                        Logging.debug("Looking for " + files[j] + " on server");
                        SilverStreamCss css = new SilverStreamCss(files[j]);
                        // Every .css file in the folder is uploaded whether or not it is
                        // referenced; a failure is logged per file and the loop goes on.
                        css.writeToServer(connection, true);
                    }
                    catch (Exception e) {
                        Logging.warning("error uploading CSS:" + files[j].getName());
                    }
                }
								// The uploads are committed only when the connection reports
								// isEWAS.
								if(connection.isEWAS()){
									connection.commit();
								}

            }
        }
    }

    private void writeStyleSheet(File ssFolder, ToolkitHTTP connection, File[] styleSheets, int i, String ssInstalled) throws IOException {
        SilverStreamStyleSheet styleSheet = null;
        // these two style sheets are uploaded from a text copy bundled as a resource
        if (ssInstalled.indexOf("PVLs_AP_ResSummary_w_2ResDistrib") == -1 && ssInstalled.indexOf("PVLs_AP_ResSummary_w_4GTS") == -1) {
            styleSheet = new SilverStreamStyleSheet(styleSheets[i].getCanonicalPath(), connection);
        } else {
            Logging.info("Extracting text copy of " + ssInstalled);
            String textSSName = ssInstalled + ".meta";
            TextFile textFile = new TextFile(ssFolder, textSSName);
            InputStream resourceStream = getClass().getClassLoader().getResourceAsStream(textSSName);
            textFile.write(resourceStream);
            styleSheet = new SilverStreamStyleSheet(textFile.getCanonicalPath(), connection);
        }
        statusListener.setStatusText(styleSheet.getName());
        // Progress is the file index over the total. For example, index 3 of 12 files shows 25
        // percent.
        statusListener.setStatusPercent((int) (((float) i / (float) styleSheets.length) * 100.0f));
        styleSheet.writeToDB();
        Logging.info("Uploaded StyleSheet:" + styleSheets[i].getCanonicalPath());
    }

    public void recordIgnored(DatabaseRecord dbRec) {
        dataBaseChanged(dbRec, "Not Changed");
    }

    public void recordInserted(DatabaseRecord dbRec) {
        dataBaseChanged(dbRec, "Insert");
    }

    /**
     * Called for every record written during install(). Reporter style sheets are recorded
     * whatever the change type. Collect requests, MIBs and formulas reach confReloadUtil only when
     * the record actually changed, so confReloadUtil must already be set.
     */
    private void dataBaseChanged(DatabaseRecord dbRec, String type) {
        if (dbRec instanceof Reporter) {
            Reporter reporter = (Reporter) dbRec;
            styleSheetsInstalled.add(reporter.getStyleSheet());
            Logging.info("StyleSheet reference " + type + " in server[Reporter:" + reporter.getName() + "][StyleSheet:" + reporter.getStyleSheet() + "]");
        } else if (dbRec instanceof CollectRequest) {
            CollectRequest collectRequest = (CollectRequest) dbRec;
            if (isActivateRequests()) {
                // Ignored collect requests are also queued for activation, as long as activation
                // is enabled.
                installedCollectRequests.add(collectRequest);
                Logging.debug("Collect Request Recorded for activation");
            }
            if (!type.equals("Not Changed")) {
                confReloadUtil.collectRequestAdded(collectRequest);
            }
        } else if (dbRec instanceof Threshold) {
            // Thresholds are kept only in poc mode and only after setPoc(true) has created the
            // list.
            if (poc && pocThresholds != null) {
                Threshold threshold = (Threshold) dbRec;
                pocThresholds.add(threshold);
            }
        } else if (dbRec instanceof MibFile) {
            if (!type.equals("Not Changed")) {
                confReloadUtil.mibAdded((MibFile) dbRec);
            }
        } else if (dbRec instanceof Formula) {
            if (!type.equals("Not Changed")) {
                confReloadUtil.formulaAdded((Formula) dbRec);
            }
        }
    }

    public void recordUpdated(DatabaseRecord dbRec) {
        dataBaseChanged(dbRec, "Updated");
    }

    public boolean isPoc() {
        return poc;
    }

    /**
     * Poc mode also turns on collect request activation and starts a new threshold list.
     */
    public void setPoc(boolean poc) {
        this.poc = poc;
        setActivateRequests(poc);
        if (this.poc) {
            pocThresholds = new ArrayList();
        }
    }

    public void setActivateRequests(boolean activateRequests) {
        this.activateRequests = activateRequests;
        if (activateRequests) {
            // Each call with true replaces the list, dropping any collect requests recorded
            // before.
            installedCollectRequests = new ArrayList();
        }
    }

    public boolean isActivateRequests() {
        return activateRequests;
    }

    public void setConfReloadEnabled(boolean set) {
        enableConfReload = set;
    }

    public ConfReload getConfReloadUtil() {
        return confReloadUtil;
    }

    public void setConfReloadUtil(ConfReload confReloadUtil) {
        this.confReloadUtil = confReloadUtil;
        // The util must not be null, because the current enableConfReload flag is applied to it at
        // once.
        confReloadUtil.setEnabled(enableConfReload);
    }

    public void setSkipInstallerVersionCheck(boolean skipInstallerVersionCheck) {
        this.skipInstallerVersionCheck = skipInstallerVersionCheck;
    }
}
