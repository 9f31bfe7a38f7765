package com.elsadex.ap.diff;

/**
 * The Diff Object holds data about a specific difference that consists of a 
 * name:value:name:value statmenet with the additional Diff Type and a description. it should
 * fully describe two elments of the same or different types and their values that are not
 * equal to consitute a succesfull Diff.
 * 
 */
public class Diff {

	private DiffType type;
	private APDiffable compareObject;
	private APDiffable compareParent;
	
	private APDiffable sourceObject;
	private APDiffable sourceParent;
	
	private String description;
	private String sourceValue;
	private String compareValue;

	/**
	 * Creates a difference report object with the specified type and description by containing the 
	 * two respective objects in question.
	 * 
	 * @param type the Diff type 
	 * @param description a text based description the values of diff (the name of the variable)
	 * @param sourceObject the object whose value has changed 
	 * @param sourceValue the string representation of the value that is different betwene source and 
	 * compare object
	 * @param compareObject the object being compared
	 * @param compareValue the value of the compariosn
	 */
	public Diff(DiffType type, String description, APDiffable sourceObject, String sourceValue,
	APDiffable compareObject,String compareValue){
		this.type = type;
		this.description = description;
		this.sourceObject = sourceObject;
		this.sourceValue = sourceValue;
		this.compareObject = compareObject;
		this.compareValue = compareValue;
	}
	

	/**
	 * Creates a difference report for an element together with the parents it belongs to.
	 * @param type the type of difference
	 * @param sourceObject the object containing the change
	 * @param compareObject the object being compared.
	 * @param sourceParent the parent of the source object
	 * @param compareParent the parent of the compared object
	 */
	public Diff(DiffType type, APDiffable sourceObject, APDiffable compareObject, APDiffable sourceParent, APDiffable compareParent){
		this.type = type;
		this.sourceObject = sourceObject;
		this.compareObject = compareObject;
		this.sourceParent = sourceParent;
		this.compareParent = compareParent;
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
	
	public String getParentObjectType() {
		return findObjectType( getSourceParent(), getCompareParent() );
	}
	
	public String getObjectType(){
		return findObjectType( getSourceObject(), getCompareObject() );
	}

	private String findObjectType(Object source, Object compare) {
		Object obj = null;
		if( source != null ){
			obj = source;
		} else if ( compare != null ){
			obj = compare;
		}
		if( obj != null ){
			String path[] = obj.getClass().getName().split( "\\." );
			return path[ path.length - 1 ];
		}
		return "Error";
	}
		
	public String toString(){
		StringBuffer buff = new StringBuffer();
		buff.append("type = ").append(type).append("\n");
		buff.append("description = ").append(description).append("\n");
		buff.append("sourceObject = ").append(sourceObject).append("\n");
		buff.append("sourceValue = ").append(sourceValue).append("\n");
		buff.append("sourceParent = ").append(sourceParent).append("\n");
		buff.append("type = ").append(type).append("\n");
		buff.append("compareObject = ").append(compareObject).append("\n");
		buff.append("compareValue = ").append(compareValue).append("\n");
		buff.append("compareParent = ").append(compareParent).append("\n");
		return buff.toString();
	}


	public APDiffable getCompareParent() {
		return compareParent;
	}


	public APDiffable getSourceParent() {
		return sourceParent;
	}
}
