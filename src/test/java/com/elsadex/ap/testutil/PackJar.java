/*
 * Collects named entries and writes them to a jar whose manifest carries an AP section with
 * Install_Type when one is given. The data/ directory entry always comes first. bytes writes to a
 * scratch file and returns its contents, so one pack jar can be nested inside another.
 */
package com.elsadex.ap.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Builds pack jars the way the installer reads them: manifest section AP, data/ entry, data/X.ap. */
public class PackJar {
    /**
     * Keeps entries in the order they were added; adding a name again replaces its bytes but keeps
     * its first position.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();
    private final String installType;

    public PackJar(String installType) {
        this.installType = installType;
    }

    public PackJar add(String name, String text) {
        return add(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public PackJar add(String name, byte[] bytes) {
        entries.put(name, bytes);
        return this;
    }

    public File write(File jar) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // With a null install type the manifest has no AP section at all.
        if (installType != null) {
            Attributes ap = new Attributes();
            ap.putValue("Install_Type", installType);
            manifest.getEntries().put("AP", ap);
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // Because data/ is always written here, adding "data/" through add would make a
            // duplicate entry, and JarOutputStream rejects that with a ZipException.
            out.putNextEntry(new JarEntry("data/"));
            out.closeEntry();
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return jar;
    }

    /**
     * scratch is overwritten, and its contents are returned as the jar bytes.
     */
    public byte[] bytes(File scratch) throws Exception {
        return java.nio.file.Files.readAllBytes(write(scratch).toPath());
    }
}
