/*
 * Starts an H2 TCP server on port 1521 once for the class and loads a schema script into it in
 * Oracle mode. Before each test it empties the meta tables and writes a small formula pack, so
 * every test begins with the same rows. The tests then run the dump tool in a child JVM and call
 * the metadata extract, the table cleaner, the diff writer and the record calls of DatabaseAccess
 * in this JVM. Every in-process call goes through the DatabaseAccess singleton, which
 * cleanDatabaseWithFormulas initialises before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.application.DBBulkDownLoad;
import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.database.MetaTableCleaner;
import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.install.DebugMetaExtract;
import com.elsadex.ap.install.PackWriter;
import com.elsadex.ap.testutil.Java;
import com.elsadex.ap.util.DiffWriter;
import com.elsadex.ap.util.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database dump (DBBulkDownLoad, DebugMetaExtract), MetaTableCleaner, DiffWriter and the row writes of an
 * install (DatabaseAccess through the XSU stand-in) against the stand-in database, on the port the code defaults to (1521): DBBulkDownLoad's main takes only the host.
 */
public class DatabaseToolsIT {
    /**
     * Root group 1 carries the name the cleaner keeps. Group 11, named Formulas, is linked under
     * it by FRML_GRP_PATH, and formula 500 (CPU) is a member of group 11, so the dump and extract
     * tests can look up formula 500 by its key.
     */
    private static final String FORMULAS = "<APContent><FRML_GRP_DESC IDX_IND=\"1\"><STR_NAME>||ROOTROOT||</STR_NAME>"
            + "</FRML_GRP_DESC><FRML_GRP_DESC IDX_IND=\"11\"><STR_NAME>Formulas</STR_NAME></FRML_GRP_DESC><FRML_GRP_PATH "
            + "IDX_GROUP_PARENT=\"1\" IDX_GROUP_CHILD=\"11\"/><FRML_GRP_MEMBER IDX_GROUP=\"11\" IDX_FORMULA=\"500\"/>"
            + "<FRML_DESC IDX_IND=\"500\"><STR_NAME>CPU</STR_NAME><STR_TYPE>property</STR_TYPE></FRML_DESC></APContent>";

    @ClassRule
    public static TemporaryFolder db = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private static Server server;

    @BeforeClass
    public static void startDatabase() throws Exception {
        // -ifNotExists lets the first connection create the PV database, and -baseDir keeps its
        // files in the class-wide temporary folder, which the rule deletes after the class.
        server = Server.createTcpServer("-tcp", "-tcpPort", "1521", "-ifNotExists", "-baseDir", db.getRoot().getPath()).start();
        // The last argument, false, stops the schema script at its first failing statement instead
        // of continuing.
        RunScript.execute("jdbc:h2:tcp://localhost:1521/PV;MODE=Oracle", "PV_Admin", "pv", "stubs/proviso-schema.sql",
                StandardCharsets.UTF_8, false);
        Logging.setErrorExit(false);
        // Set once for the class and cleared in stopDatabase, so later test classes in the same
        // JVM do not inherit the property.
        System.setProperty("Jar Data Source", "tests");
    }

    @AfterClass
    public static void stopDatabase() {
        server.stop();
        System.clearProperty("Jar Data Source");
    }

    /**
     * Parses a pack held in a string as a model named T.ap and writes its rows through the shared
     * DatabaseAccess. It serves both the per-test setup and the tests that write a second pack
     * over the first.
     */
    private static void write(String pack) throws Exception {
        APModel model = new APModel(new ByteArrayInputStream(pack.getBytes("UTF-8")), "T.ap");
        new PackWriter(model).writeToDB(DatabaseAccess.getInstance());
    }

    @Before
    public void cleanDatabaseWithFormulas() throws Exception {
        // The connection string has the form host:port:database. Calling init before each test
        // points the singleton at the freshly reset server state.
        DatabaseAccess.init("localhost:1521:PV", "PV_Admin", "pv");
        new MetaTableCleaner(DatabaseAccess.getInstance()).cleanMetaTables();
        write(FORMULAS);
    }

    @Test
    public void dbBulkDownLoadDumpsTheDatabaseOfTheHostNamed() throws Exception {
        // The main method gets only the host name, so it must fall back to port 1521, the port the
        // server was started on.
        Java run = Java.main("com.elsadex.ap.application.DBBulkDownLoad", tmp.getRoot(), null, null, "localhost");
        assertEquals(run.out, 0, run.exit);
        assertTrue(run.out, run.out.contains("Retrieveing table TSK_DESC\n94%\n"));
        // On a platform whose separator is '/', the backslashed name is one plain file name inside
        // the working folder.
        assertTrue(new File(tmp.getRoot(), "c:\\test\\localhost.xml").isFile());
        APModel dump = new APModel(new File(tmp.getRoot(), "c:\\test\\testhost.xml"));
        assertEquals("CPU", dump.getFormulaTree().getFormula("500").getName());
    }

