/*
 * Merges two jars of Java properties files into a new jar in a local temp directory and returns
 * that file. merge pairs entries by name, and each matched pair goes through mergeJarentries. That
 * method groups each file's keys by prefix with mapProperties and lets checkVersion choose, per
 * group, which side's group survives. Unmatched entries from the remote jar and then from this jar
 * are re-stored unchanged. logPropfile is a separate debug dump of this jar's properties.
 */
package com.elsadex.ap.localize.install;

import com.elsadex.ap.localize.SortedProperties;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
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
 * Opens the given file as a jar, so this instance is the local side of a merge and the source for
 * logPropfile.
 */
public class AppPackBundle extends JarFile {  
    private final File file; 
    static int counter;
    
    public AppPackBundle(File file) throws IOException{
        super(file);
        this.file = file;
    }
    
    /**
     * Writes the merged jar and closes remotejarFile once writing succeeds. It returns the temp
     * file even if an exception was only logged, so the file may be partial. It returns null if
     * the failure came before the file was assigned.
     */
    public File merge(JarFile remotejarFile){
        
        File tempfile = null;
        
        try {
            // Relative to the working directory, so the output location depends on where the
            // process was started.
            File tempdir = new File("temp");
            if (!tempdir.exists()){
                tempdir.mkdirs();
            }
            tempdir.deleteOnExit();
            tempfile = new File (tempdir, "DVAppPackBundles.jar");
            // Any earlier output is deleted first, so each call starts from an empty file at the
            // same path.
            Logging.debug("Deleteing tempFile:" + tempfile.getCanonicalPath() + " = " +tempfile.delete());
            tempfile.createNewFile();
            tempfile.deleteOnExit();
            
            FileOutputStream fileOutputStream = new FileOutputStream(tempfile);
            JarOutputStream jarOutputStream = new JarOutputStream (fileOutputStream);
            
            ArrayList myEntries = null;
            // Both entry lists are mutable copies. Removing matched entries from them leaves only
            // the entries that are copied unchanged later.
            myEntries = Collections.list(entries());

            ArrayList hisEntries = Collections.list(remotejarFile.entries()); 
            Iterator myIterator = myEntries.iterator(); Iterator hisIterator = null;
            
            //  Merge jar entries and remove from copy list
            while (myIterator.hasNext()){
                JarEntry myPropertyFile = (JarEntry) myIterator.next();
                // Each local entry restarts the remote scan, so matching costs up to local entries
                // times remote entries name comparisons.
                hisIterator = hisEntries.iterator();
                while (hisIterator.hasNext()) { // find the matching jar entry
                    JarEntry remotePropFileJar = (JarEntry) hisIterator.next();  
                    if (myPropertyFile.getName().equals(remotePropFileJar.getName())) { //  Match at last
                        // Both entries are removed before the merge is attempted. If the merge
                        // throws, neither entry is copied later, and that name is missing from the
                        // output.
                        hisIterator.remove();
                        myIterator.remove();
                        try {                            
                            // mergeJarentries closes both input streams after loading them.
                            SortedProperties sortedProperties =
                                mergeJarentries (getInputStream(myPropertyFile), remotejarFile.getInputStream(remotePropFileJar));
                            JarEntry mergeEntry = new JarEntry(myPropertyFile.getName());
                            jarOutputStream.putNextEntry(mergeEntry);
                            sortedProperties.store(jarOutputStream, "###########################\n## Merged by APInstall\n############################");
                            jarOutputStream.closeEntry();
                            // Names are unique within a jar, so the scan stops at the first match.
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logging.warning("Could not merge property file:" + myPropertyFile.getName());
                            break;
                        }    
                    }  
                }
            }
            
            //My data handled, now write remote data
            hisEntries.iterator();
            // Remote-only entries are written before the leftover local entries. Each name now
            // appears at most once, because matched names were removed from both lists.
            copyEntriesToJar (hisEntries.iterator(), remotejarFile, jarOutputStream);
            
            //Copy unchanged files to jar
            copyEntriesToJar (myEntries.iterator(), this, jarOutputStream);
    
            // Close the streams          
            jarOutputStream.close();
            fileOutputStream.close();
            // Streams are closed in order: the jar stream finishes the archive before the file
            // stream closes. The remote jar is closed here, so the caller must not use it after
            // merge.
            remotejarFile.close();
            
        } catch (IOException e) {
            Logging.error("Error Merging DVAppPackBundles.jar", e);
        } catch (Exception e) {
            Logging.error("Error Merging DVAppPackBundles.jar", e);
        }
        
        return tempfile;
    
    }
    
