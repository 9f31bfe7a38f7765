/*
 * Copies the license files out of the running jar, then runs LAP on them. Every file entry whose
 * name starts with "licenses" is written under the default log location. LAP then gets that
 * location as "-s" and the fresh licenses folder as "-l". The constructor extracts before it runs
 * LAP, so LAP reads the new files, and a LAP status of 1 ends the JVM with exit code -1.
 */
package com.elsadex.ap.install;

import com.ibm.lex.lapapp.LAP;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 
 * 
 *	This class is used to extract files from the jar and launches LAP.
*/
public class LAPLauncher{
	/** the status returned by LAP; 1 means the license agreement was declined */
	private int status;

	/**
	 * 
	 * Constructs and runs the application
	 */
	public LAPLauncher(){
		extractFiles();
		runLAP();
	}
	
	/**
	 * 
	 * this method runs the LAP program
	 */
	private void runLAP(){
		
		String[] lapArgs = new String[]{
				"-s",
				ToolKitData.getDefaultLogLocation(),
				"-l",
				ToolKitData.getDefaultLogLocation()+"licenses"	
		};
		LAP lap = new LAP(lapArgs);
		status = lap.getStatus();
		if(status == 1){
			Logging.error("License Agreement declined:  Exiting Installation");
			System.exit(-1);
		}
	}
	/**
	 * Extracts the license files used by LAP
	 */
	private void extractFiles(){
		try{
			// The class path is opened as one jar file, so this only works when it names exactly
			// one jar.
			String jarFileName = System.getProperty("java.class.path");
			JarFile jar = new JarFile(jarFileName);
			
			File licDir = new File(ToolKitData.getDefaultLogLocation()+"licenses");
			delDirectory(licDir);
			
			licDir = new File(ToolKitData.getDefaultLogLocation()+"license");
			delDirectory(licDir);
			
		
			licDir = new File(ToolKitData.getDefaultLogLocation()+"licenses");
			licDir.mkdir();
			
			// Entry names keep their "licenses" prefix, so the target path lands inside the folder
			// made above.
			Iterator entries = Collections.list(jar.entries()).iterator();
			while(entries.hasNext()){
				
				JarEntry entry = (JarEntry)entries.next();
				if(entry.getName().startsWith("licenses") && !entry.isDirectory()){
					File file = new File(ToolKitData.getDefaultLogLocation()+entry.getName());
					file.createNewFile();
					
					InputStream inputStream = jar.getInputStream(entry);
					FileOutputStream outStream = new FileOutputStream(file);
					int count = 0;
					byte[] b = new byte[1024];
					// The loop stops only when read returns -1 at end of stream.
					while((count = inputStream.read(b)) > -1){
						outStream.write(b,0,count);
					}
					inputStream.close();
					outStream.close();
				}
			}
		}catch(Exception e){
			System.out.println("Error extracting license files:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Recursively deletes every file under licDir but leaves the directories, and does nothing
	 * when licDir is missing.
	 */
	private void delDirectory(File licDir){
		
		if (licDir.exists()){
			File[] listFiles = licDir.listFiles();
			
			for (File file : listFiles){
				
				if (file.isDirectory()){
					delDirectory(file);
				}
				else{
					file.delete();
				}
			}
		}
	}
	
	
	public static void main(String[] args){
		new LAPLauncher();        
	}
}
