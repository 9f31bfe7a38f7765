/*
 * Holds a pack's name, version, build, description, visibility, dependency list and optional pre-
 * and post-install special processing, and converts them to and from a PACK_PARAMETERS element
 * with JDOM. One constructor fills the fields from the PACK_PARAMETERS child of a given element,
 * or sets defaults when that child is absent. The other constructor sets the same defaults. The
 * setters change the fields, and toElement or writeXML build a fresh element from whatever the
 * fields hold at that moment.
 */
package com.elsadex.ap.application;

import java.io.BufferedWriter;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PackParameters
{
    /**
     * The constructor looks up PACK_PARAMETERS, REVISION_INFO, PACK_INFO and the leaf tags by
     * literal strings, not by these constants, so changing one of those values here alters only
     * what toElement writes.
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

    protected String version;
    protected String packName;
    protected String build;
    protected String description;
    /**
     * Kept as text; isVisible derives the boolean.
     */
    protected String visible;
    /**
     * These three stay null after the no-argument constructor, and postInstall or preInstall also
     * stay null when the XML lacks them; toElement skips any that are null.
     */
    protected DependencyList dependencyList;
    protected SpecialProcessing postInstall;
    protected SpecialProcessing preInstall;
    
    public PackParameters(Element rootElement)
    {
        Element element;
        Element temp;
        Element myRoot = rootElement.getChild("PACK_PARAMETERS");
        if (myRoot == null) {
            initalize();
        } else {
            // Detaching removes PACK_PARAMETERS from rootElement, so building again from the same
            // root finds no child and falls back to defaults.
            myRoot.detach();
            // Pull out the revision info elements:
	        element = myRoot.getChild("REVISION_INFO");
    	    packName = element.getChildText("NAME");
            version = element.getChildText("VERSION");
            build = element.getChildText("BUILD");

            // Pull out the pack info elements:
            element = myRoot.getChild("PACK_INFO");
            visible = element.getChildText("VISIBLE"); 
            description = element.getChildText("DESCRIPTION"); 
            
            dependencyList = new DependencyList(myRoot);
            // SPECIAL_PROCESSING is optional, and so is each of its PRE_INSTALL and POST_INSTALL
            // children.
            temp = myRoot.getChild(SPECIAL_PROCESSING);
            if (temp != null) {
                postInstall = (temp.getChild(POST_INSTALL) == null) ? null : new SpecialProcessing(temp.getChild(POST_INSTALL));
                preInstall = (temp.getChild(PRE_INSTALL) == null) ? null : new SpecialProcessing(temp.getChild(PRE_INSTALL));
            }
		}
    }
    
    public PackParameters()
    {
        initalize();
    }
    
    /**
     * Sets only the five text fields; the dependency list and both special-processing fields keep
     * their current values.
     */
    private void initalize() {
        version = "1.0.0.0";
        build = "0";
        packName = "";
        description = "";
        visible = "true"; 
    }
    
    public void writeXML(XMLOutputter xmlOutput, BufferedWriter bw)
    	throws IOException
    {
        xmlOutput.output(toElement(), bw);
    }
    
    /**
     * Writes REVISION_INFO as NAME, BUILD, VERSION, then PACK_INFO as DESCRIPTION, VISIBLE, then
     * the optional sections. The constructor finds children by name, so this order does not affect
     * reading the element back.
     */
    public Element toElement() {
        Element myRoot = new Element(PACK_PARAMETERS);
        Element el = new Element(REVISION_INFO);
        myRoot.addContent(el);
        addElement(el, "NAME", packName);
        addElement(el, "BUILD", build);
        addElement(el, "VERSION", version);
        el = new Element(PACK_INFO);
        myRoot.addContent(el);
        addElement(el, "DESCRIPTION", description);
        addElement(el, "VISIBLE", visible);
        
        // Special processing
        if ((postInstall != null) || (preInstall != null)) {
            // The wrapper is added only when at least one stage exists, and PRE_INSTALL is always
            // placed before POST_INSTALL.
            Element spec_proc = new Element(SPECIAL_PROCESSING);
            myRoot.addContent(spec_proc);
            if (preInstall != null) {
                spec_proc.addContent(preInstall.toElement());
            }
            if (postInstall != null) {
                spec_proc.addContent(postInstall.toElement());
            }
        }
        
        // If there are any dependencies:
        if ((dependencyList != null) && (dependencyList.size() > 0)) {
            myRoot.addContent(dependencyList.toElement());
        }
        return myRoot;
    }
    
    public static void addElement(
        Element el, String childName, String childValue)
    {
        Element childElement = new Element(childName);
        childElement.setText(childValue);
        el.addContent(childElement);
    }
    
    public String getBuild() {
        return build;
    }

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
    /**
     * Returns the visible
     * @return String
     */
    public String getVisible() {
        return visible;
    }

    /**
     * Sets the visible
     * @param visible The visible to set
     */
    public void setVisible(String visible) {
        this.visible = visible;
    }
    public boolean isVisible() {
        // Boolean.valueOf ignores case, so "TRUE" gives true, while "yes", "1" or null give false.
        return Boolean.valueOf(visible).booleanValue();
    } 
    
    public boolean isFullyDefined() {
        
        // Only the name and description must be non-null and non-empty; version and build are not
        // checked.
        return ((getPackName() != null) && (getPackName().length() > 0) &&
                (getDescription() != null) && (getDescription().length() > 0));
    }
    /**
     * Returns the dependencyList.
     * @return DependencyList
     */
    public DependencyList getDependencyList() {
        return dependencyList;
    }

    /**
     * Sets the dependencyList.
     * @param dependencyList The dependencyList to set
     */
    public void setDependencyList(DependencyList dependencyList) {
        this.dependencyList = dependencyList;
    }

    /**
     * Returns the postInstall.
     * @return SpecialProcessing
     */
    public SpecialProcessing getPostInstall() {
        return postInstall;
    }

    /**
     * Sets the postInstall.
     * @param postInstall The postInstall to set
     */
    public void setPostInstall(SpecialProcessing postInstall) {
        this.postInstall = postInstall;
    }

    /**
     * Returns the preInstall.
     * @return SpecialProcessing
     */
    public SpecialProcessing getPreInstall() {
        return preInstall;
    }

    /**
     * Sets the preInstall.
     * @param preInstall The preInstall to set
     */
    public void setPreInstall(SpecialProcessing preInstall) {
        this.preInstall = preInstall;
    }
}
