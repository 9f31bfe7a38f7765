/*
 * Installs packs into a database-backed server, either without a display or through a wizard.
 * install(ArrayList) and installAll build the pack list from PackDataSource and pass it to
 * installApPacks. Without a display, installApPacks loops over the packs, calling setAppPackData
 * and then install() for each one. After the loop it runs localization, style sheet upload,
 * optional collect request activation, confReload and a server restart. Otherwise it opens
 * InstallWizard with this instance. While packs are written, this object is a database listener,
 * so its record callbacks fill shared sets and notify confReloadUtil; those are read by the steps
 * after the loop.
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
import com.elsadex.ap.net.SilverStreamHTTP;
import com.elsadex.ap.net.SilverStreamStyleSheet;
import com.elsadex.ap.toolkit.CollectRequest;
import com.elsadex.ap.toolkit.Formula;
import com.elsadex.ap.toolkit.Reporter;
import com.elsadex.ap.toolkit.Threshold;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.ToolKitData;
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
import java.util.Collections;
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
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * One instance holds the state of a whole run: flags set through setters before installing, and
 * collections filled while installing. Nothing here clears those collections, so they grow across
 * every pack installed by the same instance.
 */
public class APInstallApp implements DBAccessListener {

    /**
     * Read once when the class loads. It may be null or empty, which isPVMHomeSet checks;
     * extraction, conf moves and style sheet upload under it are skipped or fall back when it is
     * unset.
     */
    static String pvmHome = ToolKitData.getEnvironmentVariable("PVMHOME");
    private APModel model;
    private APStatusListener statusListener;
    private AppPackData appPackData;
    /**
     * Only read in installApPacks, where it selects the path without the wizard in the same way as
     * silent.
     */
    private boolean statusOnly;
    private boolean silent;
    /**
     * Names of style sheets referenced by Reporter records written to the database, plus names
     * registered by bundle installers. Without force, loadStyleSheets uploads only files whose
     * base path ends with one of these names.
     */
    private HashSet styleSheetsInstalled;
    private boolean poc;
    /**
     * Exists only after setActivateRequests(true). dataBaseChanged fills it, and
     * PocUtil.activateCollectRequests receives it after all packs are installed.
     */
    private List installedCollectRequests;
    /**
     * Allocated only by setPoc(true). While poc is on, dataBaseChanged appends every Threshold
     * record to it.
     */
    private List pocThresholds;
    private DBConnectionInfo dbConnectionInfo;
    private BundleInstaller bundleInstaller;
    /**
     * OR-ed over every bundle pack, so a single bundle that installed mibs makes doConfReload run
     * the dbRep mib checkin.
     */
    private boolean bundleMibsInstalled;
    private boolean activateRequests;

    /**
     * Copied into confReloadUtil only when that object is created or set. A change made later
     * through setConfReloadEnabled does not reach an existing ConfReload.
     */
    private boolean enableConfReload = true;

    /**
     * dataBaseChanged calls this for added or updated collect requests, mibs and formulas. It must
     * therefore be non-null before install() writes such records: installApPacks creates it
     * without the wizard, and otherwise it must come from setConfReloadUtil.
     */
    private ConfReload confReloadUtil;

    public APInstallApp() {
        dbConnectionInfo = new DBConnectionInfo();
        styleSheetsInstalled = new HashSet();
    }

    /**
     * Keeps only the packs whose file name contains one of the requested names as a substring, and
     * marks each kept pack as selected. If any requested name matches no pack, it logs that name
     * and ends the process. Example: names ["router"] with packs router_pack.jar and
     * switch_pack.jar keep router_pack.jar only; adding "foo" to the names makes the process exit
     * with -1.
     */
    public boolean install(ArrayList packNames) {
        List appPacks = PackDataSource.getAppPackDataList();
        HashSet matchedNames = new HashSet();
        for (Iterator i = appPacks.iterator(); i.hasNext();) {
            AppPackData packData = (AppPackData) i.next();
            boolean found = false;
            // The loop stops at the first name that matches this pack. A name that matches several
            // packs still selects all of them, because the outer loop tests each pack.
            for (Iterator iterator = packNames.iterator(); iterator.hasNext() && found == false;) {
                String packName = (String) iterator.next();
                if ((packData.getFileName() != null) &&
                    (packData.getFileName().indexOf(packName) != -1)) {
                    matchedNames.add(packName);
                    packData.setSelected(true);
                    found = true;
                }
            }
            if (found == false) {
                // Removing through the iterator keeps the outer loop valid while packs without a
                // match are dropped from the list.
                i.remove();
            }
        }
        // The caller's list is changed here: only names that matched no pack remain in it.
        packNames.removeAll(matchedNames);
        if (packNames.size() > 0) {
            for (int i = 0; i < packNames.size(); i++) {
                Logging.error("Could not find pack for: " +
                              packNames.get(i));
            }
            System.exit( -1);
        }
        // The result is the value from installApPacks, which is false only when the wizard was
        // shown.
        return installApPacks(appPacks);
    }

