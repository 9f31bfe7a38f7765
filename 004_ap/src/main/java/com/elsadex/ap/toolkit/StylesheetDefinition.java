/*
 * Turns a JDOM element that describes a stylesheet into arrays of table, chart and property
 * entries, each looked up by a 1-based number. The constructor reads the Name attribute and then
 * builds tables, charts and properties in that order. Each build sizes its array from a Max*
 * child, which is parsed on first use and cached. A child element with an EndIndex attribute
 * expands into one entry for each index from 1 to EndIndex. When StandardNames is "true", names
 * are built from the type and index; otherwise they come from child text, with the first "!"
 * replaced by the index.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.Iterator;

import org.jdom.Element;

public class StylesheetDefinition {
    Element myElement;
    String myName;
    /**
     * A value of -1 means the Max* child has not been read yet. After the first call each field
     * holds the parsed count, or 0 if parsing failed, so the lookup and any error log happen only
     * once.
     */
    int maxTables=-1, maxCharts=-1, maxProperties=-1;
    TableElement[] tables;
    ChartElement[] charts;
    PropertyElement[] properties;
    
    public StylesheetDefinition(Element el) {
        myElement = el;
        myName = myElement.getAttributeValue("Name");
        initTableElements();
        initChartElements();
        initPropertyElements();
    }
    
    public String getName() {
        return myName;
    }
    
    /**
     * If MaxTables is absent, getChild returns null and getText throws a NullPointerException,
     * which is caught and logged. Both that case and a non-numeric value leave 0 as the cached
     * result. For example, <MaxTables>3</MaxTables> yields 3 on every call.
     */
    public int getMaxTables() {
        if (maxTables > -1) return maxTables;
        int iTables=0;
        try {
            Element el = myElement.getChild("MaxTables");
            String sTables = el.getText();
            iTables = Integer.parseInt(sTables);
        }
        catch (NullPointerException npex) {
            Logging.error("MaxTables field not set in definition of " + getName());
        }
        catch (NumberFormatException nfex) {
            Logging.error("MaxTables field not numeric in definition of " + getName());
        }
        maxTables=iTables;
        return maxTables;
    }
    
    /**
     * Follows the same caching and error handling as getMaxTables, reading the MaxCharts child
     * instead.
     */
    public int getMaxCharts() {
        if (maxCharts > -1) return maxCharts;
        int iCharts=0;
        try {
            Element el = myElement.getChild("MaxCharts");
            String sCharts = el.getText();
            iCharts = Integer.parseInt(sCharts);
        }
        catch (NullPointerException npex) {
            Logging.error("MaxCharts field not set in definition of " + getName());
        }
        catch (NumberFormatException nfex) {
            Logging.error("MaxCharts field not numeric in definition of " + getName());
        }
        maxCharts=iCharts;
        return maxCharts;
    }

	/**
	 * Only a non-numeric value is logged; either failure caches 0, so the properties array is then
	 * empty.
	 */
	public int getMaxProperties()
	{
        if (maxProperties > -1) return maxProperties;
        int iProps=0;
        try {
            Element el = myElement.getChild("MaxProperties");
            // MaxProperties is optional; a missing field means no properties
            if(el != null){
            	String sProps = el.getText();
            	iProps = Integer.parseInt(sProps);
            }
        }

        catch (NumberFormatException nfex) {
            Logging.error("MaxProperties field not numeric in definition of " + getName());
        }
        maxProperties=iProps;
        return maxProperties;
    }

    /**
     * All these getters take a 1-based number, so tableNum 1 reads tables[0]. A number above the
     * array length throws ArrayIndexOutOfBoundsException. A slot that no Table child filled is
     * null.
     */
    public String getTableDisplayName(int tableNum){
    	return tables[tableNum-1].displayName;
    }

    public int getTableMaxColumns(int tableNum) {
        return tables[tableNum-1].maxCols;
    }

    public String getTableType(int tableNum) {
        return tables[tableNum-1].type;
    }

    public String getTable(int tableNum) {
        return tables[tableNum-1].tName;
    }

    public String getTableColumn(int tableNum) {
        return tables[tableNum-1].tColName;
    }

    public String getTableMediator(int tableNum) {
        return tables[tableNum-1].medName;
    }

    public String getTableMediatorColumn(int tableNum) {
        return tables[tableNum-1].medColName;
    }

    public String getChart(int chartNum) {
        return charts[chartNum-1].cName;
    }

    public String getChartMediator(int chartNum) {
        return charts[chartNum-1].medName;
    }
    
    public String getChartDisplayName(int chartNum){
    	return charts[chartNum-1].displayName;
    }

    public String getPropertyLabel(int propNum) {
    	return properties[propNum-1].label;
    }
    
    public String getPropertyName(int propNum) {
    	return properties[propNum-1].propName;
    }
    
    /**
     * The array length comes from MaxTables, not from the number of Table children. Together the
     * children must fill no more slots than that, or the write into tables throws. Example:
     * MaxTables 4 with one plain Table and one Table whose EndIndex is 3 fills slots 0 to 3. The
     * null check means a second call does not rebuild the array.
     */
    private void initTableElements() {
        if (tables == null) {
            tables = new TableElement[getMaxTables()];
            int tableNum = 0;
            // check to see if all tables and mediators follow standard naming conventions.
            boolean standard = myElement.getChildText("StandardNames").equals("true");
            for (Iterator it = myElement.getChildren("Table").iterator(); it.hasNext(); ) {
                Element tableEl = (Element)(it.next());
                if (tableEl.getAttributeValue("EndIndex") == null) {
                    tables[tableNum] = new TableElement(tableEl, standard);
                    tableNum++;
                }
                else {
                    // Each index from 1 to endIndex becomes its own entry, all built from the same
                    // child element, so EndIndex 2 adds entries for index 1 and index 2.
                    int endIndex = Integer.parseInt(tableEl.getAttributeValue("EndIndex"));
                    for(int inx=1; inx<=endIndex; inx++) {
                        tables[tableNum] = new TableElement(tableEl,inx, standard);
                        tableNum++;
                    }
                }
            }
        }
    }
    
    /**
     * Mirrors initTableElements for Chart children, sizing the array from MaxCharts.
     */
    private void initChartElements() {
        if (charts == null) {
            charts = new ChartElement[getMaxCharts()];
            int chartNum = 0;
            // check to see if all charts and mediators follow standard naming conventions.
            boolean standard = myElement.getChildText("StandardNames").equals("true");
            for (Iterator it = myElement.getChildren("Chart").iterator(); it.hasNext(); ) {
                Element chartEl = (Element)(it.next());
                if (chartEl.getAttributeValue("EndIndex") == null) {
                    charts[chartNum] = new ChartElement(chartEl, standard);
                    chartNum++;
                }
                else {
                    int endIndex = Integer.parseInt(chartEl.getAttributeValue("EndIndex"));
                    for(int inx=1; inx<=endIndex; inx++) {
                        charts[chartNum] = new ChartElement(chartEl,inx, standard);
                        chartNum++;
                    }
                }
            }
        }
    }

    /**
     * Unlike the table and chart builders, there is no null guard here, so each call replaces the
     * array. The constructor calls it once.
     */
    private void initPropertyElements() {
		properties = new PropertyElement[getMaxProperties()];
		int propNum = 0;
		boolean standard = myElement.getChildText("StandardNames").equals("true");
		for (Iterator it = myElement.getChildren("Property").iterator(); it.hasNext();){
			Element propEl = (Element)it.next();
			// no EndIndex: a single, non-indexed property
			if (propEl.getAttributeValue("EndIndex") == null){
				properties[propNum] = new PropertyElement(propEl, standard);
				propNum++;
			}else {
			// The same expansion as for tables: EndIndex N produces entries with indices 1 to N.
			int endIndex = Integer.parseInt(propEl.getAttributeValue("EndIndex"));
			for (int inx = 1; inx <= endIndex; inx++) {
				properties[propNum] = new PropertyElement(propEl, inx, standard);
				propNum++;
			}
		}

		}
    }
    
    /**
     * Holds the resolved table name, table column, mediator and mediator column for one table
     * slot, plus its type, display name and column limit.
     */
    public class TableElement {
        String tName;
        int maxCols;
        String tColName;
        String medName;
        String medColName;
        String displayName;
        String type;
        
        /**
         * A non-indexed entry uses index "1" for standard names. MaxColumns must parse as an
         * integer, or the constructor throws NumberFormatException.
         */
        public TableElement(Element el, boolean std) {
            type = el.getChildText("Type");
            displayName = el.getChildText("DisplayName");
            maxCols = Integer.parseInt(el.getChildText("MaxColumns"));
            if (std) {
                setStandardNames(type, "1");
            }
            else {
                tName = el.getChildText("Table");
                tColName = el.getChildText("TableColumn");
                medName = el.getChildText("Mediator");
                medColName = el.getChildText("MediatorColumn");
            }
        }
        
        /**
         * Only the first "!" in each name is replaced. For example, "Sales!Table" with index 2
         * becomes "Sales2Table". In regex syntax "!" matches itself, so replaceFirst acts as a
         * literal substitution here.
         */
        public TableElement(Element el, int index, boolean std) {
            type = el.getChildText("Type");
            displayName = el.getChildText("DisplayName");
            maxCols = Integer.parseInt(el.getChildText("MaxColumns"));
            String sNum = Integer.toString(index);
            if (std) {
                setStandardNames(type, sNum);
            }
            else { 
                tName = el.getChildText("Table").replaceFirst("!",sNum);
                tColName = el.getChildText("TableColumn").replaceFirst("!",sNum);
                medName = el.getChildText("Mediator").replaceFirst("!",sNum);
                medColName = el.getChildText("MediatorColumn").replaceFirst("!",sNum);
            }
        }
        
        /**
         * The threshold check reads the field type, which both constructors set before calling
         * with that same value. Example: type "Bar", index "2" gives "Bar2Table",
         * "Bar2Table.formula", "Bar2Mediator" and "Bar2Mediator.formula". With type
         * "ThresholdViolation", the column names equal the table and mediator names.
         */
        private void setStandardNames(String tableType, String index) {
            StringBuffer sb = new StringBuffer();
            sb.append(tableType);
            sb.append(index);
            int sbRoot = sb.length();
            sb.append("Table");
            tName = sb.toString();
            
            // if is not threshold table then append .formula else not
            if (!type.equals("ThresholdViolation"))
                tColName = tName + ".formula";
            else
                tColName = tName;
            
            // Cutting the buffer back to sbRoot keeps the type+index prefix, so the mediator name
            // shares it with the table name.
            sb.setLength(sbRoot);
            sb.append("Mediator");
            medName = sb.toString();
            
            // if is not threshold table then append .formula else not
            if (!type.equals("ThresholdViolation"))
                medColName = medName + ".formula";
            else
                medColName = medName;
            
        }
        
        /**
         * Is this a GroupSummary table element?
         * @return true if GroupSummary, false otherwise
         */
        public boolean isGroupSummary() {
            // This comparison ignores case, while the ThresholdViolation test in setStandardNames
            // is case-sensitive.
            return "GroupSummary".equalsIgnoreCase(type);
        }
    }
    
    /**
     * Uses the same naming scheme as TableElement but has no column names or column limit, and no
     * type-specific suffix.
     */
    private class ChartElement {
        String cName;
        String medName;
        String type;
        String displayName;
        
        public ChartElement(Element el, boolean std) {
            type = el.getChildText("Type");
            displayName = el.getChildText("DisplayName");
            if (std) {
                setStandardNames(type, "1");
            }
            else {
                cName = el.getChildText("Chart");
                medName = el.getChildText("Mediator");
            }
        }
        
        public ChartElement(Element el, int index, boolean std) {
            type = el.getChildText("Type");
            displayName = el.getChildText("DisplayName");
            String sNum = Integer.toString(index);
            if (std) {
                setStandardNames(type, sNum);
            }
            else {
                cName = el.getChildText("Chart").replaceFirst("!",sNum);
                medName = el.getChildText("Mediator").replaceFirst("!",sNum);
            }
        }
        
        /**
         * Example: type "Pie" with index "1" gives "Pie1Chart" and "Pie1Mediator".
         */
        private void setStandardNames(String chartType, String index) {
            StringBuffer sb = new StringBuffer();
            sb.append(chartType);
            sb.append(index);
            int sbRoot = sb.length();
            sb.append("Chart");
            cName = sb.toString();
            sb.setLength(sbRoot);
            sb.append("Mediator");
            medName = sb.toString();
        }
    }

    /**
     * Standard property names depend only on the index, never on a type, because properties read
     * no Type child.
     */
    private class PropertyElement {
        String label;
        String propName;
        /**
         * Constructs the property label and value names for a property element
         * which is not indexed, hence there is only one to construct.
         * @param el The DOM element containing the property details.
         * @param std True if the property follows the standard naming conventions.
         */
        public PropertyElement(Element el, boolean std) {
            if (std) {
                setStandardNames("1");
            }
            else {
                label = el.getChildText("Label");
                propName = el.getChildText("Value");
            }
        }
        
        /**
         * Constructs the property label and value names for an indexed property element,
         * depending on its index and whether or not it follows the standard naming conventions.
         * @param el The DOM element containing the property details.
         * @param index The index of this property element.
         * @param std True if the property follows the standard naming conventions.
         */
        public PropertyElement(Element el, int index, boolean std) {
            String sNum = Integer.toString(index);
            if (std) {
                setStandardNames(sNum);
            }
            else {
                label = el.getChildText("Label").replaceFirst("!",sNum);
                propName = el.getChildText("Value").replaceFirst("!",sNum);
            }
        }
        
        /**
         * Constructs the element property label and value given the standard naming conventions
         * in use and an index.
         * @param index The index of the property element to set names for.
         */
        private void setStandardNames(String index) {
            // setLength(0) clears the whole buffer here, unlike the table and chart builders,
            // which keep a shared prefix. Example: index "3" gives "PropertyLabel3.text" and
            // "PropertyValue3.text".
            StringBuffer sb = new StringBuffer();
            sb.append("PropertyLabel");
            sb.append(index);
            sb.append(".text");
            label = sb.toString();
            sb.setLength(0);
            sb.append("PropertyValue");
            sb.append(index);
            sb.append(".text");
            propName = sb.toString();
        }
    }
    
    /**
     * Scans up to MaxTables and skips null slots, which remain when the Table children fill fewer
     * slots than MaxTables. The type is compared ignoring case, so "thresholdviolation" also
     * counts.
     */
    public boolean hasThresholds() {
        int count = getMaxTables();
        for (int i=0; i<count; i++) {
            if (tables[i] == null) continue;
            String type = getTableType(i+1);
            if (type.equalsIgnoreCase("ThresholdViolation"))
                return true;
        }
        return false;
    }
    
    /**
     * The decision comes from the element's tag name, not its Name attribute, so a tag such as
     * "OldStylesheet" or "oldDef" returns true.
     */
    public boolean isOldStyle() {
        return myElement.getName().toLowerCase().startsWith("old");
    }
    
    /**
     * The 1-based number is shifted to an array index and bounds-checked, so out-of-range numbers
     * return null instead of throwing. An in-range but unfilled slot also returns null.
     */
    public TableElement getTableElement(int tableNumber){
    	tableNumber--;
        if (tableNumber < 0 || tableNumber >= tables.length )   
            return null;
    	return tables[tableNumber];
    }
    
}
