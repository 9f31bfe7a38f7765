package com.elsadex.ap.install;

import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * InstallType used to determine what type of install package this is from the manifest
 * file.
 */
public class InstallType extends Attributes.Name{


	private static final String UNKNOWN_TYPE = "Unknown";
	
	
	public static final String STAND_ALONE 		= 	"Stand Alone";

	public static final String STAND_ALONE_WRAP = 	"Stand Alone Wrap";

	public static final String BUNLE_WRAP 		= 	"Bundle Wrap";
	
	public static final String ATTRIBUTE_GROUP	= 	"AP";	
	
	public static final InstallType INSTALLTYPE = new InstallType("Install_Type");
	
	private InstallType(String name)
	{
		super(name);
		
	}
	
	/**
	 * Is this a bundle wrapper
	 * @param jar  the package 
	 * @return  true is this is a bundle wrapper false otherwise
	 */
	public static boolean isBundleWrapper(JarFile jar)
	{
		return getInstallTypeEntry(jar).equals(BUNLE_WRAP);
	}
	
	/**
	 * Is this a stand alone wrapper
	 * @param jar  the package 
	 * @return  true is this is a stand alone wrapper false otherwise
	 */	
	public static boolean isStandAloneWrapper(JarFile jar)
	{
		return getInstallTypeEntry(jar).equals(STAND_ALONE_WRAP);		
	}
	
	/**
	 * Is this a stand alone 
	 * @param jar  the package 
	 * @return  true is this is a stand alone 
	 */	
	public static boolean isStandAlone(JarFile jar)
	{
		return getInstallTypeEntry(jar).equals(STAND_ALONE);					
	}
	
	/**
	 * Get the install type 
	 * @param jar, the jar file to get the type for
	 * @return the install type from the manifest, or Unknown if it can not be read
	 *  
	 */
	private static Object getInstallTypeEntry(JarFile jar) 
	{
		try
		{
			Manifest manifest = jar.getManifest();
			if (manifest == null)
				return UNKNOWN_TYPE;
				
			Attributes attributes = manifest.getAttributes(ATTRIBUTE_GROUP);
			
			if (attributes == null) 
				return UNKNOWN_TYPE;
			else	
				return attributes.get(INSTALLTYPE);
		}
		catch (IOException e)
		{
			Logging.warning("Error Determining Jar Type:" + e.getLocalizedMessage());
			return UNKNOWN_TYPE;
		}
		
	}
	
	public static Manifest getManifest(String type)
	{
		Manifest m = new Manifest();
		Attributes attributes = new Attributes();	
		attributes.put(INSTALLTYPE,type);
		m.getEntries().put(ATTRIBUTE_GROUP,attributes);
		Attributes mainAttributes = m.getMainAttributes();
		mainAttributes.put(MANIFEST_VERSION,"APTool Kit " + ToolKitData.getVersion());
		return m;
	}
}
