package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.XmlFileFilter;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AppPackList extends ArrayList {
	
	private String releaseVersion;
	// Represents the action currently active on this object
	public String activeMethod;

	public AppPackList() {
	
	}
	
	public AppPackList(AppPackList aList) {
		super(aList);
	}
	
	/**
	 * Constructor which starts from an objectFileHome directory, and loads
	 * all of the included files.
	 * 
	 * @param dir The objectFileHome
	 * @throws IOException If an error occurs trying to read the home directory
	 */
	public AppPackList(File dir) throws IOException {
		
		if (dir.exists() && dir.isDirectory()) {
			String[] appPacks = dir.list(new XmlFileFilter());
			for (int i = 0; i < appPacks.length; i++) {
				try {
					add(new AppPackDetails(new File(dir, appPacks[i])));
				} catch (IOException ex) {
					// Just warn and skip this file
					Logging.warning(ex.getMessage());
				}
			}
		} else {
			throw new IOException(dir.getPath() + " is missing or not a directory");
		}
	}
	
	
	public String getVersion() {
		return releaseVersion;
	}
	
	public void setVersion(String v) {
		releaseVersion = v;
	}

	
	public boolean containsFileNamed(String name) {
		
		for (int i = 0; i < size(); i++) {
			AppPackDetails appPack = (AppPackDetails) get(i);
			if (name.equals(appPack.getPackFSName())) {
				return true;
			}
		}
		return false;
	}

	
	public AppPackDetails getFileNamed(String name) {
		
		for (int i = 0; i < size(); i++) {
			AppPackDetails appPack = (AppPackDetails) get(i);
			if (name.equals(appPack.getPackFSName())) {
				return appPack;
			}
		}
		return null;
	}

	
	public AppPackDetails getPackNamed(String name) {
		
		for (int i = 0; i < size(); i++) {
			AppPackDetails appPack = (AppPackDetails) get(i);
			if (name.equals(appPack.getName())) {
				return appPack;
			}
		}
		return null;
	}
	

	public AppPackList copy() {

		AppPackList theCopy = new AppPackList();
		String savedMethod = activeMethod;
		activeMethod = "copy";
		
		theCopy.releaseVersion = releaseVersion;
		try {
			for (int i = 0; i < size(); i++) {
				AppPackDetails appPack = (AppPackDetails) get(i);
				theCopy.add(appPack.clone());
			}
		} catch (CloneNotSupportedException ex) {
			// Can't happen because AppPackDetails implements Cloneable
			Logging.error(ex.getMessage(), ex);
		}

		activeMethod = savedMethod;
		return theCopy;
	}

	
	public void addHistory(AppPackList others) {
		
		String savedMethod = activeMethod;
		activeMethod = "addHistory";
		
		// Packs already in this list take the includeInBuild flag from the
		// matching history entry; packs only in the history are added as clones.
		
		for (int i = 0; i < others.size(); i++) {
			AppPackDetails history = (AppPackDetails) others.get(i);
			if (contains(history)) {
				AppPackDetails current = (AppPackDetails) get(indexOf(history));
				current.updateFrom(history);
			} else {
				try {
					add(history.clone());
				} catch (CloneNotSupportedException ex) {
					// Can't happen because AppPackDetails implements Cloneable
					Logging.error(ex.getMessage(), ex);
				}
			}
		}
		
		activeMethod = savedMethod;
	}

}
