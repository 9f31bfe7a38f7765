package com.elsadex.ap.toolkit;

import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/*
	This is a map of dynamic IDs to IdMapping objects holding the matching static IDs, and a derivative from HashMap.
*/
public class IdMapList extends HashMap 
{
    public static final int ORDER_DYNAMIC = 1;
    public static final int ORDER_STATIC = 2;
   
	private Set requestedKeys = new HashSet();
    
	public IdMapList()
	{}
	
/*
	@param Collection A list of Strings, containing the dynamic IDs. 
*/
	public IdMapList(Collection c)
	{
		Iterator it = c.iterator();
		while (it.hasNext())
		{
			IdMapping idMap = new IdMapping((String) it.next());
			put(idMap.getDynamic(), idMap);
		}
	}
	
	/**
    	Builds this map from the ID_MAP_LIST child of an XML element.
	 */
	public IdMapList(Element rootEl)
	{
		Element el = rootEl.getChild("ID_MAP_LIST");
		if (el != null)
		{
			List mappings = (List) el.getChildren();
			Iterator it = mappings.iterator();
			while (it.hasNext())
			{
				Element element = (Element) it.next();
				IdMapping idMap = new IdMapping(element);
				put(idMap.getDynamic(), idMap);
			}
		}
	}
	  
 	/**
  	 *  Gives every mapping without a static id one, starting at the passed value
  	 *  or just above the highest static value, whichever is larger.
  	 *
  	 *@param  startId  Desired starting static id.
   */
	public void setStaticIndices(int startId)
	{
	    int last, first;
    
		// Populate the staticId fields
    	if (startId > 0) {
    		last = getLastStatic();
    		first = getFirstStatic();
      		
    		if (startId  <= getLastStatic())
        		startId = getLastStatic() + 1;
       	
        	TreeSet idMappings = new TreeSet(values());
    		
    		TreeSet staticIDs = new TreeSet(new Comparator() {
        		public int compare(Object o1, Object o2)
        		{
					return ((IdMapping) o1).getStaticInt() - ((IdMapping) o2).getStaticInt();
				}
				});
			staticIDs.addAll(values());
			
			Iterator iter = idMappings.iterator();
			while (iter.hasNext()) {
				IdMapping element = (IdMapping) iter.next();
				if (element.getStatic() == null) {
					if (startId > first && startId < last) {
						Iterator iter2 = staticIDs.iterator();
						while(iter2.hasNext()){
							IdMapping idMapping = (IdMapping) iter2.next();
							if (idMapping.getStaticInt() == startId) {
								startId++;
							}
						}
					}
					element.setStatic(startId+""); 
					startId++;
				}
			}              
		}
	}	

	/**
	 * Returns the smallest static ID value found in the set of mappings.
	 * 
     */
	public int getFirstStatic()
	{
		int firstStatic = 0;
    		
		Iterator iter = values().iterator();
		while(iter.hasNext()){
			IdMapping mapping = (IdMapping) iter.next();
			int staticInt = mapping.getStaticInt();
			if (staticInt > 0) {
				if (firstStatic == 0)
					firstStatic = staticInt;
				else if (firstStatic > staticInt) {
					firstStatic =staticInt;
				}
			}
		}
    		
		return firstStatic;
	}	
	
 	/**
	 * Returns the highest static ID value found in the set of mappings.
   	 *
   	 *@return  The id.
	 */
	 public int getLastStatic()
	 {
		int lastStatic = 0;
    		
		Iterator iter = values().iterator();
		while(iter.hasNext()){
			IdMapping mapping = (IdMapping) iter.next();
			int staticInt = mapping.getStaticInt();
			if (lastStatic < staticInt)
				lastStatic = staticInt;
		}
		
		return lastStatic;
	} 
   
	public boolean containsKey(Object obj)
	{
		String theKey = (String)obj;
		long lKey = Long.parseLong(theKey);
		
		// Remember requested IDs within this range.
		if (lKey > 13000 & lKey < 100000000) {
			requestedKeys.add(new Long(lKey));
		}
		
		return super.containsKey(obj);
	}

	/**
	 *  Returns the mapping for the given dynamic ID and remembers its static id
	 *  as requested.
   	 *
   	 *@param  obj the dynamic id.
     *@return  The mapping. Null may be returned
	 */
	public Object get(Object obj)
	{
		Object entry = super.get(obj);
		
		if (entry != null)
		{
			IdMapping idMap = (IdMapping)entry;
			if (idMap.getStatic() != null)
				requestedKeys.add(Long.valueOf(idMap.getStatic()));
		}
		
		return entry;
	}
	
	public Set getRequestedIds()
	{
		return requestedKeys;
	}
 
	/**
	 * Writes the given IdMapList object in the desired ORDER to the XMLOutputter.
   	 *
	 *@param  order  Dynamic or Static
	 *@param  xmlOutput   XMLOutputter
	 *@param  bw     BufferedWriter to accept output from the XMLOutputter.
	 *@exception  IOException  Thrown by the methods it calls.
	 */
    public void write(int order, XMLOutputter xmlOutput, BufferedWriter bw) throws IOException
	{
		Element el = new Element("ID_MAP_LIST");
		int firstStatic;		// The lowest static ID.
		int nextStatic;			// The next static ID that will be used.
		
		if (order != ORDER_DYNAMIC)
			Logging.error("Ooooops! Wrong order!");
		
		TreeMap sortedDynamic = new TreeMap(this);	
	 					
		el.setAttribute("SIZE", String.valueOf(size()));
		firstStatic = getFirstStatic();
		if (firstStatic > 0)
			el.setAttribute("FIRST_STATIC", String.valueOf(firstStatic));
		
		nextStatic = getLastStatic() + 1;
		if (nextStatic > 1)
			el.setAttribute("NEXT_STATIC", String.valueOf(nextStatic));
	
		Collection values = sortedDynamic.values();
		Iterator it = values.iterator();
		while (it.hasNext())
		{
			IdMapping idMap = (IdMapping)it.next();
			el.addContent(idMap.toElement());
		}
		
		xmlOutput.output(el, bw);
		bw.newLine();
		bw.flush();
	}

/*
	Compares all of the IDMappings in the current IDMapList with those of the given list.
	
	@param IDMapList The list to compare to.
	
	@param DiffModel Diff flags and formatter.
*/
    public void diff(IdMapList refMap, DiffModel diffModel)
    {
    	diffModel.diffIDMap(this, refMap);
    }
}
