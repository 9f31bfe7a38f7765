/*
 * Runs the pack tools inside the test JVM. Each test writes the one-report T.ap resource, or small
 * XML strings, into a temporary folder, calls a tool on it, and then checks the files the tool
 * wrote or the model it reads back. The class setup turns off error exit and sets the "Jar Data
 * Source" property, and teardown clears the property. pack() is package-visible so that
 * DatabaseToolsIT can write the same pack to the database.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.diff.DiffFileWriter;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.install.PackDataSource;
import com.elsadex.ap.localize.APLocalizeApp;
import com.elsadex.ap.testutil.PackJar;
import com.elsadex.ap.toolkit.AppPackDetails;
import com.elsadex.ap.toolkit.AppPackList;
import com.elsadex.ap.toolkit.ReportRawProperties;
import com.elsadex.ap.toolkit.Reporter;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The public calls on packs: localisation (APLocalizeApp), diff (APModel.diff) and the pack list (AppPackList). */
public class PackToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void inProcess() {
        // Logging.setErrorExit(false) is set once here and is not restored in outOfProcess.
        Logging.setErrorExit(false);
        // StylesheetDefinitions.xml is read from the class path, not copied into the working folder
        System.setProperty("Jar Data Source", "tests");
    }

    @AfterClass
    public static void outOfProcess() {
        // Clearing the property keeps it from leaking into later test classes that run in the same
        // JVM.
        System.clearProperty("Jar Data Source");
    }

    /** The one-report pack of the tests (src/test/resources/T.ap). */
    static String pack() throws Exception {
        // Paths.get on the resource URI works only while T.ap sits in a folder of the class path,
        // not inside a jar.
        return new String(Files.readAllBytes(Paths.get(PackToolsTest.class.getResource("T.ap").toURI())), "UTF-8");
    }

    /**
     * Writes text as UTF-8 into the temporary root, replacing any file of that name, and returns
     * the file so a test can hand it to a tool.
     */
    private File file(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void localizationTurnsTheReportStringsIntoKeysOfThePackBundle() throws Exception {
        File pack = file("T.ap", pack());
        File bundle = new File(tmp.getRoot(), "T.properties");
        APLocalizeApp app = new APLocalizeApp();
        app.setPackFileName(pack.getPath());
        app.setPropertyFileName(bundle.getPath());
        // Localisation writes the bundle and rewrites the pack file itself; the model read back
        // from the same path below sees keys instead of text.
        app.doLocalization();

        Properties keys = new Properties();
        try (FileInputStream in = new FileInputStream(bundle)) {
            keys.load(in);
        }
        // Pack strings become keys of the form AP.<pack>.<text with spaces as underscores>, so
        // "CPU Load" in pack T becomes AP.T.CPU_Load. Some strings go under AP.global instead.
        assertEquals("CPU Load", keys.getProperty("AP.T.CPU_Load"));
        assertEquals("1.0.0.0", keys.getProperty("AP.T.Version"));
        assertEquals("Resource Summary Report", keys.getProperty("AP.global.Resource_Summary_Report"));
        ReportRawProperties report = ((Reporter) new APModel(pack).getReportTree().getAllReporters().get(0)).getRawProperties();
        assertEquals("%AP.T.CPU_Load", report.getProperty("title"));
        assertEquals("%AP.global.Resource_Summary_Report", report.getProperty("Table1.label"));
        // Text around the $N placeholder becomes separate %-prefixed keys, while $N itself stays
        // literal in the property.
        assertEquals("%AP.T.Top $N %AP.T.resources", report.getProperty("Table1.text"));
        // The formula reference is a key into the formula table, so it is left unlocalised.
        assertEquals("500", report.getProperty("Table1Mediator.formula"));
    }

    @Test
    public void localizationOfAMissingPackFileStops() throws Exception {
        APLocalizeApp app = new APLocalizeApp();
        app.setPackFileName(new File(tmp.getRoot(), "none.ap").getPath());
        try {
            app.doLocalization();
            fail();
        } catch (RuntimeException e) {
            // A missing pack file surfaces as a RuntimeException whose message ends with the
            // file's path.
            assertEquals("IO Exception on reference file: " + new File(tmp.getRoot(), "none.ap"), e.getMessage());
        }
    }

    @Test
    public void diffReportsWhatChangedBetweenTwoPacks() throws Exception {
        APModel old = new APModel(file("old.ap", pack()));
        // The new pack renames the report title and adds reporter 101, Memory, to report group 21
        // at order 2.
        APModel now = new APModel(file("new.ap", pack().replace("CPU Load", "CPU Usage").replace("</APContent>",
                "<APP_GRP_APP_MEMBER IDX_GROUP=\"21\" IDX_APP=\"101\"><INT_ORDER>2</INT_ORDER></APP_GRP_APP_MEMBER><APP_DESC "
                + "IDX_IND=\"101\"><STR_NAME>Memory</STR_NAME><STR_URL>Plain</STR_URL><RAW_PROPERTIES>title=Memory</RAW_PROPERTIES></APP_DESC></APContent>")));
        DiffModel changes = new DiffModel();
        // now is compared against old, so changed values read from old to new and reporter 101
        // counts as added.
        now.diff(old, changes);
        File report = new File(tmp.getRoot(), "T.diff");
        new DiffFileWriter(changes, report.getPath());
        // Each change starts with "Reporter:name (id)" followed by an indented line. Entries are
        // separated by a blank line and a row of '=' characters.
        assertEquals("Reporter:CPU (100)\n   (Change) ReportRawProperties value for \"title\" changed from \"CPU Load\" to \"CPU Usage\"\n"
                + "\n==================================================\nReporter:Reports (21)\n"
                + "   (Add) Reporter added to ReportGroup:=Memory (101)\n", new String(Files.readAllBytes(report.toPath()), "UTF-8"));
    }

    @Test
    public void packsAreReadFromTheFolderSetAsWorkingDirectory() throws Exception {
        File folder = tmp.newFolder("packs");
        new PackJar(null).add("data/CiscoRouter.ap", "<APContent/>").write(new File(folder, "cisco.jar"));
        // The working directory is static state of PackDataSource and stays set for any later test
        // in this JVM.
        PackDataSource.setWorkingDirectory(folder.getPath());
        // The list holds the pack name only, without the data/ folder or the .ap extension.
        assertArrayEquals(new String[] {"CiscoRouter"}, PackDataSource.getApPackList());
    }

    @Test
    public void appPackListReadsThePackDetailFilesOfAFolder() throws Exception {
        file("T.xml", pack());
        file("broken.xml", "<APContent>");
        file("notes.txt", pack());
        AppPackList list = new AppPackList(tmp.getRoot());
        // Only T.xml counts: broken.xml is not well-formed XML and is skipped, and notes.txt is
        // skipped for its extension.
        assertEquals(1, list.size());
        AppPackDetails details = (AppPackDetails) list.get(0);
        // The details come from the revision and pack info of T.ap.
        assertEquals("T 1.0.0.0 1 One report", details.getName() + " " + details.getVersion() + " " + details.getBuild()
                + " " + details.getDescription());
        try {
            // A folder that does not exist makes the constructor throw an IOException that names
            // the folder.
            new AppPackList(new File(tmp.getRoot(), "none"));
            fail();
        } catch (IOException e) {
            assertEquals(new File(tmp.getRoot(), "none") + " is missing or not a directory", e.getMessage());
        }
    }
}
