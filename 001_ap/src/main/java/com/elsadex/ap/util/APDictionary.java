package com.elsadex.ap.util;

import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The Class APDictionary.
 */
public class APDictionary {
	
	/* The single shared instance */
	private static APDictionary theInstance;
	
	/* The single and standard dictionary */
	private Set mainDictionary;
	
	/* The user added words */
	private Set auxDictionary;
	
	/* The temporarily ignore words */
	private Set ignoreList;
	
	/**
	 * Instantiates a new aP dictionary.
	 * 
	 * @param auxName
	 *            the aux name
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private APDictionary(String auxName) throws IOException {
		// the basic properties
		mainDictionary = new HashSet();
		auxDictionary = new HashSet();
		ignoreList = new HashSet();
		
		String aLine;
		BufferedReader br = new BufferedReader(new FileReader(findDictionary("MainDictionary.txt")));
		aLine = br.readLine();
		while (aLine != null) {
			mainDictionary.add(aLine);
			aLine = br.readLine();
		}
		br.close();
		
		if (auxName != null) {
			br = new BufferedReader(new FileReader(auxName));
			aLine = br.readLine();
			while (aLine != null) {
				if (!mainDictionary.contains(aLine)) {
					auxDictionary.add(aLine);
				}
				aLine = br.readLine();
			}
			br.close();
		}
	}
	
	/**
	 * Gets the single instance of APDictionary.
	 * 
	 * @return the instance
	 */
	public static APDictionary getInstance() {
		try {
			if (theInstance == null) {
				theInstance = new APDictionary(null);
			}
		} catch (IOException ex) {
			Logging.error("APDictionary::getInstance: Cannot read main dictionary");
		}
		return theInstance;
	}
	
	/**
	 * Gets the single instance of APDictionary.
	 * 
	 * @param auxName
	 *            the aux name
	 * @return the instance
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static APDictionary getInstance(String auxName) throws IOException {
		if (theInstance == null) {
			theInstance = new APDictionary(auxName);
		}
		return theInstance;
	}
	
	/**
	 * Contains.
	 * 
	 * @param aWord
	 *            the a word
	 * @return true, if successful
	 */
	public boolean contains(String aWord) {
		if (ignoreList.contains(aWord)) {
			return true;
		}
		
		if (auxDictionary.contains(aWord)) {
			return true;
		}
		
		if (mainDictionary.contains(aWord)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds the temporary.
	 * 
	 * @param aWord
	 *            the a word
	 */
	public void addTemporary(String aWord) {
		ignoreList.add(aWord);
	}
	
	/**
	 * Adds the permanent.
	 * 
	 * @param aWord
	 *            the a word
	 */
	public void addPermanent(String aWord) {
		auxDictionary.add(aWord);
	}
	
	/**
	 * Find the file apngtk.jar, if the archive is newer extract the dictionary
	 * before returning the found File
	 * 
	 * @param dictFileName
	 *            the dict file name
	 * @return the file
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private File findDictionary(String dictFileName) throws IOException {
		String classPath = System.getProperty("java.class.path");
		String[] jarPaths;
		String jarFilePath = null;
		
		/*
		 * On Mac OS X an existing dictionary file is used directly.
		 */
		File ssDefnXml = new File(dictFileName);
		if (System.getProperty("os.name").equals("Mac OS X")) {
			/* And the ssDefnXml still exists */
			if (ssDefnXml.exists()) {
				return ssDefnXml;
			}
		}
		
		jarPaths = classPath.split(System.getProperty("path.separator"));
		for (int i = 0; i < jarPaths.length; ++i) {
			if (jarPaths[i].endsWith("apngtk.jar")) {
				jarFilePath = jarPaths[i];
				break;
			}
		}
		
		if (jarFilePath == null) {
			throw new FileNotFoundException("Can't find apngtk.jar in classpath");
		}
		
		JarFile apngtkFile = new JarFile(jarFilePath);
		
		/*
		 * Look for the JarEntry with the right name
		 */
		JarEntry apngtkEntry = apngtkFile.getJarEntry(dictFileName);
		if (apngtkEntry == null) {
			throw new FileNotFoundException("Can't find " + dictFileName + " in apngtk.jar");
		}
		
		/* Already unpacked and up to date? */
		if (apngtkEntry.getTime() > ssDefnXml.lastModified()) {
			readJarEntry(apngtkFile, apngtkEntry, dictFileName);
		}
		
		return ssDefnXml;
	}
	
	/**
	 * Read the jar entry to a file.
	 * 
	 * @param jFile
	 *            the j file
	 * @param jEntry
	 *            the j entry
	 * @param entryName
	 *            the entry name
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void readJarEntry(JarFile jFile, JarEntry jEntry, String entryName) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(jFile.getInputStream(jEntry)));
		BufferedWriter bw = new BufferedWriter(new FileWriter(entryName));
		String aLine = br.readLine();
		while (aLine != null) {
			bw.write(aLine);
			bw.newLine();
			aLine = br.readLine();
		}
		br.close();
		bw.flush();
		bw.close();
		
		/*
		 * Set the file modification time to the jar entry time.
		 */
		File newFile = new File(entryName);
		newFile.setLastModified(jEntry.getTime());
		
	}
	
}
