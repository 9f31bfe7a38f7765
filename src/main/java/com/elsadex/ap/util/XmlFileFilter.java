package com.elsadex.ap.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File name filter accepting XML files (.xml files)
 */
public class XmlFileFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		return name.endsWith(".xml");
	}
}
