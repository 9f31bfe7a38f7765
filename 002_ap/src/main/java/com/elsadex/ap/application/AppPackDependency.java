/*
 * Holds one pack dependency as a name plus optional minimum and maximum revision and build
 * strings, read from and written back to a JDOM DEPENDENCY element. The element constructor takes
 * the name from the NAME attribute and each bound from the text of its child element. toElement
 * writes the bounds back and getDependancyMessage formats them for display; both skip any bound
 * that is null or equal to NOT_SET, so only bounds that were set appear.
 */
package com.elsadex.ap.application;

import org.jdom.Element;

public class AppPackDependency implements Cloneable {
	private String name;
	private static final String NAME = "NAME";
	private String minRev;
	private static final String MINIMUM_REV = "MINIMUM_REV";
	private String minBuild;
	private static final String MINIMUM_BUILD = "MINIMUM_BUILD";
	private String maxRev;
	private static final String MAXIMUM_REV = "MAXIMUM_REV";
	private String maxBuild;
	private static final String MAXIMUM_BUILD = "MAXIMUM_BUILD";
	private static final String DEPENDENCY = "DEPENDENCY";
	/**
	 * Marker given to name by the no-arg constructor; for the four bounds it is treated the same
	 * as null when formatting or writing.
	 */
	public static final String NOT_SET = "Not Set";
	
	/**
	 * Only name is given NOT_SET; the four bounds start null and stay out of the message and the
	 * element until set.
	 */
	public AppPackDependency(){
		name = NOT_SET;	
	}
	
	/**
	 * JDOM returns null for a missing attribute or child, so an absent bound stays null and is
	 * later skipped.
	 */
	public AppPackDependency(Element dependency) {
		name = dependency.getAttributeValue(NAME);
		minRev = dependency.getChildText(MINIMUM_REV);
		minBuild = dependency.getChildText(MINIMUM_BUILD);
		maxRev = dependency.getChildText(MAXIMUM_REV);
		maxBuild = dependency.getChildText(MAXIMUM_BUILD);
	}
	/**
	 * @return Returns the maxBuild.
	 */
	public String getMaxBuild() {
		return maxBuild;
	}
	/**
	 * @return Returns the maxRev.
	 */
	public String getMaxRev() {
		return maxRev;
	}
	/**
	 * @return Returns the minBuild.
	 */
	public String getMinBuild() {
		return minBuild;
	}
	/**
	 * @return Returns the minRev.
	 */
	public String getMinRev() {
		return minRev;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Example: name "Core", minRev "2", maxBuild "15" and no other bounds gives "Pack
	 * Dependency:Core", then "\n    Minimum Rev:2", then " Maximum Build:15", so the build text
	 * lands on the revision line that precedes it.
	 */
	public String getDependancyMessage(){
		StringBuffer buff = new StringBuffer();
		buff.append("Pack Dependency:").append(name);
		if(minRev!=null && !minRev.equals(NOT_SET)){
			buff.append("\n    Minimum Rev:").append(minRev);
		}
		if(minBuild!=null && !minBuild.equals(NOT_SET)){
			buff.append(" Minimum Build:").append(minBuild);
		}
		if(maxRev!=null && !maxRev.equals(NOT_SET)){
			buff.append("\n    Maximum Rev:").append(maxRev);
		}
		if(maxBuild!=null && !maxBuild.equals(NOT_SET)){
			buff.append(" Maximum Build:").append(maxBuild);
		}
		return buff.toString();
	}
	
	public Element toElement(){

		Element dependancy=new Element(DEPENDENCY);
		// The name is written even when it is NOT_SET, unlike the bounds below.
		dependancy.setAttribute(NAME,name);
		if(minRev!=null && !minRev.equals(NOT_SET)){
			PackParameters.addElement(dependancy,MINIMUM_REV,minRev);
		}
		if(minBuild!=null && !minBuild.equals(NOT_SET)){
			PackParameters.addElement(dependancy,MINIMUM_BUILD,minBuild);
		}
		if(maxRev!=null && !maxRev.equals(NOT_SET)){
			PackParameters.addElement(dependancy,MAXIMUM_REV,maxRev);
		}
		if(maxBuild!=null && !maxBuild.equals(NOT_SET)){
			PackParameters.addElement(dependancy,MAXIMUM_BUILD,maxBuild);
		}		
		return dependancy;
	}
	@Override
	public String toString() {
		// Lists of dependencies therefore display by name alone.
		return getName();
	}
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		 e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param maxBuild The maxBuild to set.
	 */
	public void setMaxBuild(String maxBuild) {
		this.maxBuild = maxBuild;
	}
	/**
	 * @param maxRev The maxRev to set.
	 */
	public void setMaxRev(String maxRev) {
		this.maxRev = maxRev;
	}
	/**
	 * @param minBuild The minBuild to set.
	 */
	public void setMinBuild(String minBuild) {
		this.minBuild = minBuild;
	}
	/**
	 * @param minRev The minRev to set.
	 */
	public void setMinRev(String minRev) {
		this.minRev = minRev;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
