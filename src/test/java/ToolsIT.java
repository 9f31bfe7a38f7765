/*
 * Starts each tool's main class in a child JVM with the temporary root as working folder. Each
 * test prepares input jars, zips or folders there first, then checks the printed text, the exit
 * status and the files written. PackJar builds pack jars of a given kind. zip builds an archive in
 * memory whose entries hold their own names as content.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elsadex.ap.testutil.Java;
import com.elsadex.ap.testutil.PackJar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ExtractUBA, Unpack, CopyrightBuilder and LAPLauncher, each started from its main as a user does. */
public class ToolsIT {
    private static final String EXTRACT = "com.elsadex.ap.install.ExtractUBA";
    private static final String LAP = "com.elsadex.ap.install.LAPLauncher";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(String path) throws Exception {
        // Reads a file below the temporary root as UTF-8, so tests can compare what a tool wrote.
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), "UTF-8");
    }

    /**
     * Each entry holds its own name as UTF-8 bytes; for example, the entry other/Other.xsd holds
     * those 15 bytes.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void extractUBACopiesTheXsdAndClassFilesOfWrapAndStandAloneJars() throws Exception {
        // From a "Bundle Wrap" jar, the .xsd and .class files under supplemental/ are copied flat
        // into the output folder, and readme.txt is skipped.
        new PackJar("Bundle Wrap").add("supplemental/te/Topo.xsd", "<xs/>").add("supplemental/Topo.class", "c")
                .add("supplemental/readme.txt", "r").write(tmp.newFile("uba.jar"));
        // The "Stand Alone" pack carries X.zip under data/. Only the topologyeditor/ schema,
        // Dev.xsd, is expected among the copied files; other/Other.xsd is not.
        new PackJar("Stand Alone").add("data/X.ap", "<APContent><PACK_PARAMETERS><REVISION_INFO><NAME>X</NAME>"
                + "<DISPLAY_NAME>X</DISPLAY_NAME><VERSION>1.0</VERSION><BUILD>1</BUILD></REVISION_INFO><PACK_INFO>"
                + "<DESCRIPTION>X</DESCRIPTION><VISIBLE>true</VISIBLE></PACK_INFO></PACK_PARAMETERS></APContent>")
                .add("data/X.zip", zip("topologyeditor/Dev.xsd", "other/Other.xsd")).write(tmp.newFile("x.jar"));
        File out = tmp.newFolder("out");
        // -e names the output folder relative to the working folder. The tool's whole output must
        // be the single line Done.
        Java run = Java.main(EXTRACT, tmp.getRoot(), null, null, "-extractXSD", "-e", "out");
        assertEquals(run.out, "Done\n", run.out);
        String[] files = out.list();
        Arrays.sort(files);
        assertEquals("[Dev.xsd, Topo.class, Topo.xsd]", Arrays.toString(files));
        assertEquals("<xs/>", read("out/Topo.xsd"));
    }

    @Test
    public void extractUBARefusesAnUnknownOptionAndNamesAMissingArchive() throws Exception {
        Java run = Java.main(EXTRACT, tmp.getRoot(), null, null, "-x");
        // An unknown option prints a message and the usage, and the run still ends with Done. A
        // missing archive is reported by the name given.
        assertTrue(run.out, run.out.startsWith("Unknown Argument:-x\nUsage: java"));
        assertTrue(run.out, run.out.endsWith("Done\n"));
        run = Java.main(EXTRACT, tmp.getRoot(), null, null, "-archive", "none.jar");
        assertEquals("Archive not Found:none.jar\nDone\n", run.out);
    }

    @Test
    public void unpackCopiesItsJarAndWritesTheClassPathScripts() throws Exception {
        // The jar holds only Unpack.class, taken from target/classes, so the classes must be
        // compiled before this test runs. It also holds a lib/ folder entry and a one-byte
        // lib/jdom.jar.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.elsadex.ap.util.Unpack");
        File jar = tmp.newFile("APToolKit.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("com/elsadex/ap/util/Unpack.class"));
            out.write(Files.readAllBytes(new File("target/classes/com/elsadex/ap/util/Unpack.class").toPath()));
            out.putNextEntry(new JarEntry("lib/"));
            out.putNextEntry(new JarEntry("lib/jdom.jar"));
            out.write(1);
        }
        File dir = tmp.newFolder("toolkit");
        assertEquals(0, Java.jar(jar, dir, null, null).exit);
        assertTrue(new File(dir, "lib/jdom.jar").isFile());
        // Unpack extracts the lib entries but not its own class files.
        assertFalse(new File(dir, "com").exists());
        String lib = new File(dir, "lib").getPath();
        // The script lists jgraph.jar as well, though the jar holds only jdom.jar, so the class
        // path is not built from the lib entries alone. The script ends with no newline.
        assertEquals("#!/bin/sh\nCLASSPATH=" + lib + "/jdom.jar:" + lib + "/jgraph.jar:\nexport CLASSPATH\n\njava APInstall",
                read("toolkit/scripts/APInstall.sh"));
        assertTrue(read("toolkit/scripts/SetClassPath.sh").contains("CLASSPATH=" + lib + "/jdom.jar:"));
        assertTrue(new File(dir, "scripts/SetClassPath.sh").canExecute());
    }

    @Test
    public void copyrightBuilderListsTheClassesOfTheInstallBin() throws Exception {
        new File(tmp.newFolder("build", "installbin", "com", "acme"), "A.class").createNewFile();
        tmp.newFolder("build", "packinstdist");
        Java.main("com.elsadex.ap.util.CopyrightBuilder", tmp.getRoot(), null, null, tmp.getRoot().getPath());
        String text = read("build/packinstdist/Copyright.txt");
        assertTrue(text, text.startsWith("Licensed Materials - Property of Acme Widgets\n"));
        // Classes are listed by their path relative to installbin, each indented by two spaces.
        assertTrue(text, text.endsWith("This JAR file contains the following classes:\n  com/acme/A.class\n"));
    }

    @Test
    public void lapLauncherShowsTheLicenceOfItsJarAndExitsWhenItIsDeclined() throws Exception {
        // The fourth argument is standard input. Answering no declines the licence and ends with
        // status 255, while answering accept ends with 0.
        Java run = Java.main(LAP, tmp.getRoot(), null, "no\n");
        assertEquals(255, run.exit);
        assertTrue(run.out, run.out.contains("==== LA_en ====\nLicensed Materials - Property of Acme Widgets"));
        assertTrue(run.out, run.out.contains("License Agreement declined:  Exiting Installation"));
        assertEquals(0, Java.main(LAP, tmp.getRoot(), null, "accept\n").exit);
    }
}
