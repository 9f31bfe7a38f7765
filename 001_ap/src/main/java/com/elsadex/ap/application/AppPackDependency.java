/*
 * Holds one app pack's dependency on another pack, named by `name`, with optional minimum and
 * maximum revision and build bounds kept as strings. A dependency is read from a JDOM DEPENDENCY
 * element or filled in through setters, then written back with `toElement` or shown with
 * `getDependancyMessage`. Both outputs skip any bound that is null or equals `NOT_SET`, so an
 * unset bound is never written or displayed.
 */
package com.elsadex.ap.application;

import org.jdom.Element;

public class AppPackDependency implements Cloneable {
    private static final String DEPENDENCY = "DEPENDENCY";
    private static final String MAXIMUM_BUILD = "MAXIMUM_BUILD";
    private static final String MAXIMUM_REV = "MAXIMUM_REV";
    private static final String MINIMUM_BUILD = "MINIMUM_BUILD";
    private static final String MINIMUM_REV = "MINIMUM_REV";
    private static final String NAME = "NAME";
    /**
     * Marks a value as unset; both output methods treat a bound equal to it the same as null.
     */
    public static final String NOT_SET = "Not Set";
    
    private String name;
    private String minRev;
    private String minBuild;
    private String maxRev;
    private String maxBuild;
    
    /**
     * Sets the name to `NOT_SET` and leaves all four bounds null until a setter fills them.
     */
    public AppPackDependency() {
        name = NOT_SET; 
    }
    
    /**
     * Reads the NAME attribute and the text of each bound's child element. JDOM returns null for a
     * missing attribute or child, so absent bounds stay null.
     */
    public AppPackDependency(Element dependency) {
        name = dependency.getAttributeValue(NAME);
        minRev = dependency.getChildText(MINIMUM_REV);
        minBuild = dependency.getChildText(MINIMUM_BUILD);
        maxRev = dependency.getChildText(MAXIMUM_REV);
        maxBuild = dependency.getChildText(MAXIMUM_BUILD);
    }
    
    /**
     * Returns the maxBuild.
     * @return String
     */
    public String getMaxBuild() {
        return maxBuild;
    }

    /**
     * Returns the maxRev.
     * @return String
     */
    public String getMaxRev() {
        return maxRev;
    }

    /**
     * Returns the minBuild.
     * @return String
     */
    public String getMinBuild() {
        return minBuild;
    }

    /**
     * Returns the minRev.
     * @return String
     */
    public String getMinRev() {
        return minRev;
    }

    /**
     * Returns the name.
     * @return String
     */
    public String getName() {
        return name;
    }
    
    /**
     * Puts revisions on their own indented lines and appends builds to the same line. For example,
     * name "core", minRev "2", minBuild `NOT_SET`, maxRev "3" and maxBuild null give "Pack
     * Dependency:core\n    Minimum Rev:2\n    Maximum Rev:3".
     */
    public String getDependancyMessage() {
        StringBuffer buff = new StringBuffer(); 
        buff.append("Pack Dependency:").append(name);
        if (minRev != null) {
            if (!minRev.equals(NOT_SET)) {
                buff.append("\n    Minimum Rev:").append(minRev);
            }
        }
        if (minBuild != null) {
            if (!minBuild.equals(NOT_SET)) {
                buff.append(" Minimum Build:").append(minBuild);
            }
        }
        if (maxRev != null) {
            if (!maxRev.equals(NOT_SET)) {
                buff.append("\n    Maximum Rev:").append(maxRev);
            }
        }
        if (maxBuild != null) {
            if (!maxBuild.equals(NOT_SET)) {
                buff.append(" Maximum Build:").append(maxBuild);
            }
        }
        
        return buff.toString();
    }

    /**
     * Produces the shape the element constructor reads. A round trip keeps the name and set
     * bounds, but a `NOT_SET` bound comes back as null.
     */
    public Element toElement() {
        Element dependancy = new Element(DEPENDENCY);
        // The name is written even when it is still `NOT_SET`.
        dependancy.setAttribute(NAME, name); 
        if (minRev != null) {
            if (!minRev.equals(NOT_SET)) {
                PackParameters.addElement(dependancy, MINIMUM_REV, minRev); 
            }
        }
        if (minBuild != null) {
            if (!minBuild.equals(NOT_SET)) {
                PackParameters.addElement(dependancy, MINIMUM_BUILD, minBuild); 
            }
        }
        if (maxRev != null) {
            if (!maxRev.equals(NOT_SET)) {
                PackParameters.addElement(dependancy, MAXIMUM_REV, maxRev); 
            }
        }
        if (maxBuild != null) {
            if (!maxBuild.equals(NOT_SET)) {
                PackParameters.addElement(dependancy, MAXIMUM_BUILD, maxBuild); 
            }
        }
        return dependancy; 
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Lets a list or combo box that shows this object display just the pack name.
        return getName();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Object.clone copies the five fields one by one, so the copy shares the same String
        // references. Because the class implements Cloneable, the catch branch returns null only
        // if that call fails.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the maxBuild.
     * @param maxBuild The maxBuild to set
     */
    public void setMaxBuild(String maxBuild) {
        this.maxBuild = maxBuild;
    }

    /**
     * Sets the maxRev.
     * @param maxRev The maxRev to set
     */
    public void setMaxRev(String maxRev) {
        this.maxRev = maxRev;
    }

    /**
     * Sets the minBuild.
     * @param minBuild The minBuild to set
     */
    public void setMinBuild(String minBuild) {
        this.minBuild = minBuild;
    }

    /**
     * Sets the minRev.
     * @param minRev The minRev to set
     */
    public void setMinRev(String minRev) {
        this.minRev = minRev;
    }

    /**
     * Sets the name.
     * @param name The name to set
     */
    public void setName(String name) {
        this.name = name;
    }

}
