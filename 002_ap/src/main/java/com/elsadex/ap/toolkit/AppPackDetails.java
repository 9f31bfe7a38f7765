package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UTFDataFormatException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Value object for AppPacks, with methods to load from and save to
 * the Q-DEV AppPack XML definition file.
 *
 */
public class AppPackDetails implements Serializable, Cloneable {
	
	private String version;
	private String name;
	private String build;
	private String description;
	private File fileDir;
	private String fileSystemName;
	private String visible;
	// Used in the tree view to indicate whether this AppPack should be included
	private boolean includeInBuild;
	// Used to determine whether the XML file needs to be updated
	private boolean fieldsUpdated;
	
	/**
	 * Precondition: the file name must contain ".xml", or the substring below throws. Only the
	 * part before the first ".xml" is kept, so "pack.xml.bak" gives "pack".
	 */
	public AppPackDetails(File appPackFile) throws IOException {
		
		Element rootElement = null;
		SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
		String fName = appPackFile.getName();
		StringBuffer msg = new StringBuffer(fName);
		fileDir = appPackFile.getParentFile();
		// Original filename without the .xml extension
		fileSystemName = fName.substring(0, fName.indexOf(".xml"));
		// This will be over-ridden if the official name is set in the file
		name = fileSystemName;
		
		try {
			Document origDoc = builder.build(appPackFile);
			rootElement = origDoc.getRootElement();
		} catch (JDOMException e) {
			msg.append(" is not a valid XML file: ");
			msg.append(e.getMessage());
			// Parse errors are rethrown as IOException with the file name in front, for example
			// "pack.xml is not a valid XML file: <parser message>".
			throw new IOException(msg.toString());
		}
		
		parseDocument(rootElement);
	}
	
	/**
	 * A pack read from a stream has no parent directory and no file system name. Its name stays
	 * null unless the document has a NAME element.
	 */
	public AppPackDetails(InputStream appPackStream) 
				throws IOException, JDOMException, UTFDataFormatException {
		
		SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
		Document origDoc = builder.build(appPackStream);
		
		parseDocument(origDoc.getRootElement());

	}
	
	/**
	 * When PACK_PARAMETERS is missing, version, build, description and visible all stay null. The
	 * generic description is built after NAME has been read, so it uses the name from the file
	 * when one is given.
	 */
	private void parseDocument(Element rootElement) {
		
		// Navigate down to the version information - note that the NAME field may not be set
		Element el = rootElement.getChild("PACK_PARAMETERS");
		if (el != null) {
			el = el.getChild("REVISION_INFO");
			version = el.getChildTextTrim("VERSION");
			if (el.getChild("NAME") != null) {
				name = el.getChildTextTrim("NAME");
			}
			build = el.getChildTextTrim("BUILD");
			// Generic description, replaced below if PACK_INFO is present
			description = name + " AppPack, version " + version;
			// Now look for a description, if one has been supplied
			el = rootElement.getChild("PACK_PARAMETERS").getChild("PACK_INFO");
			if (el != null) {
				// With PACK_INFO but no DESCRIPTION this sets description to null, and the pack is
				// then reported as not fully defined.
				description = el.getChildTextTrim("DESCRIPTION");
				// And is it supposed to be visible?
				visible = el.getChildTextTrim("VISIBLE");
				// The "true" default is applied only when PACK_INFO exists. Without PACK_INFO,
				// visible stays null and isVisible() still returns true.
				if (visible == null) {
					visible = "true";
				}
			}
		}
		
		// The result is only logged; a pack that is not fully defined is still loaded.
		if (isFullyDefined()) {
			Logging.debug(name + " is fully defined");
		} else {
			Logging.debug(name + " is NOT fully defined");
		}
	
	}
	
	/**
	 * Returns the rolling name of this AppPack, if it has not been
	 * set explicitly in the file then it will be the same as the
	 * file system name.
	 * 
	 * @return The rolling name of this AppPack
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the release version of this AppPack.
	 * 
	 * @return The release version of this AppPack
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Returns the build number of this AppPack.
	 * 
	 * @return The build number of this AppPack
	 */
	public String getBuild() {
		return build;
	}
	