    @Test
    public void debugMetaExtractWritesTheMetadataAsAPack() throws Exception {
        DBConnectionInfo connection = new DBConnectionInfo();
        connection.setDefaults();
        File file = new File(tmp.getRoot(), "meta.xml");
        new DebugMetaExtract(connection, file.getPath());
        // the model of a database names its MIB zip after the database, in the working folder
        new File(DatabaseAccess.getInstance().getDbName() + "Mibs.zip").delete();
        assertEquals("CPU", new APModel(file).getFormulaTree().getFormula("500").getName());
    }

    @Test
    public void metaTableCleanerLeavesOnlyTheRootsOfTheCleanBaseline() throws Exception {
        // The setup has already written FORMULAS, so this second clean must remove the pack rows.
        // Only three root rows should remain in the dump, each named with the root marker.
        new MetaTableCleaner(DatabaseAccess.getInstance()).cleanMetaTables();
        List rows = new DBBulkDownLoad(DatabaseAccess.getInstance(), null).getDBContents().getChildren();
        assertEquals(3, rows.size());
        for (Object row : rows) {
            assertEquals("||ROOTROOT||", ((Element) row).getChildText("STR_NAME"));
        }
    }

    @Test
    public void diffWriterReportsTheReportPropertiesThatAPackChangesInTheDatabase() throws Exception {
        // The first write sets the database baseline. DiffWriter is initialised only after it, so
        // the file records the differences that the second write makes against that baseline.
        write(PackToolsTest.pack());
        File diff = new File(tmp.getRoot(), "T.diff");
        DiffWriter.init(diff.getPath(), "T.ap", "database");
        write(PackToolsTest.pack().replace("CPU Load", "CPU Usage"));
        DiffWriter.close();
        // The diff text shows CPU Usage, from the pack file, as REFERENCE and CPU Load, already in
        // the database, as UPDATE. It ends with a blank line and the closing line.
        assertEquals("Differences between reference file T.ap and update file database\n\nCPU (100)\n   title REFERENCE: CPU Usage\n"
                + "            UPDATE: CPU Load\n\nComparison finished.\n", new String(Files.readAllBytes(diff.toPath()), "UTF-8"));
    }

    /**
     * Reads every FRML_DESC row in key order and joins them as id=name separated by spaces. For
     * example, rows 500/CPU and 600/Memory give "500=CPU 600=Memory", and the trim drops the final
     * space.
     */
    private static String formulaNames() throws Exception {
        StringBuilder names = new StringBuilder();
        try (java.sql.ResultSet rs = DatabaseAccess.getInstance().createStatement().executeQuery(
                "SELECT IDX_IND, STR_NAME FROM FRML_DESC ORDER BY IDX_IND")) {
            while (rs.next()) {
                names.append(rs.getString(1)).append('=').append(rs.getString(2)).append(' ');
            }
        }
        return names.toString().trim();
    }

    @Test
    public void writingAPackAgainUpdatesItsRowsInsteadOfInsertingThem() throws Exception {
        // If the second write of the pack inserted instead of updating, it would fail on key 500
        // or leave two rows. One row with the new name shows an update.
        write(FORMULAS.replace("<STR_NAME>CPU</STR_NAME>", "<STR_NAME>CPU Busy</STR_NAME>"));
        assertEquals("500=CPU Busy", formulaNames());
    }

    @Test
    public void rowsRoundTripThroughTheXsuCallsOfDatabaseAccess() throws Exception {
        DatabaseAccess dba = DatabaseAccess.getInstance();
        // The record names the table, its key column and key value, and the column order that the
        // XML row elements follow.
        DefaultDatabaseRecord record = new DefaultDatabaseRecord();
        record.setTableName("FRML_DESC");
        record.setIndexName("IDX_IND");
        record.setIndexValue("600");
        record.setColumnNames(new String[] {"IDX_IND", "STR_NAME", "STR_TYPE"});
        dba.insertRecordAsXML(record, row("600", "Mem"));
        assertEquals("Mem", dba.getRecordAsXML(record).getChildText("STR_NAME"));
        dba.updateRecordAsXML(record, row("600", "Memory"));
        assertEquals("500=CPU 600=Memory", formulaNames());
        // A second insert with key 600 must throw. The check inside catch confirms that the failed
        // insert left the rows unchanged.
        try {
            dba.insertRecordAsXML(record, row("600", "Twice"));
            org.junit.Assert.fail("a second row with the same key was inserted");
        } catch (Exception expected) {
            assertEquals("500=CPU 600=Memory", formulaNames());
        }
        dba.deleteRecordAsXml(record, row("600", "Memory"));
        assertEquals("500=CPU", formulaNames());
    }

    /**
     * Builds one FRML_DESC row element with one child per column, in the order given to
     * setColumnNames. STR_TYPE is always property.
     */
    private static Element row(String id, String name) {
        return new Element("FRML_DESC").addContent(new Element("IDX_IND").setText(id))
                .addContent(new Element("STR_NAME").setText(name)).addContent(new Element("STR_TYPE").setText("property"));
    }
}
