/*
 * Unpacks the running jar into the working directory, skipping entries whose names start with
 * "com" or "META" and any entry that would land outside that directory, while collecting the
 * extracted .jar paths. It then writes classpath scripts into a "scripts" subdirectory. On Windows
 * it writes .bat files and a quoted shell classpath; elsewhere it writes an unquoted one. Both
 * cases share the .sh writing at the end. The APView and APBuild scripts are written only when the
 * jar path contains "ToolKit", and each .sh file is marked executable after writeFile returns it.
 */
package com.elsadex.ap.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class Unpack {

	private final static boolean debug = false;
	/**
	 * 
	 * This class is used to unpack all the jar files in the jar file and create the setclasspath script. 
	 */
	public static void main(String[] args) {
	    File userDirectory = new File(System.getProperty("user.dir"));
		try {
			// The whole class path string is opened as one jar, so it must name exactly the jar
			// being run.
			String jarName = System.getProperty("java.class.path");
			JarFile jarFile = new JarFile(jarName);
			Enumeration jarEntries = jarFile.entries();
			ArrayList jarList = new ArrayList();
			while (jarEntries.hasMoreElements()) {
				ZipEntry ent = (ZipEntry)jarEntries.nextElement();
				// This is a plain name-prefix test, so any top-level name beginning with "com",
				// not only the com/ package tree, is left in the jar.
				if (!ent.getName().startsWith("com") && !ent.getName().startsWith("META")){
				    File file = new File(userDirectory, ent.getName());
				    // An entry such as ../x resolves above the working directory and is reported
				    // and skipped rather than written.
				    if (!isInsideDirectory(userDirectory, file)) {
				    	System.out.println("Skipping entry outside target directory:" + ent.getName());
				    	continue;
				    }
					if(ent.isDirectory()) {
						file.mkdirs();
						System.out.println("Creating Directory:" + file.getAbsoluteFile().toString());
					}  else {
					System.out.println("Copying file to:" + file.getAbsoluteFile().toString());
			        file.createNewFile(); 
			        InputStream inStream = jarFile.getInputStream(ent);
			        FileOutputStream outStream = new FileOutputStream(file);
			        // Copies in 30000-byte chunks until read returns -1; only the len bytes
			        // actually read are written each pass.
			        byte[] bytes = new byte[30000];
			        int len = 0;
			        while ((len = inStream.read(bytes)) > -1) {
			        	outStream.write(bytes,0,len);
			        }
		        
		        String fileName = file.getAbsoluteFile().toString();
		        // Jars whose absolute path contains "apinstall" are extracted but kept off the
		        // classpath.
		        if (fileName.endsWith(".jar") && fileName.indexOf("apinstall") == -1) {
		        	jarList.add(fileName);
		        }
		        
		        inStream.close();
		        outStream.close();
					}	
				}
			}
			
			// Uses the folder of the first collected jar: /home/u/lib/a.jar gives
			// /home/u/lib/jgraph.jar. If no jar was collected, get(0) throws
			// IndexOutOfBoundsException, which the IOException handler does not catch.
			String temp = jarList.get(0).toString();
			temp = temp.substring(0,temp.lastIndexOf(File.separatorChar));
			temp = temp  + File.separatorChar + "jgraph.jar";
			
	        jarList.add(temp);
				
			String os  = System.getProperty("os.name");
			File pathFile = new File(userDirectory,"scripts");
			pathFile.mkdirs();
			StringBuffer classPath = null;
			StringBuffer buf = new StringBuffer();

			
			// The match ignores case, so "Windows 10" and "windows" both take this branch.
			if(os.toUpperCase().indexOf("WINDOWS")!=-1){
				classPath = new StringBuffer("set classpath=");
		        Iterator iter = jarList.iterator();
		        while (iter.hasNext()) {
		        	// Every entry, including the last, is followed by the platform separator (';'
		        	// here).
		        	classPath.append(iter.next().toString()).append(File.pathSeparatorChar);
		        }
		        classPath.append("\n\n");
		        
		        //--------------------------
				// create setclasspath.bat file
		        //--------------------------
		        buf.setLength(0);
		        buf.append("REM This Run this command file to set the class path when you want to run\n");
		        buf.append("REM the individual tools from the command line.\n");
		        buf.append(classPath.toString());
		        writeFile(pathFile,"SetClassPath.bat",buf.toString());

		        //--------------------------
				// create APView.bat file
		        //--------------------------
		        if (checkForToolKit(jarName)) {
		        buf.setLength(0);
		        buf.append(classPath.toString());
		        buf.append("java APView2");
		        writeFile(pathFile,"APView.bat",buf.toString());

		        //--------------------------
		        // Create APBuild.bat file    
		        //--------------------------
		        buf.setLength(0);
		        buf.append(classPath.toString());
		        buf.append("java APBuild");
		        writeFile(pathFile,"APBuild.bat",buf.toString());        
		        }

				// Rebuilt after the .bat files so the shared .sh writing below gets shell syntax;
				// the value is quoted because the ';' separators would otherwise end the shell
				// command.
				classPath = new StringBuffer();
				classPath.append("# CYGWIN version of the classpath:  NOT a real Unix script");
		        classPath.append("#!/bin/sh");
		        classPath.append("\nCLASSPATH=\"");
		        
				
		        Iterator iter1 = jarList.iterator();
		        while (iter1.hasNext()) {
		        	classPath.append(iter1.next().toString()).append(File.pathSeparatorChar);
		        }
		        
		        classPath.append("\"");
		        classPath.append("\nexport CLASSPATH");
		        classPath.append("\n\n");
		        
			} else {
			
				// Uses ':' separators unquoted, since the path list holds no ';'.
				classPath = new StringBuffer();
				classPath.append("#!/bin/sh");
		        classPath.append("\nCLASSPATH=");
				
		        Iterator iter = jarList.iterator();
		        while (iter.hasNext()) {
		        	classPath.append(iter.next().toString()).append(File.pathSeparatorChar);
		        }
		        
		        classPath.append("\nexport CLASSPATH");
		        classPath.append("\n\n");
		        
			}
			
			//--------------------------
			// create setclasspath.sh file
	        //--------------------------
	        buf.setLength(0);
	        // buf was cleared just above, so each script holds only its own text.
	        buf.append("# This Run this command file to set the class path when you want to run\n");
	        buf.append("# the individual tools from the command line.\n");
	        buf.append(classPath.toString());
	        File file = writeFile(pathFile,"SetClassPath.sh",buf.toString());
	        setFileExecutable(file);

	        
	        // Same ToolKit test as the .bat branch, so both script sets are gated alike.
	        if (checkForToolKit(jarName)) {
	        //--------------------------
	        // Write APView.sh file
	        //--------------------------
	        buf.setLength(0);
	        buf.append(classPath.toString());
	        buf.append("java APView2");
	        file = writeFile(pathFile,"APView.sh",buf.toString());
	        setFileExecutable(file);

	        //--------------------------
	        // Write APBuild.sh file
	        //--------------------------
	        buf.setLength(0);
	        buf.append(classPath.toString());
	        buf.append("java APBuild");
	        file = writeFile(pathFile,"APBuild.sh",buf.toString());
	        setFileExecutable(file);
	        }

	        //--------------------------
	        // Write APInstall.sh file
	        //--------------------------
	        buf.setLength(0);
	        buf.append(classPath.toString());
	        buf.append("java APInstall");
	        file = writeFile(pathFile,"APInstall.sh",buf.toString());
	        setFileExecutable(file);

		} catch (IOException e) {
			// Any IOException from extraction or script writing ends the run here after printing
			// its message and trace.
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

	}
	
	/**
	 * Canonical paths resolve "..", so comparison happens on real locations. The separator is
	 * appended to the prefix so that /home/u2/x does not count as inside /home/u.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Looks for the substring anywhere in the class path string, including directory names.
	 */
	private static boolean checkForToolKit(String jarName) {
		boolean toolKit = false;
		if(jarName.indexOf("ToolKit") != -1) {
			toolKit = true;
		}
		return toolKit;
	}


	/**
	 * Replaces any existing file of that name. On any exception it prints the trace and returns
	 * null instead of throwing.
	 */
	private static File writeFile(File pathFile, String fileName, String contents){
		try {
			File file = new File(pathFile,fileName);
			System.out.println("Creating File:" + file.getAbsoluteFile().toString());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(contents);
			writer.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Runs chmod through Runtime.exec(String), which splits the command on spaces, so a path
	 * containing spaces becomes several arguments. A missing chmod or an interrupted wait is
	 * silently ignored. A null file from a failed writeFile throws NullPointerException here.
	 */
	private static void setFileExecutable(File file) {
		String cmd = "chmod +x " + file.getAbsolutePath();
		Process proc;
		try {
			proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}

}
