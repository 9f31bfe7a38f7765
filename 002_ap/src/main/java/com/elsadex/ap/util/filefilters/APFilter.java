package com.elsadex.ap.util.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class APFilter extends FileFilter implements java.io.FileFilter {
    private String filterType;
    private boolean showDir;
    private final String ignore;

    /**
     * This is the construtor for the filter
     * @param filenameXtension  This is the extension of the files that need to be shown
     *                          eg "txt", "java"
     * */
    public APFilter(String filenameXtension) {
        this(filenameXtension, true);
    }

    /**
     * This is the construtor for the filter
     * @param filenameXtension  This is the extension of the files that need to be shown
     *                          eg "txt", "java"
     * @param showDir show the directories in the filtered list or not
     * */
    public APFilter(String filenameXtension, boolean showDir) {
        this(filenameXtension, showDir, "~.\\/");
    }
    
    /**
     * This is the construtor for the filter
     * @param filenameXtension  This is the extension of the files that need to be shown
     *                          eg "txt", "java"
     * @param showDir show the directories in the filtered list or not
     * @param ignore  ignore files whose name contains this string
     * */
    public APFilter(String filenameXtension, boolean showDir, String ignore) {
        this.filterType = filenameXtension;
        this.showDir = showDir;
        this.ignore = ignore;
    }

    /**
     * Accepts  all the files which extentions are equal to those specified
     * in the constructor.(check filterType var)
     * @param file - The file  which is being checked
     * @return  boolean -  true if this file matches the criteria, false otherwise
     * @TODO - fix this method so that its not case sensitive
     */
    public boolean accept(File file) {
        if(file.getName().endsWith(filterType) && file.getName().indexOf(ignore) == -1) {
            return true;
        }
        else if(file.isDirectory() && showDir) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The descrption of this filter
     * @return String - the extention this filter is looking for .
     */
    public String getDescription() {
        return filterType + " file filter";
    }
}
