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

// this runs from the command line
// run main() to unpack the jar into the user directory and write class path scripts
public class Unpack {

	private final static boolean debug = false;

	public static void main(String[] args) {
		File userDirectory = new File( System.getProperty("user.dir"));
		try {
			String jarName = System.getProperty("java.class.path");
			JarFile jarFile = new JarFile(jarName);
			Enumeration jarEntries = jarFile.entries();
			
			ArrayList jarList = new ArrayList();
			while (jarEntries.hasMoreElements()) {
				ZipEntry ent = (ZipEntry)jarEntries.nextElement();
				if (ent.getName().startsWith("com") || ent.getName().startsWith("META")) continue;
				
				File file = new File(userDirectory, ent.getName());
				if (ent.isDirectory()) {
					file.mkdirs();
					System.out.println("Creating Directory:" + file.getAbsoluteFile().toString());
				} // end isDir
				else {
					System.out.println("Copying file to:" + file.getAbsoluteFile().toString());
					file.createNewFile();
					InputStream inStream = jarFile.getInputStream(ent);
					
					FileOutputStream outStream = new FileOutputStream(file);
					byte [] bytes = new byte[30000];
					int len = 0;
					while ((len = inStream.read(bytes)) > -1) {
						outStream.write(bytes, 0, len);
					} // end while more to read.
					
					String fileName = file.getAbsoluteFile().toString();
					if (fileName.endsWith(".jar") && fileName.indexOf("apinstall") == -1) {
						jarList.add(fileName);
					} // end add jar to list
					inStream.close();
					outStream.close();
				} // end isFile
				
			} // end while creating the files.
			
			// also add jgraph.jar, from the folder of the first jar, to the class path.
			// JGraph is not installed with tool set but is required in classpath.
			String temp = jarList.get(0).toString();
			// strip off the file name.
			temp = temp.substring(0, temp.lastIndexOf(File.separatorChar));
			temp = temp + File.separatorChar + "jgraph.jar";
			jarList.add(temp);
			
			
			String os = System.getProperty("os.name");
			
			File pathFile = new File(userDirectory, "scripts");
			pathFile.mkdirs();
			StringBuffer classPath = null;
			StringBuffer buf = new StringBuffer();
			
			if (os.toUpperCase().indexOf("WINDOWS") != -1) {
				classPath = new StringBuffer("set classpath=");
				
				for (Iterator iter = jarList.iterator();
				     iter.hasNext(); ) {
					classPath.append(iter.next().toString()).append(File.pathSeparatorChar);
				} // end while iterating the jarList
				classPath.append("\n\n");
				
				
				buf.setLength(0);
				buf.append("REM This Run this command file to set the class path when you want to run").append("\n");
				buf.append("REM the individual tools from the command line.").append("\n");
				buf.append(classPath.toString());
				writeFile(pathFile, "SetClassPath.bat", buf.toString());
							
			
				// Create bat file to run the APView
				if (checkForToolKit(jarName)) {
					buf.setLength(0);
					buf.append(classPath.toString());
					buf.append("java APView2");
					writeFile(pathFile, "APView.bat", buf.toString());
					
					buf.setLength(0);
					buf.append(classPath.toString());
					buf.append("java APBuild");
					writeFile(pathFile, "APBuild.bat", buf.toString());
					
				} // end create APView bat
				
				//classpath formatted for a shell
				classPath = new StringBuffer();
				classPath.append("# CYGWIN version of the classpath:  NOT a real Unix script");
				classPath.append("#!/bin/sh");
				// how to specify ENV parm so that export can be used in bash.
				classPath.append("\nCLASSPATH=\"");
				
				for (Iterator iter = jarList.iterator();
				     iter.hasNext(); ) {
					classPath.append(iter.next().toString()).append(File.pathSeparatorChar);
				} // end while iterating the jarList
				classPath.append("\"");
				classPath.append("\nexport CLASSPATH");
				classPath.append("\n\n");
			} else {
				//unix
				//classpath formatted for a shell
				classPath = new StringBuffer();
				classPath.append("#!/bin/sh");
				classPath.append("\nCLASSPATH=");
				
				for (Iterator iter = jarList.iterator();
				     iter.hasNext(); ) {
					classPath.append(iter.next().toString()).append(File.pathSeparatorChar);
				} // end while iterating the jarList
				classPath.append("\nexport CLASSPATH");
				classPath.append("\n\n");
			} // end build of unix path script
			
			buf.setLength(0);
			buf.append("# This Run this command file to set the class path when you want to run").append("\n");
			buf.append("# the individual tools from the command line.").append("\n");
			buf.append(classPath.toString());
			File file = writeFile(pathFile, "SetClassPath.sh", buf.toString());
			setFileExecutable(file);
			
			// Create sh file to run the APView
			if (checkForToolKit(jarName)) {
				buf.setLength(0);
				buf.append(classPath.toString());
				buf.append("java APView2");
				file = writeFile(pathFile, "APView.sh", buf.toString());
				setFileExecutable(file);
				
				buf.setLength(0);
				buf.append(classPath.toString());
				buf.append("java APBuild");
				file = writeFile(pathFile, "APBuild.sh", buf.toString());
				setFileExecutable(file);
			} // end create APView sh
			
			buf.setLength(0);
			buf.append(classPath.toString());
			buf.append("java APInstall");
			file = writeFile(pathFile, "APInstall.sh", buf.toString());
			setFileExecutable(file);
			
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

	}

	private static boolean checkForToolKit(String jarName) {
		boolean toolKit = jarName.indexOf("ToolKit") != -1;
		return toolKit;
	}

	private static File writeFile(File pathFile, String fileName, String contents) {
		try {
			File file = new File(pathFile, fileName);
			System.out.println("Creating File:" + file.getAbsoluteFile().toString());
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(contents);
			writer.close();
			
			return file;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	} // end writeFile
	
	private static void setFileExecutable(File file) {
		String cmd = "chmod +x " + file.getAbsolutePath();
		try {
			Process proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
		} catch (IOException ex) {
		} catch (InterruptedException ex) {
		} // end exceptions
	} // end setFileExecutable

} // end class com.elsadex.ap.util.Unpack
