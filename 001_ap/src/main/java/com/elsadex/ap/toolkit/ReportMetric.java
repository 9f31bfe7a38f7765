/*
 * Holds the settings of one report metric as read from properties: metric ids, drilldown reporter
 * ids, statistics, property ids, label, format, chart style and value ranges. The two-argument
 * setters take a property key and its raw value, and they keep the key so that the value can be
 * written back under it. Most of them also clear the empty flag. The one-argument setters change a
 * value that was loaded earlier and mark the metric as modified. updateRawProperties then writes
 * each value whose key was recorded back into a Properties object, and it joins id lists with
 * spaces.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.ArrayList;
import java.util.Properties;

public class ReportMetric implements Cloneable
{
    //direct variables from properties
    private long id;
    private String metricValue; //raw value kept when the metric id is given as a URL
    /**
     * Metric ids parsed from a space-separated value. It is null when the value was a single
     * number, and when it is set, its first entry equals id.
     */
    private long[] ids;
    private String idName;

    private long ddReporter;
    private String ddReporterName;

    private long ddChartReporter;
    private String ddChartReporterName;

    private long ddTableReporter;
    private String ddTableReporterName;

    private String statistics;
    private String statisticsName;

    private long property;
    /**
     * Property ids parsed from a list value. When it is set, property holds its first entry.
     */
    private long[] properties;
    private String propertiesName;

    private String label;
    private String labelName;

    private String format;
    private String formatName;

    private String chartStyle;
    private String chartStyleName;

    //direct variables created newly
    private ArrayList ranges; //ArrayList of RangeField
    /**
     * Set by the one-argument setters that edit a loaded value, and never cleared in this class.
     */
    private boolean modified;
    /**
     * Starts true and turns false once a loading setter stores a value.
     */
    private boolean empty = true;

    //debug
    public String activeMethod;

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Checks id first. The loop can start at 1 because ids[0] is always copied into id, both when
     * the list is parsed and when entry 0 is replaced.
     */
    public boolean hasMetricId(long anId)
    {
        if (anId == id)
            return true;
        if (ids == null)
            return false;
        for (int i = 1; i < ids.length; i++)
        {
            if (anId == ids[i])
                return true;
        }
        return false;
    }

    /**
     * Same check after parsing strId. A non-numeric string throws NumberFormatException from
     * Long.parseLong.
     */
    public boolean hasMetricId(String strId)
    {
        long anId = Long.parseLong(strId);
        if (anId == id)
            return true;
        if (ids == null)
            return false;
        for (int i = 1; i < ids.length; i++)
        {
            if (anId == ids[i])
                return true;
        }
        return false;
    }

    public boolean hasDrilldown()
    {
        return ddReporterName != null;
    }

    public long getDrilldown()
    {
        return ddReporter;
    }

    public boolean isEmpty()
    {
        return empty;
    }

    /**
     * Clears details and then appends one note for each missing item. For example, with no
     * statistics it returns false and details holds "No statistics. ".
     */
    public boolean validate(StringBuffer details)
    {
        details.setLength(0);
        if (idName == null)
            details.append("No ID. ");
        if (statistics == null)
            details.append("No statistics. ");
        return details.length() == 0;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this metric. A single id is
     * wrapped in a new one-element array.
     */
    public long[] getMetricIDs()
    {
        if (ids != null)
            return ids;
        long[] onlyId = new long[1];
        onlyId[0] = id;
        return onlyId;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the ids and properties arrays and
     * the ranges list.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Records the key and tries to parse value as one id. If that fails, a key ending in
     * metricFromUrl keeps the raw text and leaves id unchanged, and any other value is read as a
     * space-separated list.
     */
    public void setMetricID(String name, String value)
    {
        activeMethod = "setMetricID";
        idName = name;
        try
        {
            id = Long.parseLong(value);
        }
        catch (NumberFormatException ex)
        {
            if (name.endsWith("metricFromUrl"))
            {
                metricValue = value;
            }
            else
            {
                // Example: "5 1 9" gives the tokens 5, 1 and 9. The 1 is kept out because i only
                // advances past values above 1, so ids becomes {5, 9} and id becomes 5.
                String[] st = value.split("\\s+");
                long[] tempIds = new long[st.length];

                int i = 0;
                for (int j = 0; j < st.length; j++)
                {
                    // A later token overwrites a dropped slot, because it is written at index i
                    // and not at j.
                    tempIds[i] = Long.parseLong(st[j]);
                    if (tempIds[i] > 1) // ids of 0 or 1 are dropped
                        i++;
                }

                ids = new long[i];
                for (int j = 0; j < ids.length; j++)
                {
                    ids[j] = tempIds[j];
                }
                id = ids[0];
            }
        }
        empty = false;
        activeMethod = null;
    }

    /* Replaces oldId with newId in the ids array, or sets the single id if there is no array. */
    public void setMetricID(long oldId, long newId)
    {
        activeMethod = "setMetricID";
        if (ids == null)
        {
            id = newId;
        }
        else
        {
            // Every matching entry is replaced, and id follows entry 0 so it stays equal to
            // ids[0].
            for (int i = 0; i < ids.length; i++)
            {
                if (ids[i] == oldId)
                {
                    ids[i] = newId;
                    if (i == 0)
                        id = newId;
                }
            }
        }
        modified = true;
        activeMethod = null;
    }

    /**
     * A null value leaves both the format and the key untouched. The value "Double" is stored as
     * an empty format.
     */
    public void setFormatAs(String name, String value)
    {
        if (value == null)
            return;
        formatName = name;
        if (value.equals("Double"))
        {
            value = "";
        }
        format = value;
        empty = false;
    }

    /*
     * @exception NoSuchFieldException if formatName was not set through other public setFormat method.
     */
    public void setFormatAs(String value) throws NoSuchFieldException
    {
        if (formatName == null)
            throw new NoSuchFieldException("FormatAs");

        if (value == null)
            value = "";

        // format is non-null here because the key is only recorded together with format. A null
        // value is stored as empty, and modified is set only when the text actually changes.
        if (!format.equals(value))
            modified = true;
        format = value;
    }

    /**
     * Returns false and stores nothing when either bound is null or both are empty. If only one
     * bound is empty, it stays 0 in the RangeField. Ranges are appended in call order.
     */
    public boolean setRange(String name, String under, String over,
            int range)
    {
        if ((under == null) || (over == null))
            return false;
        if (under.length() + over.length() == 0)
            return false;
        RangeField rf = new RangeField(name, under, over, range);
        if (ranges == null)
            ranges = new ArrayList();
        ranges.add(rf);
        empty = false;
        return true;
    }

    /**
     * A null or empty value leaves the drilldown unset, so hasDrilldown stays false. Non-numeric
     * text throws NumberFormatException.
     */
    public void setDrilldown(String name, String value)
    {
        if (value == null || value.length() <= 0)
            return;
        ddReporterName = name;
        ddReporter = Long.parseLong(value);
        empty = false;
    }

    /**
     * Changes only the id and not the key, so the new value is written back only if a key was
     * loaded earlier.
     */
    public void setDrilldown(String value)
    {
        if (value == null || value.length() <= 0)
            return;
        ddReporter = Long.parseLong(value);
        modified = true;
    }

    public void setChartDrilldown(String name, String value)
    {
        if (value == null || value.length() <= 0)
            return;
        ddChartReporterName = name;
        ddChartReporter = Long.parseLong(value);
        empty = false;
    }

    public void setChartDrilldown(String value)
    {
        if (value == null || value.length() <= 0)
            return;
        ddChartReporter = Long.parseLong(value);
        modified = true;
    }

    public void setTableDrilldown(String name, String value)
    {
        if (value == null || value.length() <= 0)
            return;
        ddTableReporterName = name;
        ddTableReporter = Long.parseLong(value);
        empty = false;
    }

    public void setTableDrilldown(String value)
    {
        if (value == null || value.length() <= 0)
            return;
        ddTableReporter = Long.parseLong(value);
        modified = true;
    }

    /**
     * Parses the value the way setMetricID does. A single number goes to property, while a list
     * goes to properties with values of 0 or 1 left out. The list is trimmed first, so leading
     * spaces do not produce an empty token.
     */
    public void setProperties(String name, String value)
    {
        String savedMethod = activeMethod;
        activeMethod = "setProperties";
        if (value.length() > 0)
        {
            propertiesName = name;
            try
            {
                property = Long.parseLong(value);
            }
            catch (NumberFormatException ex)
            {
                String[] st = value.trim().split("\\s+");
                long[] tempIds = new long[st.length];

                int i = 0;
                for (int j = 0; j < st.length; j++)
                {
                    tempIds[i] = Long.parseLong(st[j]);
                    if (tempIds[i] > 1) // ids of 0 or 1 are dropped
                        i++;
                }

                properties = new long[i];
                for (int j = 0; j < properties.length; j++)
                {
                    properties[j] = tempIds[j];
                }
                property = properties[0];
            }
        }
        // Runs even for an empty value, so the key is not recorded but the metric still counts as
        // non-empty.
        empty = false;
        // The previous marker is restored rather than cleared, so a caller's activeMethod survives
        // this call.
        activeMethod = savedMethod;
    }

    /**
     * Only logs a warning and sets modified. Neither property nor properties changes.
     */
    public void setProperty(String value)
    {
        String savedMethod = activeMethod;
        activeMethod = "setProperty";
        // Unsupported: the properties array is not updated from a single value
        Logging.warning("Cannot update properties array with " + value);
        modified = true;
        activeMethod = savedMethod;
    }

    /**
     * The key is recorded and empty is cleared even when value is blank. In that case statistics
     * keeps whatever it held before.
     */
    public void setStatsNames(String name, String value)
    {
        statisticsName = name;
        if (value == null || value.length() <= 0)
            ; // empty values keep the previous statistics
        else
            statistics = value;
        empty = false;
    }

    public void setStatsNames(String value)
    {
        statistics = value;
        modified = true;
    }

    /**
     * A null value is ignored entirely. An empty value records the key but keeps the earlier
     * label.
     */
    public void setLabel(String name, String value)
    {
        if (value == null)
            return;
        labelName = name;
        if (value.length() > 0)
            label = value;
        empty = false;
    }

    public void setTableLabel(String name, String value)
    {
        Logging.warning("ReportMetric::setTableLabel: Method called but not implemented");
    }

    public void setLabel(String value)
    {
        label = value;
        modified = true;
    }

    /**
     * Unlike the other loading setters, this does not clear the empty flag, so a metric with only
     * a chart style still reports isEmpty.
     */
    public void setChartStyle(String name, String value)
    {
        chartStyleName = name;
        chartStyle = value;
    }

    public void setChartStyle(String value)
    {
        chartStyle = value;
        modified = true;
    }

    /**
     * Rebuilds the text for each recorded key from the current fields, so edits made through the
     * one-argument setters reach prop.
     */
    public void updateRawProperties(Properties prop)
    {
        StringBuffer allId = new StringBuffer();
        if (metricValue != null)
        {
            allId.append(metricValue);
        }
        else if (ids == null)
        {
            allId.append(Long.toString(id));
        }
        else
        {
            // Each id is preceded by a space, so ids {5, 9} are written as " 5 9", with a leading
            // space.
            for (int i = 0; i < ids.length; i++)
            {
                allId.append(" ");
                allId.append(Long.toString(ids[i]));
            }
        }
        prop.setProperty(idName, allId.toString());

        // Values whose key was never recorded are skipped, and those entries in prop are left as
        // they were.
        if (ddReporterName != null)
            prop.setProperty(ddReporterName, Long.toString(ddReporter));
        if (ddChartReporterName != null)
            prop.setProperty(ddChartReporterName, Long.toString(ddChartReporter));
        if (ddTableReporterName != null)
            prop.setProperty(ddTableReporterName, Long.toString(ddTableReporter));
        if (statisticsName != null)
            prop.setProperty(statisticsName, statistics);
        if (labelName != null)
            prop.setProperty(labelName, label);
        if (chartStyleName != null)
            prop.setProperty(chartStyleName, chartStyle);
        if (formatName != null)
            prop.setProperty(formatName, format);

        if (propertiesName != null)
        {
            // allId is reused for the property ids, so it is emptied first.
            allId.setLength(0);
            if (properties == null)
            {
                allId.append(Long.toString(property));
            }
            else
            {
                for (int i = 0; i < properties.length; i++)
                {
                    allId.append(" ");
                    allId.append(Long.toString(properties[i]));
                }
            }
            prop.setProperty(propertiesName, allId.toString());
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ID: ");
        // id stays 0 when a metricFromUrl value could not be parsed, so the raw text is shown
        // instead.
        if (id == 0)
            sb.append(metricValue);
        else if (ids == null)
            sb.append(Long.toString(id));
        else
            for (int i = 0; i < ids.length; i++)
            {
                sb.append(" ");
                sb.append(Long.toString(ids[i]));
            }

        if (label != null)
        {
            sb.append("; Label: \"");
            sb.append(label);
            sb.append("\"");
        }

        sb.append("; Statistics: ");
        sb.append(statistics);

        if (ranges != null)
        {
            sb.append("; Ranges: ");
            for (int i = 0; i < ranges.size(); i++)
            {
                sb.append(((RangeField) ranges.get(i)).toString());
                sb.append(" ");
            }
        }

        // Only the main drilldown is shown. The chart and table drilldowns are left out.
        if (ddReporter != 0)
        {
            sb.append("; Drilldown Reporter: ");
            sb.append(Long.toString(ddReporter));
        }

        if (chartStyle != null)
        {
            sb.append("; Chart Style: ");
            sb.append(chartStyle);
        }

        return sb.toString();
    }

    /* A named range with optional lower and upper bounds; empty bounds stay 0. */
    class RangeField
    {
        String name;
        float under;
        float over;
        int index;

        /**
         * A blank bound is not parsed and keeps the float default of 0. Non-numeric text throws
         * NumberFormatException.
         */
        public RangeField(String aName, String underText, String overText,
                int indexValue)
        {
            name = aName;
            if (underText.length() > 0)
                under = Float.parseFloat(underText);
            if (overText.length() > 0)
                over = Float.parseFloat(overText);
            index = indexValue;
        }

        /**
         * index is printed through Float.toString, so index 2 with over 5 and under 1 gives
         * "Range2.0 > 5.0 < 1.0".
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Range");
            sb.append(Float.toString(index));
            sb.append(" > ");
            sb.append(Float.toString(over));
            sb.append(" < ");
            sb.append(Float.toString(under));
            return sb.toString();
        }
    }
}
