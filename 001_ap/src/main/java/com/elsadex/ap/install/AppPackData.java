/*
 * Wraps one application pack definition, read from either a jar entry or a file, together with its
 * companion MIB zip, support zip, style sheet zip and localization jar. Both constructors parse
 * the definition into an APModel at once, and title, description, version, build and visibility
 * are then read from that model's pack parameters. Jar packs find companions as entries named
 * after the definition; file packs only record companion file names for the same directory.
 * isNewerThan compares dotted versions, then builds, and compareTo orders packs by visibility,
 * then title.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.install.classloader.PackInputStream;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipInputStream;

/**
 * AppPackData.java
 * This is a wrapper for objects in a jar file which
 * allows them to be handled similar to File objects
 * 
 *
 */
public class AppPackData implements Comparable  {
    
    private JarFile jar;
    private JarEntry jarEntry;
    /**
     * Stays null when the jar has no matching .zip entry, which makes hasSupportZip false;
     * file-based packs never set it.
     */
    private JarEntry supportZipEntry;
    private JarEntry mibJarEntry;
    private JarEntry localizationJarEntry;    
    private JarEntry styleSheetZipJarEntry;
    private File file;
    private String fileName;
    private String mibFileName;
    private String supporZipName;
    /**
     * True only for packs built from a jar; setModelMibInfo uses it to choose between a jar entry
     * and a file path for MIBs.
     */
    private boolean fromJar;
    private APModel model;
    private boolean selected = true;
    /**
     * 
     * 
     * @param jar
     * @param jarEntry
     * @throws java.io.IOException 
     */
    public AppPackData(JarFile jar,JarEntry jarEntry) throws IOException{
        // The definition is parsed immediately; any parse failure is rethrown as an IOException
        // keeping the message and stack trace.
        fromJar = true;
        this.jar = jar;
        this.jarEntry = jarEntry;
        fileName = jarEntry.getName();
        Logging.info("Loading pack:" + fileName);
        //Set up the InputStream for the pack definition;
        PackInputStream stream = new PackInputStream(jar.getInputStream(jarEntry));
        try {
            model = new APModel(stream,jarEntry.getName());
        } catch (Exception exc) {
            IOException exception = new IOException(exc.getMessage());
            exception.setStackTrace(exc.getStackTrace());
            throw exception;
        }
        // check if a Mibs zip exists for this pack.
        try{
            // For an entry packs/Foo.xml the MIB zip is looked up as packs/FooMibs.zip; when it is
            // missing getJarEntry returns null, getName throws, and the catch logs it while
            // mibJarEntry stays null.
            String mibName =
                fileName.substring(0,fileName.lastIndexOf(".")) + "Mibs.zip";
            mibJarEntry = jar.getJarEntry(mibName);
            mibFileName = mibJarEntry.getName();
            Logging.info("Mib zip found:" + mibFileName);
        }
        catch (Exception e){
            Logging.info("Mib zip not found for pack:" + getTitle());
        }
        try{
            // The same lookup for the support zip, e.g. packs/Foo.zip.
            String zipbName =
                fileName.substring(0,fileName.lastIndexOf(".")) + ".zip";
            supportZipEntry = jar.getJarEntry(zipbName);
            supporZipName = supportZipEntry.getName();
            Logging.info("Support zip Found:" + supporZipName);
        }
        catch (Exception e){
            Logging.info("No additional supporting zip found for pack:" + getTitle() );
        }
        // determine the the localization status. 
        styleSheetZipJarEntry = (JarEntry)jar.getEntry("data/APSyleSheets.zip");
        localizationJarEntry = (JarEntry)jar.getEntry("data/DVAppPackBundles.jar");
                
    }
    /**
     * 
     * @param file
     * @throws java.io.FileNotFoundException
     */
    public AppPackData(File file) throws FileNotFoundException{
        this.file = file;
        try {
            model = new APModel(new FileInputStream(file),fileName);
        } catch (FileNotFoundException e) {
            throw e;
        } catch ( Exception e) {
            FileNotFoundException exception = new FileNotFoundException(e.getMessage());
            exception.initCause(e);
            throw exception;
        }
        fileName = file.getName();
        // Companion names come from the file name, e.g. Foo.xml gives FooMibs.zip and Foo.zip.
        mibFileName = fileName.substring(0,fileName.lastIndexOf(".")) + "Mibs.zip";
        supporZipName = fileName.substring(0,fileName.lastIndexOf(".")) + ".zip";
    }
    public boolean isSelected(){
        return selected;
    }
    public void setSelected(boolean selected){
        this.selected = selected ;
    }

