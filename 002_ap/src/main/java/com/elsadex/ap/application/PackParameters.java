/*
 * Holds the metadata that describes a pack and converts it to and from a JDOM tree rooted at a
 * PACK_PARAMETERS element. The constructors either fill in defaults or parse an existing tree or
 * stream through parseRoot. toElement rebuilds a fresh tree from the current field values, and
 * writeXML serializes that tree. Fields not found while parsing stay null, and toElement leaves
 * out the optional blocks whose data is null or empty.
 */
package com.elsadex.ap.application;

import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.files.XMLFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

/**
 * This class is created to encapsulate the minimum parameters for a pack. When
 * a pack is exported this is the data that will be exported with it.
 * <p>
 * 
 * Here is should be noted that the purpose of this class is to enable easy
 * access to the components of a pack. This entails easy versioning of packs.
 */
public class PackParameters {

	/**
	 * These names are used both when parsing and when building the XML, so renaming one stops
	 * previously written pack XML from being read back.
	 */
	public static final String PACK_PARAMETERS = "PACK_PARAMETERS";
	public static final String REVISION_INFO = "REVISION_INFO";
	public static final String PACK_INFO = "PACK_INFO";

	public static final String VERSION = "VERSION";
	public static final String NAME = "NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String VISIBLE = "VISIBLE";
	public static final String BUILD = "BUILD";
	public static final String PACK_DEPENDENCIES = "PACK_DEPENDENCIES";
	public static final String SPECIAL_PROCESSING = "SPECIAL_PROCESSING";
	public static final String PRE_INSTALL = "PRE_INSTALL";
	public static final String POST_INSTALL = "POST_INSTALL";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String MINIMUM_INSTALLER_VERSION = "MINIMUM_INSTALLER_VERSION";
	/**
	 * The tag text is "TOOLKIT_BUILD_VERSION", spelled without the underscore that the constant's
	 * name has.
	 */
	public static final String TOOL_KIT_BUILD_VERSION = "TOOLKIT_BUILD_VERSION";

	/*
	 * Attributes
	 */

	protected String version;
	protected String packName;
	protected String displayName;
	protected String build;
	protected String description;
	/**
	 * Kept as text. isVisible treats anything other than "true", ignoring case, as false.
	 */
	protected String visible;

	protected String minimumInstallerVersion;
	/**
	 * Both minimum installer fields are set only when the parsed XML has a
	 * MINIMUM_INSTALLER_VERSION element, and toElement writes that block only when
	 * minimumInstallerVersion is non-null.
	 */
	protected String minimumInstallerBuild;

	protected DependencyList dependencyList;
	protected SpecialProcessing postInstall;
	protected SpecialProcessing preInstall;

	/**
	 * Set only by parseRoot. toElement writes ToolKitData's current version instead, so this field
	 * holds whatever value was stored in the parsed XML.
	 */
	protected String toolkitBuildVersion;

	/*
	 * Constructors
	 */

	public PackParameters() {
		// Leaves dependencyList and both SpecialProcessing fields null, so toElement leaves out
		// those blocks.
		initalize();
	}

	/**
	 * Accepts either the PACK_PARAMETERS element itself or its parent. If the parent has no such
	 * child, getChild returns null and parseRoot falls back to the defaults.
	 */
	public PackParameters(Element packRootElement) {
		if (packRootElement.getName().equals(this.PACK_PARAMETERS)) {
			parseRoot(packRootElement);
		} else {
			parseRoot(packRootElement.getChild(this.PACK_PARAMETERS));
		}
	}

	public PackParameters(InputStream inputStream) throws JDOMException,
			IOException {
		this(new XMLFile(inputStream).getRootElement());
	}

	/*
	 * Logic
	 */

	private void parseRoot(Element rootElement) {
		if (rootElement == null) {
			initalize();
		} else {
			// Detaching removes the subtree from its parent, so a document passed in by the caller
			// loses it.
			rootElement.detach();
			// REVISION_INFO and PACK_INFO must both be present. If either is missing, getChild
			// returns null and the next getChildText call throws a NullPointerException.
			Element element = rootElement.getChild(REVISION_INFO);
			packName = element.getChildText(NAME);

			displayName = element.getChildText(DISPLAY_NAME);
			// For example, NAME "core" with no DISPLAY_NAME leaves displayName as "core".
			if (displayName == null) {
				Logging
						.warning("No Display Name set for pack. Defaulting to pack name:"
								+ this.packName);
				displayName = this.packName;
			}
			version = element.getChildText(VERSION);
			build = element.getChildText(BUILD);

			// PackInfo
			element = rootElement.getChild(PACK_INFO);
			visible = element.getChildText(VISIBLE);
			description = element.getChildText(DESCRIPTION);

			element = rootElement.getChild(MINIMUM_INSTALLER_VERSION);
			if (element != null) {
				this.minimumInstallerVersion = element.getChildText(VERSION);
				this.minimumInstallerBuild = element.getChildText(BUILD);
			}

			dependencyList = new DependencyList(rootElement);

			Element temp = rootElement.getChild(SPECIAL_PROCESSING);
			if (temp != null) {
				// Both objects are created whenever SPECIAL_PROCESSING exists, each from its own
				// child, which is null when that child is absent.
				postInstall = new SpecialProcessing(temp
						.getChild(POST_INSTALL));
				preInstall = new SpecialProcessing(temp.getChild(PRE_INSTALL));
			}

			// A missing BUILD gets the same "0" default that initalize uses.
			if (build == null) {
				build = "0";
			}

			// The element is looked for first under PACK_INFO, where toElement writes it, and then
			// directly under the root.
			temp = rootElement.getChild(PACK_INFO).getChild(
					this.TOOL_KIT_BUILD_VERSION);
			if (temp == null)
				temp = rootElement.getChild(this.TOOL_KIT_BUILD_VERSION);
			if(temp != null)
				toolkitBuildVersion = temp.getText();
		}
	}

