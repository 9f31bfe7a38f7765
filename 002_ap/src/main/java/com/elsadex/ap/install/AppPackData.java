/*
 * Represents one installable pack, read either from an entry in a jar or from a standalone file,
 * and parsed into an APModel whose PackParameters give its title, visibility, version and build.
 * Companion entries are found from the pack's base name: "<base>Mibs.zip" for mibs and
 * "<base>.zip" for support files. The pack's jar and mib zip are passed to static AppPackZipFile
 * setters before the model is built, and setModelMibInfo points those setters back at this pack.
 * The static written list, shared by all instances, keeps delivery files from being written more
 * than once.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.application.PackParameters;
import com.elsadex.ap.install.classloader.PackInputStream;
import com.elsadex.ap.io.AppPackZipFile;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.VersionData;
import com.elsadex.ap.util.files.XMLFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * AppPackData is a model representation of a pack used by the installer for 
 * selection/extraction.
 */

public class AppPackData  implements Comparable{
	
	
	private JarFile jar;
	private JarEntry jarEntry;
	private JarEntry supportZipEntry;
	private JarEntry mibJarEntry;
	private JarEntry styleSheetZipJarEntry;
	private File file;
	
	private String fileName;
	private String mibFileName;
	private String supportZipName;
	private boolean fromJar;
	private APModel model;
	private boolean selected;
	private PackParameters packParameters;
	
	
	
	/**
	 * Holds the outer JarFile of each bundle whose delivery files have been written, plus the
	 * marker "POC" once POC files are written; it is created on first use.
	 */
	private static List written;
	
	/**
	 * For example, an entry named packs/Foo.pack looks up packs/FooMibs.zip and packs/Foo.zip in
	 * the same jar.
	 */
	public AppPackData(JarFile jar, JarEntry jarEntry) throws IOException {
		selected=true;
		fromJar=true;
		this.jar = jar;
		this.jarEntry = jarEntry;
		fileName= jarEntry.getName();
		Logging.info("Loading pack:" + fileName);
		PackInputStream stream = new PackInputStream(jar.getInputStream(jarEntry));
		
		
		// A failure in the mib lookup is only logged and leaves mibJarEntry null, so the pack
		// still loads without mibs.
		try
		{
			String mibName= fileName.substring(0, fileName.lastIndexOf("."))+"Mibs.zip";

			mibJarEntry= jar.getJarEntry(mibName);
			
			if(mibJarEntry!=null)
			{
				mibFileName=mibJarEntry.getName();
				Logging.info("Mib zip found:" + mibFileName);
			}
			else
			{
				Logging.info("Mib zip not found:" + mibName);
			}
			
		}
		catch(Exception e)
		{
			Logging.error(e.getMessage(),e);
		}
		
		try {
			// The jar and mib entry are set on AppPackZipFile before APModel reads the stream; any
			// failure is rethrown as an IOException with the same message and stack trace.
			AppPackZipFile.setJarFile(jar);
			AppPackZipFile.setZipName(mibJarEntry);
			model = new APModel(stream, jarEntry.getName());
		} catch(Exception exc) {
			IOException exception = new IOException(exc.getMessage());
			exception.setStackTrace(exc.getStackTrace());
			throw exception;
		}
		// the support zip shares the pack's base name
		String zipbName=fileName.substring(0,fileName.lastIndexOf("."))+".zip";
		supportZipEntry=jar.getJarEntry(zipbName);
		
		if(supportZipEntry!=null)
		{
			supportZipName=supportZipEntry.getName();
			Logging.info("Support zip Found:" + supportZipName);
		}
		else
		{
			Logging.info("No additional supporting zip found for pack:" + getTitle());
		}
		
		styleSheetZipJarEntry=(JarEntry)jar.getEntry("data/APSyleSheets.zip");
		
	}
	
