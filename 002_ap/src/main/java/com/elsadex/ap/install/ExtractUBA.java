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
 * ExtractUBA  This code extracts content from a jar file to the user defined location
 * 
 */
public class ExtractUBA {
	
	private static final String SUPPLEMENTAL = "supplemental";
	private static final String TOPOLOGYEDITOR = "topologyeditor";
	private static String jarName;
	private static String extractLocation;
	private File fileRoot;
	
	public ExtractUBA(String location){
		this(location,null);
	}
	
	/*
	 * @params location the folder to extract UBA content into (the current directory if null),
	 * 				archive the jar to extract from (all jars in the current directory if null)
	 * 
	 */
	
	public ExtractUBA(String location, String archive){
		try{
			if (location == null){
				location = new File(System.getProperty("user.dir")).getCanonicalPath();
			}
			
			fileRoot = new File(location);
			
			JarFile[] jarFiles = getFiles(archive);
			for(int i = 0; i < jarFiles.length; i ++){
				extractUBAContent(jarFiles[i]);
			}
		} catch(Exception e){
			e.printStackTrace();
			Logging.error("Error extracting uba content:" + e.getLocalizedMessage());
		}
	}
	
	
	/*
	 * extractContent
	 * 
	 * Writes the .xsd and .class entries of the jar to the file root. For wrappers these are
	 * the entries starting with supplemental, for stand alone packs the topologyeditor
	 * entries of each pack's support zip.
	 */
	private void extractUBAContent(JarFile jarFile) 
			throws IOException {
		
		if (InstallType.isBundleWrapper(jarFile) ||
			InstallType.isStandAloneWrapper(jarFile)) {
			
			Enumeration e = jarFile.entries();
			while(e.hasMoreElements()){
				ZipEntry zentry = (ZipEntry)e.nextElement();
				String entryName = zentry.getName();
				if(entryName.startsWith(SUPPLEMENTAL)){
					if((entryName.toLowerCase().endsWith(".xsd")) ||
						(entryName.toLowerCase().endsWith(".class"))){
						//Take the XSD file and send it out to extract 
						writeFilesToSystem(entryName, jarFile, zentry);
					}
				}
			}
		} else if (InstallType.isStandAlone(jarFile)) {
			ArrayList appPackDataList = PackDataSource.getAppPackDataList(jarFile);
			for (Iterator iterator = appPackDataList.iterator(); iterator.hasNext();) {
				AppPackData appPackData = (AppPackData) iterator.next();
				ZipFile supportZip = appPackData.getSupportZip();
				Enumeration e = supportZip.entries();
				while(e.hasMoreElements()){
					ZipEntry zentry = (ZipEntry)e.nextElement();
					String entryName = zentry.getName();
					if(entryName.indexOf(TOPOLOGYEDITOR) != -1){
						if((entryName.toLowerCase().endsWith(".xsd")) ||
							(entryName.toLowerCase().endsWith(".class"))){
							//Take the XSD file and send it out to extract 
							writeFilesToSystem(entryName, supportZip, zentry);
						}
					}
				}
			}
		}
	}
	
	/*
	 * Function writeFilesToSystem
	 * 
	 * Writes the content of the zip entry to a file of the same base name in the file root.
	 */
	public void writeFilesToSystem(String entryName, ZipFile jarFile, ZipEntry zentry)
			throws IOException{
			int fileLocation = entryName.lastIndexOf("/");
			entryName = entryName.substring(fileLocation);
			InputStream inputStream = jarFile.getInputStream(zentry);
			File file = new File(fileRoot, entryName);
			file.createNewFile();

			FileOutputStream out = new FileOutputStream(file);

			int read = 0;
			byte[] bytes = new byte[2040];

			while((read = inputStream.read(bytes)) > -1){
				out.write(bytes, 0, read);
			}
			out.close();

			inputStream.close();
	}
	
	/**
	 * @param archive - null for all jars in the current dir.  Otherwise the dir such as /tmp/xx.jar  
	 * @return
	 * @throws IOException
	 */
	private JarFile[] getFiles(String archive) throws IOException
	{
		JarFile[] returnArr = null;

		if (archive != null){
			File file = new File (archive);
			if (file.exists()){
				JarFile jarFile = new JarFile(file);
				returnArr = new JarFile[1];
				returnArr[0] = jarFile;
			} else {
				System.out.println("Archive not Found:" + archive);
			}
		} else {
			File local = new File(System.getProperty("user.dir"));
			File [] localDirList = local.listFiles();
			ArrayList list = new ArrayList();
			for (int i = 0; i < localDirList.length; i++) {
				String fileName = localDirList[i].getCanonicalPath();
				if (fileName.endsWith(".jar") && ! localDirList[i].getName().equals("ProvisoPackInstaller.jar")){
					list.add(localDirList[i]);
				}
			}
		
			returnArr = new JarFile[list.size()];
			for(int i = 0; i < returnArr.length; i ++){
				returnArr[i] = new JarFile((File)list.get(i));
			}
		}
		
		return returnArr;
	}
	
	public static void main(String[] args) {
		
		if (parseArgs(args)) {
			new ExtractUBA(extractLocation, jarName);
		}
		System.out.println("Done");
	}

	private static boolean parseArgs(String[] args) {
		for(int i = 0; i < args.length; i ++) {
			String arg = args[i];
			if(arg.equals("-extractXSD")) {
				
			} else if(arg.equals("-archive") || arg.equals("-a")) {
				i++;
				jarName = args[i];
			} else if(arg.equals("-extractTo") || arg.equals("-e")) {
				i++;
				extractLocation = args[i];
			}  else {
				System.out.println("Unknown Argument:" + arg);
				printUsage();
				return false;
			}
		}
		return true;
	}

	private static void printUsage() 
	{
		System.out.println("Usage: java [<java options>] -jar ProvisoPackInstaller.jar -extractXDS [-archive <jarName>]");
		System.out.println("\t    -extractTo <fileLocation>");
		System.out.println("");
		System.out.println("-extractXDS              :Directs the installer to run the extract.");
		System.out.println("-archive   <jarName>     :The jar to extract the UBA files from. If this option");
		System.out.println("                          is not set extract will extract UBA content from all jars ");
		System.out.println("                          located in the directory the ProvisoPackInstaller is run");
		System.out.println("-extractTo <fileLocation>:The location to extract the file to.");
	}
}
