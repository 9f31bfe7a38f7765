/*
 * Merges localized property sets held in a jar, either from loose property files into this jar or
 * from another jar into a temporary jar. Both paths read entries as SortedProperties and, when an
 * entry exists on both sides, pass the two streams to mergeJarentries. That method groups keys by
 * a prefix stub with mapProperties and keeps, per group, the key set whose version wins under
 * checkVersion and compareToken. merge(File[]) rewrites the jar file in place and closes this jar,
 * while merge(JarFile) writes temp/DVAppPackBundles.jar, closes only the remote jar and returns
 * that file.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.localize.SortedProperties;
import com.elsadex.ap.util.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * A jar whose entries are all treated as property files; every entry written back is reloaded and
 * re-stored through SortedProperties with the same header comment.
 */
public class AppPackBundle extends JarFile {
    
	/**
	 * The path the superclass opened, kept so merge(File[]) can overwrite that same file.
	 */
	private final File file;
	
    int counter;

    public AppPackBundle(File file) throws IOException {
        super(file);
        this.file = file;
    }

    /**
     * Merges the given property files into this jar and rewrites the jar file.
     * @param propertyFiles
     */
    public void merge(File[] propertyFiles) throws IOException {
		try {
		    ArrayList entryList = Collections.list(entries()); // list of
																// zipentries
		    HashMap cachedEntries = new HashMap(); // cache entries from
													// jar
		    if (entryList.size() > 0) {
		        for (int i = 0; i < entryList.size(); i++) {
		            ZipEntry zipE = (ZipEntry) entryList.get(i);
		            InputStream in = getInputStream(zipE);
		            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		            int r = 0;
		            byte[] b = new byte[2400];
		            while ((r = in.read(b)) > 0) {
		                bytes.write(b, 0, r);
		            }
		            // Keyed by the same ZipEntry instances held in entryList, so the later lookups
		            // with entries taken from that list find their cached bytes.
		            cachedEntries.put(zipE, new ByteArrayInputStream(bytes.toByteArray()));
		        }
		    }
		    // From here on the original content exists only in cachedEntries.
		    FileOutputStream fileOutputStream = new FileOutputStream(file);
		    JarOutputStream jarOutputStream = new JarOutputStream(fileOutputStream);
		    Logging.debug("Entries found = " + entryList.size());
		    // With an empty jar nothing can be merged, so each file is added as is under
		    // "General/", e.g. foo.properties becomes General/foo.properties.
		    if (entryList.size() == 0) {
		        for (int i = 0; i < propertyFiles.length; i++) {
		            Logging.info("Adding File:" + propertyFiles[i].getCanonicalPath());
		            FileInputStream inStream = new FileInputStream(propertyFiles[i]);
		            SortedProperties sortedProperties = new SortedProperties();
		            sortedProperties.load(inStream);
		            JarEntry mergeEntry = new JarEntry("General/" + propertyFiles[i].getName());
		            jarOutputStream.putNextEntry(mergeEntry);
		            sortedProperties.store(jarOutputStream,"###########################\n## Merged by APInstall\n############################");
		            jarOutputStream.closeEntry();
		        }
		    } else {
		        for (int i = 0; i < propertyFiles.length; i++) {
		            Logging.info("Merge File:" + propertyFiles[i].getCanonicalPath());
		            // Matched entries are removed from entryList, so later property files and the
		            // leftover loop do not write them a second time.
		            Iterator iterator = entryList.iterator();
		            boolean written =false;
		            while (iterator.hasNext()) {
		                JarEntry myPropertyFile = (JarEntry) iterator.next();
		                // A suffix match, so x.properties matches both General/x.properties and
		                // Other/x.properties, and each match is merged with its own fresh stream
		                // of the same file.
		                if (myPropertyFile.getName().endsWith(propertyFiles[i].getName())) {
		                	Logging.debug("Matched:" + myPropertyFile.getName());
		                    iterator.remove();
		                    // mergeJarentries consumes and closes this cached stream, which is why
		                    // each entry may be merged only once.
		                    ByteArrayInputStream myPropInput = (ByteArrayInputStream) cachedEntries.get(myPropertyFile);
		                    FileInputStream propInInput = new FileInputStream(propertyFiles[i]);
		                    SortedProperties sortedProperties = mergeJarentries(myPropInput, propInInput);
		                    JarEntry mergeEntry = new JarEntry(myPropertyFile.getName());
		                    jarOutputStream.putNextEntry(mergeEntry);
		                    sortedProperties.store(jarOutputStream,"###########################\n## Merged by APInstall\n############################");
		                    jarOutputStream.closeEntry();
		                    written = true;
		                }
		            }
		            if(!written){
		                // A file matching no entry is added under "General/" only if its name
		                // starts with "DVAppPacksBundle"; any other is logged and left out of the
		                // jar.
		                if(propertyFiles[i].getName().startsWith("DVAppPacksBundle")){
		                    Logging.info("Adding File:" + propertyFiles[i].getCanonicalPath());
		                    FileInputStream inStream = new FileInputStream(propertyFiles[i]);
		                    SortedProperties sortedProperties = new SortedProperties();
		                    sortedProperties.load(inStream);
		                    JarEntry mergeEntry = new JarEntry("General/" + propertyFiles[i].getName());
		                    jarOutputStream.putNextEntry(mergeEntry);
		                    sortedProperties.store(jarOutputStream,"###########################\n## Merged by APInstall\n############################");
		                    jarOutputStream.closeEntry();
		                }
		                else
		                	Logging.info("File not merged into jar:" + propertyFiles[i].getCanonicalPath());
		            }
		            else
		            	Logging.info("Merged File into jar:" + propertyFiles[i].getCanonicalPath());
		        }

			//add leftover jar entries
			Iterator myEntries = entryList.iterator();
			// Entries no property file matched are loaded and re-stored unchanged in content; an
			// entry that fails to load is logged and is missing from the rewritten jar.
			for (;myEntries.hasNext(); ) {
				JarEntry propFileEntry = (JarEntry) myEntries.next();
				myEntries.remove();
				try {
					SortedProperties sortedProperties = new SortedProperties();
					ByteArrayInputStream myPropInput = (ByteArrayInputStream)cachedEntries.get(propFileEntry);
					sortedProperties.load(myPropInput);
					myPropInput.close();
					JarEntry mergeEntry = new JarEntry(propFileEntry.getName());
					jarOutputStream.putNextEntry(mergeEntry);
					sortedProperties.store(jarOutputStream,
							"###########################\n## Merged by APInstall\n############################");
					jarOutputStream.closeEntry();
				} catch (IOException e) {
					Logging.warning("Could not merge property file:"+propFileEntry.getName());
				}
			}
	    }

		// The jar stream must close first so its directory is written before the file stream
		// closes; closing this JarFile then releases the read handle, after which the object
		// cannot read entries.
		jarOutputStream.close();
		fileOutputStream.close();
		this.close();
	    }catch (Exception e) {
			e.printStackTrace();
			Logging.error(e.getMessage());
			Logging.debug(e.getMessage(), e);
			// Any failure is rethrown as IOException, but the file on disk may already be
			// truncated or partly written.
			throw new IOException("Merge failed: " + e.getMessage(), e);
		}
	}
    