    public String getDescription(){
       return model.getPackParameters().getDescription();
    }
    public String getTitle(){
        return model.getPackParameters().getPackName();
     }
    public boolean isVisible(){
        // True only when the visible parameter reads true, ignoring case; null or any other text
        // gives false.
        return Boolean.valueOf(model.getPackParameters().getVisible());
    }
    /**
     * Get the pack name
     * @return
     */
    public String getPackContentName() {
      return model.getPackParameters().getPackName();
    }
    /**
     * Reurns the InputStream equivelent to the 
     * source file.
     * @return
     */
    public InputStream getFileStream(){
        // Opens a fresh stream on each call, from the file when one is set, otherwise from the jar
        // entry; returns null when neither is set or opening fails, after printing the error.
        InputStream stream = null;
        if(file != null){
            try {
               stream = new FileInputStream(file);
            } catch (FileNotFoundException e){
                e.printStackTrace();
            }
        }else if (jar != null && jarEntry != null){
            try {
                stream =
                    new PackInputStream(jar.getInputStream(jarEntry));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stream;
    }
    public JarFile getJar() {
        return jar;
    }
    /**
     * get MibJar Jar Entry
     * @return
     */
    public JarEntry getMibJarEntry() {
        return mibJarEntry;
    }
    /**
     * Returns the supportZip as a zip stream 
     * @return
     * @throws java.io.IOException
     */
    public ZipInputStream getPackZip() throws IOException{
        // Opens a new stream on the support zip entry, which needs a jar pack whose support zip
        // was found; the caller closes it.
        return new ZipInputStream(jar.getInputStream(supportZipEntry));
    }
    
    public boolean hasSupportZip(){
        return supportZipEntry != null;
    }

    public String getZipFileName() {
        return supportZipEntry.getName();
    }

    public String getFileName() {
        return fileName;
    }

    public void setModelMibInfo(APModel model) {
        // Jar packs pass the jar and the MIB entry, which may be null; file packs pass the MIB zip
        // path beside the pack file, e.g. /packs/FooMibs.zip for /packs/Foo.xml.
        if (fromJar){
            model.getMibsRepository().setMibJarEntry(getJar(),getMibJarEntry());
        }
        else {
            model.getMibsRepository().setZipFileName(
                    file.getParent() + File.separatorChar + mibFileName);
        }

    }
    /**
     * Copy the support zip from the jar to the local directory.
     */
    public void copySupportZipLocal() {
        // Writes the support zip entry's bytes to a file named by the entry's path, resolved
        // against the current working directory, creating parent directories; a missing-file error
        // is logged with a warning and other IO errors are printed.
        if (PackDataSource.isJarSource()){
            FileOutputStream fos=null;
            try {
                File file = new File(supporZipName);
                file = file.getCanonicalFile();
                file.getParentFile().mkdirs();
                fos = new FileOutputStream(file);
                InputStream inStream = jar.getInputStream(supportZipEntry);
                byte[] bytes = new byte[1020*2];
                int len = 0;
                while ((len = inStream.read(bytes)) > 0){
                    fos.write(bytes,0,len);
                }
                fos.close();
                inStream.close();
            } catch (FileNotFoundException e) {
                Logging.error(e);
                Logging.warning("Could not copy " + supporZipName + " to local local directory.");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Whether this pack has a localization jar
     * @return
     */
    public boolean hasLocalication() {
        return localizationJarEntry != null;
    }

    public InputStream getLocalizationJarStream() throws IOException {
        return jar.getInputStream(localizationJarEntry);
    }
    public JarEntry getStyleSheetZipJarEntry(){
        return styleSheetZipJarEntry;
    }
    
    public String getBuildNumber(){
        return model.getPackParameters().getBuild();
    }

    public String getVersion() {
        return model.getPackParameters().getVersion();
    }
    /**
     * Compares dotted version parts numerically from left to right, then build numbers; equal
     * versions and builds count as newer. For example 1.2.10 beats 1.2.9 because 10 > 9. When the
     * part counts differ it warns and answers true only if this pack's version has four parts.
     * Non-numeric parts make Integer.valueOf throw NumberFormatException.
     */
    public boolean isNewerThan (AppPackData other){
        String[] myVersion = getVersion().split("\\.");
        String[] hisVersion = other.getVersion().split("\\.");
        if (myVersion.length != hisVersion.length){
            Logging.warning("Version number check error: \n" 
                    + getPackContentName() + " version:" + getVersion() + "\n" 
                    + other.getPackContentName() + " version:" + other.getVersion());
            return myVersion.length == 4;
        }
        for(int i = 0 ; i < myVersion.length ; i++){
            int my = Integer.valueOf(myVersion[i]);
            int his = Integer.valueOf(hisVersion[i]);
            if (my != his) return my > his;
        }
        int my = Integer.valueOf(getBuildNumber());
        int his = Integer.valueOf(other.getBuildNumber());
        if (my != his) return my > his;
        return true;
    }
    /**
     * Packs of the same visibility sort by title; otherwise the invisible pack sorts first,
     * because a visible pack compares greater.
     */
    public int compareTo(Object o) {
        AppPackData other = (AppPackData)o;
        if (other.isVisible() == isVisible()){
            return getTitle().compareTo(((AppPackData)o).getTitle());
        }
        else{
            return isVisible() ? 1 : -1;
        }
    }

}
