/*
 * Keeps localisation properties in a fixed order. A comparator ranks each key by prefix, first the
 * global key, then the pack key, then all others, and sorts alphabetically within a rank. Both
 * keys and entrySet hand out that order, so Properties.store writes the file sorted. With beautify
 * set, store renders the normal output into a buffer and writes it again with a blank line
 * wherever the key group changes. The prefixes are fixed at construction, and the no-argument form
 * puts every key in one rank.
 */
package com.elsadex.ap.localize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties of a localisation bundle that are stored with their keys sorted:
 * the global keys first, then the pack's keys, then any other key. Beautified,
 * a blank line separates each group of keys (AP.&lt;pack&gt;).
 */
public class SortedProperties extends java.util.Properties
{
    private static final String VERSION = "Version";

    private final String globalKey;
    private final String packKey;
    private boolean beautify;

    public SortedProperties()
    {
        this(null, null);
    }

    public SortedProperties(String globalKey, String packKey)
    {
        this.globalKey = globalKey;
        this.packKey = packKey;
    }

    public void setBeautify(boolean beautify)
    {
        this.beautify = beautify;
    }

    /**
     * Key of the version of a pack's keys: the same for "AP.x." and "AP.x", in
     * the group "AP.x.".
     */
    public static String getVersionKey(String packKey)
    {
        return packKey.endsWith(".") ? packKey + VERSION : packKey + "." + VERSION;
    }

    /**
     * A key that matches both prefixes counts as global, and a null prefix matches nothing.
     */
    private int rank(String key)
    {
        if (globalKey != null && key.startsWith(globalKey))
            return 0;
        if (packKey != null && key.startsWith(packKey))
            return 1;
        return 2;
    }

    private Map sorted()
    {
        TreeMap map = new TreeMap(new Comparator() {
            public int compare(Object o1, Object o2)
            {
                String k1 = o1.toString();
                String k2 = o2.toString();
                int order = rank(k1) - rank(k2);
                return order != 0 ? order : k1.compareTo(k2);
            }
        });
        // Reads super.entrySet, because this class's own entrySet calls sorted and would recurse.
        for (Iterator entries = super.entrySet().iterator(); entries.hasNext();)
        {
            Map.Entry entry = (Map.Entry) entries.next();
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    /**
     * The order is rebuilt on each call, so a key added later still lands in place. store lists
     * the entries through keys or entrySet, so overriding both keeps the written file sorted.
     */
    public synchronized Enumeration keys()
    {
        return Collections.enumeration(sorted().keySet());
    }

    public Set entrySet()
    {
        return Collections.unmodifiableSet(new LinkedHashSet(sorted().entrySet()));
    }

    public void store(OutputStream out, String comments) throws IOException
    {
        if (!beautify)
        {
            super.store(out, comments);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        super.store(bytes, comments);
        // store(OutputStream) writes ISO-8859-1 and escapes any other character, so decoding and
        // re-encoding in that charset changes no byte. The split accepts either line ending.
        String[] lines = bytes.toString("ISO-8859-1").split("\r?\n");
        String lineSeparator = System.getProperty("line.separator");
        StringBuffer text = new StringBuffer();
        String group = null;
        for (int i = 0; i < lines.length; i++)
        {
            if (!lines[i].startsWith("#"))
            {
                // The group is the key up to the first dot at or after index 4, which skips the
                // dot of AP.: AP.pack.Title=x gives AP.pack, and Version=1 gives the empty group.
                // Lines starting with # (the header and date) keep the current group.
                int end = lines[i].indexOf('.', Math.min(4, lines[i].length()));
                String lineGroup = end == -1 ? "" : lines[i].substring(0, end);
                if (group != null && !group.equals(lineGroup))
                    text.append(lineSeparator);
                group = lineGroup;
            }
            text.append(lines[i]).append(lineSeparator);
        }
        out.write(text.toString().getBytes("ISO-8859-1"));
        out.flush();
    }
}