    /**
     * Builds a new jar in the working directory's temp folder and returns it; errors are only
     * logged, so the result may be null or a partly written file.
     */
    public File merge(JarFile remotejarFile){
    	
    	File tempfile = null; 
    	try {
    		File tempdir = new File("temp");
    		
    		if(!tempdir.exists()){
				tempdir.mkdirs();
    		}
    		// Files registered for deletion on exit are removed in reverse order of registration,
    		// so the jar registered below goes first and the directory can then be empty.
    		tempdir.deleteOnExit();
    		
        	tempfile = new File (tempdir,"DVAppPackBundles.jar");
        	
        	// If the file already exists this returns false, and the FileOutputStream below
        	// truncates it anyway.
        	tempfile.createNewFile();
        	tempfile.deleteOnExit();
        	
	        FileOutputStream fileOutputStream = new FileOutputStream(tempfile);
	        JarOutputStream jarOutputStream = new JarOutputStream(fileOutputStream);
		    
	        // Remote entries go into a list so matched ones can be removed, leaving only
	        // remote-only entries for the leftover loop.
	        ArrayList collecton = Collections.list(remotejarFile.entries()); 
	        // A local entry is written only when an entry with exactly the same name exists
	        // remotely.
	        for(Enumeration entries = this.entries(); entries.hasMoreElements();){
	        	JarEntry myPropertyFile = (JarEntry) entries.nextElement();
	
	        	for( Iterator remoteEntries = collecton.iterator(); remoteEntries.hasNext(); ) {
	
	        		JarEntry remotePropFileJar = (JarEntry) remoteEntries.next();
	        		
	        		if (myPropertyFile.getName().equals(remotePropFileJar.getName())) {
	        			remoteEntries.remove();
	        			try {
	        				// The local stream is passed first, so when both groups carry equal
	        				// versions the local group is kept.
	        				SortedProperties sortedProperties = mergeJarentries(this.getInputStream(myPropertyFile),
	        						remotejarFile.getInputStream(remotePropFileJar));
	        				JarEntry mergeEntry = new JarEntry(myPropertyFile.getName());
	        				jarOutputStream.putNextEntry(mergeEntry);
	        				sortedProperties.store(jarOutputStream,
	        						"###########################\n## Merged by APInstall\n############################");
	        				jarOutputStream.closeEntry();
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        				Logging.warning("Could not merge property file:"+myPropertyFile.getName());
	        			}
	        			// Stops scanning remote entries after the first exact name match.
	        			break;
	        		}
	        	}
	        }
	        //add leftover jar entries
	        for(Iterator remoteEntries = collecton.iterator(); remoteEntries.hasNext();) {
	        	JarEntry remotePropFileJar = (JarEntry) remoteEntries.next();
				remoteEntries.remove();
				try {
					SortedProperties sortedProperties = new SortedProperties();
					sortedProperties.load(remotejarFile.getInputStream(remotePropFileJar));
					JarEntry mergeEntry = new JarEntry(remotePropFileJar.getName());
					jarOutputStream.putNextEntry(mergeEntry);
					sortedProperties.store(jarOutputStream,
							"###########################\n## Merged by APInstall\n############################");
					jarOutputStream.closeEntry();
				} catch (IOException e) {
					Logging.warning("Could not merge property file:"+remotePropFileJar.getName());
				}
	        }
	
			jarOutputStream.close();
			fileOutputStream.close();
			// Only the remote jar is closed here; this jar stays open.
			remotejarFile.close();
			
    	}catch (IOException e) {
    		Logging.error("Error Merging DVAppPackBundles.jar",e);
		}catch (Exception e) {
			Logging.error("Error Merging DVAppPackBundles.jar",e);
		}
    	
    	return tempfile;
    }
    
