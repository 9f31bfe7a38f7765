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

public class PackDataSource {

	/**
	 * A class path naming a single existing file (a launched jar) puts the working directory
	 * beside that jar. Otherwise, including a class path with several entries, it uses user.dir.
	 */
	private static File workingDirectory = new File(System.getProperty("java.class.path")).isFile()
			? new File(System.getProperty("java.class.path")).getAbsoluteFile().getParentFile()
			: new File(System.getProperty("user.dir"));

	public static final String PACK_FILE_TYPE = "ap";
	public static final String PACK_ORIG_FILE_TYPE = "xml";
	public static final String JAR_DATA_SOURCE = "Jar Data Source";
	public static final String STYLESHEET_DEF = "StylesheetDefinitions.xml";
	private static final String DATA_DIR = "data/";

	private static ArrayList packDataList;
	
	private static LoadListener loadListener;

	public static AppPackData getAppPack(String appPackName) {
		List dataList = getAppPackDataList();
		Iterator iterator = dataList.iterator();
		AppPackData pack;
		while (iterator.hasNext()) {
			pack = (AppPackData ) iterator.next();
			// This is a substring match and the first match in list order wins, so "sales" also
			// matches "presales.ap".
			if (pack.getFileName().indexOf(appPackName) > -1) {
				Logging.info("Found pack:" + pack.getFileName());
				return pack;
			}
		}
		return null;
	}

