/*
 * Pairs a dynamic ID with an optional static ID, read from and written to the DYNAMIC_ID and
 * STATIC_ID attributes of an ID_MAPPING element. Mappings sort by dynamic ID alone.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.DiffWriter;

import org.jdom.Element;

public class IdMapping implements Comparable
{
    String dynamicId;
    String staticId;

	public IdMapping(String dyn)
	{
		dynamicId = dyn;
	}

    public IdMapping(Element el)
    {
        dynamicId = el.getAttributeValue("DYNAMIC_ID");
        staticId = el.getAttributeValue("STATIC_ID");
    }

    public String getDynamic()
    {
        return dynamicId;
    }

    /**
     * Returns 0 while no static ID is set; a static ID of "42" gives 42, and a non-numeric one
     * makes Integer.valueOf throw.
     */
    public int getStaticInt()
    {
		int intVal = 0;
		if (getStatic() != null)
			intVal = Integer.valueOf(getStatic());
        return intVal;
    }

    public String getStatic()
    {
        return staticId;
    }

    public Element toElement()
    {
        Element el = new Element("ID_MAPPING");
        el.setAttribute("DYNAMIC_ID", dynamicId);
        // STATIC_ID is left out when unset, so reading the element back keeps a null static ID.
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
		if (o instanceof IdMapping)
		{
			IdMapping m2 = (IdMapping)o;
			return  getDynamic().compareTo(m2.getDynamic());			
		}
		
		return 0;
	}
	
	/**
	 * True if the dynamic IDs differ or the static IDs differ, with null counted as a value.
	 */
	public boolean diff(IdMapping compValue)
	{
		boolean diff = !(getDynamic().equals(compValue.getDynamic()));
		
		if (!diff)
		{	
			if (getStatic() != null)
			{
				diff = !getStatic().equals(compValue.getStatic());
				if (diff)
				{
					DiffWriter.begin("IdMapping");
					DiffWriter.append("StaticID changed", toString(), compValue.toString());
					DiffWriter.flush();
				}
			}
			else
				diff = compValue.getStatic() != null;
		}
		return diff;
	}

    public String toString()
	{
		return new StringBuffer("Dynamic = ").append(dynamicId).append("  Static = ").append(staticId).toString();
	}
}
