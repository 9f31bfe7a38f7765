/*
 * Tests merging a local properties file into the General/DVAppPacksBundle.properties entry of a
 * jar. Each test builds the jar and the local file, runs AppPackBundle.merge, then reads the entry
 * back and checks which keys remain. The pack's Version key decides whether its local keys replace
 * the ones in the jar.
 */
package com.elsadex.ap.localize.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Merging a pack's bundle into the server's DVAppPackBundles.jar: the newer version of each pack's keys wins. */
public class AppPackBundleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the merged entry's text; both files have fixed names, so each test can call this
     * only once, since TemporaryFolder.newFile throws when the file already exists.
     */
    private String merge(String onServer, String local) throws Exception {
        File jar = tmp.newFile("DVAppPackBundles.jar");
        // The stream is closed before merging so the jar is complete on disk; ISO-8859-1 is the
        // encoding of properties files.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("General/DVAppPacksBundle.properties"));
            out.write(onServer.getBytes(StandardCharsets.ISO_8859_1));
        }
        File properties = tmp.newFile("DVAppPacksBundle.properties");
        Files.write(properties.toPath(), local.getBytes(StandardCharsets.ISO_8859_1));
        new AppPackBundle(jar).merge(new File[] {properties});
        try (JarFile merged = new JarFile(jar)) {
            // length is the byte count from a single read of the entry; these texts are far below
            // 4096 bytes.
            byte[] text = new byte[4096];
            int length = merged.getInputStream(merged.getEntry("General/DVAppPacksBundle.properties")).read(text);
            return new String(text, 0, length, StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void newerPackKeysReplaceOlderOnesAndTheRestIsKept() throws Exception {
        // The jar has cisco at 1.0 and the local file has cisco at 1.1, so the local cisco keys
        // win; global exists only in the jar and is kept; juniper is new and is added.
        String merged = merge("AP.global.Title=Proviso\nAP.cisco.Version=1.0\nAP.cisco.Title=Old\n",
                "AP.cisco.Version=1.1\nAP.cisco.Title=New\nAP.juniper.Title=Juniper\n");
        assertTrue(merged, merged.contains("AP.cisco.Title=New"));
        assertTrue(merged, merged.contains("AP.global.Title=Proviso"));
        assertTrue(merged, merged.contains("AP.juniper.Title=Juniper"));
        // stored sorted, each pack's keys apart
        assertTrue(merged, merged.indexOf("AP.cisco.Title") < merged.indexOf("AP.global.Title"));
        // After sorting, the last cisco key is Version because Title sorts before it; a blank line
        // then separates it from the global keys.
        assertTrue(merged, merged.contains("AP.cisco.Version=1.1\n\nAP.global"));
    }

    @Test
    public void olderPackKeysDoNotReplaceNewerOnes() throws Exception {
        // 1.9 is older than 2.0, so the test expects the text "Stale" to appear nowhere in the
        // result.
        String merged = merge("AP.cisco.Version=2.0\nAP.cisco.Title=Current\n", "AP.cisco.Version=1.9\nAP.cisco.Title=Stale\n");
        assertTrue(merged, merged.contains("AP.cisco.Title=Current"));
        assertEquals(merged, -1, merged.indexOf("Stale"));
    }

    @Test
    public void versionPartsCompareAsNumbers() throws Exception {
        // As numbers, 10 is greater than 9, so 1.10 is the newer version; compared as text, "1.10"
        // would sort before "1.9".
        String merged = merge("AP.cisco.Version=1.9\nAP.cisco.Title=Old\n", "AP.cisco.Version=1.10\nAP.cisco.Title=New\n");
        assertTrue(merged, merged.contains("AP.cisco.Title=New"));
    }
}