	/**
	 * fromJar stays false, so setModelMibInfo looks for the mib zip beside the file. A model
	 * failure is only printed and leaves model null. For Foo.pack the derived names are
	 * FooMibs.zip and Foo.zip.
	 */
	public AppPackData(File file)  {
		
		this.file = file;
		selected=true;
		try {
			model = new APModel(new FileInputStream(file), fileName);
		} catch (Exception e) {

			e.printStackTrace();
		}
		fileName= file.getName();
		
		mibFileName= fileName.substring(0, fileName.lastIndexOf("."))+"Mibs.zip";
		supportZipName=fileName.substring(0,fileName.lastIndexOf("."))+".zip";

	}
	
	/**
	 * Builds no model and finds no entries, so every parameter getter answers from the supplied
	 * PackParameters.
	 */
	public AppPackData(JarFile jar, PackParameters packParameters)
	{
		this.jar=jar;
		this.packParameters = packParameters;
	}
	
	public boolean isSelected() {
		return selected;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDescription()
	{
		return getPackParameters().getDescription();
	}
	
	public String getTitle()
	{
		return getPackParameters().getDisplayName();
	}

	/**
	 * Reads the parameters from the model on the first call only and caches them, so a value given
	 * through the constructor or setPackParameters is never replaced.
	 */
	public PackParameters getPackParameters() {
		if(packParameters==null)
		{
			packParameters=model.getPackParameters();
		}
		return packParameters;
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case; null or any other text makes the pack
	 * hidden.
	 */
	public boolean isVisible() {
		return Boolean.valueOf(getPackParameters().getVisible());
	}
	
	public String getPackContentName() {
		return getPackParameters().getPackName();
	}
	
	/**
	 * Prefers the standalone file over the jar entry, and returns null when neither is set or
	 * opening fails.
	 */
	public InputStream getFileStream()
	{
		InputStream stream = null;
		if(file!=null)
		{
		   try {
		   stream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			}
		}
		else if(jar!=null&&jarEntry!=null)
		{
			try {
				stream= new PackInputStream(jar.getInputStream(jarEntry));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stream;
	}

	public JarFile getJar() {
		return jar;
	}
	
	public JarEntry getMibJarEntry() {
		return mibJarEntry;
	}

	public ZipInputStream getPackZip() throws  IOException {
		return new ZipInputStream(jar.getInputStream(supportZipEntry));
	}

	public boolean hasSupportZip() {
		return supportZipEntry!=null;
	}

	public String getZipFileName() {
		return supportZipEntry.getName();
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * For a jar pack the zip name is changed only when a mib entry exists; otherwise
	 * AppPackZipFile keeps its previous name. For /packs/Foo.pack the mib zip is taken as
	 * /packs/FooMibs.zip.
	 */
	public void setModelMibInfo() {
		if(fromJar)
		{
			AppPackZipFile.setJarFile(getJar());
			JarEntry mib=getMibJarEntry();
			
			if(mib!=null)
			{
				AppPackZipFile.setZipName(getMibJarEntry());
			}
			
		}
		else
		{
			AppPackZipFile.setZipName(file.getParent()+File.separatorChar+mibFileName);
		}
		
	}

	/**
	 * The support zip name is resolved against the working directory and its parent directories
	 * are created. The entry is then copied in 2040-byte chunks, and any failure is logged so the
	 * install continues.
	 */
	public void copySupportZipLocal() {
		try {
			File file = new File(supportZipName);
			file = file.getCanonicalFile();
			file.getParentFile().mkdirs();
			
			FileOutputStream fos = new FileOutputStream(file);
			InputStream inStream = jar.getInputStream(supportZipEntry);
			
			byte[] bytes = new byte[2040];
			int len=0;
			while((len=inStream.read(bytes))>0) {
				fos.write(bytes, 0, len);
			}
			
			fos.close();
			inStream.close();
			
		} catch (FileNotFoundException e) {
			Logging.error(e);
			//Don't stop the install because this action failed
			Logging.warning("Could not copy " + supportZipName + " to local local directory.");
		} catch (IOException e) {
			Logging.error(e);
		}
	}

	public JarEntry getStyleSheetZipJarEntry() {
		return styleSheetZipJarEntry;
	}

	/**
	 * @return the pack's build number, 0 if it is not an integer
	 */
	public int getBuildNumber() {
		try {
			// The Integer constructor throws NumberFormatException for null as well, so "12" gives
			// 12 while null or "12a" give 0.
			return new Integer(getPackParameters().getBuild()).intValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public String getVersion() {
		return getPackParameters().getVersion();
	}

	/**
	 * Compares this data object's version and build with another's
	 * to determine if this package is the latest.
	 */
	public boolean isNewerThan(AppPackData other) {
		String[] myVersion = getVersion().split("\\.");
		String[] hisVersion = other.getVersion().split("\\.");
		if(myVersion.length!=hisVersion.length) {
			Logging.warning("Version number check error: \n" + getPackContentName() + " version:" + getVersion()
						+"\n" +other.getPackContentName() + " version:" + other.getVersion());
			return (myVersion.length==4);
		} else {
				
			for(int i=0;i<myVersion.length;i++) {
				
					int my = Integer.valueOf(myVersion[i]);
					int his = Integer.valueOf(hisVersion[i]);
					if(my!=his) {
						
						return my>his;
					}
			}
			
			// Equal versions fall back to build numbers; if those match too, the method returns
			// true.
			int my = getBuildNumber();
			int his = other.getBuildNumber();
			if(my!=his) {
				
				return my>his;
			}
		}
		
		return true;
	}

	/**
	 * A bundle wrapper always sorts first. Packs with the same visibility are ordered by title;
	 * otherwise the visible pack sorts after the hidden one.
	 */
	public int compareTo(Object o) {
		
		AppPackData other=(AppPackData)o;
		if(this.isBundleWrap())
		{
			return -1;
		}
		if(other.isVisible()==this.isVisible())
		{
			return this.getTitle().compareTo(((AppPackData)o).getTitle());
		}
		else
		{
			return isVisible()?1:-1;
		}
	}

	public void setPackParameters(PackParameters packParameters) {
		this.packParameters = packParameters;
	}
	
	/**
	 * InstallType policy stored in one place for installer
	 */
	public boolean isStandAloneWrap() {
		return InstallType.isStandAloneWrapper(jar);
	}

	public boolean isBundleWrap() {
		return InstallType.isBundleWrapper(jar);
	}
	
	
	/**
	 * Gets the media's mini install pack
	 * @return the stream of the matching supplemental entry, or null if none
	 * @throws IOException
	 */
	public InputStream getMiniPackInputStream() throws IOException
	{
	 // Returns the first entry whose name starts with "supplemental" and contains the pack name.
	 // It reads the packParameters field directly, so the parameters must already be set or loaded
	 // through getPackParameters.
	 Enumeration entries = jar.entries();
		
		 
  		while(entries.hasMoreElements()) {
  
  		  JarEntry nextEntry= (JarEntry) entries.nextElement();
  		  String name=nextEntry.getName();
  		  if(name.startsWith("supplemental") && name.indexOf(packParameters.getPackName())!=-1) {
  			  
  			  return jar.getInputStream(nextEntry);
  		  }
  			
  		}
  		
		return null;
	}
	
	/**
	 * @return the outermost jar, unwrapping any in-memory jars
	 */
	public JarFile getOutterJar() {
		
		JarFile outter = jar;
		
		// Follows MemoryJarFile parents up to a jar that is not in memory, so packs nested in one
		// bundle share the same outer jar.
		while(outter instanceof MemoryJarFile) {
			outter=((MemoryJarFile)outter).getParent();
		}
		
		return outter;
		
		
	}
	
	public void writeTargetedFiles() {
		
		if(written==null)
			written=new ArrayList();
		
		ZipEntry ze;
		
		JarFile outter = getOutterJar();
		
		// The check is keyed by the outer jar. If delivery.xml is absent nothing is recorded, so a
		// later call checks the same jar again.
		if(!written.contains(outter))
		{
			if((ze= outter.getEntry("files/delivery.xml"))!=null) {

				writeFiles(ze);
				
				// prevent files from being written twice for bundles
				written.add(outter);
	
			}
			else
			{
				Logging.info("No additional files to write to file system.");
			}
		}
		
	}

	private void writeFiles(ZipEntry ze) {
		try {
			JarFile outter = getOutterJar();
			InputStream deliverIn=outter.getInputStream(ze);
			XMLFile deliveryXml = new XMLFile(deliverIn);
			// Each file element names a source entry in the outer jar; an entry that is missing,
			// or has no destination element, is skipped.
			List children=deliveryXml.getRootElement().getChildren("file");
			Iterator iterator = children.iterator();
			
			while(iterator.hasNext()) {
				
				Element fileElement = (Element) iterator.next();
				
				String entryName=fileElement.getChildTextTrim("source");
				ZipEntry fileEntry = outter.getEntry(entryName);
				
				if(fileEntry!=null)
				{
					//Write it
					Element destination = fileElement.getChild("destination");
					if(destination!=null) {
						String path=destination.getChildTextTrim("path");
						
						// A missing path defaults to PVMHOME, and a path starting with "./" is
						// taken relative to it, so ./lib with PVMHOME /opt/pvm becomes
						// /opt/pvm/lib. A missing name takes the last segment of the source, so
						// files/conf/a.xml gives a.xml.
						if(path==null) {
							path=ToolKitData.getEnvironmentVariable("PVMHOME");
						}
						
						if(path.startsWith("./")) {
							path = ToolKitData.getEnvironmentVariable("PVMHOME") + path.substring(1);
						}
						
						String name=destination.getChildTextTrim("name");
						
						if(name==null) {
							String[] split=entryName.split("/");
							name=split[split.length-1];
						}
						
						File destinationFile = new File(path,name);
						
						// When createBackup is true, an existing destination is first renamed to
						// its name plus ".bak"; the entry is then copied in 4000-byte chunks.
						Attribute att=fileElement.getAttribute("createBackup");
						
						if(destinationFile.exists() && att!=null) {
							if(att.getBooleanValue()) {
								File backUp=new File(path,name+".bak");
								Logging.info("Creating backup: " + backUp.getCanonicalPath());
								destinationFile.renameTo(backUp);
							}
						}
						
						Logging.info("Writing " + entryName + " to " + destinationFile.getCanonicalPath());
						
						InputStream inputStream=outter.getInputStream(fileEntry);
						FileOutputStream destOut = new FileOutputStream(destinationFile);
						byte[] bytes = new byte[4000];
						int len=0;
						while ((len=inputStream.read(bytes))>0) {
							
							destOut.write(bytes,0,len);
						}
						destOut.close();
						inputStream.close();
					}
					
					
				}
			}
			
			
			
		} catch (JDOMException e) {
			// An XML or IO error leaves the loop, so the remaining file elements are not written;
			// the error is only logged.
			Logging.debug("",e);
			Logging.error(e.getMessage());
		} catch (IOException e) {
			Logging.debug("",e);
			Logging.error(e.getMessage());
		}
	}
	
	public void writePocFiles() {
		
		if(written==null)
			written=new ArrayList();
		
		ZipEntry ze;
		
		JarFile outter = getOutterJar();
		
		// The check is keyed by the string "POC" rather than by a jar, so POC files are written at
		// most once across all instances, by whichever pack calls first.
		if(!written.contains("POC"))
		{
			if((ze= outter.getEntry("poc/delivery.xml"))!=null) {

				writeFiles(ze);
				
				written.add("POC");
	
			}
			else
			{
				Logging.info("No additional files to write to file system.");
			}
		}
		
	}

	/**
	 * Returns null when there is no support entry or the MemoryZipFile cannot be built, logging
	 * the failure at debug level.
	 */
	public ZipFile getSupportZip() {
		
		MemoryZipFile memoryZip = null;
		
		if(supportZipEntry!=null) {
			try {
				memoryZip = new MemoryZipFile(supportZipEntry,jar);
			} catch (Exception e) {
				Logging.debug("Could not load Support Zip File",e);
			}
		}
		return memoryZip;
	}

	public void validate() {
	}

	public VersionData getVersionData() {
		return new VersionData(getPackParameters().getMinimumInstallerVersion(),getPackParameters().getMinimumInstallerBuild());
	}

}
