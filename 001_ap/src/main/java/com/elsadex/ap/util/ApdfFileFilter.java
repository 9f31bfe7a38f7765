package com.elsadex.ap.util;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * File Filter to use with File Choosers to acccept AP extract files (.apdf
 * files)
 * 
 */
public class ApdfFileFilter extends FileFilter implements FilenameFilter {
	
	public boolean accept(File dir, String name) {
		if (name.endsWith(".apdf")) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean accept(File f) {
		if (f.getName().endsWith(".apdf")) {
			return true;
		} else if (f.isDirectory()) {
			return true;
		} else {
			return false;
		}
		
	}
	
	public String getDescription() {
		return "AP extract file filter";
	}
	
}