	private void initalize() {
		// The minimum installer fields and toolkitBuildVersion are not set here and stay null.
		version = "1.0.0.0";
		build = "0";
		packName = "";
		displayName = "";
		description = "";
		visible = "true";
	}

	public void writeXML(XMLOutputter xmlOutput, BufferedWriter bw)
			throws IOException {
		// Serializes a tree rebuilt by toElement, so the output reflects the field values at the
		// time of the call.
		xmlOutput.output(toElement(), bw);
	}

	public Element toElement() {
		// Children are added in this order: REVISION_INFO, then MINIMUM_INSTALLER_VERSION if set,
		// then PACK_INFO, then SPECIAL_PROCESSING if either script is set, then the dependency
		// list if it is non-empty.
		Element myRoot = new Element(PACK_PARAMETERS);

		Element el = new Element(REVISION_INFO);
		myRoot.addContent(el);
		addElement(el, NAME, packName);
		addElement(el, DISPLAY_NAME, displayName);
		addElement(el, VERSION, version);
		addElement(el, BUILD, build);
		
		if (minimumInstallerVersion != null) {
			el = new Element(MINIMUM_INSTALLER_VERSION);
			myRoot.addContent(el);
			ToolKitData.getVersionData();
			addElement(el, VERSION, minimumInstallerVersion);
			addElement(el, BUILD, minimumInstallerBuild);
		}
		
		el = new Element(PACK_INFO);
		myRoot.addContent(el);
		addElement(el, DESCRIPTION, description);
		// Writes the running toolkit's version, not the toolkitBuildVersion that was parsed.
		addElement(el, TOOL_KIT_BUILD_VERSION, ToolKitData.getVersion());
		addElement(el, VISIBLE, visible);

		if ((postInstall != null) || (preInstall != null)) {
			Element spec_proc = new Element(SPECIAL_PROCESSING);
			myRoot.addContent(spec_proc);
			if (preInstall != null)
				spec_proc.addContent(preInstall.toElement());
			if (postInstall != null)
				spec_proc.addContent(postInstall.toElement());
		}

		// A null or empty dependency list is omitted entirely.
		if ((dependencyList != null) && dependencyList.size() > 0) {
			myRoot.addContent(dependencyList.toElement());
		}

		return myRoot;
	}

	public static void addElement(Element el, String childName,
			String childValue) {
		Element childElement = new Element(childName);
		childElement.setText(childValue);
		el.addContent(childElement);
	}

	/**
	 * @return Returns the build.
	 */
	public String getBuild() {
		return build;

	}

	/**
	 * @param build
	 *            The build to set.
	 */
	public void setBuild(String build) {
		this.build = build;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		// Boolean.valueOf gives true only for "true" in any case. For example, "yes" or null both
		// give false.
		return Boolean.valueOf(visible).booleanValue();
	}

	public boolean isFullyDefined() {
		// The pack name and description must be non-empty, but the display name only has to be
		// non-null. The defaults from initalize fail this check because packName is "".
		return ((getPackName() != null) && (getPackName().length() > 0))
				&& (getDescription() != null)
				&& (getDescription().length() > 0) && (getDisplayName() != null);
	}

	/**
	 * @return Returns the dependencyList.
	 */
	public DependencyList getDependencyList() {
		return dependencyList;
	}

	/**
	 * @param dependencyList
	 *            The dependencyList to set.
	 */
	public void setDependencyList(DependencyList dependencyList) {
		this.dependencyList = dependencyList;
	}

	/**
	 * @return Returns the postInstall.
	 */
	public SpecialProcessing getPostInstall() {
		return postInstall;
	}

	/**
	 * @param postInstall
	 *            The postInstall to set.
	 */
	public void setPostInstall(SpecialProcessing postInstall) {
		this.postInstall = postInstall;
	}

	/**
	 * @return Returns the preInstall.
	 */
	public SpecialProcessing getPreInstall() {
		return preInstall;
	}

	/**
	 * @param preInstall
	 *            The preInstall to set.
	 */
	public void setPreInstall(SpecialProcessing preInstall) {
		this.preInstall = preInstall;
	}

	/**
	 * @return Returns the displayName.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName
	 *            The displayName to set.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return Returns the minimumInstallerVersion.
	 */
	public String getMinimumInstallerVersion() {
		return minimumInstallerVersion;
	}

	/**
	 * @param minimumInstallerVersion
	 *            The minimumInstallerVersion to set.
	 */
	public void setMinimumInstallerVersion(String minimumInstallerVersion) {
		this.minimumInstallerVersion = minimumInstallerVersion;
	}

	/**
	 * @return Returns the minimumInstallerBuild.
	 */
	public String getMinimumInstallerBuild() {
		return minimumInstallerBuild;
	}

	/**
	 * @param minimumInstallerBuild
	 *            The minimumInstallerBuild to set.
	 */
	public void setMinimumInstallerBuild(String minimumInstallerBuild) {
		this.minimumInstallerBuild = minimumInstallerBuild;
	}
	/**
	 * This is null for objects built with the no-arg constructor and for XML that lacked the
	 * element.
	 */
	public String getToolkitBuildVersion() {
		return toolkitBuildVersion;
	}
}
