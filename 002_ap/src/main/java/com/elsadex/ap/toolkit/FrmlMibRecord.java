/*
 * Maps one FRML_MIB row, which pairs a formula index with a MIB name, to and from JDOM elements,
 * and reports the table, column and key details a database layer uses for that row. The
 * constructor reads each field from an attribute first and falls back to a child element of the
 * same name. toElement writes child elements, or the attribute-and-CDATA layout when xmlFormat is
 * false. Equality and hashing both use the formula index and name, the same pair as the key
 * columns.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import org.jdom.CDATA;
import org.jdom.Element;

/*
	Implementation of DatabaseRecord for a FRML_MIB row, linking a formula to a MIB.
*/
public class FrmlMibRecord implements DatabaseRecord
{
    public String activeMethod;
    
	static final String[] COLUMN_NAMES = new String[] { "IDX_FORMULA", "STR_NAME", "STR_ORIGIN", "STR_USER" };
	static final String TABLE = "FRML_MIB";
    static final String INDEX_NAME = "IDX_FORMULA";
 	static final String[] KEY_COLUMN_NAMES = new String[] { "IDX_FORMULA", "STR_NAME" };
 	/**
 	 * Reused by getIndexColumnValues, so each call overwrites the array returned by the previous
 	 * call.
 	 */
 	String[] keyColumnValues = new String[2];
    
	String idx_ind;
	String str_name;

	boolean useWildcard;
	String whereClause;
	
	public FrmlMibRecord(Element el)
	{
		idx_ind = el.getAttributeValue("IDX_FORMULA");
		if (idx_ind == null)
			idx_ind = el.getChildTextTrim("IDX_FORMULA");
			
		if (idx_ind == null)
			Logging.error("Null ID presented");
			
		str_name = el.getAttributeValue("STR_NAME");
		if (str_name == null)
			str_name = el.getChildTextTrim("STR_NAME");
			
		// Splits at the first colon only, so "A:B:C" keeps "B:C"; a name without a colon is kept
		// whole.
		if (str_name.indexOf(":") > -1) {				// keep the part after the colon
			Logging.debug("Formula " + idx_ind + " refers to MIB object " + str_name);
			String[] parts = str_name.split(":", 2);
			str_name = parts[1];
		}			
	}
	
	public FrmlMibRecord () {}
	
	public String getName()
	{
		return str_name;
	}
	
	public void setIndexValue(String newId)
	{
		idx_ind = newId;
	}
	
	
	public Element toElement(boolean xmlFormat)
	{
		Element el = new Element("FRML_MIB");
		
		if (!xmlFormat)
			return toOldElement();
		
		// The origin and user columns below are fixed values, not taken from any field.
		Element subEl = new Element("IDX_FORMULA");
		el.addContent(subEl.addContent(idx_ind));

		subEl = new Element("STR_NAME");
		el.addContent(subEl.addContent(str_name));

		subEl = new Element("STR_ORIGIN");
		el.addContent(subEl.addContent("APinstall"));

		subEl = new Element("STR_USER");
		el.addContent(subEl.addContent("APdev"));
		
		return el;
	}

	private Element toOldElement()
	{
		Element el = new Element("FRML_MIB");
		el.setAttribute("IDX_FORMULA", idx_ind);
		el.setAttribute("STR_NAME", str_name);

		Element subEl = new Element("STR_ORIGIN");
		el.addContent(subEl.addContent(new CDATA("APinstall")));

		subEl = new Element("STR_USER");
		el.addContent(subEl.addContent(new CDATA("APdev")));
		return el;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("Formula=");
		sb.append(idx_ind);
		sb.append(", MIB=");
		sb.append(str_name);
		
		return  sb.toString();
	}
	
	public boolean equals(Object obj)
	{
    	// Comparing classes exactly means an instance of a subclass never equals a FrmlMibRecord.
    	if (obj != null && obj.getClass() == this.getClass())  {
     		FrmlMibRecord oRec = (FrmlMibRecord) obj;
     		return (getIndexValue().equals(oRec.getIndexValue()) && getName().equals(oRec.getName())) ;
    	}
    
		return false;
	}
	
    public int hashCode()
    {
        // Sums the same two values equals compares, so records that are equal get equal hash
        // codes.
        return  getIndexValue().hashCode() + getName().hashCode();
    }

	public String[] getColumnNames()
	{
		String[] all = { "*" };
		
		// With the wildcard set, a single "*" column is reported instead of the four named
		// columns.
		if (useWildcard)
			return all;
		else
			return COLUMN_NAMES;
	}
	
	public String[] getIndexColumnNames()
	{
 		return KEY_COLUMN_NAMES;
 	}

 	public String[] getIndexColumnValues()
 	{
 		keyColumnValues[0] = idx_ind;
 		keyColumnValues[1] = str_name;
 		return keyColumnValues;
 	}
 		
 	public String[] getUpdateColumnNames()
 	{
 		return null;
 	}

	public String getTableName()
	{
		return TABLE;
	}

	public String getIndexName()
	{
		return INDEX_NAME;
	}
	
	public String getIndexValue()
	{
		return idx_ind;
	}
	
	public String getRowTag()
	{
		return "FRML_MIB";
	}

	public String getWhereClause()
	{
		return whereClause;
	}

   	public void setWildcard(boolean b)
   	{
   		useWildcard = b;
	}
	
   	public void setWhereClause(String s)
	{
		whereClause = s;
	}

}
