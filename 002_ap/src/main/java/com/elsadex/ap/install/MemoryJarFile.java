/*
 * Loads a jar nested inside another jar fully into memory and presents it through the JarFile API.
 * The base class is opened on the outer jar's path. The nested entry is read with a
 * JarInputStream, and each entry's bytes are stored in a map keyed by a copied JarEntry. The
 * entries, getEntry and getInputStream methods answer from that map.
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
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Copies the package to memory and creates a JarFile around it.
 *
 */
public class MemoryJarFile extends JarFile{

    private JarFile parent;

    private Manifest manifest;

    private Map entryMap;
    private String name;

    public MemoryJarFile(final JarEntry jarEntry, final JarFile jar) throws IOException{
        super(jar.getName());
        parent = jar;
        name = jarEntry.getName();
        // JarInputStream reads the manifest itself, so it is kept in its own field and getManifest
        // returns it instead of the outer jar's manifest.
        JarInputStream jarIn = new JarInputStream(jar.getInputStream(jarEntry));
        manifest = jarIn.getManifest();

        JarEntry entry = null;
        entryMap = new HashMap();
        while((entry= jarIn.getNextJarEntry()) != null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JarInputStream signals end of stream at the end of the current entry, so copy
            // gathers exactly one entry's bytes.
            copy(jarIn, baos);

            entryMap.put(new JarEntry(entry), baos.toByteArray());
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException{
        byte[] buf = new byte[1024];
        int len;
        while((len = in.read(buf)) >= 0){
            out.write(buf, 0, len);
        }
    }

     public Enumeration entries(){
         return Collections.enumeration(entryMap.keySet());
     }

    public ZipEntry getEntry(String name){
        Iterator iterator = entryMap.keySet().iterator();
        while(iterator.hasNext()){
            JarEntry entry = (JarEntry) iterator.next();
            if(entry.getName().equals(name)){
                return entry;
            }
        }
        return null;
    }

    /**
     * The lookup relies on ZipEntry identity, since ZipEntry does not override equals. Only entry
     * objects obtained from entries or getEntry are found, and a fresh entry with the same name
     * raises IOException.
     */
    public synchronized InputStream getInputStream(ZipEntry ze) throws IOException {
        byte[] bytes = (byte[])entryMap.get(ze);
        if(bytes != null)
            return new ByteArrayInputStream(bytes);

        throw new IOException("Entry not found:" + ze);
    }

    public JarEntry getJarEntry(String name){
        return (JarEntry) getEntry(name);
    }

    public Manifest getManifest() throws IOException{
        return manifest;
    }

    public String getName(){
        return name;
    }

    public JarFile getParent(){
        return parent;
    }
}
