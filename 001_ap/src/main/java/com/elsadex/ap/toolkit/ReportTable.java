/*
 * Exposes a few table settings from a ReportRawProperties (drilldown reporter, remove-empty-rows
 * flag, property numbers, properties label) as fields. The two-argument setters load a value
 * together with the raw property name it came from. The one-argument setters edit a value that was
 * loaded and mark the table modified. updateRawProperties writes back only the loaded entries, and
 * only after a change. A one-argument setter called before its value was loaded throws
 * NoSuchFieldException, because there is no property name to write back to.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.StringTokenizer;

/**
 * Exposes some of the properties contained in a ReportRawProperties. Holds these
 * properties in member variables and writes them back to the ReportRawProperties
 * when they have been modified.
 */

public class ReportTable
{
    /**
     * Name of the setter currently running; setProperties and setProperty set it and put back the
     * previous value on return.
     */
    public     String activeMethod;
    private long   ddReporter;
    private String ddReporterName;
    private String       removeEmpty;
    private String       removeEmptyName;
    private long         property;
    private long []      properties;
    private String       propertiesName;
    private String       propertiesLabel;
    private String       propertiesLabelName;
    /**
     * Set by the editing setters when a value actually changes (setProperty sets it
     * unconditionally); updateRawProperties does nothing while it is false.
     */
    private boolean     modified;
    /**
     * Stays true until a loading setter receives a non-empty value.
     */
    private boolean     empty = true;
    private String      tableName;

    // these are written back to the ReportRawProperties object upon saving

    public ReportTable()
    {}

