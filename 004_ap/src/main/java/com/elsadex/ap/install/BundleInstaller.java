/*
 * Runs a bundle install by extracting an installer class from the pack's jar into the directory
 * named by PVMHOME and launching it as a separate Java process, then reading the installer.log it
 * leaves there to learn which packs the user selected. For each selected pack, install() searches
 * the same jar for supplemental XML entries and installs each match as a mini pack, recording the
 * version after each one. It then removes fixed files under /tmp, copies the log to the default
 * log location, and moves style sheet meta file timestamps back. Progress goes to the status
 * listener as percentages. parseLogs sets the flag that installedMibs() returns, so that answer is
 * only meaningful after install() has run.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.files.TextFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * An instance carries state between steps: install() sets home before parseLogs reads the log from
 * it, and parseLogs sets the MIB flag.
 */
public class BundleInstaller {

    /**
     * Receives progress as a percent plus a text line, from extract and install().
     */
    private final APStatusListener statusListener;
    /**
     * Supplies the jar that holds the installer, readme and supplemental packs, and the pack
     * parameters passed on when each version is recorded.
     */
    private final AppPackData appPackData;
    private final DBConnectionInfo dbConnectionInfo;
    /**
     * Set to true by parseLogs when a selected pack name ends with "MIBs"; nothing in this class
     * sets it back to false.
     */
    private boolean intalledMibs;
    /**
     * Resolved from PVMHOME at the start of install(); extracted files go here and parseLogs reads
     * installer.log from here.
     */
    private File home;
    /**
     * Maps a pack name token, exactly as it follows "Pack" in the installer log, to the name used
     * to build the supplemental entry pattern; a token missing from the map gives null, which
     * parseLogs still adds to its list.
     */
    private static Map packNameMap = new HashMap();
    private static ArrayList starterPack;

