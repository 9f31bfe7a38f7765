/*
 * Accepts files whose names end in ".jar", plus directories unless built with showDir false, so a
 * file chooser can still browse into folders.
 */
package com.elsadex.ap.util.filefilters;

import java.io.File;
import java.io.FileFilter;

public class JarFileFilter implements FileFilter {

    private final boolean showDir;

    public JarFileFilter() {
        this(true);
    }

    public JarFileFilter(boolean showDir) {
        this.showDir = showDir;
    }

    public boolean accept(File f) {
        // The suffix check is case-sensitive, so "LIB.JAR" is rejected.
        if (f.getName().endsWith(".jar")) {
            return true;
        } else if (f.isDirectory() && showDir) {
            return true;
        } else {
            return false;
        }
    }

    public String getDescription() {
        return "Jar file filter";
    }
}
