/*
 * Each test starts the installer jar in a child JVM and checks its exit status and standard output
 * for one command-line option. The run helper places the installer in the test's temporary root
 * and uses that root as the working folder. Pack jars written into the root before a run therefore
 * sit beside the installer, where -list looks for them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsadex.ap.testutil.Java;
import com.elsadex.ap.testutil.PackJar;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The installer's start: java -jar ProvisoPackInstaller.jar with -version, -help, -list and a wrong option. */
public class APInstallIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Java.installer(dir) supplies the jar to start. The two nulls fill the environment-map and
     * standard-input slots, which InstallWizardIT and ToolsIT fill, so the child inherits the
     * environment and gets no input.
     */
    private Java run(String... args) throws Exception {
        File dir = tmp.getRoot();
        return Java.jar(Java.installer(dir), dir, null, null, args);
    }

    @Test
    public void versionPrintsTheManifestVersion() throws Exception {
        Java run = run("-version");
        assertEquals(0, run.exit);
        // The pattern allows one or more spaces after the colon and trailing whitespace such as
        // the line separator, so only the text 4.0 is pinned.
        assertTrue(run.out, run.out.matches("Version: +4\\.0\\s*"));
    }

    @Test
    public void helpPrintsTheUsage() throws Exception {
        Java run = run("-help");
        // -help ends with status 1, while -version and -list end with 0 and a refused option ends
        // with 255.
        assertEquals(1, run.exit);
        assertTrue(run.out, run.out.contains("Usage: java [<java options>] -jar ProvisoPackInstaller.jar"));
        assertTrue(run.out, run.out.contains("*END INSTRUTIONS*"));
    }

    @Test
    public void listPrintsThePacksBesideTheInstaller() throws Exception {
        // A null kind and the "Stand Alone" kind give two kinds of pack jar. -list must name both
        // packs by their .ap file name, without the data/ folder or the extension.
        new PackJar(null).add("data/CiscoRouter.ap", "<APContent/>").write(tmp.newFile("cisco.jar"));
        new PackJar("Stand Alone").add("data/Juniper.ap", "<APContent/>").write(tmp.newFile("juniper.jar"));
        Java run = run("-list");
        assertEquals(0, run.exit);
        assertTrue(run.out, run.out.contains("CiscoRouter\n"));
        assertTrue(run.out, run.out.contains("Juniper\n"));
    }

    @Test
    public void listThroughAClassPathPrintsThePacksOfTheFolderItRunsIn() throws Exception {
        new PackJar(null).add("data/CiscoRouter.ap", "<APContent/>").write(tmp.newFile("cisco.jar"));
        // Starts the APInstall class through a class path instead of -jar, with the temporary root
        // as working folder, so the packs must be found from that folder rather than from the
        // jar's location.
        Java run = Java.classPath(Java.JAR + File.pathSeparator + new File(tmp.getRoot(), "jgraph.jar"), "APInstall",
                tmp.getRoot(), null, null, "-list");
        assertEquals(run.out, 0, run.exit);
        assertTrue(run.out, run.out.contains("CiscoRouter\n"));
    }

    @Test
    public void unknownOptionIsRefusedWithTheUsage() throws Exception {
        Java run = run("-bogus");
        assertEquals(255, run.exit);
        assertTrue(run.out, run.out.contains("Invalid command line argument: -bogus"));
        assertTrue(run.out, run.out.contains("Usage: java"));
    }

    @Test
    public void allAndPackTogetherAreRefused() throws Exception {
        // Reaching the -all and -pack check shows that -pack takes the following X as its value
        // and not as a separate option.
        Java run = run("-all", "-pack", "X");
        assertEquals(255, run.exit);
        assertTrue(run.out, run.out.contains("-all and -pack can not be used together"));
    }
}
