package com.elsadex.ap.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the test pack jars from src/test/resources/packs, the way a pack build lays them out:
 * <ul>
 * <li>{@value #SAMPLE_JAR}: plain pack jar with data/Sample.ap, data/SampleMibs.zip (MIB repository),
 * data/Sample.zip (support zip, unzipped into $PVMHOME: the localisation bundle) and
 * data/APSyleSheets.zip (style sheets, unzipped into $PVMHOME/APStyleSheets and uploaded).</li>
 * <li>{@value #WRAPPED_JAR}: "Stand Alone Wrap" jar holding the pack jar wrapped.jar, whose own manifest
 * repeats the install type and which holds data/Wrapped.ap and its mini pack
 * supplemental/Wrapped_mini.xml.</li>
 * <li>{@value #DEPENDENT_JAR}: plain pack jar with data/Dependent.ap, which needs a pack that is not
 * installed and so fails the dependency check.</li>
 * </ul>
 * The zips have file entries only: the installer cannot unzip directory entries into $PVMHOME.
 */
public final class SamplePacks {
    public static final String SAMPLE_JAR = "sample.jar";
    public static final String WRAPPED_JAR = "wrapped.jar";
    public static final String DEPENDENT_JAR = "dependent.jar";
    public static final String STAND_ALONE_WRAP = "Stand Alone Wrap";

    private SamplePacks() {
    }

    /** Writes the three pack jars into dir. */
    public static void write(File dir) throws Exception {
        sample(dir);
        wrapped(dir);
        dependent(dir);
    }

    public static File sample(File dir) throws Exception {
        return new PackJar(null)
                .add("data/Sample.ap", read("Sample.ap"))
                .add("data/SampleMibs.zip", zip(folder("SampleMibs")))
                .add("data/Sample.zip", zip(folder("Sample")))
                .add("data/APSyleSheets.zip", zip(folder("APSyleSheets")))
                .write(new File(dir, SAMPLE_JAR));
    }

    public static File wrapped(File dir) throws Exception {
        // The inner jar goes through a temp file only to get its bytes; it is deleted whether or
        // not writing succeeds.
        File scratch = File.createTempFile("wrapped", ".tmp");
        try {
            byte[] inner = new PackJar(STAND_ALONE_WRAP)
                    .add("data/Wrapped.ap", read("Wrapped/Wrapped.ap"))
                    .add("supplemental/Wrapped_mini.xml", read("Wrapped/Wrapped_mini.xml"))
                    .bytes(scratch);
            // The outer jar repeats the inner's install type and carries the inner jar as the
            // entry wrapped.jar, the same name as the outer file.
            return new PackJar(STAND_ALONE_WRAP).add("wrapped.jar", inner).write(new File(dir, WRAPPED_JAR));
        } finally {
            scratch.delete();
        }
    }

    public static File dependent(File dir) throws Exception {
        return new PackJar(null).add("data/Dependent.ap", read("Dependent.ap")).write(new File(dir, DEPENDENT_JAR));
    }

    /** The folder (or file) packs/name of the test resources. */
    public static File folder(String name) throws Exception {
        // Resolved on the test class path; new File accepts only a file: URI, so the resources
        // must be plain files on disk, not inside a jar.
        URL url = SamplePacks.class.getResource("/packs/" + name);
        if (url == null) {
            throw new IllegalStateException("No test resource packs/" + name);
        }
        return new File(url.toURI());
    }

    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(folder(name).toPath());
    }

    /** A zip of the files under folder, named by their path below it; no directory entries. */
    public static byte[] zip(File folder) throws Exception {
        Path root = folder.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorted so the entries come in the same order on every file system.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                // Names are relative to folder, which gives no prefix (folder/a/b.txt becomes
                // a/b.txt), and use / on every platform, as zip names require.
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
