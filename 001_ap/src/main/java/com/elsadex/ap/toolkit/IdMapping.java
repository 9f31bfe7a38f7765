/*
 * Pairs a dynamic ID with an optional static ID and converts the pair to and from an ID_MAPPING
 * XML element through its DYNAMIC_ID and STATIC_ID attributes. Mappings sort by dynamic ID alone,
 * while diff compares both IDs and reports static ID changes through DiffWriter.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.DiffWriter;

import org.jdom.Element;

/**
 * Mapping between a dynamic and a static ID
 *
 */
public class IdMapping implements Comparable {
	String dynamicId;
	String staticId;
	
	public IdMapping(String dynamic) {
		dynamicId = dynamic;
	}
	
	public IdMapping(Element el) {
		dynamicId = el.getAttributeValue("DYNAMIC_ID");
		staticId = el.getAttributeValue("STATIC_ID");
	}
	
	public String getDynamic() {
		return dynamicId;
	}
	
	public int getStaticInt()
	{
		// Gives 0 when no static ID is set; a non-numeric static ID throws NumberFormatException.
		int intVal = 0;
		if (getStatic() != null)
			intVal = (Integer.valueOf(getStatic())).intValue();
		return intVal;
	}
	
	public String getStatic() {
		return staticId;
	}
	
	public Element toElement() {
        Element el = new Element("ID_MAPPING");
        el.setAttribute("DYNAMIC_ID", dynamicId);
		// A null static ID leaves the attribute out, so the Element constructor reads it back as
		// null.
		if (staticId != null) {
            el.setAttribute("STATIC_ID", staticId);
        }
        return el;
	}
	
	public void setStatic(String staticId)
	{
		this.staticId = staticId;
	}
	
	public int compareTo(Object o)
	{
		// Any other kind of object compares as equal.
		if (o instanceof IdMapping)
		{
			IdMapping m2 = (IdMapping)o;
			return this.getDynamic().compareTo(m2.getDynamic());
		}
		else
			return 0;
	}	
	/**
	 * Determine if one IdMapping object differs from another, comparing
	 * both the dynamic and the static elements.
	 */
    public boolean diff(IdMapping compValue)
    {
		// A dynamic mismatch returns true without writing to DiffWriter, and so does a null static
		// ID here against a set one, such as null against "5".
		boolean diff = !getDynamic().equals(compValue.getDynamic());
		
		if (!diff)
		{
			if (getStatic() != null)
			{
				diff = !getStatic().equals(compValue.getStatic());
				if (diff)
				{
					DiffWriter.begin("IdMapping" );
					DiffWriter.append("StaticID changed", this.toString(), compValue.toString());
					DiffWriter.flush();
				}
			}
			else
				diff = (compValue.getStatic() != null);
		}
		
		return diff;
    }
    
    public String toString()
    {
    	StringBuffer sb = new StringBuffer("Dynamic = ");
    	sb.append(dynamicId);
    	sb.append("  Static = ");
    	sb.append(staticId);

    	return sb.toString();
    }
	
}