    /**
     * Loads and closes both streams, then for each key stub in the first set takes the whole group
     * from whichever set has the higher version. Stubs only in the second set are added unchanged.
     * For example, versions "1.2" against "1.10" compare 2 with 10, so the second set's group
     * wins.
     */
    private SortedProperties mergeJarentries(InputStream stream, InputStream stream2) throws IOException {
        SortedProperties p1 = new SortedProperties();
        p1.load(stream);
        stream.close();
        SortedProperties p2 = new SortedProperties();
        p2.load(stream2);
        stream2.close();
        SortedProperties merged = new SortedProperties();
        merged.setBeautify(true);
        Logging.debug("++ Mapping 1");
        HashMap propMap1 = mapProperties(p1);
        Logging.debug("++ Mapping 2");
        HashMap propMap2 = mapProperties(p2);
        
        Iterator iterator = propMap1.keySet().iterator();
        while (iterator.hasNext()) {
            String keyStub = (String) iterator.next();
            Logging.debug("Checking Key from pack 1: " + keyStub);
            HashMap packMap = (HashMap) propMap1.get(keyStub);
            String version ="";
            if(packMap!=null){
                version = (String) packMap.get(SortedProperties.getVersionKey(keyStub));
                if(version==null){
                	version="";
                }
            }
            HashMap packMap2 = (HashMap) propMap2.get(keyStub);
            String version2 ="";
            if(packMap2!=null){
                version2 = (String) packMap2.get(SortedProperties.getVersionKey(keyStub));
                if(version2==null){
                	version2="";
                }
            }
            // keep the group from the pack with the higher (or equal) version
            if(checkVersion(version, version2)){
                merged.putAll(packMap);
            }else{
                merged.putAll(packMap2);
            }
            // Removing the stub leaves propMap2 with only the stubs the first set lacks, which the
            // next loop adds.
            propMap2.remove(keyStub);   
        }
        iterator = propMap2.keySet().iterator();
        
        while (iterator.hasNext()) {
            String keyStub = (String) iterator.next();
            Logging.debug("Merging Key from pack 2: " + keyStub);
            merged.putAll((Map) propMap2.get(keyStub));
        }
        
        return merged;
    }
    