    /**
     * Sets a load listener before loading the pack list, so progress messages from loading are
     * printed to standard output.
     */
    public boolean installAll() {
        PackDataSource.setLoadListener(new LoadListener() {
            public void updateLoadStatus(String s) {
                System.out.println(s);
            }
        });
        List appPacks = PackDataSource.getAppPackDataList();
        // In silent mode an empty list only logs an error and returns true. In wizard mode an
        // empty list still opens the wizard.
        if (appPacks.size() == 0 && silent) { // the wizard asks for the data directory itself
            Logging.error("No Pack Definitions found");
            return true;
        }
        return installApPacks(appPacks);
    }

    /**
     * Returns true after a run without a display, or when the wizard cannot start. Returns false
     * after showing the wizard. Without a display, the process exits with -1 if the connection
     * info fails validation or the connection test fails.
     */
    private boolean installApPacks(List appPacks) {

        // Set before the poc check and every pack install, so the logging setting applies to all
        // of them.
        Logging.setErrorExit(false);

        // Runs before the mode is chosen, and may remove non-poc packs from the list or end the
        // process.
        if (isPoc()) {
            validatePoc(appPacks);
        }

        if (silent || statusOnly) {
            if (dbConnectionInfo.validate() &&
                dbConnectionInfo.testConnections()) {
                // Created before the pack loop, because install() writes records whose callbacks
                // in dataBaseChanged call this object.
                confReloadUtil = new ConfReload(DatabaseAccess.getInstance(),
                        statusListener);
                confReloadUtil.setEnabled(enableConfReload);

                // gather up the style sheets from the
                // bundles so we can upload them when
                // we are done
                HashMap styleSheetZips = new HashMap();
                // Style sheet zips are keyed by jar entry, with the owning jar as the value.
                // Bundle-wrapped packs are skipped here; for them install() registers style sheet
                // names through BundleInstaller instead.
                for (Iterator iter = appPacks.iterator(); iter.hasNext(); ) {
                    AppPackData pack = (AppPackData) iter.next();
                    if (pack.isBundleWrap() == false) {
                        JarEntry styleSheetZipJarEntry = pack.
                                                         getStyleSheetZipJarEntry();
                        JarFile jar = pack.getJar();
                        if (styleSheetZipJarEntry != null && jar != null) {
                            styleSheetZips.put(styleSheetZipJarEntry, jar);
                        }
                    }
                    // install() reads the appPackData field, so it must be set to the current pack
                    // before each call.
                    setAppPackData(pack);
                    install();
                } //end 'for'
                statusListener.setStatusText("Adding localization file to server");
                doLocalization();

                statusListener.setStatusText("Writing stylesheets to server");
                // Runs after every pack is written, so styleSheetsInstalled holds the references
                // from all packs.
                loadStyleSheets(styleSheetZips);

                if (isActivateRequests()) {
                    statusListener.setStatusText("Activating Collect Requests");
                    // Activates the collect requests recorded by dataBaseChanged during all the
                    // installs above.
                    PocUtil.activateCollectRequests(installedCollectRequests);
                }

                // do confReload
                statusListener.setStatusText("Executing confReload");
                // Placed after all database writes, so confReloadUtil has been told of every added
                // collect request, mib and formula.
                doConfReload();

                // restart SilverStream
                statusListener.setStatusText("Restarting silverstream server");
                try {
                    // A failed restart is only logged as a warning; the method still returns true.
                    SilverStreamHTTP silverStreamHTTP = new SilverStreamHTTP(
                            dbConnectionInfo);
                    silverStreamHTTP.restartSilverStream();
                } catch (IOException e) {
                    Logging.warning("Error restarting Silver Stream", e);
                }
            } else {
                System.exit( -1); //prerequisite existence checks failed
            }
        } else {
            try {
                // The wizard gets this instance and the shared connection info. Closing its window
                // ends the JVM.
                InstallWizard installWizard = new InstallWizard(
                        dbConnectionInfo,
                        this);
                installWizard.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                installWizard.setVisible(true);
            } catch (InternalError ie) {
                Logging.error(
                        "Could not launch Install Wizard. A potential cause " +
                        "for this is The DISPLAY environment variable not being set correctly\n" +
                        "Current Value for: DISPLAY='" +
                        ToolKitData.getEnvironmentVariable("DISPLAY") + "'");
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Runs the mib checkin first, but only when a bundle installed mibs, and then the confReload
     * commands. A failure in either step is logged and does not stop the method. confReloadUtil
     * must be set before this is called.
     */
    public void doConfReload() {

        statusListener.setStatusMax(4);
        // if bundles installed mibs, check them in first
        if (bundleMibsInstalled) {
            try {
                CmdLine cmdline = new CmdLine();
                cmdline.setStatusListener(statusListener);
                // The status maximum is raised from 4 to 3250 for the checkin, whose output
                // reaches statusListener through CmdLine.
                statusListener.setStatusMax(3250);
                cmdline.exec("dbRep checkin mibs -r " + pvmHome +
                             File.separator +
                             "mibs -dodelete t");
            } catch (Exception e) {
                Logging.error(
                        "Error encountered performing dbRep checkin:"
                        + e.getMessage()
                        + "\nPlease ensure current user has execute permisson on dbRep");
                Logging.debug("", e);
            }
        }
        try {
            Logging.info("Start Executing confReload commands ===========");
            confReloadUtil.doConfReload();
            statusListener.setStatusText("");
            Logging.info("End Executing confReload commands   ===========");
        } catch (Exception e) {
            Logging.error("Error encountered performing confReload:"
                          + e.getMessage()
                          +
                          "\nPlease ensure current user has execute permisson on confReload", e);
        }

    }

    /**
     * Keeps only packs whose outer jar contains the entry poc/delivery.xml. Example: of three jars
     * with one such entry, the list shrinks to that one pack. The process exits if no pack
     * qualifies, if the database connection test fails, or if PVMHOME is unset.
     */
    private void validatePoc(List appPacks) {
        int pocCount = 0;
        int nonPocCount = 0;
        for (Iterator i = appPacks.iterator(); i.hasNext(); ) {
            AppPackData packData = (AppPackData) i.next();
            JarFile jarfile = packData.getOutterJar();
            JarEntry pocEntry =
                    (JarEntry) jarfile.getEntry("poc/delivery.xml");
            if (pocEntry != null) {
                pocCount++;
            } else {
                nonPocCount++;
                i.remove();
            }
        }
        if (pocCount == 0) {
            Logging.error(
                    "-poc Option requires an Technology Pack prepared for poc installation" +
                    ": None of the jars present contain this setup.");
            System.exit( -1);
        }
        if (!dbConnectionInfo.testConnections()) {
            //check db connectivity
            System.exit( -1);
        }
        if (!isPVMHomeSet()) {
            Logging.error(
                    "-poc Option requires PVMHOME environment var set.\n" +
                    "Please source dataMart.env and rerun the installer");
            System.exit( -1);
        }

    }

    /**
     * Installs the pack in appPackData, which setAppPackData must set first. Bundle wraps are
     * passed to BundleInstaller. Other packs are parsed into a model, checked for dependencies,
     * given a new revision and written between the pre-install and post-install statements.
     * Support files, conf files, mini packs and targeted files are placed afterwards. Errors are
     * logged and never thrown to the caller.
     */
    public void install() {
        if (statusListener == null) {
            // When no listener was set, a StatusLogger is used so the status calls below always
            // have a target.
            statusListener = new StatusLogger();
        }

        if (appPackData.isBundleWrap()) {
            bundleInstaller = new BundleInstaller(this.appPackData,
                                                  this.statusListener,
                                                  this.dbConnectionInfo);
            String error = bundleInstaller.install();
            // OR-ing keeps a true value from an earlier bundle in the same run.
            bundleMibsInstalled = bundleMibsInstalled || bundleInstaller.installedMibs();
            if (error == null) {
                // Only a successful bundle install registers its style sheet names and writes the
                // targeted files.
                bundleInstaller.registerStyleSheets(this.styleSheetsInstalled);
                appPackData.writeTargetedFiles();
            } else {
                // report the error to the user
                if (statusListener instanceof JComponent) {
                    // When the listener is a Swing component (the wizard), the error is shown in a
                    // dialog; otherwise it goes to the status text.
                    JOptionPane.showMessageDialog((Component) statusListener,
                                                  error,
                                                  "Bundle Install Error",
                                                  JOptionPane.
                                                  ERROR_MESSAGE);
                } else {
                    statusListener.setStatusText(error);
                }
            }
            // The bundle path ends here, so it does no dependency check, no version update and no
            // listener registration.
            return;
        }

        try {
            Logging.timing("File read begin");
            if (appPackData == null) {
                Logging.error("App Pack Data == null");
                return;
            }

            appPackData.setModelMibInfo();

            // The model is built from the pack file stream and named after the pack; the same
            // parameters object is then attached to it.
            model = new APModel(appPackData.getFileStream(),
                                appPackData.getPackParameters().getPackName());
            model.setPackParameters(appPackData.getPackParameters());

            Logging.timing("File read complete");
            DatabaseAccess dbConn = null;
            statusListener.setStatusText("Reading APContent from file: " +
                                         appPackData.getFileName());
            try {
                // IllegalStateException is treated as the database singleton not being set up yet:
                // initDBA creates it, then the lookup is repeated.
                dbConn = DatabaseAccess.getInstance();
            } catch (IllegalStateException ex) {
                statusListener.setStatusText(
                        "Initializing Proviso database connection");
                try {
                    dbConnectionInfo.initDBA();
                    dbConn = DatabaseAccess.getInstance();
                } catch (ClassNotFoundException cx) {
                    Logging.error("DB class initialization ", cx);
                } catch (SQLException sqx) {
                    Logging.error("SQL initialize ", sqx);
                }
            }

            // Auto-commit is turned off for the write. The listener registration routes the
            // write's record callbacks into recordInserted, recordUpdated and recordIgnored.
            dbConn.setAutoCommit(false);
            dbConn.addDBListener(this);
            if (checkDependancies()) {
                // The new revision is stored before the pre-install statement and the pack write
                // run.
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
                    // A stand-alone wrap may carry a mini pack. When its stream exists, it is
                    // installed after the main pack under the model's name.
                    InputStream packStream = appPackData.
                                             getMiniPackInputStream();
                    if (packStream != null) {
                        MiniPack mini = new MiniPack(packStream, model.getName());
                        mini.install();
                    }
                }
                appPackData.writeTargetedFiles();
                if (poc) {
                    //add in any module specific zipfiles from poc dir
                    appPackData.writePocFiles();
                }
            } else {
                statusListener.setStatusPercent(100);
                statusListener.setStatusText("Pack failed dependency check");
                Logging.error("Pack Failed Dependency Check");
            }

            try {
                // Closes the shared pack zip instance. A failure here is logged only at debug
                // level.
                AppPackZipFile.getInputInstance().close();
            } catch (Exception e) {
                Logging.debug(e.getMessage());
            }
        } catch (Exception e) {
            // The outer catch reports the pack file name, so one bad pack does not stop the loop
            // in installApPacks.
            Logging.warning("Error encountered installing pack:" +
                            appPackData.getFileName() + "\n----" + e.getMessage());
            Logging.debug("Error", e);
        }
    }

    /**
     * Runs nothing when the pack defines no such statement or it is not valid; otherwise the
     * statement type and text are passed to the database unchanged.
     */
    private void execStatement(SpecialProcessing specialProcessing,
                               DatabaseAccess dbConn) {
        if (specialProcessing != null &&
            specialProcessing.isValid()) {
            dbConn.execStatement(specialProcessing.getStatementType(),
                                 specialProcessing.getStatement());
        }
    }

    /**
     * Returns true when there is no dependency list. For each dependency it reads the installed
     * version and build by pack name. With no bounds, the dependency only has to be installed.
     * With a minimum, a missing pack or a lower version fails. With a maximum, only an installed
     * pack is compared, and a higher version fails. All messages are collected and logged once as
     * a warning.
     */
    private boolean checkDependancies() {
        boolean valid = true;
        DependencyList dependencyList = model.getPackParameters().
                                        getDependencyList();
        if (dependencyList != null) {
            StringBuffer buff = new StringBuffer();
            for (Iterator iterator = dependencyList.iterator(); iterator.hasNext(); ) {
                AppPackDependency dependency = (AppPackDependency) iterator.
                        next();
                Logging.debug("Checking Dependencies for:" +
                              dependency.getDependancyMessage());
                String[] versionInfo = VersionInfo.getAppPackVersionInfo(
                        DatabaseAccess.getInstance(), dependency.getName());
                // Neither bound is set, so being installed is the only requirement.
                if (dependency.getMinRev() == null &&
                    dependency.getMaxRev() == null) {
                    // no requirements for version just check that it
                    // is installed
                    if (versionInfo == null) {
                        buff.append("A Required Technology Pack is not installed.");
                        buff.append("\n" + dependency.getDependancyMessage());
                        valid = false;
                    } else {
                        buff.append(dependency.getDependancyMessage());
                        buff.append(" OK ");
                    }
                } else {
                    // we have a some requirements check them
                    boolean thisonevalid = true;
                    if (dependency.getMinRev() != null) {
                        // has min revision
                        if (versionInfo == null) {
                            buff.append(
                                    "A Required Technology Pack is not installed.");
                            buff.append("\n" + dependency.getDependancyMessage());
                            valid = false;
                            thisonevalid = false;
                        } else {
                            // compare against requirement
                            int check = VersionInfo.compareVersion(dependency.
                                    getMinRev(),
                                    dependency.getMinBuild(),
                                    versionInfo[0],
                                    versionInfo[1]);
                            // The code reads a negative result as the installed version being
                            // below the required minimum.
                            if (check < 0) {
                                buff.append(
                                        "Installed version less than minimum required.");
                                buff.append("\n1. ");
                                buff.append(dependency.getDependancyMessage());
                                buff.append("\n2. ");
                                buff.append(" Found Version:" + versionInfo[0]);
                                buff.append(" Build:" + versionInfo[1]);
                                valid = false;
                                thisonevalid = false;
                            }
                        }
                    }
                    if (dependency.getMaxRev() != null) {
                        // A maximum alone is not checked when nothing is installed. For example, a
                        // dependency with only a maximum and no installed pack passes and gets an
                        // OK line.
                        if (versionInfo != null) {
                            // compare against requirements
                            int check = VersionInfo.compareVersion(dependency.
                                    getMaxRev(), dependency.getMaxBuild(),
                                    versionInfo[0], versionInfo[1]);
                            if (check > 0) {
                                buff.append(
                                        "Installed version higher than maximum allowed.");
                                buff.append("\n1. ");
                                buff.append(dependency.getDependancyMessage());
                                buff.append("\n2. ");
                                buff.append(" Found Version:" + versionInfo[0]);
                                buff.append(" Build:" + versionInfo[1]);
                                valid = false;
                                thisonevalid = false;
                            }
                        }
                        // The OK line is written only inside the maximum branch. A dependency with
                        // just a minimum that passes adds no OK text, only the blank separator.
                        if (thisonevalid) {
                            buff.append(dependency.getDependancyMessage());
                            buff.append(" OK ");
                        }
                    }
                }

                // A blank line separates the text of each dependency in the final warning.
                buff.append("\n\n");
            }
            if (!valid) {
                Logging.warning(" Version Check Failed: cannot install " +
                                model.getPackParameters().getPackName() +
                                "\n" +
                                buff.toString());
            }
        }
        return valid;
    }

    /**
     * Extracts the pack's support zip into PVMHOME. When extraction returns false (PVMHOME unset
     * or an I/O error), it warns the user and copies the zip to a local directory instead.
     */
    private void copyFiles() {

        // handle the support zip as a bundle wrapped zip
        if (appPackData.hasSupportZip()) {
            try {
                ZipInputStream zin = appPackData.getPackZip();
                if (unZipFileToPVMHome(zin) == false) {
                    Logging.warning("Copy " + appPackData.getZipFileName() +
                                    " to DataMart system by hand.");
                    // copy to local Dir
                    appPackData.copySupportZipLocal();
                }
                zin.close();
            } catch (IOException e) {
                Logging.error("Error Unpacking files:" + e);
            }
        }
    }

    /**
     * Applies only to the pack named "prerequisites" when PVMHOME is set. Files in
     * APFiles/prerequisites/datamart/conf are moved into PVMHOME/conf, and a file that already
     * exists in conf is never replaced.
     */
    private void checkconf() {
        //is this a prereq, and is there a file available to copy over
        if (appPackData.getPackParameters().getPackName().equals(
                "prerequisites") &&
            isPVMHomeSet()) {
            File confDir = new File(pvmHome, "conf");
            if (!confDir.exists()) {
                confDir.mkdirs();
            }
            File prereqDir = new File(pvmHome,
                                      "APFiles" + File.separator + "prerequisites" + File.separator +
                                      "datamart" + File.separator + "conf" + File.separator);
            // listFiles returns null when the source directory is missing, in which case nothing
            // is moved.
            File[] prereqFiles = prereqDir.listFiles();
            if (prereqFiles != null) {
                for (int i = 0; i < prereqFiles.length; i++) {
                    File confTarget = new File(confDir, prereqFiles[i].getName());
                    if (!confTarget.exists()) { //existing conf files are kept
                        // renameTo moves the file, so moved files disappear from the prerequisites
                        // directory.
                        prereqFiles[i].renameTo(confTarget);
                    }
                }
            }
        }
    }

    /**
     * Returns false without reading when PVMHOME is unset, and false on an I/O error. Otherwise it
     * extracts every entry under PVMHOME, closes the stream and returns true. A file is written
     * when it is missing, when it is older than the entry's time, or when the entry name contains
     * DVAppPacksBundle. Example: a file on disk modified after the entry's time is kept as it is.
     */
    public static boolean unZipFileToPVMHome(ZipInputStream zin) {
        try {

            if (!isPVMHomeSet()) return false;

            // The trailing separator makes the prefix check reject sibling folders: with a home of
            // /opt/pvm, /opt/pvm2/x does not pass.
            String homePath = new File(pvmHome).getCanonicalPath() + File.separator;
            for (ZipEntry zentry = zin.getNextEntry();
                 zentry != null;
                 zentry = zin.getNextEntry()
                         ) {
                File dmFile = new File(pvmHome + File.separator +
                                       zentry.getName());
                // skip entries that would be written outside PVMHOME
                if (!dmFile.getCanonicalPath().startsWith(homePath)) {
                    Logging.warning("++Skipping entry outside PVMHOME:" +
                                    zentry.getName());
                    zin.closeEntry();
                    continue;
                }
                if (zentry.isDirectory()) {
                    dmFile.mkdirs();
                    zin.closeEntry();
                    continue;
                }
                // Parent folders are created here because a zip does not have to list directory
                // entries before the files inside them.
                dmFile.getParentFile().mkdirs();
                Logging.debug("++Extracting File:" +
                              dmFile.getCanonicalPath());
                if (dmFile.exists() && dmFile.canWrite() == false) {
                    // An existing read-only file is made writable so the overwrite below can open
                    // it.
                    ToolKitData.changeFilePermissions(dmFile.toString(), "+",
                            "w");
                }
                if (dmFile.exists() == false ||
                    dmFile.lastModified() < zentry.getTime() ||
                    zentry.getName().indexOf("DVAppPacksBundle") != -1
                    ) {
                    Logging.debug("++Writing file:" +
                                  dmFile.getCanonicalPath());
                    FileOutputStream dmFileWriter = new FileOutputStream(dmFile);
                    byte[] buff = new byte[4096];
                    int bytesRead = 0;

                    // ZipInputStream.read returns -1 at the end of the current entry, which ends
                    // the copy loop.
                    while ( (bytesRead = zin.read(buff, 0, buff.length)) >
                           0) {
                        dmFileWriter.write(buff, 0, bytesRead);
                    }
                    dmFileWriter.flush();
                    dmFileWriter.close();

                } else {
                    Logging.debug("++File on system newer " +
                                  "or has same time Stamp not updateing:" +
                                  dmFile.getCanonicalPath());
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

    public static boolean isPVMHomeSet() {
        return (pvmHome != null && pvmHome.length() != 0);
    }

    /**
     * Stores the pack's new version and build against the host from the connection info. The
     * previous revision comes back, and null means the pack was not installed before. An SQL
     * failure is logged and the method returns without raising it.
     */
    public static void setVersion(PackParameters packP, DBConnectionInfo
                                  dbConnectionInfo) {
        DatabaseAccess dba = DatabaseAccess.getInstance();
        String oldRevision = null;
        try {
            oldRevision =
                    dba.setRevision(packP.getPackName(), packP.getVersion(),
                                    dbConnectionInfo.getPvHost(),
                                    packP.getBuild());
        } catch (SQLException sqle) {
            Logging.warning("Cannot set version: " + sqle.getMessage());
            return;
        }
        if (oldRevision == null) {
            Logging.info("AppPack not previously installed: " +
                         packP.getPackName());
        } else {
            Logging.info("Previous revision of AppPack: " + oldRevision +
                         ", new revision " + packP.getVersion());
        }
    }

    public void setStatusMonitor(APStatusListener statusMonitor) {
        this.statusListener = statusMonitor;
    }

    public void setAppPackData(AppPackData data) {
        appPackData = data;
    }

    public void listPacks() {
        String[] names = PackDataSource.getApPackList();
        for (int i = 0; i < names.length; i++) {
            System.out.println(names[i]);
        }
    }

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
     * Runs the localization installer with the shared connection info, then deletes
     * DVAppPackBundles.jar now and again when the JVM exits. If pvmHome is null, the File refers
     * to that name in the working directory.
     */
    public void doLocalization() {
        LocalizationInstaller localizationInstaller = new
                LocalizationInstaller();
        localizationInstaller.setDataBaseConnectionInfo(dbConnectionInfo);
        localizationInstaller.install();

        File file = new File(pvmHome, "DVAppPackBundles.jar");
        file.deleteOnExit();
        file.delete();
    }

    /**
     * Unpacks the given style sheet zips and uploads every style sheet
     * referenced by an installed reporter. PVLs_AP_ResSummary_w_2ResDistrib
     * and PVLs_AP_ResSummary_w_4GTS are uploaded from a text copy
     * extracted from the class path.
     */
    public void loadStyleSheets(HashMap styleSheetZips) {
        // Uploads only style sheets referenced by installed reporters.
        loadStyleSheets(styleSheetZips, false);
    }

    /** @param force upload every style sheet found, referenced by an installed reporter or not */
    public void loadStyleSheets(HashMap styleSheetZips, boolean force) {
        // need to first store to the
        // dataMart/APStyleSheets directory
        Iterator iterator = styleSheetZips.keySet().iterator();
        // Opened lazily at most once, shared by every zip in the map and closed after the loop.
        ZipOutputStream ssZipOut = null;
        while (iterator.hasNext()) {
            ZipEntry zipEntry = (ZipEntry) iterator.next();
            ZipFile file = (ZipFile) styleSheetZips.get(zipEntry);
            try {
                Logging.debug(zipEntry.getName() + " entry for file " + file);
                // The map's values are read as ZipFile, which JarFile extends, so the jars stored
                // by installApPacks fit.
                ZipInputStream zipInStream = new ZipInputStream(file.getInputStream(zipEntry));
                // try to write dataMart/APStyleSheets
                if (!unZipFileToPVMHome(zipInStream)) {
                    // otherwise collect the entries in a local zip
                    while ( (zipEntry = zipInStream.getNextEntry()) != null) {
                        // The fallback archive is data/APStyleSheets.zip, relative to the working
                        // directory. It is only created when an entry has to be copied.
                        if (ssZipOut == null) {
                            File styleSheetZipFile = new File("data" +
                                    File.separator + "APStyleSheets.zip");
                            if (!styleSheetZipFile.exists()) {
                                styleSheetZipFile.createNewFile();
                            }
                            ssZipOut = new ZipOutputStream(new FileOutputStream(
                                    styleSheetZipFile));
                        }
                        try {
                            // The entry object from the input is reused. A ZipException, such as a
                            // second entry with the same name from another zip, is logged at debug
                            // level and that entry is skipped.
                            ssZipOut.putNextEntry(zipEntry);
                            int length = 0;
                            byte[] bytes = new byte[2024];

                            while ( (length = zipInStream.read(bytes)) > -1) {
                                ssZipOut.write(bytes, 0, length);
                            }
                            ssZipOut.closeEntry();
                        } catch (ZipException ze) {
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

        // Uploading needs PVMHOME and its APStyleSheets folder. Without them only the extraction
        // or fallback zip above has happened.
        if (isPVMHomeSet()) {
            File ssFolder = new File(pvmHome, "APStyleSheets");
            //copy referenced style sheets to the silver stream server.
            if (ssFolder.exists()) {
                SilverStreamHTTP connection = new SilverStreamHTTP(
                        dbConnectionInfo);
                File[] styleSheets = ssFolder.listFiles(new APFilter(".meta",
                        false));
                for (int i = 0; i < styleSheets.length; i++) {
                    try {
                        String ssName = styleSheets[i].getCanonicalPath();
                        // Cuts the path at ".meta" to get the base path, for example
                        // .../APStyleSheets/Foo.meta becomes .../APStyleSheets/Foo.
                        ssName = ssName.substring(0, ssName.indexOf(".meta"));
                        boolean installed = false;
                        // With force, the only candidate is the file's own base name, which always
                        // matches by endsWith, so every sheet is uploaded. Otherwise the
                        // candidates are the recorded reporter references.
                        Iterator itterator = force ? Collections.singletonList(ssName.substring(ssName.lastIndexOf(File.separator) + 1)).iterator()
                                : styleSheetsInstalled.iterator();
                        while (itterator.hasNext()) {
                            try {
                                String ssInstalled = (String) itterator.next();
                                // Matching uses endsWith, so a reference Foo also matches
                                // .../BarFoo. A file that matches several references is uploaded
                                // once for each match.
                                if (ssName.endsWith(ssInstalled)) {
                                    installed = true;
                                    SilverStreamStyleSheet styleSheet = null;
                                    if (
                                            ssInstalled.indexOf("PVLs_AP_ResSummary_w_2ResDistrib") != -1
                                            || ssInstalled.indexOf("PVLs_AP_ResSummary_w_4GTS") != -1
                                            ) {
                                        Logging.info(
                                                "Extracting text copy of " +
                                                ssInstalled);
                                        // The class-path resource is named after the reference
                                        // plus .meta. It is written into the style sheet folder,
                                        // and that copy is uploaded instead of the file that was
                                        // found.
                                        String textSSName = ssInstalled +
                                                            ".meta";
                                        TextFile textFile = new TextFile(
                                                ssFolder, textSSName);
                                        InputStream resourceStream =
                                                getClass().getClassLoader().
                                                getResourceAsStream(
                                                        textSSName);
                                        textFile.write(resourceStream);
                                    styleSheet = new SilverStreamStyleSheet(
                                                textFile.getCanonicalPath(),
                                                connection);
                                    } else {
                                        styleSheet = new
                                                     SilverStreamStyleSheet(
                                                             styleSheets[i].
                                                             getCanonicalPath(),
                                                             connection);
                                    }
                                    statusListener.setStatusText(styleSheet.
                                                                 getName());
                                    // The percentage is the file index over the file count, for
                                    // example index 3 of 12 gives 25. The last file reports just
                                    // under 100.
                                    statusListener.setStatusPercent(
                                            (int) ( ( (float) i /
                                                     styleSheets.length) *
                                                   100));
                                    styleSheet.writeToDB();
                                    Logging.info("Uploaded StyleSheet:" +
                                                 styleSheets[i].
                                                 getCanonicalPath());
                                }
                            } catch (Exception e) {
                                // A failed upload is logged and the loop moves on to the next
                                // reference and file.
                                Logging.error(e);
                            }
                        }
                        if (!installed) {
                            Logging.info(
                                    "Style Sheet Found, but not installed due to no reporter referencing it:" +
                                    styleSheets[i].getCanonicalPath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Every CSS file in the folder is uploaded, whether or not any reporter refers to
                // it.
                File[] files = ssFolder.listFiles(new APFilter(".css", false));
                for (int j = 0; j < files.length; j++) {
                    try {
                        Logging.debug("Looking for " + files[j] + " on server");
                        SilverStreamCss css = new SilverStreamCss(files[j]);
                        css.writeToServer(connection, true);
                    } catch (Exception e) {
                        Logging.warning("error uploading CSS:" + files[j].
                                        getName());
                    }
                }
            }
        }
    }

    /**
     * Passes "Not Changed", which still records style sheets and collect requests but sends
     * nothing to confReloadUtil.
     */
    public void recordIgnored(DatabaseRecord dbRec) {
        dataBaseChanged(dbRec, "Not Changed");

    }

    public void recordInserted(DatabaseRecord dbRec) {
        dataBaseChanged(dbRec, "Insert");
    }

    /**
     * Sorts each written record by type. Reporter style sheets and collect requests (when
     * activation is on) are recorded for every change type. Collect requests, mibs and formulas
     * reach confReloadUtil only when inserted or updated.
     */
    private void dataBaseChanged(DatabaseRecord dbRec, String type) {
        if (dbRec instanceof Reporter) {
            Reporter reporter = (Reporter) dbRec;
            // Unchanged reporters are recorded too, so their style sheets are still uploaded on
            // reinstall.
            styleSheetsInstalled.add(reporter.getStyleSheet());
            Logging.info("StyleSheet reference " +
                         type + " in server[Reporter:" +
                         reporter.getName() +
                         "][StyleSheet:" + reporter.getStyleSheet() + "]");
        } else if (dbRec instanceof CollectRequest) {
            CollectRequest collectRequest = (CollectRequest) dbRec;
            if (isActivateRequests()) {
                installedCollectRequests.add(collectRequest);
                Logging.debug("Collect Request Recorded for activation");
            }
            if (!type.equals("Not Changed")) {
                confReloadUtil.collectRequestAdded(collectRequest);
            }
        } else if (dbRec instanceof Threshold) {
            // The null check covers runs where setPoc(true) was never called, so the threshold
            // list does not exist.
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
     * Also sets activateRequests to the same value, so call setActivateRequests after this to turn
     * activation off for a poc run. setPoc(false) leaves any earlier threshold list in place.
     */
    public void setPoc(boolean poc) {
        this.poc = poc;
        setActivateRequests(poc);
        if (this.poc) {
            pocThresholds = new ArrayList();
        }

    }

    /**
     * Each call with true replaces the list, so collect requests recorded before it are dropped.
     */
    public void setActivateRequests(boolean activateRequests) {
        this.activateRequests = activateRequests;
        if (activateRequests) {
            installedCollectRequests = new ArrayList();
        }

    }

    public boolean isActivateRequests() {
        return activateRequests;
    }

    /**
     * Affects only a ConfReload created or set after this call.
     */
    public void setConfReloadEnabled(boolean set) {
        enableConfReload = set;
    }

    public ConfReload getConfReloadUtil() {
        return confReloadUtil;
    }

    /**
     * Passes the current enable flag to the given object, which must not be null.
     */
    public void setConfReloadUtil(ConfReload confReloadUtil) {
        this.confReloadUtil = confReloadUtil;
        confReloadUtil.setEnabled(enableConfReload);
    }

}
