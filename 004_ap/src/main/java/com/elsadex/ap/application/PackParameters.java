package com.elsadex.ap.application;

import com.elsadex.ap.util.files.XMLFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

/**
 * The PackParameters class contains the information about a specific
 * configuration pack. It is used to identify this pack and to specify optional
 * processing the package requires before or after installation.
 */

public class PackParameters {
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

  protected String version;
  protected String packName;
  protected String displayName;
  protected String build;
  protected String description;
  protected String visible;
  protected DependencyList dependencyList;
  protected SpecialProcessing postInstall;
  protected SpecialProcessing preInstall;

  public PackParameters() {
    super();
    initalize();
  }

  /**
   * Accepts either the PACK_PARAMETERS element itself or its parent. If neither yields one, all
   * fields get the same defaults as the no-argument constructor.
   */
  public PackParameters(Element packRootElement) {
    if (packRootElement.getName().equals(PACK_PARAMETERS)) {
      parseRoot(packRootElement);
    } else {
      parseRoot(packRootElement.getChild(PACK_PARAMETERS));
    }
  }

  public PackParameters(InputStream inputStream) throws JDOMException, IOException {
    this(new XMLFile(inputStream).getRootElement());
  }

  private void parseRoot(Element root) {
    if (root == null) {
      initalize();
    } else {
      // Detaching removes this element from the caller's document, so that tree no longer contains
      // it afterwards.
      root.detach();
      Element element = root.getChild(REVISION_INFO);
      // Values absent from the XML stay null here, unlike the defaults set by initalize(). Only
      // displayName and build get fallbacks below.
      packName = element.getChildText(NAME);
      displayName = element.getChildText(DISPLAY_NAME);
      // An empty DISPLAY_NAME element gives "" rather than null, so only a missing element falls
      // back to the pack name.
      if (displayName==null){
        Logging.warning("No Display Name set for pack. Defaulting to pack name:"+packName);
        displayName = packName;
      }
      version = element.getChildText(VERSION);
      build = element.getChildText(BUILD);
      element = root.getChild(PACK_INFO);
      visible = element.getChildText(VISIBLE);
      description = element.getChildText(DESCRIPTION);
      dependencyList = new DependencyList(root);
      Element temp = root.getChild(SPECIAL_PROCESSING);
      if (temp!=null){
        // PRE_INSTALL and POST_INSTALL are optional independently. A missing one, or a missing
        // SPECIAL_PROCESSING block, leaves that field null.
        postInstall = (temp.getChild(POST_INSTALL) == null) ? null : new SpecialProcessing(temp.getChild(POST_INSTALL));
        preInstall = (temp.getChild(PRE_INSTALL) == null) ? null : new SpecialProcessing(temp.getChild(PRE_INSTALL));
      }
      if ( build == null){
        build = "0";
      }
    }
  }

  /**
   * Defaults for a pack built without XML. Name and description are empty, so isFullyDefined() is
   * false until both are set.
   */
  private void initalize() {
    version = "1.0.0.0";
    build = "0";
    packName = "";
    displayName = "";
    description = "";
    visible = "true";

  }

  /**
   * The writer is neither flushed nor closed here. The caller owns bw.
   */
  public void writeXML(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
    xmlOutput.output(toElement(), bw);
  }

  /**
   * Return this PackParameter as a JDOM Element
   *
   * @return the PACK_PARAMETERS element
   */
  public Element toElement() {
    // Children are written in this order: REVISION_INFO, PACK_INFO, then SPECIAL_PROCESSING (pre
    // before post), then dependencies.
    Element myRoot = new Element(PACK_PARAMETERS);
    Element el = new Element("REVISION_INFO");
    myRoot.addContent(el);
    addElement(el, NAME, packName);
    addElement(el, DISPLAY_NAME, displayName);
    addElement(el, BUILD, build);
    addElement(el, VERSION, version);
    el = new Element("PACK_INFO");
    myRoot.addContent(el);

    addElement(el, DESCRIPTION, description);
    addElement(el, VISIBLE, visible);
    {
      Element spec_proc;
      // The SPECIAL_PROCESSING block is written only when at least one of pre- or post-install is
      // set.
      if (postInstall != null || preInstall != null) {
        spec_proc = new Element(SPECIAL_PROCESSING);
        myRoot.addContent(spec_proc);
        if (preInstall != null) {
          spec_proc.addContent(preInstall.toElement());
        }
        if (postInstall != null) {
          spec_proc.addContent(postInstall.toElement());
        }
      }
    }
    {
    // A null or empty dependency list writes no dependency element at all.
    if (dependencyList != null && dependencyList.size() > 0) {
      // Dependencies
      myRoot.addContent(dependencyList.toElement());
    }
    }
    return myRoot;
  }

  public static void addElement(Element el, String childName, String childValue2) {
    Element childElement;
    childElement = new Element(childName);
    childElement.setText(childValue2);
    el.addContent(childElement);
  }

  /**
   * @return Returns the build.
   */
  public String getBuild() {
    return build;
  }

  /**
   * @param build The build to set.
   */
  public void setBuild(String build) {
    this.build = build;
  }

  /**
   * @return Returns the description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description The description to set.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return Returns the packName.
   */
  public String getPackName() {
    return packName;
  }

  /**
   * @param packName The packName to set.
   */
  public void setPackName(String packName) {
    this.packName = packName;
  }

  /**
   * @return Returns the version.
   */
  public String getVersion() {
    return version;
  }

  /**
   * @param version The version to set.
   */
  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * @return Returns the visible.
   */
  public String getVisible() {
    return visible;
  }

  /**
   * @param visible The visible to set.
   */
  public void setVisible(String visible) {
    this.visible = visible;
  }

  /**
   * @return Returns the visible.
   */
  public boolean isVisible() {
    // Only the text "true", in any letter case, gives true. A null or any other text gives false.
    return Boolean.valueOf(visible).booleanValue();
  }

  /**
   * do sanity check to see if these Params are fully defined.
   *
   * @return boolean
   */
  public boolean isFullyDefined() {
    // Name and description must be non-empty. The display name only needs to be non-null, and
    // version and build are not checked.
    return this.getPackName() != null
        && getPackName().length() > 0
        && getDescription() != null
        && getDescription().length() > 0
        && this.getDisplayName() != null;

  }

  /**
   * @return Returns the dependencyList.
   */
  public DependencyList getDependencyList() {
    return dependencyList;
  }

  /**
   * @param dependencyList The dependencyList to set.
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
   * @param postInstall The postInstall to set.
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
   * @param preInstall The preInstall to set.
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
   * @param displayName The displayName to set.
   */
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

}