    /**
     * The first differing dot-separated token decides, and true needs strictly greater; if all
     * shared tokens match, the longer or equal version wins, so "1.2" against "1.2.0" gives false
     * and "1.2" against "1.2" gives true.
     */
    private boolean checkVersion(String v1,String v2){
        String [] v1Tokens = v1.split("\\.");
        String [] v2Tokens = v2.split("\\.");
        for(int i=0;i<v1Tokens.length&&i<v2Tokens.length;i++){
          if(!v1Tokens[i].equals(v2Tokens[i]))
            return compareToken(v1Tokens[i], v2Tokens[i])>0;
        }
        return v1Tokens.length>=v2Tokens.length;
    }
    
    /**
     * Numeric when both tokens parse as int, so "10" beats "9"; otherwise plain string order, so
     * "10a" against "9" is negative, and "" against "1" is negative because "" does not parse.
     */
    private int compareToken(String t1, String t2){
        try {
            int n1 = Integer.parseInt(t1);
            int n2 = Integer.parseInt(t2);
            return n1 < n2 ? -1 : (n1 == n2 ? 0 : 1);
        } catch (NumberFormatException e) {
            return t1.compareTo(t2);
        }
    }
    
    /**
     * Groups every key by a stub so a pack's keys are kept or replaced together; the map goes from
     * stub to a map of the original keys and values.
     */
    private HashMap mapProperties(SortedProperties propFile) {
        Enumeration keys = propFile.keys();
        String NONSTANDARD = "NONSTANDARD(No Prefix)";
        HashMap propMap = new HashMap();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            String keyStub = null;
            char[] chars = key.toCharArray();
            // Keys not starting with a letter are skipped, so they are absent from any merge
            // result.
            if(!Character.isLetter(chars[0]))
                continue;
            // The search for a dot starts at index 4: "abc.def.ghi" gives stub "abc.def",
            // "abcdef.x" gives "abcdef", "ab.cd" keeps the whole key, and a key with no dot falls
            // into the NONSTANDARD group.
            if (key.indexOf('.') == -1)
                keyStub = NONSTANDARD;
            else if (key.indexOf('.', 4) == -1)
                keyStub = key;
            else
                keyStub = key
                    .substring(0, key.indexOf('.', 4));
            HashMap map = (HashMap) propMap.get(keyStub);
            if (map == null) {
                map = new HashMap();
                propMap.put(keyStub, map);
            }
            map.put(key, propFile.get(key));
        }
        
        return propMap;
    }
    
    /**
     * Log contents of property file.
     */
    public void logPropfile() {
        // Logs every key and value of every entry at debug level; an entry that fails to load is
        // reported by name and the loop goes on to the next one.
        try {
            Enumeration entries = entries();
            ZipEntry entry = null;
            
            while (entries.hasMoreElements()) {
                try {
                    entry = (ZipEntry) entries.nextElement();
                    SortedProperties prop = new SortedProperties();
                    InputStream inStream = getInputStream(entry);
                    prop.load(inStream);
                    inStream.close();
                    Enumeration keys = prop.keys();
                    String key = null;
                    while (keys.hasMoreElements()) {
                        key = (String) keys.nextElement();
                        Logging.debug(key + " = " + prop.getProperty(key));
                    }
                }
                catch (Exception e) {
                    Logging.error("Problem processing:"	+ entry.getName());
                    Logging.debug(e.getMessage(), e);
                }
            }
        }
        catch (Exception e) {
            Logging.error(e.getMessage());
            Logging.debug(e.getMessage(), e);
        }
    }
}
