/*
 * Finds application packs by scanning the jar files in a working directory and turning the .ap
 * entries under each jar's data/ folder into AppPackData objects, or into bare names when only a
 * listing is needed. getPackInfo sorts each jar by its install type and reads any supplemental
 * pack description into PackParameters. It then hands the jar, or each jar nested inside a wrapper
 * jar, to readPacksFromJar, which also drops duplicate packs. The full list is cached in a static
 * field until setWorkingDirectory is given a path that exists.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.application.PackParameters;
import com.elsadex.ap.util.filefilters.APFilter;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Provides method of finding pack file data.
 */
public class PackDataSource {

    // type extensions used for pack files
    public static final String PACK_FILE_TYPE = "ap";
    public static final String PACK_ORIG_FILE_TYPE = "xml";
    /**
     * Prefix of the entry names that hold pack files; readPacksFromJar skips any jar that lacks
     * this directory entry.
     */
    private static final String DATA_DIR = "data" + '/';
    // started with java -jar, the packs beside the jar; through a class path, the folder it is run in
    private static File workingDirectory = new File(System.getProperty("java.class.path")).isFile()
            ? new File(System.getProperty("java.class.path")).getAbsoluteFile().getParentFile()
            : new File(System.getProperty("user.dir"));
    /**
     * AppPackData cache filled on the first call to getAppPackDataList(); null means not loaded
     * yet, and setWorkingDirectory resets it to null.
     */
    private static ArrayList packDataList;
    private static LoadListener loadListener;
    public static final String STYLESHEET_DEF = "StylesheetDefinitions.xml";

    /**
     * Name of a system property; isJarSource only checks whether it is set, not what its value is.
     */
    public static final String JAR_DATA_SOURCE = "Jar Data Source";

    /**
     * Returns the first cached pack whose file name contains the given text anywhere, so the order
     * of the list decides between several matches; null when nothing matches.
     */
    public static AppPackData getAppPack(String aAppPackName) {
        List lcPacks = getAppPackDataList();

        for (Iterator lcrecord = lcPacks.iterator(); lcrecord.hasNext(); ) {
            AppPackData lcPackData = (AppPackData) lcrecord.next();
            if (lcPackData.getFileName().indexOf(aAppPackName) > -1) {
                Logging.info("Found pack:" + lcPackData.getFileName());
                return lcPackData;
            }
        }

        return null;
    }