    static {
        // Values are the keys upper-cased, for example "MIBs" becomes "MIBS", so a selected MIBs
        // pack leads install() to look for entries like "supplemental/MIBS...xml".
        packNameMap.put("ACMEPacket", "ACMEPACKET");
        packNameMap.put("Alcatel5020MGCVOIP", "ALCATEL5020MGCVOIP");
        packNameMap.put("Alcatel5020VOIP", "ALCATEL5020VOIP");
        packNameMap.put("Alcatel7510VOIP", "ALCATEL7510VOIP");
        packNameMap.put("Alcatel8920VOIP", "ALCATEL8920VOIP");
        packNameMap.put("Alcatel_5620_NM", "ALCATEL_5620_NM");
        packNameMap.put("AlcatelSystemPlatformVOIP", "ALCATELSYSTEMPLATFORMVOIP");
        packNameMap.put("AP_Reporter_Wizard", "AP_REPORTER_WIZARD");
        packNameMap.put("asm_activedirectory", "ASM_ACTIVEDIRECTORY");
        packNameMap.put("asm_apache", "ASM_APACHE");
        packNameMap.put("asm_exchange", "ASM_EXCHANGE");
        packNameMap.put("asm_lotus_notes", "ASM_LOTUS_NOTES");
        packNameMap.put("asm_oracle", "ASM_ORACLE");
        packNameMap.put("asm_sap", "ASM_SAP");
        packNameMap.put("asm_sqlserver", "ASM_SQLSERVER");
        packNameMap.put("asm_sybase", "ASM_SYBASE");
        packNameMap.put("asm_weblogic", "ASM_WEBLOGIC");
        packNameMap.put("asm_websphere", "ASM_WEBSPHERE");
        // Unlike the other entries, "Base" maps to itself unchanged, so its supplemental entries
        // must start with "supplemental/Base" in that exact case.
        packNameMap.put("Base", "Base");
        packNameMap.put("cisco_aal5_vcc", "CISCO_AAL5_VCC");
        packNameMap.put("Cisco_MPLS_TE", "CISCO_MPLS_TE");
        packNameMap.put("Cisco_WAN", "CISCO_WAN");
        packNameMap.put("DISMAN_Ping_MIB", "DISMAN_PING_MIB");
        packNameMap.put("Frame", "FRAME");
        packNameMap.put("Huawei_Device", "HUAWEI_DEVICE");
        packNameMap.put("Huawei_LSP", "HUAWEI_LSP");
        packNameMap.put("Huawei_MPLS_TE", "HUAWEI_MPLS_TE");
        packNameMap.put("Huawei_Netstream", "HUAWEI_NETSTREAM");
        packNameMap.put("Huawei_Ping", "HUAWEI_PING");
        packNameMap.put("ineoquest_media_monitor", "INEOQUEST_MEDIA_MONITOR");
        packNameMap.put("Juniper_CoS", "JUNIPER_COS");
        packNameMap.put("Juniper_E-series_QoS", "JUNIPER_E-SERIES_QOS");
        packNameMap.put("Juniper_ERX", "JUNIPER_ERX");
        packNameMap.put("Juniper_MPLS_TE", "JUNIPER_MPLS_TE");
        packNameMap.put("Lucent_Stinger", "LUCENT_STINGER");
        packNameMap.put("Metrics", "METRICS");
        packNameMap.put("MIBs", "MIBS");
        packNameMap.put("nokia_d500", "NOKIA_D500");
        packNameMap.put("proviso_monitoring", "PROVISO_MONITORING");
        packNameMap.put("Radcom_VOIP_Probe", "RADCOM_VOIP_PROBE");
        packNameMap.put("RADIUS_Accounting", "RADIUS_ACCOUNTING");
        packNameMap.put("RADIUS_authentication", "RADIUS_AUTHENTICATION");
        packNameMap.put("Riverstone_Chassis", "RIVERSTONE_CHASSIS");
        packNameMap.put("SA_Agent_Conf", "SA_AGENT_CONF");
        packNameMap.put("SiemensHiQ", "SIEMENSHIQ");
        packNameMap.put("ssm_host", "SSM_HOST");
        packNameMap.put("Thresholds", "THRESHOLDS");

        starterPack = new ArrayList();
        starterPack.add("MIBS");
        starterPack.add("BASE");
        starterPack.add("METRICS");
        starterPack.add("THRESHOLDS");
        starterPack.add("AP_REPORTER_WIZARD");
        starterPack.add("FRAME");
    }

    /**
     * Only stores its collaborators; nothing is read or extracted until install() is called.
     */
    public BundleInstaller(AppPackData appPackData, APStatusListener statusMonitor, DBConnectionInfo dbConnectionInfo) {
        this.appPackData = appPackData;
        this.statusListener = statusMonitor;
        this.dbConnectionInfo = dbConnectionInfo;
    }


