/*
 * Reads a zip archive stored as an entry of a jar entirely into memory and serves it through the
 * ZipFile API. The base class is opened on the outer jar's path. Entry listing, lookup by name and
 * stream access all come from a map of copied ZipEntry keys to their uncompressed bytes, filled
 * once in the constructor.
 */
package com.elsadex.ap.install;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Copies the package to memory and creates a ZipFile around it.
 *
 */
public class MemoryZipFile extends ZipFile{

    private JarFile parent;
        
    private Map entryMap;
    private String name;

    public MemoryZipFile(ZipEntry zipEntry, JarFile jar) throws IOException{
        super(jar.getName());
        parent = jar;
        name = zipEntry.getName();
        ZipInputStream zipInputStream = new ZipInputStream(jar.getInputStream(zipEntry));

        ZipEntry entry = null;
        entryMap = new HashMap();
        while((entry= zipInputStream.getNextEntry()) != null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            copy(zipInputStream, baos);

            entryMap.put(new ZipEntry(entry), baos.toByteArray());
        }

    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        // ZipInputStream returns -1 at the end of the current zip entry, so each call gathers one
        // entry. A zero-length read just loops again.
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
    }

    public Enumeration entries(){
        return Collections.enumeration(entryMap.keySet());
    }

    /**
     * Scans every key linearly and returns the first name match, or null if none matches. The
     * returned object is the map key itself, which getInputStream needs to find the bytes.
     */
    public ZipEntry getEntry(String name){
        Iterator iterator = entryMap.keySet().iterator();
        while(iterator.hasNext()){
            ZipEntry entry = (ZipEntry) iterator.next();
            if(entry.getName().equals(name)){
                return entry;
            }
        }
        return null;
    }

    public synchronized InputStream getInputStream(ZipEntry ze) throws IOException {
        byte[] bytes = (byte[])entryMap.get(ze);
        if(bytes != null)
            return new ByteArrayInputStream(bytes);

        throw new IOException("Entry not found:" + ze);
    }

    public ZipEntry getZipEntry(String name){
        return (ZipEntry) getEntry(name);
    }

    /**
     * Gives the nested entry's name, not the outer jar's file path that the base class was opened
     * with.
     */
    public String getName(){
        return name;
    }

    public JarFile getParent(){
        return parent;
    }
}
