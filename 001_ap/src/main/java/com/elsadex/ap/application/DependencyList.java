/*
 * Keeps a list of AppPackDependency objects that is read from and written back to a
 * PACK_DEPENDENCIES XML element. The Element constructor turns each child of that element into a
 * dependency, and toElement rebuilds the element from the list in iteration order.
 */
package com.elsadex.ap.application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class DependencyList extends ArrayList
{
    /**
     * Creates a DependencyList from an Element
     **/ 
    public DependencyList(Element packParamsElm)
    {
        Element myRoot = packParamsElm.getChild("PACK_DEPENDENCIES");
        // If there is no PACK_DEPENDENCIES child, the list stays empty instead of failing.
        if (myRoot != null) {
            List children = myRoot.getChildren();
            for (Iterator it = children.iterator(); it.hasNext();) {
                Element child = (Element)it.next();
                add(new AppPackDependency(child));
            }
        }
    }
    
    public DependencyList()
    {
        super();
    }
    
    /**
     * Returns an Element representing this DependencyList
     */
    public Element toElement()
    {
        Element el = new Element("PACK_DEPENDENCIES");
        Iterator iter = iterator();
        while (iter.hasNext()) {
            // The cast expects every entry to be an AppPackDependency, so any other object in the
            // list makes this throw ClassCastException.
            AppPackDependency packDependency = (AppPackDependency)iter.next();
            el.addContent(packDependency.toElement());
        }
        return el;
    }
    
}
