/*
 * Reads a jar of properties files and writes a merged copy to temp/DVAppPackBundles.jar under the
 * working directory, returning that file. One merge takes loose properties files and the other
 * takes a second jar. Both pair entries, merge each pair through mergeJarentries, then copy across
 * whatever is left over. mergeJarentries groups keys with mapProperties and keeps each whole group
 * from whichever side checkVersion judges newer. Every call rewrites the same temp file, so the
 * caller must copy the result before the next merge.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.localize.SortedProperties;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class AppPackBundle extends JarFile {
	
	int counter ;

	public AppPackBundle(File file) throws IOException {
		super(file);
	}
	
	/**
	 * The jar is the local side and each file is the remote side. A file merges into every entry
	 * whose name ends with its name, so "X.properties" matches both "General/X.properties" and
	 * "a/X.properties". Exceptions are only logged, and the temp file is still returned, possibly
	 * incomplete.
	 */
	public File merge(File[] propertyFiles) {
		
		JarOutputStream jarOutputStream;
		File tempfile = null;
		try
		 {
			File tempdir = new File("temp");
			if (!tempdir.exists()){	
				tempdir.mkdirs();
			}
			// The directory and the file are relative to the working directory and are deleted
			// when the JVM exits, so the result lasts only for this process.
			tempdir.deleteOnExit();
			
			tempfile = new File(tempdir,"DVAppPackBundles.jar");
			tempfile.createNewFile();
			tempfile.deleteOnExit();
			
			FileOutputStream outStream = new FileOutputStream(tempfile);
			jarOutputStream = new JarOutputStream( outStream );
			
			// Newly added files are stored under "General/"
		
			ArrayList entryCollecton = Collections.list(this.entries());
			// An empty jar has nothing to merge against, so every file is written under General/
			// with no version check.
			if (entryCollecton.size() == 0){
				for (int i=0;i<propertyFiles.length;i++){
					Logging.info("Adding File:" +  propertyFiles[i].getCanonicalPath());
					FileInputStream fileInputStream = new FileInputStream(propertyFiles[i]);
					SortedProperties localProperties = new SortedProperties();
					localProperties.load(fileInputStream);
					
					JarEntry jarEntry = new JarEntry("General/" + propertyFiles[i].getName());
					jarOutputStream.putNextEntry( jarEntry );
					localProperties.store( jarOutputStream, "###########################\n## Merged by APInstall\n############################" );
					jarOutputStream.closeEntry();
				}
			} else {
		
				for (int i=0;i<propertyFiles.length;i++){
					Logging.info("Merge File:" +  propertyFiles[i].getCanonicalPath());
					Iterator myEntries = entryCollecton.iterator();
					
					boolean merged = false;
					while(myEntries.hasNext()) {
						JarEntry myPropertyFile = (JarEntry) myEntries.next();
						if (myPropertyFile.getName().endsWith(propertyFiles[i].getName())){
							// Removing the matched entry keeps it out of the copy loop below,
							// which writes only the entries that are left.
							myEntries.remove();
							// The jar entry is passed first, so on equal versions the jar's group
							// wins and a file replaces only groups whose version it raises.
							SortedProperties mergedProps = mergeJarentries( this.getInputStream( myPropertyFile ),new FileInputStream(propertyFiles[i]));
							
							JarEntry mergedJarEntry = new JarEntry(myPropertyFile.getName());  
							jarOutputStream.putNextEntry( mergedJarEntry );
							mergedProps.store( jarOutputStream, "###########################\n## Merged by APInstall\n############################" );
							jarOutputStream.closeEntry();
							
							merged = true;
						} 
					}
					
					// A file that matched no entry is added only when its name starts with
					// "DVAppPacksBundle"; other unmatched files are logged and left out.
					if (!merged && propertyFiles[i].getName().startsWith("DVAppPacksBundle")){
						
						Logging.info("Adding File:" +  propertyFiles[i].getCanonicalPath());
						FileInputStream fileInputStream = new FileInputStream(propertyFiles[i]);
						SortedProperties localProperties = new SortedProperties();
						localProperties.load(fileInputStream);
						
						JarEntry jarEntry = new JarEntry("General/" + propertyFiles[i].getName());
						jarOutputStream.putNextEntry( jarEntry );
						localProperties.store( jarOutputStream, "###########################\n## Merged by APInstall\n############################" );
						jarOutputStream.closeEntry();
					} else {
						Logging.info("File not merged into jar:" +  propertyFiles[i].getCanonicalPath());
					}
				 }
					
				// Copy the jar entries that had no matching file
				Iterator myEntries1 = entryCollecton.iterator();
				// Leftover entries are parsed and stored again as properties rather than copied
				// byte for byte. An entry that fails to load is logged and skipped, and the rest
				// are still copied.
				while(myEntries1.hasNext()) {
						JarEntry myPropertyFile = (JarEntry) myEntries1.next();
						myEntries1.remove();
						try {
							SortedProperties mergedProps = new SortedProperties();
							mergedProps.load(this.getInputStream( myPropertyFile ));
						
							JarEntry mergedJarEntry = new JarEntry(myPropertyFile.getName());  
							jarOutputStream.putNextEntry( mergedJarEntry );
							mergedProps.store( jarOutputStream, "###########################\n## Merged by APInstall\n############################" );
							jarOutputStream.closeEntry();
						} catch (IOException ex ){
							Logging.warning("Could not merge property file:" +  myPropertyFile.getName());
						}
			 	}
			 }
			
			jarOutputStream.close();
			outStream.close();
		}  
		catch ( Exception e ) {
			Logging.error("Error Merging DVAppPackBundles.jar",e);
		}
		
		return tempfile;	
	}
	
	/**
	 * Pairs entries by exact name, with this jar as the local side. Paired entries are merged and
	 * remote-only entries are copied, but entries found only in this jar are not written, so the
	 * output holds only names from the remote jar. The remote jar is closed only when no
	 * IOException occurs.
	 */
	public File merge(JarFile remotejarFile) {
		
		JarOutputStream jarOutputStream;
		
		File tempfile = null;
		
		try
		 {
			// Create DVAppPackBundles.jar for updated property files
			
			File tempdir = new File("temp");
			if (!tempdir.exists()){	
				tempdir.mkdirs();
			}
			tempdir.deleteOnExit();
			
			tempfile = new File(tempdir,"DVAppPackBundles.jar");
			tempfile.createNewFile();
			tempfile.deleteOnExit();
			
			FileOutputStream outStream = new FileOutputStream(tempfile);
			jarOutputStream = new JarOutputStream( outStream );
			
			Enumeration myEntries = this.entries();
		
			ArrayList collection = Collections.list(remotejarFile.entries());
			
			while(myEntries.hasMoreElements()) {
				JarEntry myPropertyFile = (JarEntry) myEntries.nextElement();
				Iterator remoteEntries = collection.iterator();
				while(remoteEntries.hasNext()) {
					JarEntry remotePropFileJar = (JarEntry) remoteEntries.next();
					if (myPropertyFile.getName().equals(remotePropFileJar.getName())){
						// Removing the partner keeps it out of the later copy loop, and break
						// moves on to the next local entry.
						remoteEntries.remove();
						try {
							SortedProperties mergedProps = mergeJarentries( 
									this.getInputStream( myPropertyFile ), 
									remotejarFile.getInputStream( remotePropFileJar ));
							
							JarEntry mergedJarEntry = new JarEntry(myPropertyFile.getName());  
							jarOutputStream.putNextEntry( mergedJarEntry );
							mergedProps.store( jarOutputStream, "###########################\n## Merged by APInstall\n############################" );
							jarOutputStream.closeEntry();
						} catch (IOException ex ){
							ex.printStackTrace();
							Logging.warning("Could not merge property file:" +  myPropertyFile.getName());
						}
						break;
					 }
				 }
			 }
			
			// Copy the remote entries that had no local counterpart
			Iterator remoteEntries = collection.iterator();
			while(remoteEntries.hasNext()) {
					JarEntry remotePropFileJar = (JarEntry) remoteEntries.next();
					remoteEntries.remove();
					try {
					SortedProperties mergedProps = new SortedProperties();
					mergedProps.load(remotejarFile.getInputStream( remotePropFileJar ));
				
					JarEntry mergedJarEntry = new JarEntry(remotePropFileJar.getName());  
					jarOutputStream.putNextEntry( mergedJarEntry );
					mergedProps.store( jarOutputStream, "###########################\n## Merged by APInstall\n############################" );
					jarOutputStream.closeEntry();
					} catch (IOException ex ){
						Logging.warning("Could not merge property file:" +  remotePropFileJar.getName());
					}
		 	}
			 
			 
			jarOutputStream.close();
			outStream.close();
			remotejarFile.close();
		}  
		catch ( IOException e ) {
			Logging.error("Error Merging DVAppPackBundles.jar",e);
		}
		
		return tempfile;		
	}
	
	
	/*
	This method merges two property jar entries based upon the version number
	of the property entries
	*/
	private SortedProperties mergeJarentries(InputStream 
			firstFileStream, InputStream remoteFileStream) throws IOException {
		// Merging works on whole groups: each stub's keys all come from one side, so keys that
		// only the losing side has in that group are dropped. For example, if local has version
		// 2.0 with keys a and b, and remote has version 1.5 with keys a and c, the result is a and
		// b from local.
		SortedProperties propertyFileOne = new SortedProperties();
		propertyFileOne.load(firstFileStream);
		
		SortedProperties propertyFileTwo = new SortedProperties();
		propertyFileTwo.load(remoteFileStream);
		
		SortedProperties mergedProps = new SortedProperties();
		mergedProps.setBeautify(true);
		
		HashMap localMap = mapProperties(propertyFileOne);
		HashMap remoteMap = mapProperties(propertyFileTwo);
		
		Iterator keys = localMap.keySet().iterator();
		while (keys.hasNext()){
			String version1 = "";
			String keyStub = (String) keys.next();
			HashMap packMap = (HashMap)localMap.get(keyStub);
			if (packMap != null) {
				 version1 = (String) packMap.get( SortedProperties.getVersionKey(keyStub));
				 if (version1 == null ) version1 = "";
			}
			
			String version2 = "";
			packMap = (HashMap)remoteMap.get(keyStub);
			if (packMap != null) {
				 version2 = (String) packMap.get( SortedProperties.getVersionKey(keyStub));
				 if (version2 == null ) version2 = "";
			}
			
			// checkVersion returns true on equal versions, so ties keep the local group.
			if (this.checkVersion(version1, version2)) {
				mergedProps.putAll((HashMap)localMap.get(keyStub));
				// have to remove the key from the second map so we do not re-add it later on.
				remoteMap.remove(keyStub);
			} else {
				mergedProps.putAll((HashMap)remoteMap.get(keyStub));
				// have to remove the key from the second map so we do not re-add it later on.
				remoteMap.remove(keyStub);
			}
    	  }
    	  
    	 
    	  // restore the propFile from the remote Jar otherwise you will remove any keys not found in this.
    	  
    	  keys = remoteMap.keySet().iterator();
		  // Stubs partition the keys, so these additions never overwrite a key taken in the first
		  // loop.
		  while (keys.hasNext()){
    		// We did not merge certain key so we just do a dump add
    		String keyStub = (String) keys.next();
    		mergedProps.putAll((HashMap)remoteMap.get(keyStub));
    	  }
    	  
    	  return mergedProps;
		
	}

	/**
	 * Compares dot-separated parts from left to right and returns true when v1 is newer or equal.
	 * At the first differing part, two all-digit parts are compared as numbers and anything else
	 * as strings. So "1.10" vs "1.9" gives true because 10 > 9, where a string compare would say
	 * false. If one version is a prefix of the other, the longer one wins: "1.2" vs "1.2.1" gives
	 * false.
	 */
	private boolean checkVersion(String v1, String v2) {

        String[] version1 = v1.split("\\.");

        String[] version2 = v2.split("\\.");

        int i = 0;

        while (i < version1.length && i < version2.length && version1[i].equals(version2[i])) {

            i++;

        }

 

        if (i < version1.length && i < version2.length) {

            String v1Sub = version1[i];

            String v2Sub = version2[i];

            if (v1Sub.matches("\\d+") && v2Sub.matches("\\d+")) {

                return new BigInteger(v1Sub).compareTo(new BigInteger(v2Sub)) > 0;

            }

            return v1Sub.compareTo(v2Sub) > 0;

        } 

        return version1.length >= version2.length;

    }
	/**
	 * Maps each stub to a map of its own key/value pairs. The stub is everything before the first
	 * dot at index 4 or later: "ab.cd.ef" gives "ab.cd", and "abcd.x" gives "abcd". All keys with
	 * no dot share the NONSTANDARD group.
	 */
	private HashMap mapProperties(SortedProperties propFileProp){
		Enumeration mergeKeys = propFileProp.keys();
		  String key = null;
		  
		  String NONSTANDARD = "NONSTANDARD";
		  String keyStub = null;
		
		  
		  HashMap mergePropMap = new HashMap();
		  while (mergeKeys.hasMoreElements()) {
			  key = mergeKeys.nextElement().toString();
			  
			  // Keys without a "." are grouped under NONSTANDARD
			  if (key.indexOf(".") == -1){
				  keyStub = NONSTANDARD;
			  } else {
				  keyStub = key.substring(0,key.indexOf(".",4));
			  }
			  HashMap propLine = (HashMap) mergePropMap.get(keyStub);
			  if (propLine == null) {
				  propLine = new HashMap();
				  mergePropMap.put(keyStub, propLine);
			  }
			  propLine.put(key, propFileProp.get(key)); 
		  }
	
		  return mergePropMap;
	}
	
	

}