    /**
     * Every entry is parsed as a properties file and written back under the same name. Content is
     * re-serialised through SortedProperties, not copied byte for byte. An entry that fails to
     * load is skipped after a warning.
     */
    private void copyEntriesToJar(Iterator iterator, JarFile remotejarFile, JarOutputStream jarOutputStream){
        while (iterator.hasNext()) { 
            JarEntry remotePropFileJar = (JarEntry) iterator.next();
            try {
                SortedProperties sortedProperties =  new SortedProperties();
                sortedProperties.load(remotejarFile.getInputStream(remotePropFileJar));
                JarEntry mergeEntry = new JarEntry(remotePropFileJar.getName());
                jarOutputStream.putNextEntry(mergeEntry);
                sortedProperties.store(jarOutputStream,"###########################\n## Merged by APInstall\n############################");
                jarOutputStream.closeEntry();       
            } catch (IOException e) {
                Logging.warning("Could not merge property file:" + remotePropFileJar.getName());  
            }    
        }
    }
    
    /**
     * Merges whole key groups, not single keys. For each prefix group, either the first stream's
     * group or the second stream's group is kept in full. The second stream wins unless
     * checkVersion rates the first stream's version higher.
     */
    private SortedProperties mergeJarentries (InputStream stream, InputStream stream2) throws IOException{
        SortedProperties p1 = new SortedProperties();
        p1.load(stream);  stream.close();

        SortedProperties p2 = new SortedProperties();
        p2.load(stream2);  stream2.close();

        SortedProperties merged = new SortedProperties();
        merged.setBeautify(true);
        
        // Map 
        Logging.debug("++ Mapping 1");
        HashMap propMap1 = mapProperties(p1);
        Logging.debug("++ Mapping 2");
        HashMap propMap2 = mapProperties(p2);
        
        HashMap packMap = null; HashMap packMap2 = null;

        // Every key here came from propMap1, so packMap is never null inside this loop.
        Iterator iterator = propMap1.keySet().iterator();
        while (iterator.hasNext()) {
            String keyStub = (String) iterator.next(); 
            Logging.debug("Checking Key from pack 1: " + keyStub); 

            //Check version number on both files; unless p1 has a higher version number than p2, use p2 instead
            packMap = (HashMap) propMap1.get(keyStub); 
            // A missing version key counts as an empty string. An empty version loses to any
            // version whose first token sorts above "".
            String version =  "";
            String versionKey = SortedProperties.getVersionKey (keyStub);
            
            if (packMap != null) {
                version = (String) packMap.get(versionKey);
                if (version == null){
                    version = "";
                }
            }  
            
            Logging.debug("Checking Key from pack 2: " + keyStub);            
            packMap2 = (HashMap) propMap2.get(keyStub);             
            String version2 = ""; 
            
            if (packMap2 != null) {
                version2 = (String) packMap2.get(versionKey);
                if (version2 == null){
                    version2 = "";
                }
            } 
            
            Logging.debug("Version Key: " + versionKey);
            Logging.debug("Existing Value:" + version + "");
            Logging.debug("Incomming Value:" + version2 + "");
            
            // If the versions are equal, the second stream's group is taken. Example: "1.2" and
            // "1.2" give false, so packMap2 is used.
            if (!checkVersion(version, version2)){
                if (packMap2 != null){
                    merged.putAll(packMap2);
                }else{
                    merged.putAll(packMap);    
                }    
            }else{
                merged.putAll(packMap);
            }
            
            // Removing the handled prefix leaves only prefixes found solely in the second stream
            // for the next loop.
            propMap2.remove(keyStub);
        }
        
        //Catch any additions put em in
        iterator = propMap2.keySet().iterator();
        while (iterator.hasNext()){
            String keyStub = (String) iterator.next(); 
            Logging.debug("Merging Key from pack 2: " + keyStub);
            merged.putAll((Map)propMap2.get(keyStub));
        }
        return merged;
    }
    
