/*
 * Collects MIB files keyed by file name and can write them to XML plus a zip, store them in the
 * database, or diff them against another repository. The map is filled either from the database,
 * starting from a set of names and following every imported module until no new ones appear, or
 * from REP_MIBS children of an XML element together with the zip they refer to. Each constructor
 * first passes the derived zip name to AppPackZipFile.setZipName before any zip instance is
 * requested. The database path builds module-to-file maps for Standard and then Vendor paths
 * before it fetches any records, because import resolution depends on those maps.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.MibFile;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.io.AppPackZipFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

@SuppressWarnings({"unchecked", "unchecked"})
public class MibsRepository implements APDiffable {
    // Module names that addImportedFiles skips when following imports; it is static, so all
    // instances share it.
    private static final ArrayList excludedMibs = new ArrayList();
    // Maps file name to MibFile; it is the single store that writeXml, writeToDatabase, diff and
    // isEmpty read.
    private HashMap mibFileMap = new HashMap();
    // Maps module name to file name; it is created only inside get, so it exists only for
    // repositories built from a name set.
    private HashMap mibNameToFileNameMap;
    private boolean builtFromDatabase;
    private String mibFileName;

    static {
        excludedMibs.add("RFC-1155");
        excludedMibs.add("RFC-1212");
        excludedMibs.add("RFC-1215");
        excludedMibs.add("SNMPv2-CONF");
    }

    public MibsRepository(String fileName) {
        // A dot is searched for anywhere, but the cut happens at the first dot. For example,
        // "pack.v1.xml" becomes "pack", and then "packMibs.zip"; a name without a dot such as
        // "pack" gives "packMibs.zip".
        if (fileName.lastIndexOf(".") > -1) {
            fileName = fileName.substring(0, fileName.indexOf("."));
        }
        mibFileName = new StringBuffer().append(fileName).append("Mibs.zip").toString();
        AppPackZipFile.setZipName(mibFileName);
    }

    public MibsRepository(String packName, Set mList) throws IOException, SQLException {

        // Delegating first sets mibFileName and the zip name before get reads the database.
        this(packName);
        get(mList);
        builtFromDatabase = true;
    }

    public MibsRepository(String packName, Element theRoot) {
        this(packName);
        List repMibsElements = theRoot.getChildren("REP_MIBS");
        if (repMibsElements.size() > 0) {
            try {
                // A single input zip instance is shared by every MibFile built in the loop.
                AppPackZipFile mibsZip = AppPackZipFile.getInputInstance();
                for (Iterator it = repMibsElements.iterator(); it.hasNext();) {
                    Element el = (Element) it.next();
                    // Each consumed REP_MIBS element is detached from theRoot, so the root no
                    // longer holds them after construction.
                    it.remove();
                    theRoot.removeContent(el);
                    MibFile mf = new MibFile(el, mibsZip);
                    String name = mf.getFileName();
                    // If two elements share a file name, the later one replaces the earlier one in
                    // the map.
                    mibFileMap.put(name, mf);
                }

            } catch (Exception e) {
                Logging.warning(new StringBuffer().append("Could not crate mibs repository for ").append(getName())
                                .toString(), e);
            }
        }
    }

    public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
        // The zip name is set again from getName just before the output instance is requested.
        AppPackZipFile.setZipName(getName());
        AppPackZipFile mibsZipOut = AppPackZipFile.getOutputInstance();
        try {
            for (Iterator it = mibFileMap.values().iterator(); it.hasNext();) {
                MibFile mf = (MibFile) it.next();
                mf.writeFlatXml(xmlOutput, bw, mibsZipOut);
            }
        } catch (SQLException ex) {
            Logging.error("Need database access to write Mibs.zip file: " + ex.getMessage());
        }
    }

    // Pairs files by equals, taking the first match, and removes both from working copies;
    // leftovers are reported. For example, with source {A,B} and comparison {B,C}, B is diffed, A
    // is reported added and C removed. The argument must be a MibsRepository or the cast fails.
    public void diff(APDiffable diffable, DiffModel diffModel) {

        MibsRepository compMibsRepository = (MibsRepository) diffable;
        List srcList = new ArrayList(getMibFileList());
        List compList = new ArrayList(compMibsRepository.getMibFileList());
        Iterator srcIterator = srcList.iterator();
        while (srcIterator.hasNext()) {
            MibFile srcMib = (MibFile) srcIterator.next();
            for (Iterator compIterator = compList.iterator(); compIterator.hasNext();) {
                MibFile compMib = (MibFile) compIterator.next();
                if (srcMib.equals(compMib)) {
                    srcMib.diff(compMib, diffModel);
                    srcIterator.remove();
                    compIterator.remove();
                    break;
                }

            }

        }

        for (srcIterator = srcList.iterator(); srcIterator.hasNext(); ) {
            MibFile element = (MibFile) srcIterator.next();
            diffModel.elementAdded(element, this, diffable);
        }

        for (Iterator iterator1 = compList.iterator(); iterator1.hasNext(); ) {
            MibFile element = (MibFile) iterator1.next();
            diffModel.elementRemoved(element, this, diffable);
        }

    }

    public boolean isEmpty() {
        return mibFileMap.isEmpty();
    }

    // dbChanged and nInserts change together, so a commit happens and true is returned exactly
    // when at least one record was written.
    public boolean writeToDatabase(DatabaseAccess dba) throws SQLException, IOException {

        AppPackZipFile zipin = AppPackZipFile.getInputInstance();

        boolean dbChanged = false;
        int nInserts = 0;
        for (Iterator it = mibFileMap.values().iterator(); it.hasNext();) {
            MibFile mf = (MibFile) it.next();
            if (mf.writeDatabaseRecord(dba, zipin)) {
                dbChanged = true;
                nInserts++;
            }

        }

        if (dbChanged) {
            dba.commit();
        }
        if (nInserts > 0) {
            Logging.debug(new StringBuffer().append("Done updating MIBs Repository. ").append(nInserts).
                    append(" MIB records added").toString());
        }

        return dbChanged;
    }

    private void get(Set mibNameList) throws IOException, SQLException {
        DatabaseAccess dba = DatabaseAccess.getInstance();
        MibFile emptyMib = new MibFile();
        StringBuffer sb = new StringBuffer("Original mibs list: ");
        for (Iterator it = mibNameList.iterator(); it.hasNext(); ) {
            Object o = it.next();
            sb.append((String) o);
            sb.append(" ");
        }

        Logging.debug(sb.toString());

        mibNameToFileNameMap = new HashMap();
        // The Standard map is built first, so a Vendor module with the same name later overwrites
        // its entry.
        buildStandardMibNameMap(dba);
        buildPathMibMapping(mibNameList, dba);
        Logging.info("Retrieving mibs from database ");
        ArrayList mibFileNames = new ArrayList(mibNameList);
        ArrayList newImports;
        // Keep fetching imported modules until no new ones turn up
        do {
            newImports = new ArrayList();
            for (Iterator it = mibFileNames.iterator(); it.hasNext();) {
                String mibName = (String) it.next();

                // LIKE matches the name anywhere in the path, so the endsWith checks below filter
                // the results. For example, "src/x/IF-MIB-EXT" matches the query but is skipped,
                // while paths ending in "IF-MIB" or "IF-MIB.oid" are kept.
                emptyMib.setWhereClause(new StringBuffer().append("STR_PATH LIKE '%").append(escapeSql(mibName))
                        .append("%'").toString());
                List mibRecords = dba.getRecordsAsXML(emptyMib);
                boolean srcFound = false;
                boolean oidFound = false;
                for (Iterator pathIt = mibRecords.iterator(); pathIt.hasNext();) {
                    Element el = (Element) pathIt.next();
                    String pathName = el.getChildTextTrim("STR_PATH");

                    if (pathName.endsWith(mibName) || pathName.endsWith(new StringBuffer().append(mibName).append(
                            ".oid").toString())) {
                        MibFile mf = new MibFile(el);
                        // Keeps the first record seen for a file name, so an import reached again
                        // does not replace an earlier entry.
                        if (!mibFileMap.containsKey(mf.getFileName())) {
                            mibFileMap.put(mf.getFileName(), mf);
                        }
                        if (pathName.endsWith(mibName)) {
                            srcFound = true;
                            // Only the source file is parsed, and its imports feed the next round.
                            mf.parseMib(mf.getBlob());
                            addImportedFiles(newImports, mf.getImports());
                        } else {
                            oidFound = true;
                        }
                    }
                }


                if (!srcFound) {
                    Logging.warning(new StringBuffer().append("Source file missing for ").append(mibName).toString());
                }
                if (!oidFound) {
                    Logging.warning(new StringBuffer().append("Oid file missing for ").append(mibName).toString());
                }

            }

            // The next round queries only the newly found imports; addImportedFiles skips names
            // already loaded, so the loop ends once a round adds nothing new.
            mibFileNames = new ArrayList(newImports);
        } while (!newImports.isEmpty());
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Resolves module names through mibNameToFileNameMap, so get must have built that map before
    // this runs.
    private void addImportedFiles(List current, List imports) {
        if (imports == null) {
            return;
        }
        for (Iterator it = imports.iterator(); it.hasNext();) {
            String moduleName = (String) it.next();
            if (excludedMibs.contains(moduleName)) {
                continue;
            }
            String fileName = (String) mibNameToFileNameMap.get(moduleName);

            // Skips file names already queued in this round or already loaded, which keeps the
            // loop in get from repeating work.
            if (!current.contains(fileName) && !mibFileMap.containsKey(fileName)) {
                current.add(fileName);
                Logging.debug(new StringBuffer().append("Added ").append(fileName).append(" to mibs list as an " +
                        "import").toString());
            }
        }

    }

    // For each requested name it finds the first record under src/Vendor/ whose path ends with
    // that name, since the pattern has no trailing wildcard, and keeps its directory. It then
    // loads every record under each distinct directory and maps module name to file name. For
    // example, "src/Vendor/v1/X-MIB" yields the directory "src/Vendor/v1".
    private void buildPathMibMapping(Set mibNameList, DatabaseAccess dba) throws IOException, SQLException {
        HashSet pathList = new HashSet();
        MibFile emptyMib = new MibFile();
        Logging.debug("Building Vendor module to file name map");

        for (Iterator iter = mibNameList.iterator(); iter.hasNext();) {
            emptyMib.setWhereClause(new StringBuffer().append("STR_PATH LIKE 'src/Vendor/%")
                    .append(escapeSql((String) iter.next())).append("'").toString());
            List mibRecords = dba.getRecordsAsXML(emptyMib);
            if (!mibRecords.isEmpty()) {
                Element el = (Element) mibRecords.get(0);
                MibFile mf = new MibFile(el);
                String mibPath = mf.getFilePath();
                mibPath = mibPath.substring(0, mibPath.lastIndexOf("/"));
                pathList.add(mibPath);
            }
        }

        for (Iterator iterator = pathList.iterator(); iterator.hasNext();) {
            String pathName = (String) iterator.next();
            emptyMib.setWhereClause(new StringBuffer().append("STR_PATH LIKE '").append(escapeSql(pathName))
                    .append("%'").toString());
            List mibRecords = dba.getRecordsAsXML(emptyMib);
            for (Iterator pathIt = mibRecords.iterator(); pathIt.hasNext();) {
                Element el = (Element) pathIt.next();
                MibFile mf = new MibFile(el);
                // Records with size zero are not parsed and never enter the module map.
                if (mf.getFileSize() > 0) {
                    mf.parseMib(mf.getBlob());
                    mibNameToFileNameMap.put(mf.getModuleName(), mf.getFileName());
                }
            }

        }

    }

    // Maps the module name of every non-empty record under src/Standard/ to its file name.
    private void buildStandardMibNameMap(DatabaseAccess dba) throws IOException, SQLException {
        MibFile emptyMib = new MibFile();
        Logging.debug("Building Standard module to file name map");
        emptyMib.setWhereClause("STR_PATH LIKE 'src/Standard/%'");
        List mibRecords = dba.getRecordsAsXML(emptyMib);
        for (Iterator pathIt = mibRecords.iterator(); pathIt.hasNext();) {
            Element el = (Element) pathIt.next();
            MibFile mf = new MibFile(el);
            if (mf.getFileSize() > 0) {
                mf.parseMib(mf.getBlob());
                mibNameToFileNameMap.put(mf.getModuleName(), mf.getFileName());
            }
        }

    }


    // Returns a fresh copy, so diff can remove items from it without touching the map.
    public ArrayList getMibFileList() {
        return new ArrayList(mibFileMap.values());
    }

    // Compares only the class, so any two repositories count as equal for diffing.
    public boolean diffEquals(APDiffable diffable) {
        return getClass().equals(diffable.getClass());
    }

    public void diffKeys(APDiffable diffable, DiffModel diffModel) {

        Logging.warning("Unimplemented method called");
    }

    public String getID() {
        return "";
    }

    public String getName() {
        return mibFileName;
    }
}
