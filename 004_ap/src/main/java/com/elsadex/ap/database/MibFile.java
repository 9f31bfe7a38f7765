/*
 * Models one row of the REP_MIBS table of MIB files, keyed on its path. Instances are built from
 * an XML row element and, optionally, from the file's bytes in an AppPackZipFile. Each instance
 * can write itself back out as flat XML, as a zip entry, or as a database insert or update.
 * writeDatabaseRecord queries for the path, then either inserts a full element or sends the
 * element from diffElement, and then copies the zip bytes into the BLOB_FILE column. parseMib
 * reads a module name and its imported module names from MIB text, and the diff methods compare
 * two instances for a DiffModel.
 */
package com.elsadex.ap.database;

import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.io.AppPackZipFile;
import com.elsadex.ap.toolkit.APTreeNode;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Column values are kept as the raw trimmed strings from the XML element; numbers and dates are
 * parsed only when a method needs them.
 */
public class MibFile implements DatabaseRecord, APDiffable {

    private String idx_ind;
    private String str_description;
    private String str_path;
    private String int_file_size;
    private String int_file_checksum;
    private String dte_file_date;
    private String bool_is_compressed;
    private String str_user;
    private String str_origin;
    private boolean useWildcard;
    private String whereClause;
    /**
     * -1 means int_file_size has not been parsed yet; getFileSize replaces it on first use.
     */
    private int fileSize = -1;
    private String sourceFileName;
    private String mibModuleName;
    /**
     * Stays null until parseMib finds an IMPORTS section, so getImports returns null for files
     * without one.
     */
    private ArrayList importedModuleNames;
    /**
     * Set only by the zip constructor; when it is null, getBlob reads from the database instead.
     */
    private byte[] blob;

    /**
     * Used by getColumnNames unless the wildcard is set; BLOB_FILE is not listed and is handled
     * separately through getBlobColumnName.
     */
    static final String[] COLUMN_NAMES = new String[] {
            "IDX_IND",
            "STR_PATH",
            "INT_FILE_SIZE",
            "INT_FILE_CHECKSUM",
            "BOOL_IS_COMPRESSED",
            "DTE_FILE_DATE",
            "STR_USER",
            "STR_ORIGIN",
            "STR_DESCRIPTION"
            };

    static final String[] KEY_COLUMN_NAMES = new String[] {
            "IDX_IND",
            "STR_PATH"
            };

    static final String TABLE_NAME = "REP_MIBS";

    static final String INDEX_NAME = "IDX_IND";

    public static final String FROM = "FROM";
    public static final String IMPORTS = "IMPORTS";

    public MibFile() {

    }

    /**
     * Empty IDX_IND and STR_DESCRIPTION texts become null, so later null checks treat them as
     * absent. STR_PATH must be present, or the split below throws.
     */
    public MibFile(Element anEl) {
        idx_ind = anEl.getChildTextTrim("IDX_IND");
        if (idx_ind != null) {
            if (idx_ind.length() == 0) {
                Logging.debug("idx_ind is an empty string");
                idx_ind = null;
            }
        }
        str_path = anEl.getChildTextTrim("STR_PATH");
        // 'str_path' is a composite of both the file path and file name.
        // The file path is used as the key for insert/update tests.
        int_file_size = anEl.getChildTextTrim("INT_FILE_SIZE");
        int_file_checksum = anEl.getChildTextTrim("INT_FILE_CHECKSUM");
        bool_is_compressed = anEl.getChildTextTrim("BOOL_IS_COMPRESSED");
        dte_file_date = anEl.getChildTextTrim("DTE_FILE_DATE");
        str_user = anEl.getChildTextTrim("STR_USER");
        str_origin = anEl.getChildTextTrim("STR_ORIGIN");
        str_description = anEl.getChildTextTrim("STR_DESCRIPTION");
        if (str_description != null) {
            if (str_description.length() == 0) {
                str_description = null;
            }
        }

        // break the path into parts
        String[] pathParts = str_path.split("/");
        // assign the file name
        sourceFileName = pathParts[pathParts.length - 1];
    }