	public static String[] getApPackList() {
		String[] names = new String[0];
		ArrayList allFeatures = new ArrayList();

		getPackInfo(allFeatures, true);

		names = (String[]) (String[]) allFeatures.toArray(names);

		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].replaceAll("\\." + PACK_FILE_TYPE, "");
		}
		return names;
	} 

	public static void setWorkingDirectory(String dir) {
		File file = new File(dir);
		if (file.exists()) {
			//directory locator may send either a file or a directory.  for that reason, it needs to be handled.
			if (file.isDirectory()) {
				workingDirectory = file;
			} else {
				try {
					workingDirectory = file.getCanonicalFile().getParentFile();
				} catch (IOException e) {
					Logging.error("Error setting working directory to:" + dir, e);
				}
			}

			// Clearing the cache makes the next list request rescan the new directory. This only
			// happens when the path exists.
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
	 * This list is built fresh, is not cached and carries no pack parameters.
	 */
	public static ArrayList getAppPackDataList(JarFile jarFile) {
		ArrayList list = new ArrayList();
		readPacksFromJar(jarFile, false, list, null);
		return list;
	}

	private static ArrayList loadPackDataList() {
		ArrayList allFeatures = new ArrayList();
		getPackInfo(allFeatures, false);
		return allFeatures;
	}
	public static boolean isJarSource() {
		// This is true when the property is set to any value.
		return (System.getProperty(JAR_DATA_SOURCE) != null);
	}
	/**
	 * Scans the jars in the working directory and collects the
	 * packs they contain into allFeatures, either as names or as pack data.
	 * @param allFeatures
	 * @param namesonly
	 */
	private static void getPackInfo(ArrayList allFeatures, boolean namesonly) {
    //bundle packs are collected separately and placed first
    ArrayList bundles = new ArrayList();
    File mainJar = workingDirectory;
    try {
      mainJar = mainJar.getCanonicalFile();
      File[] installJars = mainJar.listFiles(new APFilter(".jar", false));
      for (int i = 0; i < installJars.length; i++) {
        JarFile jar = new JarFile(installJars[i]);
        PackParameters packParameters = getjarParameters(jar);
        // The order of checks matters here. Bundle wrappers are tested first, and jars matching no
        // type are read without pack parameters.
        if (InstallType.isBundleWrapper(jar)) {
          status("Reading Bundle Jar");

          if (namesonly) {
            bundles.add(packParameters.getPackName());
          } else {
            AppPackData packData = new AppPackData(jar, packParameters);
            packData.setSelected(true);
            bundles.add(packData);
          }
        } else if (InstallType.isStandAloneWrapper(jar)) {
          status("Loading packs from " + jar.getName());
          Enumeration enumeration = jar.entries();
          while (enumeration.hasMoreElements()) {
            JarEntry entry = (JarEntry) enumeration.nextElement();
            String entryName = entry.getName();
            if (entryName.endsWith(".jar")) {
              MemoryJarFile jarFile = new MemoryJarFile(entry, jar);
              readPacksFromJar(jarFile, namesonly, allFeatures, packParameters);
            }
          }
        } else if (InstallType.isStandAlone(jar)) {
          status("Loading packs from " + jar.getName());
          readPacksFromJar(jar, namesonly, allFeatures, packParameters);
        } else {
          status("Loading packs from " + jar.getName());
          readPacksFromJar(jar, namesonly, allFeatures, null);
        }
      }
      //place the deployable bundles at the beginning of the list
      Iterator iterator = bundles.iterator();
      while (iterator.hasNext()) {
        // Each bundle is inserted at index 0, so bundles end up ahead of every pack in reverse of
        // their scan order. Bundles B1, B2 become [B2, B1, ...].
        allFeatures.add(0, iterator.next());
      }
    } catch (IOException e) {
      Logging.error("Error Reading Technology Pack Jars.", e);
    }
	}
	private static void status(String text) {
		if (loadListener != null) {
			loadListener.updateLoadStatus(text);
		}
	}
  private static PackParameters getjarParameters(JarFile jar) throws IOException {
    try {
      // The capitalised name is tried before the lower-case one. The method gives null when
      // neither exists or parsing fails.
      ZipEntry zipEntry = jar.getEntry("supplemental/PackDescription.xml");
      if (zipEntry == null) {
        zipEntry = jar.getEntry("supplemental/packDescription.xml");
        if (zipEntry == null)
          return null;
      }
      InputStream inputStream = jar.getInputStream(zipEntry);
      PackParameters packParameters = new PackParameters(inputStream);
      return packParameters;
    } catch (Exception e) {
      Logging.error("Could not load supplemental pack paramenters.", e);
    }
    return null;
  }
	

	private static void readPacksFromJar(JarFile jar, boolean namesonly, ArrayList jarFeatures, PackParameters packParameters) {

		Logging.info("Gathering App Pack Information from: " + jar.getName());
		// Only jars holding an explicit "data/" directory entry are scanned.
		if (jar.getEntry(DATA_DIR) != null) {
			Enumeration enumeration = jar.entries();
			while (enumeration.hasMoreElements()) {
				JarEntry entry = (JarEntry) enumeration.nextElement();
				String entryName = entry.getName();
				if (entryName.startsWith(DATA_DIR) && entryName.endsWith(PACK_FILE_TYPE)) {
					if (namesonly) {
						// Names-only mode keeps only the file name, so "data/sales.ap" becomes
						// "sales.ap".
						entryName = entryName.substring(DATA_DIR.length(), entryName.length());
						jarFeatures.add(entryName);
					} else {
						AppPackData packData;
						try {
							packData = new AppPackData(jar, entry);
							// A pack with the same title or the same content name as any pack
							// collected so far, from this or an earlier jar, is a duplicate. It
							// replaces the older entry only if it is newer; otherwise the existing
							// entry wins.
							Iterator iter = jarFeatures.iterator();
							while (iter.hasNext()) {
								AppPackData d2 = (AppPackData) iter.next();

								if (d2.getTitle().equals(packData.getTitle())
									 || d2.getPackContentName().equals(packData.getPackContentName())) {
									if (packData.isNewerThan(d2)) {
										//Instead of removing them should we just maintain a list and display
										//them in some colored manner with versions?
										iter.remove();
									} else {
										packData = null;
									}
									break;
								}
							}
							
							if(packData!=null){
							    // Invisible packs go to the front of the list and never receive
							    // the jar's pack parameters.
							    if(packData.isVisible()){
								//if packParameters are null, Then there is no xml that would place
								//the pack into a particular group.  We need to know this later on so we set
								//a reference back to the parameters here.  These will be set even in the
								//case of a non-bundle pack.
								if (packParameters != null) {
									packData.setPackParameters(packParameters);
								}
								jarFeatures.add(packData);
							    }else{
								//Since this might be a required pack, place 
								//these at the beginning of the list
								jarFeatures.add(0, packData);
							    }
							}
						} catch (IOException e) {
							//don't allow non-compiled or non-encrypted files in 
						    //a distributed Bundle to halt the process.
						    Logging.setErrorExit(false);
							Logging.error("Error loading Pack: " + entryName, e);
							Logging.setErrorExit(true);
						}
					}
				}
			}
		}
	}
	public static void setLoadListener(LoadListener loadListener) {
		PackDataSource.loadListener = loadListener;
	}
}