    /**
     * Builds the list fresh, without loading pack data: bundle pack names come first, then entry
     * names with the data/ prefix cut off and every ".ap" removed, so "data/core.ap" becomes
     * "core".
     */
    public static String[] getApPackList() {
        String[] result = new String[0];
        ArrayList holdData = new ArrayList();

        getPackInfo(holdData, true);

        result = (String[]) holdData.toArray(result);

        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].replaceAll("\\." + PACK_FILE_TYPE, "");
        }

        return result;
    }


    /**
     * A path that does not exist leaves both the directory and the cache untouched, and a file
     * path selects its parent folder. The cache is cleared even when resolving the canonical file
     * fails and the directory stays as it was.
     */
    public static void setWorkingDirectory(String aDirectoryName) {
        File inputFile = new File(aDirectoryName);
        if (inputFile.exists()) {
            if (inputFile.isDirectory()) {
                workingDirectory = inputFile;
            } else {
                try {
                    workingDirectory = inputFile.getCanonicalFile().getParentFile();
                } catch (IOException ioex) {
                    Logging.error("Error setting working directory to:" + aDirectoryName, ioex);
                }
            }
            packDataList = null;
        }
        Logging.debug("Working Directory set to:" + workingDirectory);
    }


    public static ArrayList getAppPackDataList() {
        if (packDataList == null) {
            packDataList = loadPackDataList();
        }

        return packDataList;
    }

    /**
     * Reads packs from only this jar, with no PackParameters attached; the result is neither
     * cached nor checked against the cached list.
     */
    public static ArrayList getAppPackDataList(JarFile aJarFile) {
        ArrayList foundPacks = new ArrayList();

        readPacksFromJar(aJarFile, false, foundPacks, null);

        return foundPacks;
    }


    private static ArrayList loadPackDataList() {
        ArrayList results = new ArrayList();

        getPackInfo(results, false);

        return results;
    }

    public static boolean isJarSource() {
        return (System.getProperty(JAR_DATA_SOURCE) != null);
    }

    /**
     * Fills aFoundfiles with names or with AppPackData, depending on aNamesOnly. Bundle wrappers
     * are held back and then each is inserted at index 0, which reverses their order, so bundles
     * found as A then B end up as B, A at the front. An IOException from any jar stops the scan
     * but keeps what was already added.
     */
    private static void getPackInfo(ArrayList aFoundfiles, boolean aNamesOnly) {
        ArrayList bundles = new ArrayList();

        File jarPath = workingDirectory;

        try {
            jarPath = jarPath.getCanonicalFile();
            File[] files = jarPath.listFiles(new APFilter(".jar", false));

            for (int i = 0; i < files.length; i++) {
                JarFile tlJarFile = new JarFile(files[i]);
                PackParameters params = getjarParameters(tlJarFile);
                if (InstallType.isBundleWrapper(tlJarFile)) {
                    status("Reading Bundle Jar");
                    if (aNamesOnly) {
                        bundles.add(params.getPackName());
                    } else {
                        AppPackData data = new AppPackData(tlJarFile, params);
                        data.setSelected(true);
                        bundles.add(data);
                    }

                } else if (InstallType.isStandAloneWrapper(tlJarFile)) {
                    status("Loading packs from " + tlJarFile.getName());
                    Enumeration packJars = tlJarFile.entries();
                    while (packJars.hasMoreElements()) {
                        JarEntry jarEntry = (JarEntry) packJars.nextElement();
                        String packJarname = jarEntry.getName();
                        if (packJarname.endsWith(".jar")) {
                            // Each nested .jar entry is read through MemoryJarFile and scanned
                            // with the outer wrapper's parameters.
                            MemoryJarFile packJar = new MemoryJarFile(jarEntry, tlJarFile);
                            readPacksFromJar(packJar, aNamesOnly, aFoundfiles, params);
                        }
                    }

                } else if (InstallType.isStandAlone(tlJarFile)) {
                    status("Loading packs from " + tlJarFile.getName());
                    readPacksFromJar(tlJarFile, aNamesOnly, aFoundfiles, params);
                } else {
                    status("Loading packs from " + tlJarFile.getName());
                    // Jars of no known install type are still scanned, only without parameters.
                    readPacksFromJar(tlJarFile, aNamesOnly, aFoundfiles, null);
                }

            }
            for (Iterator bundleIterator = bundles.iterator(); bundleIterator.hasNext();) {
                Object packItem = bundleIterator.next();
                aFoundfiles.add(0, packItem);
            }

        } catch (IOException ioex) {
            Logging.error("Error Reading Technology Pack Jars.", ioex);
        }
    }

    private static void status(final String statusText) {
        if (loadListener != null) {
            loadListener.updateLoadStatus(statusText);
        }

    }

    /**
     * Tries two spellings of the description file name. Returns null when neither exists or when
     * reading it throws, so callers get null parameters instead of an exception.
     */
    private static PackParameters getjarParameters(JarFile tlJarFile) throws IOException {

        try {
            ZipEntry ze = tlJarFile.getEntry("supplemental/PackDescription.xml");
            if (ze == null) {
                ze = tlJarFile.getEntry("supplemental/packDescription.xml");
                if (ze == null) {
                    return null;
                }
            }

            InputStream inputStream = tlJarFile.getInputStream(ze);
            final PackParameters lcParams = new PackParameters(inputStream);
            return lcParams;

        } catch (Exception ex) {
            Logging.error("Could not load supplemental pack paramenters.", ex);
        }

        return null;

    }


    /**
     * In full mode a new pack that has the same title or the same content name as one already
     * found replaces it only when isNewerThan says so; otherwise the new one is discarded. Only
     * the first such match is compared.
     */
    private static void readPacksFromJar(JarFile tlJarFile, boolean aNamesOnly, ArrayList aFoundfiles, PackParameters aPackParameters) {
        AppPackData data;
        Logging.info("Gathering App Pack Information from: " + tlJarFile.getName());

        if (tlJarFile.getEntry(DATA_DIR) != null) {
            Enumeration entries = tlJarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry element = (JarEntry) entries.nextElement();
                String name = element.getName();
                // The suffix test is on "ap" without the dot.
                if (name.startsWith("data" + '/') && name.endsWith(PACK_FILE_TYPE)) {
                    if (aNamesOnly) {
                        name = name.substring((DATA_DIR).length(), name.length());
                        aFoundfiles.add(name);
                    } else {
                        try {
                            data = new AppPackData(tlJarFile, element);
                            for (Iterator packIterator = aFoundfiles.iterator(); packIterator.hasNext();) {
                                AppPackData foundPackData = (AppPackData) packIterator.next();
                                if (foundPackData.getTitle().equals(data.getTitle()) ||
                                        foundPackData.getPackContentName().equals(data.getPackContentName())) {
                                    if (data.isNewerThan(foundPackData)) {
                                        packIterator.remove();
                                    } else {
                                        data = null;
                                    }
                                    break;
                                }
                            }
                            if (data != null) {

                                // invisible packs go to the front of the list
                                if (data.isVisible()) {
                                    if (aPackParameters != null) {
                                        // Only visible packs get the parameters attached.
                                        data.setPackParameters(aPackParameters);
                                    }
                                    aFoundfiles.add(data);
                                } else {
                                    aFoundfiles.add(0, data);
                                }
                            }
                        } catch (IOException ioex) {
                            // The error-exit flag is off only for this log and is then set to
                            // true, and the loop goes on to the next entry.
                            Logging.setErrorExit(false);
                            Logging.error("Error loading Pack: " + name, ioex);
                            Logging.setErrorExit(true);
                        }
                    }
                }
            }
        }
    }

    public static void setLoadListener(final LoadListener loadListener) {
        PackDataSource.loadListener = loadListener;
    }
}
