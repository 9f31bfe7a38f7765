package com.elsadex.ap.util.filefilters;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter that filters out the passed in file type, optionally displaying
 * directories so the user can move up a directory level if needed.
 */

public class APFilter implements FileFilter {

    private String filterType;
    private boolean showDir; // TRUE by default
    private final String ignore;

    public APFilter(String filterType) {
        this(filterType, true);
    }

    public APFilter(String filterType, boolean showDir) {
        this(filterType, showDir, "~.\\/");
    }

    public APFilter(String filterType, boolean showDir, String ignore) {
        this.filterType = filterType;
        this.showDir = showDir;
        this.ignore = ignore;
    }

    public boolean accept(File f) {
        if (f.getName().endsWith(filterType) &&
        f.getName().indexOf(ignore) == -1) {
            return (true);
        } else if (f.isDirectory() && showDir) {
            return (true);
        } else {
            return (false);
        }
    }

    public String getDescription() {
        return (new StringBuffer().append(filterType).append(
        " file filter").toString()
                );
    }
}
