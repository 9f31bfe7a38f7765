/*
 * Runs one silent install of all packs in @BeforeClass against the StandIns hosts and keeps the
 * hosts and the run result in static fields. Each test then checks one outcome: the printed
 * output, rows queried from the database, files under ssFolder, or what a host received. The tests
 * never rerun the install, so their order does not matter. Only the last test starts another
 * installer, in its own folder, and it expects that installer to be refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsadex.ap.testutil.Java;
import com.elsadex.ap.testutil.SamplePacks;
import com.elsadex.ap.testutil.StandIns;

import java.io.File;
import java.util.Collections;
import java.util.jar.JarFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * java -jar ProvisoPackInstaller.jar -silent -all -activateRequests, with the packs beside it, against the
 * stand-ins of the Proviso database, the SilverStream server and a collector. One install; each test checks one
 * of its outcomes.
 */
public class SilentInstallIT {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static StandIns hosts;
    private static Java install;

    @BeforeClass
    public static void install() throws Exception {
        hosts = new StandIns(tmp.newFolder("hosts"));
        File dir = tmp.newFolder("install");
        // The packs written here include one whose dependency is missing, which
        // refusesThePackWhoseDependencyIsMissing checks.
        SamplePacks.write(dir);
        // hosts.options adds the connection options for the StandIns hosts to the three flags
        // given. PVMHOME points at an empty folder.
        install = Java.jar(Java.installer(dir), dir, Collections.singletonMap("PVMHOME", tmp.newFolder("pvmhome").getPath()), null,
                hosts.options("-silent", "-all", "-activateRequests"));
    }

    @AfterClass
    public static void stop() {
        // close stops the hosts that StandIns started, after every test has read its outcome.
        hosts.close();
    }

    @Test
    public void endsWithDone() {
        assertEquals(install.out, 0, install.exit);
        assertTrue(install.out, install.out.contains("Done."));
    }

    @Test
    public void writesThePackRowsAndRegistersTheirVersions() throws Exception {
        // Every query orders by key or column, so the newline-joined result does not depend on row
        // order in the table.
        assertEquals("PVLsSample.html\nPVLs_AP_ResSummary_w_4GTS.html\n", hosts.query("SELECT STR_URL FROM APP_DESC ORDER BY IDX_IND"));
        assertEquals("2000201\n2000401\n", hosts.query("SELECT IDX_IND FROM FRML_DESC ORDER BY IDX_IND"));
        assertEquals("3\n2000300\n2000400\n", hosts.query("SELECT IDX_IND FROM SE_GRP_DESC ORDER BY IDX_IND"));
        assertEquals("2\n", hosts.query("SELECT COUNT(*) FROM THRSH_DESC"));
        assertEquals("289\n", hosts.query("SELECT LENGTH(BLOB_FILE) FROM REP_MIBS"));
        assertEquals("Sample 1.0.0.0\nWrapped 1.0.0.0\n",
                hosts.query("SELECT STR_COMPONENT_NAME || ' ' || STR_VERSION FROM VERS_COMPONENT WHERE STR_APPLICATION = 'AP' ORDER BY 1"));
    }

    @Test
    public void activatesTheCollectRequests() throws Exception {
        // Both collect requests, read in formula order, must have status active because the
        // install ran with -activateRequests.
        assertEquals("active\nactive\n", hosts.query("SELECT STR_STATUS FROM TSK_DESC ORDER BY IDX_FORMULA"));
    }

    @Test
    public void refusesThePackWhoseDependencyIsMissing() throws Exception {
        assertTrue(install.out, install.out.contains("Pack failed dependency check"));
        // The refused pack must leave no row for its group 2000900, so the dependency check runs
        // before any of its rows are written.
        assertEquals("0\n", hosts.query("SELECT COUNT(*) FROM SE_GRP_DESC WHERE IDX_IND = 2000900"));
    }

    @Test
    public void uploadsTheBundleAndStyleSheetsAndRestartsSilverStream() throws Exception {
        try (JarFile jar = new JarFile(new File(hosts.ssFolder, "PV/SilverStream/Classes/Jars/DVAppPackBundles.jar"))) {
            java.util.Properties bundle = new java.util.Properties();
            bundle.load(jar.getInputStream(jar.getEntry("General/DVAppPacksBundle.properties")));
            // AP.global.Title must hold Proviso, and at least one AP.Sample. key must be present.
            assertEquals("Proviso", bundle.getProperty("AP.global.Title"));
            assertTrue(bundle.toString(), bundle.stringPropertyNames().stream().anyMatch(key -> key.startsWith("AP.Sample.")));
        }
        assertTrue(new File(hosts.ssFolder, "PV/SilverStream/Pages/PVLsSample.html").isFile());
        assertTrue(new File(hosts.ssFolder, "PV/SilverStream/Pages/PVLs_AP_ResSummary_w_4GTS.html").isFile());
        // hosts.output(name) returns what the named host received; a restart must follow the
        // uploads.
        assertTrue(hosts.output("silverstream"), hosts.output("silverstream").contains("restart"));
    }

    @Test
    public void uploadsACssTheServerDoesNotHaveYet() throws Exception {
        // A .css file that the server folder did not hold before the install must be created under
        // Objectstore/General.
        assertTrue(new File(hosts.ssFolder, "PV/SilverStream/Objectstore/General/PVSample.css").isFile());
    }

    @Test
    public void runsThePostInstallStatementOfAPackWithoutAPreInstall() throws Exception {
        // The wrapped pack has a post-install statement but no pre-install one, and its statement
        // must still run and add one CFG_REGISTER row.
        assertEquals("1\n", hosts.query("SELECT COUNT(*) FROM CFG_REGISTER WHERE STR_NAME = 'wrapped'"));
    }

    @Test
    public void tellsTheCollectorsToReload() throws Exception {
        // The collector must receive a reload of PVMRequests after the requests are activated.
        assertTrue(hosts.output("collector"), hosts.output("collector").contains("reload PVMRequests"));
    }

    @Test
    public void silentInstallWithoutThePasswordIsRefused() throws Exception {
        File dir = tmp.newFolder("nopassword");
        SamplePacks.sample(dir);
        // Only -SSPW and -PVPort are passed, instead of the full option set that hosts.options
        // builds, so the silent install must refuse with status 255.
        Java run = Java.jar(Java.installer(dir), dir, null, null, "-silent", "-SSPW", "admin", "-PVPort", "" + hosts.dbPort);
        assertEquals(255, run.exit);
        assertTrue(run.out, run.out.contains("Insufficient login information to install silently"));
    }
}
