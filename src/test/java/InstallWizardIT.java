/*
 * Each test writes a list of wizard steps to a script file and packs WizardDriver into an agent
 * jar whose manifest names it as Premain-Class. The agent is passed through JDK_JAVA_OPTIONS, so
 * the installer started with java -jar loads it before its own main. The driver prints lines such
 * as "screen: X", "see: Y" and "Next >> enabled: Z". The tests match those lines in run.out and
 * check the exit status and what the install left in the StandIns hosts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsadex.ap.testutil.Java;
import com.elsadex.ap.testutil.SamplePacks;
import com.elsadex.ap.testutil.StandIns;
import com.elsadex.ap.testutil.WizardDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install wizard, started with the README's command (java -jar, DISPLAY on Xvfb) and used as a person would:
 * WizardDriver, loaded into the installer's JVM, clicks and types through the screens and prints what they show.
 */
public class InstallWizardIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wizardInstallsTheChosenPack() throws Exception {
        // StandIns is opened in try-with-resources, so the hosts it starts are closed even when an
        // assertion fails.
        try (StandIns hosts = new StandIns(tmp.newFolder("hosts"))) {
            File dir = tmp.newFolder("run");
            SamplePacks.sample(dir);
            SamplePacks.wrapped(dir);
            // PVMHOME is set to an empty folder here, so no "PVMHOME Not Set" dialog appears,
            // unlike the licence test, which passes no environment and answers that dialog. The
            // first database attempt uses a wrong password; it must raise the parameter error and
            // leave Next disabled until a corrected password is typed.
            Java run = wizard(dir, Collections.singletonMap("PVMHOME", tmp.newFolder("pvmhome").getPath()),
                    "screen Welcome", "click Next >>",
                    "screen License Agreement", "click I accept the terms of the license agreement.", "click Next >>",
                    "screen Database Connection", "type 3 " + hosts.dbPort, "type 2 wrong", "click Next >>",
                    "see Database parameter error", "screen Database Connection", "state Next >>",
                    "type 2 pv", "click Next >>", "label Database test successful",
                    "screen Proviso Property Selection", "type 3 " + hosts.ssPort, "type 2 admin", "click Next >>",
                    "screen Feature Selection", "tick Wrapped Technology Pack", "see Sample", "see Wrapped", "click Next >>",
                    "screen Update Proviso Database",
                    "screen Finished", "see Technology Pack Install Complete", "click Finish");
            // Leaving through Finish ends the installer with status 1, while quitting through
            // Cancel ends it with 255.
            assertEquals(run.out, 1, run.exit);
            assertTrue(run.out, run.out.contains("screen: Welcome\nscreen: License Agreement\nscreen: Database Connection\n"
                    + "see: Database parameter error: Wrong user name or password [28000-232]\n"
                    + "screen: Database Connection\nNext >> enabled: false\n"
                    + "label: Database test successful\nscreen: Proviso Property Selection\n"
                    + "screen: Feature Selection\nsee: [x] Sample Technology Pack\nsee: [ ] Wrapped Technology Pack\n"
                    + "screen: Update Proviso Database\n"));
            assertTrue(run.out, run.out.contains("screen: Finished\nsee: Technology Pack Install Complete Click finish to exit the installer."));
            // hosts.query returns each row's value followed by a newline, so a single row reads
            // "Sample\n".
            assertEquals("Sample\n", hosts.query("SELECT STR_COMPONENT_NAME FROM VERS_COMPONENT WHERE STR_APPLICATION = 'AP'"));
            assertEquals("2000201\n", hosts.query("SELECT IDX_IND FROM FRML_DESC"));
            // The installed pack's bundle entry must reach the properties file inside the bundle
            // jar under ssFolder, and its page must reach the Pages folder.
            try (JarFile jar = new JarFile(new File(hosts.ssFolder, "PV/SilverStream/Classes/Jars/DVAppPackBundles.jar"))) {
                Properties bundle = new Properties();
                bundle.load(jar.getInputStream(jar.getEntry("General/DVAppPacksBundle.properties")));
                assertEquals("Sample Report", bundle.getProperty("AP.Sample.SampleReport"));
            }
            assertTrue(new File(hosts.ssFolder, "PV/SilverStream/Pages/PVLsSample.html").isFile());
        }
    }

    @Test
    public void licenceHoldsNextUntilThePersonAccepts() throws Exception {
        File dir = tmp.newFolder("run");
        SamplePacks.sample(dir);
        // With no environment map, PVMHOME is unset, so the script first answers the dialog about
        // it with Yes.
        Java run = wizard(dir, null,
                "dialog PVMHOME Not Set", "click Yes",
                "screen Welcome", "twice Next >>", "screen License Agreement", "state Next >>",
                "click I accept the terms of the license agreement.", "state Next >>",
                "click I do not accept the terms of the license agreement.", "state Next >>", "press Next >>",
                "screen License Agreement", "click Cancel", "dialog Quit Install", "click Yes");
        // Cancel followed by Yes in the Quit Install dialog ends the installer with status 255.
        assertEquals(run.out, 255, run.exit);
        // Next is disabled before acceptance, enabled after accepting, and disabled again after
        // declining. Pressing it while disabled leaves the wizard on the License Agreement screen.
        assertTrue(run.out, run.out.contains("dialog: PVMHOME Not Set\nscreen: Welcome\nscreen: License Agreement\n"
                + "Next >> enabled: false\nNext >> enabled: true\nNext >> enabled: false\n"
                + "screen: License Agreement\ndialog: Quit Install\n"));
    }

    /** java -jar ProvisoPackInstaller.jar in dir, with WizardDriver doing the steps. */
    private Java wizard(File dir, Map<String, String> env, String... steps) throws Exception {
        File script = tmp.newFile();
        // One step per line; the agent gets this file's path as its argument.
        Files.write(script.toPath(), String.join("\n", steps).getBytes(StandardCharsets.UTF_8));
        File agent = tmp.newFile("driver.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", WizardDriver.class.getName());
        // The resource name of a class is its binary name with dots replaced by slashes, plus
        // .class.
        String name = WizardDriver.class.getName().replace('.', '/') + ".class";
        // The agent jar holds only the WizardDriver class, so every other class it uses must come
        // from the platform or from the installer's own class path.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(agent), manifest);
             InputStream in = WizardDriver.class.getClassLoader().getResourceAsStream(name)) {
            out.putNextEntry(new JarEntry(name));
            out.write(read(in));
        }
        Map<String, String> all = new HashMap<>();
        if (env != null) {
            all.putAll(env);
        }
        // The java launcher reads JDK_JAVA_OPTIONS and adds its content to the command line. The
        // text after '=' in -javaagent reaches premain as its argument, here the script path.
        all.put("JDK_JAVA_OPTIONS", "-javaagent:" + agent + "=" + script);
        return Java.jar(Java.installer(dir), dir, all, null);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies one byte at a time until read returns -1 at end of stream.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