	/**
	 * Returns the description of this AppPack, if given explicitly
	 * in the XML input stream, or a generic description based on
	 * the AppPack name and release version.
	 * 
	 * @return The description of this AppPack
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * The visibility flag of this AppPack, if given explicitly
	 * in the XML input stream, or true if not set.
	 * 
	 * @return The visibility of this AppPack
	 */
	public boolean isVisible() {
		
		if (visible != null) {
			// Only "true" in any letter case gives true; "yes" or "1" gives false.
			return Boolean.valueOf(visible).booleanValue();
		} else {
			return true;
		}
	}
	
	/**
	 * The visibility flag of this AppPack, if given explicitly
	 * in the XML input stream, or null if not set.
	 * 
	 * @return The visibility of this AppPack
	 */
	public String getVisible() {
		return visible;
	}
	
	
	/**
	 * Returns whether or not this AppPack can be considered to
	 * be fully defined as a Q-DEV construct.
	 * 
	 * @return true if the NAME and DESCRIPTION fields are set
	 */
	public boolean isFullyDefined() {
		// An empty name or description counts as undefined, the same as null.
		return (name != null) && (name.length() > 0) && (description != null) && (description.length() > 0);
	}
	
	
	/**
	 * Returns whether or not this AppPack is set for inclusion
	 * in the next build.
	 * 
	 * @return true if the AppPack will be included
	 */
	public boolean inBuild() {
		return includeInBuild;
	}
	
	
	/**
	 * Returns the parent directory of this AppPack in the file
	 * system.
	 * 
	 * @return The parent directory as a File object
	 */
	public File getParentDir() {
		return fileDir;
	}
	
	
	/**
	 * Returns the file system name of this AppPack, ie the
	 * name to be used for XML files, zip files or folders.
	 * 
	 * @return The file system name (without extension)
	 */
	public String getPackFSName() {
		return fileSystemName;
	}

	
	/**
	 * Returns the file name of this AppPack as a zip file.
	 * 
	 * @return The zip file name
	 */
	public String getZipFileName() {
		return fileSystemName + ".zip";
	}
	
	
	/**
	 * Sets the name of this AppPack, if not null, and sets
	 * the fieldsUpdated flag ready for saving to the input
	 * file.
	 * 
	 * @param aName The new name to be applied for the AppPack
	 */
	public void setName(String aName) {
		// Null is ignored, and an unchanged value does not mark the pack for saving.
		if (aName == null) {
			return;
		} else if (name != null && name.equals(aName)) {
			return;
		}
		name = aName;
		fieldsUpdated = true;
	}
	
	
	/**
	 * Sets the release version of this AppPack.
	 * 
	 * @param ver The new release version to be applied
	 */
	public void setVersion(String ver) {
		if (ver == null) {
			return;
		} else if (version != null && version.equals(ver)) {
			return;
		}
		version = ver;
		fieldsUpdated = true;
	}
	
	
	/**
	 * Sets the visibility of this AppPack.
	 * 
	 * @param show The new visibility to be applied to the AppPack
	 */
	public void setVisible(boolean show) {
		String sVal = String.valueOf(show);
		// A null flag is always replaced, so setVisible(true) on a pack without VISIBLE still
		// writes "true" to the file.
		if (visible == null) {
			visible = sVal;
			fieldsUpdated = true;
		} else if (!visible.equals(sVal)) {
			visible = sVal;
			fieldsUpdated = true;
		}
	}
	
	
	/**
	 * Sets the description of this AppPack, if not null, and sets
	 * the fieldsUpdated flag ready for saving to the input
	 * file.
	 * 
	 * @param desc The new description to be applied to the AppPack
	 */
	public void setDescription(String desc) {
		if (desc == null) {
			return;
		} else if (description != null && description.equals(desc)) {
			// New description is the same as the old
			return;
		}
		description = desc;
		fieldsUpdated = true;
	}
	
