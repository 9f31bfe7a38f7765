/*
 * Parses a string such as "Support=true;FromRelation=true" into a key/value map and answers
 * lookups from it; getSubElementRelation builds a SubElementRelation only when both flags read
 * exactly "true", else returns null.
 */
package com.elsadex.ap.toolkit;

import java.util.HashMap;

import org.jdom.Element;

public class ReporterSERelationship {
	private static final String SUPPORT = "Support"; 
	private static final String FROMRELATION = "FromRelation";
	private static final String RELATIONSIDS = "RelationsIDs";
	private static final String RELATIONSNAMES = "RelationsNames";
	private static final String FROMURL = "FromURL";
	private static final String INCLUDECSE = "IncludeCSE";
	
	private HashMap map = new HashMap();
	
	public ReporterSERelationship(String value) 
	{
		String[] split = value.split(";");
		for (int i = 0; i < split.length; i++) {
			try{
				// Only the text between the first and second "=" is kept as the value; parts
				// without "=" are skipped, and a repeated key keeps its last value.
				String[] pair = split[i].split("=");
				if (pair.length > 1)
					map.put(pair[0].trim(), pair[1].trim());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public String getRelationID()
	{
		return getValue(RELATIONSIDS);
	}
	
	public boolean hasSupport()
	{
		return getValue(SUPPORT).equals("true");
	}
	
	public boolean isFromRelation()
	{
		return getValue(FROMRELATION).equals("true");
	}
	
	private String getValue(String key)
	{
		String value = (String)map.get(key);
		// Absent keys yield an empty string, so the "true" checks return false rather than failing
		// on null.
		value = (value != null ? value:"");
		return value;
	}
	
	@Override
	public String toString()
	{
		return map.toString();
	}

	public SubElementRelation getSubElementRelation(Element elem) {
		SubElementRelation subElementRelation = null;
		if(this.isFromRelation() && this.hasSupport())
		{
			subElementRelation = new SubElementRelation(elem);
		}
		return subElementRelation;
	}
	
}
