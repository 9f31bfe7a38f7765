/*
 * Records one difference found between a source and a compare APDiffable, tagged with a DiffType.
 * One constructor carries a description and the two compared values as strings. The other carries
 * the two parent objects instead and leaves the description and values null. getObjectType and
 * getParentObjectType name the class of whichever side is present, preferring the source side, so
 * a diff with only one side still reports a type.
 */
package com.elsadex.ap.diff;

public class Diff {
	private DiffType type;
	private String description;
	private APDiffable sourceObject;
	private APDiffable sourceParent;
	private String sourceValue;
	private APDiffable compareObject;
	private APDiffable compareParent;
	private String compareValue;
	
	
	/**
	 * In this form the parents stay null, so getParentObjectType returns "Error" for diffs built
	 * this way.
	 */
	public Diff(DiffType type,String description,APDiffable sourceObject,String sourceValue, APDiffable compareObject,String compareValue)
	{
		this.type=type;
		this.description=description;
		this.sourceObject=sourceObject;
		this.sourceValue=sourceValue;
		this.compareObject=compareObject;
		this.compareValue=compareValue;
	}
	
	/**
	 * In this form description, sourceValue and compareValue stay null.
	 */
	public Diff(DiffType type, APDiffable sourceObject,APDiffable compareObject,
			APDiffable sourceParent,APDiffable compareParent) {
		this.type=type;
		this.sourceObject=sourceObject;
		this.compareObject=compareObject;
		this.sourceParent=sourceParent;
		this.compareParent=compareParent;
		
	}

	public APDiffable getCompareObject() {
		return compareObject;
	}

	public void setCompareObject(APDiffable compareObject) {
		this.compareObject = compareObject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public APDiffable getSourceObject() {
		return sourceObject;
	}

	public void setSourceObject(APDiffable sourceObject) {
		this.sourceObject = sourceObject;
	}

	public DiffType getType() {
		return type;
	}

	public void setType(DiffType type) {
		this.type = type;
	}

	public String getCompareValue() {
		return compareValue;
	}

	public String getSourceValue() {
		return sourceValue;
	}

	public String getParentObjectType()
	{
		return findObjectType(getSourceParent(),getCompareParent());
	}

	
	public String getObjectType() {
		return findObjectType(getSourceObject(),getCompareObject());
	}

	/**
	 * Takes the first non-null argument and returns the text after the last dot of its runtime
	 * class name, so com.example.Port gives "Port" and a nested class keeps its $ suffix; with
	 * both arguments null it returns "Error".
	 */
	private String findObjectType(Object obj1,Object obj2) {
		Object obj=null;
		if(obj1 != null) {
			obj = obj1;
		}
		else if(obj2 != null) {
			obj = obj2;
		}
		
		if(obj != null) {
			String[] path = obj.getClass().getName().split("\\.");
			return path[path.length-1];
		}
		return "Error";
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		
		buff.append("type = ")
			.append(type)
			.append("\n");
		buff.append("description = ")
			.append(description)
			.append("\n");
		buff.append("sourceObject = ")
			.append(sourceObject)
			.append("\n");
		buff.append("sourceValue = ")
			.append(sourceValue)
			.append("\n");
		buff.append("sourceParent = ")
			.append(sourceParent)
			.append("\n");
		buff.append("type = ")
			.append(type)
			.append("\n");
		buff.append("compareObject = ")
			.append(compareObject)
			.append("\n");
		buff.append("compareValue = ")
			.append(compareValue)
			.append("\n");
		buff.append("compareParent = ")
			.append(compareParent)
			.append("\n");
		
		return buff.toString();
	}

	public APDiffable getCompareParent() {
		return compareParent;
	}

	public APDiffable getSourceParent() {
		return sourceParent;
	}

}