    /**
     * Returns true only when v1 ranks strictly above v2, comparing dot-separated tokens left to
     * right.
     */
    private boolean checkVersion (String v1, String v2){
        if (v1.equals (v2)){
            return false;
        }
        
        // String.split drops trailing empty tokens, so "1.0." splits into the same tokens as
        // "1.0".
        String v1Tokens[] = v1.split("\\.");
        String v2Tokens[] = v2.split("\\.");
        
        for( int i=0; i< v1Tokens.length &&  i< v2Tokens.length; i++){
            if (!v1Tokens[i].equals(v2Tokens[i])){             
                if (v1Tokens[i].matches("\\d+") && v2Tokens[i].matches("\\d+")){
                    // Both tokens are all digits, so they are compared as numbers. Example: "1.10"
                    // against "1.9" compares 10 with 9 and returns true.
                    return (new BigInteger(v1Tokens[i]).compareTo(new BigInteger(v2Tokens[i])) > 0);
                }
                // If either token has a non-digit, the tokens are compared as strings. Example:
                // "1.a" against "1.b" returns false.
                return (v1Tokens[i].compareTo(v2Tokens[i])> 0);
            }
        }
        
        // Here all shared tokens match. A longer or equal-length v1 wins. Example: "1.2.0" against
        // "1.2" returns true, and "1.2" against "1.2.1" returns false.
        return (v1Tokens.length >=  v2Tokens.length);
    }
    
    
    
    /**
     * Returns a map from key prefix to a map of that prefix's keys and values.
     */
    private HashMap mapProperties (SortedProperties propFile){
        Enumeration keys = propFile.keys();
        String keyStub = null;
        String NONSTANDARD = "NONSTANDARD(No Prefix)";
        HashMap propMap = new HashMap();
        
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            keyStub = null;
            // A key whose first character is not a letter is left out of every group, so it never
            // reaches the merged output.
            char chars[] = key.toCharArray();
            
            //  If not a letter ignore (properties file format comparison
            if (!Character.isLetter(chars[0])){
                continue;
            }
                        
            // The search for '.' starts at index 4, so a dot in the first four characters does not
            // end the prefix. Example: "app.menu.title" has dots at 3 and 8, giving the prefix
            // "app.menu". Keys with no dot from index 4 onward share one NONSTANDARD group.
            if (key.indexOf('.', 4) == -1){
                keyStub = NONSTANDARD;
            }else{
                keyStub = key.substring(0, key.indexOf('.', 4));  
            } 
            
            HashMap map = (HashMap)  propMap.get(keyStub);
            if (map == null){
                map = new HashMap();
                propMap.put (keyStub, map); 
            }
            
            // Put value in map HashMap
            map.put(key, propFile.get(key));           
        }   
        
        return propMap;
    }
    
    
    /**
     * Logs every key and value of every entry in this jar at debug level. A failing entry is
     * reported and skipped, and the rest are still logged.
     */
    public void logPropfile () {
        try {            
            Enumeration entries = entries();
            ZipEntry entry = null;
            while (entries.hasMoreElements()) {
                try {
                    entry = (ZipEntry) entries.nextElement();
                    SortedProperties prop = new SortedProperties ();
                    InputStream inStream = null;
                    inStream = getInputStream(entry);
                    prop.load(inStream);
                    inStream.close();
                    
                    Enumeration keys = prop.keys(); String key = null;
                    while (keys.hasMoreElements()){
                        key = (String) keys.nextElement();
                        Logging.debug(key + " = " + prop.getProperty(key) );
                    }
                              
                } catch (Exception e) {
                    Logging.error("Problem processing:" + entry.getName());
                    Logging.debug(e.getMessage(), e);    
                }
                
            }
        } catch (Exception e) {
            Logging.error(e.getMessage());
            Logging.debug(e.getMessage(), e);
        }
    }

}
