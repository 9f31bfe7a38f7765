package com.elsadex.ap.install;

import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class takes Unified Bundle Jars and extracts their content to a specified location.
 * It deals with both newer style UBAs that contain a supplemental directory and older style
 * UBAs that contain a support.zip file.
 */
public class ExtractUBA{
	private static final String SUPPLEMENTAL = "supplemental";
	private static final String TOPOLOGYEDITOR = "topologyeditor";

	private static String jarName;
	private static String extractLocation;
	private File fileRoot;

	/**
	 * Extracts all UBAs in the current directory and extracts the
	 * XSD files being provided in all of them.
	 *
	 * @param location - The location to extract the xsd files to.
	 */
	public ExtractUBA(String location){
		this(location, null);
	}

	/**
	 * Extracts the specified archive.  If the archive file is not a valid Jar,
	 * an error will be reported.
	 *
	 * If the archive is null all files in the current dir will be searched.
	 *
	 * @param location - The location to extract the files to.
	 * @param archive
	 */
	public ExtractUBA(String location, String archive){
		try{
			if(location==null)
				location = new File(System.getProperty("user.dir")).getCanonicalPath();
			fileRoot = new File(location);

			JarFile[] jarFiles = getFiles(archive);
			for (int i = 0; i < jarFiles.length; i++) {
				extractUBAContent(jarFiles[i]);
			}
		}catch(Exception e) {
			e.printStackTrace();
			Logging.error(new StringBuffer().append("Error extracting uba content:").append(e.getLocalizedMessage()).toString());
		}
	}

	/**
	 * Extracts the UBA content from the passed in jar file.  This method takes the
	 * passed in UBA and extracts the various files from the proper locations.
	 *
	 * @param jarFile - The UBA file to extract content from.
	 * @throws IOException If any errors occur pulling data from the UBA.
	 */
	private void extractUBAContent(JarFile jarFile) throws IOException {

		if(InstallType.isBundleWrapper(jarFile) || InstallType.isStandAloneWrapper(jarFile)){
			Enumeration enumeration = jarFile.entries();
			while (enumeration.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) enumeration.nextElement();
				String entryName = entry.getName();
				if(entryName.startsWith(SUPPLEMENTAL) &&
						(entryName.toLowerCase().endsWith(".xsd") || entryName.toLowerCase().endsWith(".class")))
					writeFilesToSystem(entryName, jarFile, entry);
			}
		}else if(InstallType.isStandAlone(jarFile)){
			ArrayList appPackDataList = PackDataSource.getAppPackDataList(jarFile);
			for (Iterator iterator = appPackDataList.iterator(); iterator.hasNext();) {
				AppPackData appPackData = (AppPackData) iterator.next();
				ZipFile supportZip = appPackData.getSupportZip();
				for (Enumeration enumeration = supportZip.entries(); enumeration.hasMoreElements(); ) {
					ZipEntry entry = (ZipEntry) enumeration.nextElement();
					String entryName = entry.getName();
					if(entryName.indexOf(TOPOLOGYEDITOR)!=-1 &&
							(entryName.toLowerCase().endsWith(".xsd") || entryName.toLowerCase().endsWith(".class")))
					writeFilesToSystem(entryName, supportZip, entry);
				}
			}
		}
	}

	/**
	 * Writes the file described by entryName to the file system at the extract root.
	 *
	 * @param entryName The name of the file being written.
	 * @param jarFile The jar file that the files are being pulled from.
	 * @param entry The entry being written to the File system.
	 * @throws IOException
	 */
	public void writeFilesToSystem(String entryName, ZipFile jarFile, ZipEntry entry) throws IOException{
		entryName = entryName.substring(entryName.lastIndexOf("/"));

		InputStream inputStream = jarFile.getInputStream(entry);
		File file = new File(fileRoot, entryName);
		file.createNewFile();
		FileOutputStream out = new FileOutputStream(file);
		byte[] bytes = new byte[2040];
		for (int read = 0; (read = inputStream.read(bytes)) > -1; ) {
			out.write(bytes, 0, read);
		}
		out.close();
		inputStream.close();
	}

	/**
	 * Returns an Array of JarFiles based on the archive passed in to the class. If the
	 * archive is a null find all files in the current user directory that end in .jar
	 * and return them.
	 *
	 * @param archive The file archive to extract.  If null find all archives in the current user dir.
	 * @return JarFile[]  An array of JarFiles that will be extracted.
	 * @throws IOException Indicates that the archive could not be read.
	 */
	private JarFile[] getFiles(String archive) throws IOException{
		JarFile[] returnArr = null;
		if(archive!=null){
			File file = new File(archive);
			if(file.exists()){
				JarFile jarFile = new JarFile(file);
				returnArr = new JarFile[1];
				returnArr[0] = jarFile;
			}else{
				System.out.println(new StringBuffer().append("Archive not Found:").append(archive).toString());
				returnArr = new JarFile[0];
			}
		}else{
			File local = new File(System.getProperty("user.dir"));
			File[] localDirList =  local.listFiles();
			ArrayList list = new ArrayList();
			for (int i = 0; i < localDirList.length; i++) {
				String fileName = localDirList[i].getCanonicalPath();
				if(fileName.endsWith(".jar") && !localDirList[i].getName().equals("ProvisoPackInstaller.jar"))
					list.add(localDirList[i]);
			}

			returnArr = new JarFile[list.size()];
			for (int i = 0; i < returnArr.length; i++) {
				returnArr[i] = new JarFile((File)list.get(i));
			}
		}
		return returnArr;
	}

	public static void main(String[] args){
		if(parseArgs(args))
			new ExtractUBA(extractLocation, jarName);

		System.out.println("Done");
	}

	/**
	 * Parses the command line arguments for the installer.
	 *
	 * @param args
	 * @return Boolean true if the command line parsing was successful and false otherwise.
	 */
	private static boolean parseArgs(String args[]){
		String arg = null;
		for (int i=0; i<args.length; i++) {
			arg = args[i];
			if (arg.equals("-extractXSD")){
				// accepted without a value
			}else if (arg.equals("-archive") || arg.equals("-a") ) {
				jarName = args[++i];
			}else if(arg.equals("-extractTo") || arg.equals("-e")){
				extractLocation = args[++i];
			}else {
				System.out.println(new StringBuffer().append("Unknown Argument:").append(arg).toString());
				printUsage();
				return false;
			}
		}
		return true;
	}

	/**
	 * Prints a standard usage for the class.
	 */
	private static void printUsage(){
		System.out.println("Usage: java [<java options>] -jar ProvisoPackInstaller.jar -extractXSD [-archive <jarName>]");
		System.out.println("\t    -extractTo <fileLocation>");
		System.out.println("");
		System.out.println("-extractXSD              :Directs the installer to run the extract.");
		System.out.println("-archive   <jarName>     :The jar to extract the UBA files from. If this option");
		System.out.println("                          is not set extract will extract UBA content from all jars ");
		System.out.println("                          located in the directory the ProvisoPackInstaller is run");
		System.out.println("-extractTo <fileLocation>:The location to extract the file to.");
	}
}