	/**
	 * Writes the contents of the fields for this AppPack to
	 * the input XML file and clears the fieldsUpdated flag.
	 * The unchanged contents of the file are taken from the
	 * disk, only the fields being set here are overwritten.
	 */
	public void save() {
		
		Element rootElement = null;
		Document origDoc = null;
		SAXBuilder builder = new SAXBuilder("oracle.xml.parser.v2.SAXParser", false);
		
		// Nothing is read or written unless a setter changed a field.
		if (!fieldsUpdated) {
			// Nothing to save
			return;
		}
		
		// Re-parse the input file to get a full document
		File appPackFile = new File(fileDir, fileSystemName + ".xml");
		// The file is read again so that elements this class does not model are kept. The path
		// comes from the original file name, so a changed name never renames the file.
		try {
			origDoc = builder.build(appPackFile);
			rootElement = origDoc.getRootElement();
		} catch (JDOMException e) {
			Logging.error(appPackFile.getPath() + " is not a valid XML file");
			return;
		} catch (IOException e) {
			Logging.error(e.getMessage() + " reading " + appPackFile.getPath());
			return;
		}
		
		// Navigate down to the relevant elements
		Element el = rootElement.getChild("PACK_PARAMETERS");
		if (el == null) {
			el = new Element("PACK_PARAMETERS");
			// A new PACK_PARAMETERS element is made the first child of the root.
			rootElement.addContent(0, el);
		}
		Element revInfo = el.getChild("REVISION_INFO");
		if (revInfo == null) {
			revInfo = new Element("REVISION_INFO");
			el.addContent(revInfo);
		}
		Element packInfo = el.getChild("PACK_INFO");
		if (packInfo == null) {
			packInfo = new Element("PACK_INFO");
			el.addContent(packInfo);
		}

		el = revInfo.getChild("VERSION");
		if (el == null) {
			el = new Element("VERSION");
			revInfo.addContent(el);
		}
		el.setText(version);
		
		el = revInfo.getChild("NAME");
		if (el == null) {
			el = new Element("NAME");
			revInfo.addContent(el);
		}
		el.setText(name);
		
		el = revInfo.getChild("BUILD");
		if (el == null) {
			el = new Element("BUILD");
			revInfo.addContent(el);
		}
		el.setText(build);
		
		el = packInfo.getChild("DESCRIPTION");
		if (el == null) {
			el = new Element("DESCRIPTION");
			packInfo.addContent(el);
		}
		el.setText(description);
		
		el = packInfo.getChild("VISIBLE");
		if (el == null) {
			el = new Element("VISIBLE");
			packInfo.addContent(el);
		}
		el.setText(visible);

		try {
			// Pretty formatting rewrites the layout of the whole file, not just the changed
			// elements.
			XMLOutputter xmlout = new XMLOutputter(Format.getPrettyFormat());
			FileWriter writer = new FileWriter(appPackFile);
			xmlout.output(origDoc, writer);
			writer.flush();
			writer.close();
		} catch (IOException ex) {
			Logging.error(ex.getMessage() + " writing " + appPackFile.getPath(), ex);
		}
		
		// This is cleared even when the write failed. A later save() only writes again after
		// another field has changed.
		fieldsUpdated = false;
	}
	
	
	/**
	 * Sets the includeInBuild flag to the given value.
	 * 
	 * @param include
	 *            True if this AppPack should be included in the next build
	 */
	public void setIncludeInBuild(boolean include) {
		includeInBuild = include;
	}
	
	
	/**
	 * Updates the includeInBuild flag with the value set in the
	 * given AppPackDetails object.
	 * 
	 * @param other The other AppPackDetails
	 */
	public void updateFrom(AppPackDetails other) {
		// Only the build selection is copied; every other field keeps its own value.
		includeInBuild = other.includeInBuild;
	}

	
	/**
	 * Overrides the parent implementation to base equality on the AppPack name.
	 * 
	 * @param obj The object to be compared
	 * @return true if the two objects represent the same application AppPack
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		
		AppPackDetails apd = (AppPackDetails) obj;
		// Equality depends on the name alone, so two packs with the same name but different
		// versions or directories are equal.
		return name.equals(apd.name);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Do not need to fully clone since no components are deep copies
		return super.clone();
	}


	/**
	 * @param build The new build number
	 */
	public void setBuild(String build) {
		// Unlike the other setters, this always marks the pack for saving, even when the value is
		// null or unchanged.
		fieldsUpdated = true;
		this.build = build;
	}
}
