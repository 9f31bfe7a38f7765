package com.elsadex.ap.install;

import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Describes the various types of install jar that can be used with this product. All bundles
 * should have a manifest that describes the type of jar it is.  This facility allows
 * easier  identification of UBA vs Stand Alone jars.
 */
public class InstallType extends Attributes.Name{
	private static final String UNKNOWN_TYPE = "Unknown";

	public static final String STAND_ALONE = "Stand Alone";
	public static final String STAND_ALONE_WRAP = "Stand Alone Wrap";
	public static final String BUNLE_WRAP = "Bundle Wrap";
	public static final String ATTRIBUTE_GROUP = "AP";

	public static final InstallType INSTALLTYPE = new InstallType("Install_Type");

	/**
	 * Private constructor to prevent instantiation outside of this class.
	 *
	 * @param name - The Name of the attribute
	 */
	private InstallType(String name) {
		super(name);
	}

	/**
	 * Determines if the JAR described by the passed jar file is a Bundle Wrapper JAR.
	 *
	 * @param jar The JAR to test.
	 * @return boolean True if the JAR is a Bundle Wrapper JAR.
	 */
	public static boolean isBundleWrapper(JarFile jar){
		return getInstallTypeEntry(jar).equals(BUNLE_WRAP);
	}

	/**
	 * Determines if the JAR described by the passed jar file is a Stand Alone Wrapper JAR.
	 *
	 * @param jar The JAR to test.
	 * @return boolean True if the JAR is a Stand Alone Wrapper JAR.
	 */
	public static boolean isStandAloneWrapper(JarFile jar){
		return getInstallTypeEntry(jar).equals(STAND_ALONE_WRAP);
	}

	/**
	 * Determines if the JAR described by the passed jar file is a Stand Alone JAR.
	 *
	 * @param jar The JAR to test.
	 * @return boolean True if the JAR is a Stand Alone JAR.
	 */
	public static boolean isStandAlone(JarFile jar){
		return getInstallTypeEntry(jar).equals(STAND_ALONE);
	}

	/**
	 * Determines the jar being passed in is of a specific type.  Types are marked by
	 * attribute names in the manifest.
	 *
	 * @param jar - The JAR to test.
	 * @return Object - The value of the install type entry in the manifest
	 */
	private static Object getInstallTypeEntry(JarFile jar){
		try {
			Manifest manifest = jar.getManifest();
			if(manifest==null)
				return UNKNOWN_TYPE;

			Attributes attributes = manifest.getAttributes(ATTRIBUTE_GROUP);
			if(attributes==null)
				return UNKNOWN_TYPE;

			Object type = attributes.get(INSTALLTYPE);
			return type != null ? type : UNKNOWN_TYPE;
		} catch (IOException e) {
			Logging.warning(new StringBuffer().append("Error Determining Jar Type:").append(e.getLocalizedMessage()).toString());
			return UNKNOWN_TYPE;
		}
	}

	/**
	 * Gets a valid Manifest for any generic jar passed into the method.  This allows us
	 * to generate a manifest that describes installables.
	 *
	 * @param type The type of the jar as defined on this class.
	 *
	 * @return Manifest
	 */
	public static Manifest getManifest(String type){
		Manifest m = new Manifest();
		Attributes attributes = new Attributes();
		attributes.put(INSTALLTYPE, type);
		m.getEntries().put(ATTRIBUTE_GROUP, attributes);
		Attributes mainAttributes = m.getMainAttributes();
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION,
                 new StringBuffer().append("APTool Kit ").append(ToolKitData.getVersion()).toString());
		return m;
	}
}