    /**
     * Allocates a buffer of the declared size and fills it from the zip entry at the path. An
     * IOException is only logged, which leaves the buffer zero-filled.
     */
    public MibFile(Element el, AppPackZipFile mibsZip) {
        this(el);
        blob = new byte[getFileSize()];
        try {
            mibsZip.getEntry(getFilePath(), blob);
        } catch (IOException e) {
            Logging.error ("Error loading mib from zip");
        }
    }

    public String getFilePath() {
        return str_path;
    }

    /**
     * Integer.parseInt throws NumberFormatException when INT_FILE_SIZE is absent or not numeric.
     */
    public int getFileSize() {
        if(fileSize == -1) {
            fileSize = Integer.parseInt(int_file_size);
        }
        return fileSize;
    }

    public String getModuleName() {
        return mibModuleName;
    }

    public String getFileName() {
        return sourceFileName;
    }

    /**
     * Two records are equal when their paths match; every other column is ignored.
     */
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
                return false;
        MibFile theOther = (MibFile) obj;
        if (!str_path.equals(theOther.str_path))
            return false;
        return true;
    }

    public String toString() {
        return str_path;
    }

    public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
        xmlOutput.output(toElement(null), bw);
        bw.newLine();
    }

    /**
     * dte_file_date holds seconds since the epoch, and the zip needs milliseconds: "1000000000"
     * becomes 1000000000000. Zero-size files get only the XML row. getBlob may go to the database
     * here.
     */
    public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw, AppPackZipFile zipout)
            throws IOException, SQLException {
        xmlOutput.output(toElement(null), bw);
        bw.newLine();
        if(getFileSize() > 0) {
            zipout.addFile(str_path, Long.parseLong(dte_file_date) * 1000, getBlob());
        }
    }

    /**
     * Returns true only when a row was inserted or updated. Single quotes in the path are doubled
     * for SQL, so O'Neil.mib becomes 'O''Neil.mib'. The clause is stored where getWhereClause
     * returns it before this record is passed to the query. Only the first matching row is
     * compared.
     */
    public boolean writeDatabaseRecord(DatabaseAccess dba, AppPackZipFile zipin)
            throws SQLException, IOException {
        boolean dbChanged = false;
        StringBuffer sb = new StringBuffer("STR_PATH");
        sb.append(" = '");
        sb.append(str_path.replace("'", "''"));
        sb.append("'");
        whereClause = sb.toString();
        List matchingRequests = dba.getRecordsAsXML(this);
        if (matchingRequests.isEmpty()) {
            Logging.debug("Inserting " + toString());
            // A new index comes from getNextMetricId. The blob is written after the row, whose
            // BLOB_FILE was set to EMPTY_BLOB() by toElement.
            dba.insertRecordAsXML(this, toElement(dba.getNextMetricId()));
            putBlob(dba, zipin);
            dbChanged = true;
        } else {
            MibFile dbMibFile = new MibFile((Element) matchingRequests.get(0));
            Element el = diffElement(dbMibFile);
            if (el != null) {
                Logging.debug("Updating " + toString());
                dba.updateRecordAsXML(this, el);
                putBlob(dba, zipin);
                dbChanged = true;
            } else {
                Logging.debug(toString() + " already up to date");
            }
        }
        return dbChanged;
    }

    /**
     * Origin, user and the compressed flag are written as fixed values, whatever was read in, and
     * the description is left out. A missing date is set to the current time in seconds and stored
     * in the field, so later writes reuse it.
     */
    private Element toElement(String idxValue) {
        Element el = new Element("REP_MIBS");
        if (idxValue != null)
            APTreeNode.addSubElement("IDX_IND", idxValue, null, el);
        APTreeNode.addSubElement("STR_PATH", str_path, null, el);
        APTreeNode.addSubElement("INT_FILE_SIZE", int_file_size, null, el);
        APTreeNode.addSubElement("INT_FILE_CHECKSUM", int_file_checksum, null, el);
        if (dte_file_date == null)
            dte_file_date = Long.toString(new java.util.Date().getTime() / 1000);
        APTreeNode.addSubElement("DTE_FILE_DATE", dte_file_date, null, el);
        APTreeNode.addSubElement("BOOL_IS_COMPRESSED", "0", null, el);
        APTreeNode.addSubElement("STR_ORIGIN", "APinstall", null, el);
        APTreeNode.addSubElement("STR_USER", "APdev", null, el);
        APTreeNode.addSubElement("BLOB_FILE", "EMPTY_BLOB()", null, el);
        return el;
    }

    /**
     * Returns null when nothing beyond IDX_IND and STR_PATH was added, which tells
     * writeDatabaseRecord that no update is needed. IDX_IND comes from the database row so that
     * the update targets that row.
     */
    public Element diffElement(MibFile dbMib) {
        Element el = new Element("REP_MIBS");
        APTreeNode.addSubElement("IDX_IND", dbMib.idx_ind, null, el);
        APTreeNode.addSubElement("STR_PATH", str_path, null, el);
        APTreeNode.addSubElement("INT_FILE_SIZE", int_file_size, dbMib.int_file_size, el);
        APTreeNode.addSubElement("INT_FILE_CHECKSUM", int_file_checksum, dbMib.int_file_checksum, el);

        try {
            // When both sides are versioned, the date is sent only if the incoming one is not
            // older. For example, a database date of 100 and an incoming date of 150 sends 150,
            // while 90 sends nothing here. A versioned incoming file over an unversioned row also
            // sets the description to "Versioned".
            if (dbMib.isVersioned()) {
                if (!isVersioned()) {
                    return null;    // never replace versioned mib with a FIX one -- even if the fix timestamp is newer
                } else {
                    long dbDate = Long.valueOf(dbMib.dte_file_date).longValue();
                    long myDate = Long.valueOf(dte_file_date).longValue();
                    if (myDate >= dbDate) {
                        APTreeNode.addSubElement("DTE_FILE_DATE", dte_file_date, null, el);
                    }
                }
            } else if (isVersioned()) {
                APTreeNode.addSubElement("DTE_FILE_DATE", dte_file_date, null, el);
                APTreeNode.addSubElement("STR_DESCRIPTION", "Versioned", null, el);
            }
        } catch (Exception e) {
            Logging.debug("", e);
            Logging.error ("Error checking mib Version:" + e.getMessage());
        }
        // tag as based on latest version in use
        if (el.getContentSize() > 2) {   // something beyond the index and path has been added
            APTreeNode.addSubElement("STR_ORIGIN", "APinstall", dbMib.str_origin, el);
            APTreeNode.addSubElement("STR_USER", "APdev", dbMib.str_user, el);
            if (dte_file_date == null)
                dte_file_date = Long.toString(new java.util.Date().getTime() / 1000);
            APTreeNode.addSubElement("DTE_FILE_DATE", dte_file_date, null, el);
        }
        if (el.getContentSize() > 2)
            return el;
        return null;
    }

    /**
     * A description whose first letter is V or v counts as versioned, for example "v2.1". A
     * description of "Fix" or null does not.
     */
    private boolean isVersioned() {
        if (str_description != null) {
            return str_description.toUpperCase().startsWith("V");
        }
        return false;
    }

    public List getImports() {
        return importedModuleNames;
    }

    /**
     * The database result is not kept, so each call without zip bytes reads the blob again.
     */
    public byte[] getBlob() {
        if(blob == null) {
            return loadDBBlob();
        }
        return blob;
    }

    /**
     * Never throws. On any failure it logs the error and returns the buffer as it stands, sized
     * from INT_FILE_SIZE and zero or partly filled.
     */
    private byte[] loadDBBlob() {
        byte[] buff = new byte [getFileSize()];
        try {
            Blob aBlob = DatabaseAccess.getInstance().getBlob(this, getBlobColumnName());
            InputStream blobDataStream = aBlob.getBinaryStream();
            new DataInputStream(blobDataStream).readFully(buff);
        } catch (Exception e) {
            Logging.error("Could Not Load Mib Blob From DB:" + this, e);
        }
        return buff;
    }

    /**
     * The zip entry must hold exactly INT_FILE_SIZE bytes. A result of -1 means the entry is
     * missing, and any other count raises EOFException before the database is touched.
     */
    private void putBlob(DatabaseAccess dba, AppPackZipFile zipin) throws IOException {
        if(getFileSize() == 0) {
            Logging.debug("File size 0 for mib: " + getFileName() + "  No blob written." );
            return;
        }
        byte[] buff = new byte [getFileSize()];
        long bytesRead = zipin.getEntry(getFilePath(), buff);
        if(bytesRead == -1) {
            throw new FileNotFoundException("No zip entry found for " + getFilePath());
        }
        if(bytesRead != getFileSize()) {
            throw new EOFException("file is " + getFileSize() + ", zip entry is " + bytesRead);
        }
        Logging.debug("Updating Blob " + getFilePath());
        dba.updateBlob(this, getBlobColumnName(), buff);
    }

    /*
     * Ignore .oid files
     */
    public void parseMib(byte[] buff) {
        // Matches any path ending in those three letters, not only ".oid".
        if(getFilePath().endsWith("oid")) {
            return;
        }
        // Decodes with the platform default charset. The module name is the last whitespace token
        // before "DEFINITIONS": "RFC1213-MIB DEFINITIONS ::= BEGIN" gives "RFC1213-MIB". The text
        // must contain DEFINITIONS, because otherwise the substring end is -2 and it throws.
        String contents = new String(buff);
        int definition = contents.indexOf("DEFINITIONS") - 1;
        String[] tokens = contents.substring(0, definition).split("[\\s]+");
        mibModuleName = tokens[tokens.length - 1];

        // parse imports
        int imports = contents.indexOf(IMPORTS);
        if(imports > -1) {
            if(importedModuleNames == null) {
                importedModuleNames = new ArrayList();
            }
            contents = contents.substring(imports, contents.indexOf(";", imports));
            tokens = contents.split("[\\s]+");
            for(int i = 0; i < tokens.length; i++) {
                if(tokens[i].equals(FROM)) {
                    String mibName = tokens[i + 1];
                    importedModuleNames.add(mibName);
                }
            }
        }
    }

    /*
     *  DatabaseRecord implementation
     */
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * With the wildcard set, the query asks for "*", which includes columns not in COLUMN_NAMES.
     */
    public String[] getColumnNames() {
        String[] all = new String[1];
        all[0] = "*";
        if (useWildcard)
            return all;
        return COLUMN_NAMES;
    }

    public String[] getIndexColumnValues() {
        return null;
    }

    // alternate update record format with only the value columns to be updated ....
    public String[] getUpdateColumnNames() {
        return null;
    }

    public String getRowTag() {
        return "REP_MIBS";
    }

    public String getIndexName() {
        return INDEX_NAME;
    }

    public String getIndexValue() {
        return idx_ind;
    }

    public String getBlobColumnName() {
        return "BLOB_FILE";
    }

    public String[] getIndexColumnNames() {
        return KEY_COLUMN_NAMES;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWildcard(boolean wildcard) {
        useWildcard = wildcard;
    }

    public void setWhereClause(String clause) {
        whereClause = clause;
    }

    /*
     * APDiffable implementation
     */
    /*
     * Compare all columns except keys
     */
    public void diff(APDiffable diffable, DiffModel diffModel) {
        diffKeys(diffable, diffModel);
        MibFile comp = (MibFile) diffable;

        diffModel.diffNonKeyValue("File size", this, int_file_size, comp, comp.int_file_size);
        diffModel.diffNonKeyValue("File checksum", this, int_file_checksum, comp, comp.int_file_checksum);
        diffModel.diffNonKeyValue("File date", this, dte_file_date, comp, comp.dte_file_date);
        diffModel.diffNonKeyValue("User", this, str_user, comp, comp.str_user);
        diffModel.diffNonKeyValue("Origin", this, str_origin, comp, comp.str_origin);
    }

    /*
     * Does a shallow equality check against the subclass.
     * Keys only
     */
    public boolean diffEquals(APDiffable diffable) {
        if (diffable == null)
            return false;
        if (!getClass().equals(diffable.getClass()))
            return false;
        MibFile comp = (MibFile) diffable;
        if (!str_path.equals(comp.str_path))
            return false;

        return true;
    }

    /**
     * The index is compared only when both sides have one, so a record read without IDX_IND
     * reports no index difference.
     */
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {
        MibFile comp = (MibFile) diffable;
        diffModel.diffKeyValue("Pathname", this, str_path, comp, comp.str_path);
        if (idx_ind != null) {
            if (comp.idx_ind != null)
                diffModel.diffKeyValue("Index", this, idx_ind, comp, comp.idx_ind);
        }
    }

    /**
     * The path doubles as the diff identifier, just as it is the key for equality.
     */
    public String getID() {
        return str_path;
    }

    public String getName() {
        return null;
    }
}
