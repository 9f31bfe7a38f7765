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

/**
 * Collection for storing IdMapping objects w/ the dynamic id as the hash key
 *
 */
public class IdMapList extends HashMap {
	public static final int ORDER_DYNAMIC = 1;
	public static final int ORDER_STATIC  = 2;
	
	/**
	 * Ids are added on every lookup and are never cleared here.
	 */
	private Set requestedKeys  = new HashSet( );

	public IdMapList() {
		super();
	}

	/**
	 * Recreate a collection from a list of dynamic id's
	 *
	 * @param  ids  List of <em>String</em>s of the dynamic id's
	 */
	public IdMapList(Collection ids) {
		IdMapping idMap;
		
		for (Iterator it = ids.iterator(); it.hasNext();) {
			idMap = (new IdMapping ((String) it.next()));
			// A later id that maps to the same dynamic key replaces the earlier mapping.
			put(idMap.getDynamic(), idMap);
		}
	}
	
	public IdMapList(Element rootEl) {
		Element el = rootEl.getChild("ID_MAP_LIST");
                if (el != null) {
                    List mappings = el.getChildren();
                    IdMapping idMap;
                    Element element;
                    for (Iterator it = mappings.iterator(); it.hasNext(); ) {
                            element = (Element) it.next();
                            idMap = (new IdMapping(element));
                            put (idMap.getDynamic(), idMap);
                    }
                }

		return;
	}
	
	/**
	 * Sequentially (as defined by TreeSet) assign starting with startId
	 * to dynamic id entries with null static id's.
	 * 
	 * Keep in mind that this does not do any checking to verify 
	 * uniqueness.
	 * 
	 * @param startId Int value of first static id
	 */
	public void setStaticIndices(int startId)
	{
		// A start of zero or below leaves every mapping unchanged.
		if (startId > 0)
		{
			// The bounds are taken once, before any assignment, so the range test uses the
			// original first and last.
			int last = getLastStatic();
			int first = getFirstStatic();
		
			if (startId < getLastStatic())
				Logging.warning("Starting reindex value  falls within existing range. Duplicate static values could occur.\n" +
						"First Static = " + first + "\n" +
						"Last Static = " + last + "\n" +
						"Start reindex value = " + startId);

			IdMapping element;

			// The assignment order follows IdMapping's natural ordering.
			TreeSet idMappings = new TreeSet(values());
			final TreeSet staticIDs = new TreeSet(new Comparator() {
													public int compare(Object o1, Object o2) {
														// Mappings with equal getStaticInt count as one
														// element in this set, so only one of them is kept.
														return ((IdMapping)o1).getStaticInt() - ((IdMapping)o2).getStaticInt(); }
												});
			staticIDs.addAll(values());
			
			Iterator iter = idMappings.iterator();
			Iterator iter2;
			while (iter.hasNext())
			{
				element = (IdMapping) iter.next();
				if (element.getStatic() == null)
				{
					// If the starting value is within the keysets range we will hit a duplicate
					// advance the start value until we find the first free index within the range.
					if ((startId >= first) && (startId <= last))
					{
						iter2 = staticIDs.iterator();
						while (iter2.hasNext())
						{
							IdMapping idMapping = (IdMapping)iter2.next();
							if (idMapping.getStaticInt() == startId)
								startId++;
						}
					}

					element.setStatic(startId + "");
					startId++;
				}
			}
		}
	}
	
	public int getFirstStatic()
	{
		// Values of zero or below are skipped; the result is 0 when there is no positive static
		// id.
		int firstStatic=0;
		
		for (Iterator iter = values().iterator(); iter.hasNext();)
		{
			IdMapping mapping = (IdMapping)iter.next();
			int staticInt = mapping.getStaticInt();
			
			if (staticInt > 0)
			{
				if (firstStatic == 0)
					firstStatic = staticInt;
				else if (firstStatic > staticInt)
					firstStatic = staticInt;
			}
		}
		
		return firstStatic;
	}
	
	public int getLastStatic()
	{
		int lastStatic=0;
		
		for (Iterator iter = values().iterator(); iter.hasNext();)
		{
			IdMapping mapping = (IdMapping)iter.next();
			int staticInt = mapping.getStaticInt();
			
			if (lastStatic < staticInt)
				lastStatic = staticInt;
		}
		
		return lastStatic;
	}

	/**
	 * Check whether the provided id is a key. It also registers a request
	 * against the key if it passes a preliminary check as a plausable key.
	 *
	 * @param  obj    Object to be matched as a key
	 * @return true if obj is a key
	 */
    public boolean containsKey(Object obj) {
		String theKey = (String)obj;
		long lKey = Long.parseLong(theKey);

		// The id is recorded when it falls in this range, even when it is not a key. A key that is
		// not numeric throws NumberFormatException.
		if ((lKey > 13000) && (lKey < 100000000)) {
			requestedKeys.add(new Long(lKey));
		}

    	return super.containsKey(obj);
    }

    public Object get(Object obj) {
    	Object entry =  super.get(obj);

    	if ( entry != null ) {
    		IdMapping idMap = (IdMapping)entry;
    		
    		if ( idMap.getStatic() != null  ) {
    			// The mapping's static id is recorded, not the lookup key.
    			requestedKeys.add(Long.valueOf(idMap.getStatic()));
    		}
    	}

    	return entry;
    }
    
    public Set getRequestedIds() {
		return requestedKeys;
    }
	
	public void write(int order, XMLOutputter xmlOutput, BufferedWriter bw) throws IOException {
	
		Collection values;
		 
		Element el = new Element("ID_MAP_LIST");
		
		// A wrong order is only logged; the output is still sorted by dynamic id.
		if (order != ORDER_DYNAMIC) {
			Logging.error("Ooooops! Wrong order!");
		}
		
		TreeMap sortedDynamic = new TreeMap(this);
		
		el.setAttribute("SIZE",String.valueOf(size()));
		
		int firstStatic = getFirstStatic();
		if (firstStatic > 0) {
			el.setAttribute("FIRST_STATIC", String.valueOf(firstStatic));
		}
		
		int nextStatic = getLastStatic()+1;
		// Left out when no static id is positive, because the next value is then 1.
		if (nextStatic > 1) 
			el.setAttribute("NEXT_STATIC", String.valueOf(nextStatic));
		
		values = sortedDynamic.values();

		IdMapping idMap;
		for (Iterator it = values.iterator(); it.hasNext(); ) {
			idMap = (IdMapping) it.next();
			el.addContent(idMap.toElement());
		}

		xmlOutput.output(el, bw);
		bw.newLine();
	 
		bw.flush();
	 }
	 
	 public void diff(IdMapList refMap,
					  DiffModel diffModel) {
		 diffModel.diffIDMap(this, refMap);
	 }
}