    /**
     * Returns null on success, or a message for the user when the /tmp check fails or any step in
     * the main block throws; errors inside single mini packs, the cleanup commands and the log
     * copy are logged and do not change the result.
     */
    public String install() {
        Logging.setErrorExit(false);
        JarFile jar = appPackData.getJar();
        String pvm = ToolKitData.getEnvironmentVariable("PVMHOME");
        home = new File(pvm);
        try {
            // If /tmp/juninst exists but this process cannot write to it, the run stops before
            // extracting anything and returns the message listing the files to remove; any
            // exception thrown by the check itself is ignored and the install goes on.
            File file = new File("/tmp/juninst");
            if (file.exists() && !file.canWrite()) {
                return "Bundle cannot install. \n" +
                        "This condition can occur when a previous bundle\n" +
                        "installation has been run as root.\n\n" +
                        "Please re-run the bundle install after you\n" +
                        "check tmp folder permission to ensure write \n" +
                        "permission available for this user and delete the following files:.\n" +
                        "    /tmp/uninst.gif \n" +
                        "    /tmp/undo.ico \n" +
                        "    /tmp/uinstall.jar \n" +
                        "    /tmp/logo.gif \n" +
                        "    /tmp/juninst \n" +
                        "    /tmp/itjver \n" +
                        "    /tmp/Dictionary_th.ser \n" +
                        "    /tmp/CPP.lst \n" +
                        "    /tmp/MIBs.ju \n" +
                        "    /tmp/jitk.db \n" +
                        "    /tmp/ITJInfo.ju";
            }
        } catch (Exception e) {
            /*Do nothing */
        }

        // Any exception not caught by an inner handler lands in the catch at the end and becomes
        // the "Bundle install failed." message.
        try {
            // The mkdirs result is not checked; if home cannot be created, the failure shows up
            // when extract tries to create its file there.
            home.mkdirs();
            // The installer class is required, so a failure here aborts the run; deleteOnExit
            // removes the extracted copy when this JVM exits.
            File installClassFile = extract(home, jar, "install.class", "install.class");
            installClassFile.deleteOnExit();
            try {
                // The readme is optional: a failure to extract it is only logged at info level.
                extract(home, jar, "supplemental/readme.txt", "readme.txt");
            } catch (Exception ex) {
                Logging.info("Could not extract readme.txt: " + ex.getMessage());
            }
            statusListener.setStatusPercent(20);
            statusListener.setStatusText("Launching Bundle Install");
            CmdLine cmdline = new CmdLine();
            // The class name matches the extracted install.class; -Xmx450M caps the heap of the
            // child JVM at 450 MB.
            String runCall = "java -Xmx450M install";
            Logging.info("Attempting to launch Bundle Installer with cmd: \"" + runCall + "\"  From location: " + home.getCanonicalPath());
            Logging.info("Start Bundle Install Run =======================================================");
            cmdline.execJava(runCall);
            Logging.info("End Bunle Install Run    =======================================================");
            statusListener.setStatusPercent(50);
            statusListener.setStatusText("Checking for version updates");
            // parseLogs reads installer.log, so it sees only what the child process wrote there by
            // the time execJava returns.
            ArrayList updatedPacks = parseLogs();
            // Starts at 55 and grows by 3 for each matched entry, so three mini packs report 55,
            // 58 and 61 before cleanup.
            int statusPercent = 55;
            for (Iterator iterator = updatedPacks.iterator(); iterator.hasNext();) {
                String packName = (String) iterator.next();
                Logging.debug("Searching for supplemental pack:" + packName);
                Enumeration entries = jar.entries();
                // The pattern must match the whole entry name and needs at least one character
                // between the pack name and ".xml": for "METRICS", "supplemental/METRICS_1.xml"
                // matches but "supplemental/METRICS.xml" does not.
                Pattern pattern = Pattern.compile("supplemental/" + packName + ".+\\.xml");
                boolean found = false;
                Logging.setErrorExit(false);
                // Each jar entry is tested, and each one that matches is installed in turn, in the
                // order the jar enumerates them.
                while (entries.hasMoreElements() && !found) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String name = entry.getName();
                    if (pattern.matcher(name).matches()) {
                        try {
                            statusListener.setStatusPercent(statusPercent);
                            statusPercent += 3;
                            // Each match gets its own input stream from the jar, handed to
                            // MiniPack together with the translated pack name.
                            MiniPack mini = new MiniPack(jar.getInputStream(entry), packName);
                            Logging.info("Installing mini pack: " + packName);
                            statusListener.setStatusText("Updating Pack:" + packName);
                            mini.install();
                            // The version is recorded after each successful mini pack; an
                            // exception from either the install or the version update is logged
                            // and the loop moves on to the next entry.
                            APInstallApp.setVersion(appPackData.getPackParameters(), dbConnectionInfo);
                            Logging.info("Installed supplemental pack:" + name);
                        } catch (Exception e) {
                            Logging.error("Error installing supplimenteal pack:" + e.getLocalizedMessage());
                            Logging.debug("Stack", e);
                        }
                    }
                }
            }
            try {
                // Mode 1777 makes /tmp writable by all users with the sticky bit set, so users can
                // delete only their own files there; the rm commands then remove the files named
                // in the message above. execCmd swallows each failure, so a missing file does not
                // stop the rest.
                execCmd(cmdline, "chmod 1777 /tmp");
                execCmd(cmdline, "rm /tmp/uninst.gif");
                execCmd(cmdline, "rm /tmp/undo.ico");
                execCmd(cmdline, "rm /tmp/uinstall.jar");
                execCmd(cmdline, "rm /tmp/logo.gif");
                execCmd(cmdline, "rm /tmp/juninst");
                execCmd(cmdline, "rm /tmp/itjver");
                execCmd(cmdline, "rm /tmp/Dictionary_th.ser");
                execCmd(cmdline, "rm /tmp/CPP.lst");
                execCmd(cmdline, "rm /tmp/MIBs.ju");
                execCmd(cmdline, "rm /tmp/jitk.db");
                execCmd(cmdline, "rm /tmp/ITJInfo.ju");

            } catch (Exception e) {
                Logging.debug("", e);
            }

            // Copies installer.log to the default log location under a name with the current time
            // in milliseconds, for example "installer1700000000000.log", so later runs do not
            // overwrite earlier copies; an IOException here only logs a warning.
            TextFile logFile = new TextFile(home, "installer.log");
            try {
                String text = logFile.getText();
                TextFile toLogFile = new TextFile(new File(ToolKitData.getDefaultLogLocation()), "installer" + System.currentTimeMillis() + ".log");
                toLogFile.writeText(text);
            } catch (IOException e1) {
                Logging.warning("Error Copying Log file to tmp", e1);
            }

            // Runs after all mini packs, so any meta files written during this run get their
            // timestamps moved back as well.
            fixStyleSheetTimeStamps();
            statusListener.setStatusPercent(100);
            statusListener.setStatusText("Done Installing Bundle");
        } catch (Exception e) {
            e.printStackTrace();
            Logging.error("Bundle install failed: " + e.getMessage());
            return "Bundle install failed.\n" + e.getMessage();
        }
        // Null tells the caller the bundle installed.
        return null;
    }



    /**
     * For each registered name, builds PVMHOME/APStyleSheets/<name>.meta and sets its modification
     * time to one fixed past moment; the setLastModified result is ignored, so a file that does
     * not exist is passed over without notice.
     */
    private void fixStyleSheetTimeStamps() {
        HashSet styleSheets = new HashSet();
        registerStyleSheets(styleSheets);
        //Move all the style sheets back in time.
        GregorianCalendar date = new GregorianCalendar(2005, 1, 1);
        Iterator iterator = styleSheets.iterator();
        while (iterator.hasNext()) {
            String styleSheet = (String) iterator.next();
            // The path comes from PVMHOME again rather than the home field; for "PVLsSearch.html"
            // it becomes <PVMHOME>/APStyleSheets/PVLsSearch.html.meta.
            styleSheet = ToolKitData.getEnvironmentVariable("PVMHOME") + File.separator + "APStyleSheets" + File.separator + styleSheet +
                    ".meta";
            File file = new File(styleSheet);
            file.setLastModified(date.getTimeInMillis());

        }

    }

    /**
     * Runs a single shell command and logs any exception at debug level instead of throwing it, so
     * one failing command cannot end a sequence of calls.
     */
    private void execCmd(CmdLine cmdline, String command) {
        try {
            cmdline.exec(command);
        } catch (Exception e) {
            Logging.debug("Error executing cmd:" + command, e);
        }
    }

    /**
     * Look in the installer log for packs that were selected by the user,
     * stopping once a database update or insert shows up.
     *
     * @return List of the translated names of the selected packs
     */
    private ArrayList parseLogs() {
        ArrayList list = new ArrayList();
        try {
            File logFile = new File(home, "installer.log");
            // If installer.log is missing, the FileNotFoundException goes to the catch below and
            // an empty list comes back, so no mini packs are installed.
            FileReader reader = new FileReader(logFile);
            BufferedReader bReader = new BufferedReader(reader);
            boolean finished = false;
            String text = null;
            while (((text = bReader.readLine()) != null)) {
                // The stop flag is set on one line and checked when the next line is read, so the
                // loop ends one line after the first database line.
                if (finished)
                {
                    bReader.close();
                    reader.close();
                    break;
                }
                /*Selected packs are found on lines containing "setUserSelected"
                *and "set true"; the token after "Pack" is the pack name.
                *A line with DatabaseAccess::update or DatabaseAccess::insert
                *ends the search.
                */
                text = text.trim();
                // For a trimmed line such as "setUserSelected Pack Frame set true", split(" ")
                // gives [setUserSelected, Pack, Frame, set, true]; "Pack" is found at index 1, so
                // "Frame" is taken and "FRAME" is added to the list. Runs of spaces produce empty
                // tokens, which never equal "Pack".
                if ((text.indexOf("setUserSelected") != -1) && (text.indexOf("set true") != -1)) {
                    String[] parts = text.split(" ");
                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i].equals("Pack")) {
                            // If "Pack" is the last token, this index is out of range; the outer
                            // catch logs the exception and the list gathered so far is returned.
                            String packname = parts[i + 1];
                            Logging.debug("Translating pack name:" + packname + " to " + packNameMap.get(packname));
                            list.add(packNameMap.get(packname));
                            // The test is case-sensitive and looks at the raw log token, not the
                            // translated name.
                            if (packname.endsWith("MIBs")) {
                                intalledMibs = true;
                            }
                            i += i;
                        }
                    }
                } else if ((text.indexOf("DatabaseAccess::update") != -1) || (text.indexOf("DatabaseAccess::insert") != -1)) {
                    finished = true;
                }
            }
            bReader.close();
            reader.close();
        } catch (Exception e) {
            // Any failure while reading is logged and the packs found before it are still
            // returned.
            Logging.error(e.getMessage());
        }
        return list;
    }

    /**
     * Writes the jar entry at entryPath to home/savename and reports 10% with the target path. If
     * the entry does not exist, getEntry returns null and getInputStream throws, after the target
     * file has already been created empty.
     */
    private File extract(File home, JarFile jar, String entryPath, String savename) throws Exception {
        ZipEntry entry = jar.getEntry(entryPath);
        File file = new File(home, savename);
        // If the file already exists, createNewFile leaves it in place and returns false; the
        // FileOutputStream below truncates it, so the entry replaces the old contents.
        file.createNewFile();
        statusListener.setStatusPercent(10);
        statusListener.setStatusText("Extracting " + savename + " to " + file.getCanonicalPath());
        InputStream inputStream = jar.getInputStream(entry);
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[2040];
        int len = 0;
        // read returns -1 only at the end of the entry, so the loop copies every chunk of up to
        // 2040 bytes, writing just the count read each time.
        while ((len = inputStream.read(buffer)) > -1) {
            out.write(buffer, 0, len);
        }
        inputStream.close();
        out.close();
        return file;
    }

    /**
     * List of style sheet names whose meta files get their
     * timestamps moved back.
     *
     * @param styleSheetsInstalled set the names are added to
     */
    public void registerStyleSheets(HashSet styleSheetsInstalled) {
        // The names already end in ".html", so the meta file path gets ".meta" added after that
        // suffix; since the target is a set, a name added twice appears only once.
        styleSheetsInstalled.add("PVLs1ChartDrilldown.html");
        styleSheetsInstalled.add("PVLs1ChartDrilldown_with_Property.html");
        styleSheetsInstalled.add("PVLs1DC_1Ratio_2TopN.html");
        styleSheetsInstalled.add("PVLs1DC_2TopN.html");
        styleSheetsInstalled.add("PVLs1DC_Big_1stRow_2DC_2ndRow_2TopN.html");
        styleSheetsInstalled.add("PVLs1DC_Big_6Prop.html");
        styleSheetsInstalled.add("PVLs1Ratio_1DC_2TopN.html");
        styleSheetsInstalled.add("PVLs1Ratio_1DC_4TopN.html");
        styleSheetsInstalled.add("PVLs1Ratio_1DC_GST.html");
        styleSheetsInstalled.add("PVLs1Ratio_1TopN_avg_ratio.html");
        styleSheetsInstalled.add("PVLs1TopNChartTableHoriz.html");
        styleSheetsInstalled.add("PVLs2ChartDrilldown.html");
        styleSheetsInstalled.add("PVLs2ChartDrilldown_with_Property.html");
        styleSheetsInstalled.add("PVLs2DC_2TopN.html");
        styleSheetsInstalled.add("PVLs2Ratio_1stRow_1TopNChartTable_1Distrib_2ndRow_1GST.html");
        styleSheetsInstalled.add("PVLs2Ratio_1stRow_2TopNChartTable_2ndRow_1GST.html");
        styleSheetsInstalled.add("PVLs2Ratio_2DC_4TopN.html");
        styleSheetsInstalled.add("PVLs2TopNCharts_1stRow_1TopNChart_1Distrib_2ndRow_2DC_3rdRow_1Rst.html");
        styleSheetsInstalled.add("PVLs3ChartDrilldown.html");
        styleSheetsInstalled.add("PVLs3ChartDrilldown_with_Property.html");
        styleSheetsInstalled.add("PVLs3DC1Row_2TopN.html");
        styleSheetsInstalled.add("PVLs3DC_Big_1Col_2TopN.html");
        styleSheetsInstalled.add("PVLs4ChartDrilldown.html");
        styleSheetsInstalled.add("PVLs4ChartDrilldown_with_Property.html");
        styleSheetsInstalled.add("PVLs4DCwide_6PropDVDrill.html");
        styleSheetsInstalled.add("PVLs4Ratio_4TopN.html");
        styleSheetsInstalled.add("PVLs4Ratio_RST.html");
        styleSheetsInstalled.add("PVLs5ChartDrilldown.html");
        styleSheetsInstalled.add("PVLs5ChartDrilldown_with_Property.html");
        styleSheetsInstalled.add("PVLs6ChartDrilldown.html");
        styleSheetsInstalled.add("PVLs6ChartDrilldown_2Ratio.html");
        styleSheetsInstalled.add("PVLs6ChartDrilldown_2Ratio_6Prop.html");
        styleSheetsInstalled.add("PVLs6ChartDrilldown_2Ratio_6PropDVDrill.html");
        styleSheetsInstalled.add("PVLs6ChartDrilldown_2TopN_6Prop.html");
        styleSheetsInstalled.add("PVLs6ChartDrilldown_with_Property.html");
        styleSheetsInstalled.add("PVLs6ChartStackedBar_2Ratio_6Prop.html");
        styleSheetsInstalled.add("PVLs6DCwide_6PropDVDrill.html");
        styleSheetsInstalled.add("PVLs8ChartDrilldown_2Ratio_6PropDVDrill2.html");
        styleSheetsInstalled.add("PVLs8Distrib_miniBar8GTS_charts.html");
        styleSheetsInstalled.add("PVLsBaseline.html");
        styleSheetsInstalled.add("PVLsContractSummaryTable.html");
        styleSheetsInstalled.add("PVLsContractTicketTable.html");
        styleSheetsInstalled.add("PVLsCRST_4Chart.html");
        styleSheetsInstalled.add("PVLsDashboard_5620_SAM_Diagnostics.html");
        styleSheetsInstalled.add("PVLsDashboard_5620_SAM_Interface.html");
        styleSheetsInstalled.add("PVLsDashboard_5620_SAM_MPLS.html");
        styleSheetsInstalled.add("PVLsDashboard_5620_SAM_Service.html");
        styleSheetsInstalled.add("PVLsDashboard_5620_SAM_Subscriber.html");
        styleSheetsInstalled.add("PVLsDashboard_RoW.html");
        styleSheetsInstalled.add("PVLsGroup2ResDistrib2Table2ColumnDrilldown.html");
        styleSheetsInstalled.add("PVLsGroup6Chart3Table1ColumnDrilldown.html");
        styleSheetsInstalled.add("PVLsGroup6Chart6Table2ColumnDrilldown.html");
        styleSheetsInstalled.add("PVLsGroup6Chart6TableDrilldown.html");
        styleSheetsInstalled.add("PVLsGroupSummaryTable.html");
        styleSheetsInstalled.add("PVLsGroupSummaryTable2Chart.html");
        styleSheetsInstalled.add("PVLsGroupSummaryTableSearch.html");
        styleSheetsInstalled.add("PVLsGroupSummaryTable_centerTitle.html");
        styleSheetsInstalled.add("PVLsPackOverviewTroubleTicket.html");
        styleSheetsInstalled.add("PVLsRankVariation.html");
        styleSheetsInstalled.add("PVLsRatio_GST.html");
        styleSheetsInstalled.add("PVLsRatio_MLH_RST.html");
        styleSheetsInstalled.add("PVLsRatio_ResourcePlanningTable.html");
        styleSheetsInstalled.add("PVLsRatio_RST.html");
        styleSheetsInstalled.add("PVLsRatio_RST_StackedBar.html");
        styleSheetsInstalled.add("PVLsRes6Chart3Table1Column_RST.html");
        styleSheetsInstalled.add("PVLsRes6Chart6Table2Column_RST.html");
        styleSheetsInstalled.add("PVLsResDistrib_GST.html");
        styleSheetsInstalled.add("PVLsResDistrib_Ratio_GST.html");
        styleSheetsInstalled.add("PVLsResDistrib_Ratio_MLH_RST.html");
        styleSheetsInstalled.add("PVLsResDistrib_Ratio_RST.html");
        styleSheetsInstalled.add("PVLsResDistrib_RST.html");
        styleSheetsInstalled.add("PVLsResourceOverThrTable.html");
        styleSheetsInstalled.add("PVLsResourceSummaryTable.html");
        styleSheetsInstalled.add("PVLsResourceSummaryTable_centerTitle.html");
        styleSheetsInstalled.add("PVLsResTopN.html");
        styleSheetsInstalled.add("PVLsSearch.html");
        styleSheetsInstalled.add("PVLsSiteToSite.html");
        styleSheetsInstalled.add("PVLsTopN_1.html");
        styleSheetsInstalled.add("PVLsTopN_1Chart1Row.html");
        styleSheetsInstalled.add("PVLsTopN_1Chart1Row_avg_ratio.html");
        styleSheetsInstalled.add("PVLsTopN_1RatioChart1Row_avg_ratio.html");
        styleSheetsInstalled.add("PVLsTopN_2.html");
        styleSheetsInstalled.add("PVLsTopN_3.html");
        styleSheetsInstalled.add("PVLsTopN_4.html");
        styleSheetsInstalled.add("PVLsTopN_5.html");
        styleSheetsInstalled.add("PVLsTopN_6.html");
        styleSheetsInstalled.add("PVLsTopN_6Chart3Row.html");
        styleSheetsInstalled.add("PVLsTopN_6Chart3Row_avg_ratio.html");
        styleSheetsInstalled.add("PVLsTopN_6RatioChart3Row_avg_ratio.html");
        styleSheetsInstalled.add("PVLsTopN_6_avg_sum_ratio.html");
        styleSheetsInstalled.add("PVLsTopN_Distrib.html");
        styleSheetsInstalled.add("PVLs_4DashboardDistrib_1Table_GST.html");
        styleSheetsInstalled.add("PVLs_AP_2GroupSummary_w_4ResDistrib.html");
        styleSheetsInstalled.add("PVLs_AP_2ResSummary_w_4GTS.html");
        styleSheetsInstalled.add("PVLs_AP_2ResSummary_w_4Ratio.html");
        styleSheetsInstalled.add("PVLs_AP_8ResTimeSeries.html");
        styleSheetsInstalled.add("PVLs_AP_8ResTimeSeries_w_Ratio.html");
        styleSheetsInstalled.add("PVLs_AP_9ResTimeSeries.html");
        styleSheetsInstalled.add("PVLs_AP_Baseline.html");
        styleSheetsInstalled.add("PVLs_AP_Dashboard.html");
        styleSheetsInstalled.add("PVLs_AP_Dashboard_5620SAM_Interface.html");
        styleSheetsInstalled.add("PVLs_AP_Dashboard_5620SAM_Service.html");
        styleSheetsInstalled.add("PVLs_AP_Dashboard_Env.html");
        styleSheetsInstalled.add("PVLs_AP_Dashboard_Health.html");
        styleSheetsInstalled.add("PVLs_AP_Dashboard_Ratio.html");
        styleSheetsInstalled.add("PVLs_AP_Dashboard_RV_MIB2.html");
        styleSheetsInstalled.add("PVLs_AP_Dashboard_RV_w_ResDistrib.html");
        styleSheetsInstalled.add("PVLs_AP_GroupSummary_w_2GTS.html");
        styleSheetsInstalled.add("PVLs_AP_GroupSummary_w_2Ratio.html");
        styleSheetsInstalled.add("PVLs_AP_GroupSummary_w_2ResDistrib.html");
        styleSheetsInstalled.add("PVLs_AP_RankVariation.html");
        styleSheetsInstalled.add("PVLs_AP_RankVariation_TopN.html");
        styleSheetsInstalled.add("PVLs_AP_ResSummary_w_2GTS.html");
        styleSheetsInstalled.add("PVLs_AP_ResSummary_w_2Ratio.html");
        styleSheetsInstalled.add("PVLs_AP_ResSummary_w_2ResDistrib.html");
        styleSheetsInstalled.add("PVLs_AP_ResSummary_w_4GTS.html");
        styleSheetsInstalled.add("PVLs_AP_ResSummary_w_GTS.html");
        styleSheetsInstalled.add("PVLs_AP_ResTimeSeries_Even.html");
        styleSheetsInstalled.add("PVLs_AP_ResTimeSeries_Odd.html");
        styleSheetsInstalled.add("PVLs_AP_ThresholdViolation.html");
        styleSheetsInstalled.add("PVLs_AP_TopN.html");
        styleSheetsInstalled.add("PVLs_BSM_1TopN.html");
        styleSheetsInstalled.add("PVLs_BSM_3Chart_3Table.html");
        styleSheetsInstalled.add("PVLs_BSM_4TopN_1Table.html");
        styleSheetsInstalled.add("PVLs_BSM_4TopN_1Table_RST.html");
        styleSheetsInstalled.add("PVLs_BSM_6Chart_6Table.html");
        styleSheetsInstalled.add("PVLs_BSM_6Chart_6Table_Drilldown_Titles.html");
        styleSheetsInstalled.add("PVLs_BSM_6Chart_Small_Drilldown_Titles_LED.html");
        styleSheetsInstalled.add("PVLs_BSM_9Distrib_1Table.html");
        styleSheetsInstalled.add("PVLs_Cisco_VOIP_Global.html");
        styleSheetsInstalled.add("PVLs_RADIUS_8ResTimeSeries_w_Ratio.html");
        styleSheetsInstalled.add("PVLs_RADIUS_Dashboard.html");
        styleSheetsInstalled.add("PVLs_RADIUS_GroupSummary_w_2Ratio.html");
        styleSheetsInstalled.add("PVLs_RADIUS_GroupSummary_w_2Ratio_6GTS.html");
        styleSheetsInstalled.add("PVLs_RADIUS_ResSummary_w_2Ratio.html");
        styleSheetsInstalled.add("PVLs_RADIUS_ThresholdViolation.html");
        styleSheetsInstalled.add("PVRsEchoProbeConfiguration.html");
        styleSheetsInstalled.add("PVRsJitterProbeConfiguration.html");
        styleSheetsInstalled.add("PVRsProbeConfiguration_File.html");
        styleSheetsInstalled.add("PVRsProbeManagement.html");
        styleSheetsInstalled.add("PVRs_VOIP_Dashboard.html");
    }

    /**
     * Returns false until parseLogs has seen a selected pack whose name ends with "MIBs", and true
     * from then on for this instance.
     */
    public boolean installedMibs() {
        return intalledMibs;
    }

}