    public ReportTable(String aStr)
    {
        tableName = aStr;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isEmpty()
    {
        return empty;
    }

    public boolean hasDrilldown()
    {
        return ddReporterName != null;
    }

    public long getDrilldown() {
        return ddReporter;
    }

    /**
     * Empty or null values are ignored, so no name is recorded and hasDrilldown stays false; a
     * non-numeric value throws NumberFormatException from parseLong.
     */
    public void setDrilldown(String name, String value)
    {
        if ((value == null) || (value.length() == 0))
        {
            return;
        }
        ddReporterName = name;
        ddReporter = Long.parseLong(value);
        empty = false;
    }


    /**
     * An empty or null value clears the drilldown to 0; modified is set only when the number
     * differs from the current one.
     */
    public void   setDrilldown(String value) throws NoSuchFieldException
    {
        long    temp;

        if (ddReporterName == null)
        {
            throw new NoSuchFieldException("Drilldown Reporter");
        }

        if ((value == null) || (value.length() <= 0))
        {
            temp = 0;
        }
        else
        {
            temp = Long.parseLong(value);
        }
        if (temp != ddReporter) {
            modified = true;
        }
        ddReporter = temp;
    }
    /**
     * The value "false" is treated like a missing one, so the name is not recorded and a later
     * setRemoveEmpty(String) throws NoSuchFieldException.
     */
    public void setRemoveEmpty(String name, String value)
    {
        if ((value == null) || (value.length() == 0) || (value.equals("false")))
        {
            return;
        }
        removeEmptyName = name;
        removeEmpty = value;
        empty = false;
    }


    /**
     * A null value is stored as the empty string, and a change is detected by string comparison.
     */
    public void   setRemoveEmpty(String value) throws NoSuchFieldException
    {
        if (removeEmptyName == null)
        {
            throw new NoSuchFieldException("RemoveEmptyRows");
        }
        if (value == null) {
            value = "";
        }

        if (!(removeEmpty.equals(value)))
        {
            modified = true;
        }
        removeEmpty = value;
    }


    // The value is either a single number or a whitespace-separated list of numbers;
    // for a list, the first entry is also kept as the single property.
    public void setProperties(String name, String value) {
        String savedMethod = activeMethod;
        if ((value == null) || (value.length() == 0)) {
            return;
        }
        activeMethod = "setProperties";
        propertiesName = name;

        try {
        // a single property parses directly
            property = Long.parseLong(value);
        } catch (NumberFormatException x) {
            StringTokenizer st = new StringTokenizer(value);
            int i = 0;
            properties = new long[st.countTokens()];
            while (st.hasMoreTokens()) {
                properties[i] = Long.parseLong(st.nextToken());
                i++;
            }
            property = properties[0];
        }
        empty = false;
        activeMethod = savedMethod;
    }

    /**
     * Does not change property or properties; it logs the value and marks the table modified, so
     * the next updateRawProperties writes back the values loaded earlier.
     */
    public void   setProperty(String value) throws NoSuchFieldException {
        String savedMethod = activeMethod;
        if (propertiesName == null) {
            throw new NoSuchFieldException("Properties");
        }
        activeMethod = "setProperty";


        Logging.error("Cannot update properties array with " + value);
        modified = true;
        activeMethod = savedMethod;
    }

    public void setPropertiesLabel(String name, String value) {
        if ((value == null) || (value.length() == 0)) {
            return;
        }
        propertiesLabelName = name;
        propertiesLabel = value;
        empty = false;
    }

    /**
     * A null value is stored as "", and modified is set only when the text changes.
     */
    public void   setPropertiesLabel(String value) throws NoSuchFieldException
    {
        if (propertiesLabelName == null)
        {
            throw new NoSuchFieldException("Properties Label");
        }
        if (value == null) {
            value = "";
        }

        if (!(propertiesLabel.equals(value)))
        {
            modified = true;
        }
        propertiesLabel = value;
    }

    // just pop the values in
    public void updateRawProperties(ReportRawProperties prop)
    {
        if (!modified)
        {
            return;
        }
        if (ddReporterName != null)
        {
            prop.setProperty(ddReporterName, Long.toString(ddReporter));
        }
        if (removeEmptyName != null)
        {
            prop.setProperty(removeEmptyName, removeEmpty);
        }
        if (propertiesName != null)
        {
            if (properties == null)
            {
                prop.setProperty(propertiesName, Long.toString(property));
            }
            else
            {
                StringBuffer list = new StringBuffer();
                for (int i = 0; i < properties.length; i++)
                {
                    if (i > 0)
                    {
                        list.append(" ");
                    }
                    list.append(Long.toString(properties[i]));
                }
                prop.setProperty(propertiesName, list.toString());
            }
        }
        if (propertiesLabelName != null)
        {
            prop.setProperty(propertiesLabelName, propertiesLabel);
        }
    }


     /**
      * Summary for display, such as "Table: Drilldown Reporter: 42 Properties: 12, 34, 56"; values
      * that are unset, 0, "false" or empty are left out.
      */
     public String toString()
    {
        StringBuffer    sb = new StringBuffer();


        if (tableName == null) {
            sb.append("Table");
        } else {
            sb.append(tableName);
        }
        sb.append(":");
        if ((ddReporterName != null) && (ddReporter != 0))
        {
            sb.append(" Drilldown Reporter: ");
            sb.append(Long.toString(ddReporter));
        }
        if ((removeEmptyName != null) && (!removeEmpty.equals("false")))
        {
            sb.append(" Remove empty rows: ");
            sb.append(removeEmpty);
        }
        // The check is on the single property, which for a list holds its first entry, so a list
        // starting with 0 is not shown.
        if ((propertiesName != null) && (property != 0))
        {
            sb.append(" Properties: ");
            if (properties == null)
            {
                sb.append(Long.toString(property));
            }
            else
            {
                for (int i = 0; i < properties.length; i++)
                {
                    sb.append(Long.toString(properties[i]));
                    if (i < (properties.length - 1))
                    {
                        sb.append(", ");
                    }
                }
            }
        }
        if ((propertiesLabelName != null) && (propertiesLabel.length() > 0))
        {
            sb.append(" Properties Label: \"");
            sb.append(propertiesLabel);
            sb.append("\"");
        }

        return sb.toString();
    }


}
