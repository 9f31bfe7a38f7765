/*
 * Rewrites the visible text in a pack model's report properties as "%key" references and records
 * each key and its text in a properties file. doLocalization runs the whole pipeline: init, then
 * the exclusion, key and common reference files, then the existing property file, then it builds
 * the model, rewrites the reports and saves both the property file and the pack.
 * localizeAPPackModel does the same on a model it is given, but skips the exclusion, key and
 * common files. reverseMapping maps each text back to its key, so the same text always reuses one
 * key. LOCALIZATION_KEYS is static and shared by every instance.
 */
package com.elsadex.ap.localize;

import com.elsadex.ap.application.APModel;
import com.elsadex.ap.toolkit.ReportRawProperties;
import com.elsadex.ap.toolkit.Reporter;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class APLocalizeApp {
	/**
	 * Full report property keys whose values localize returns unchanged.
	 */
	private ArrayList exclusionKeys;
	private SortedProperties propertyFile;
	/**
	 * Maps a text value to the property key that holds it; the first key loaded for a value wins
	 * in getPropertyFile.
	 */
	private Properties reverseMapping;
	/**
	 * Filled by getPropertyFile, which sorts loaded entries by whether the key starts with
	 * globalKey, starts with packKey, or neither.
	 */
	private Properties globalProperties, packProperties, nonstandardProperties;
	private String globalKey = "AP.global.";
	private String packKey, packFileName, packName, propertyFileName, saveAsPackName, exclusionFile, localizationKeyFile;
	/**
	 * Candidate names for the last dot-separated part of a report property key; a match marks the
	 * value as text to localize.
	 */
	private static String[] LOCALIZATION_KEYS = {"text", "title", "label", "Title", "attr2", "goToOnDemandReportText", "goToRealtimeReportText"};
	private File commonPropFile;
	private APModel model;
	
	

	public APLocalizeApp() {
		exclusionKeys = new ArrayList();
	}
	
	/**
	 * init must run first because the loaders write into maps it creates; it also replaces
	 * exclusionKeys, so keys set earlier through setExclusionKeys are dropped here.
	 */
	public void doLocalization() {
		this.init();
        loadExclusionList();
        loadLocalizationKeys();
        loadReferenceFile();
        getPropertyFile();
        
		model = new APModel(packFileName);

		this.parseReports();
		this.savePropFile();
		// Without a save-as name, the model is saved to whatever file it already uses.
		if (saveAsPackName != null) {
			model.setSaveFile(new File(saveAsPackName));
		}
		model.saveToFile();
	}

	/**
	 * The model title stands in for the pack file name, so packKey comes from the title;
	 * exclusionKeys stays empty because init clears it and no exclusion file is read.
	 */
	public void localizeAPPackModel(APModel model) {
		
		this.setModel(model);
		this.setPackFileName(model.getTitle());
		init();
		this.getPropertyFile();
		this.parseReports();
		this.savePropFile();
		
	}

	/**
	 * Each line of the file becomes one key name and replaces the static list for all instances. A
	 * missing file keeps the current list, and read errors are only printed.
	 */
	private void loadLocalizationKeys() {
		if (this.localizationKeyFile != null) {
            BufferedReader reader;
            try
            {
            	File file = new File(localizationKeyFile);
            	if(file.exists()){
	                reader = new BufferedReader(new FileReader(file));
	                String next = "";
	                ArrayList keys = new ArrayList();
	                while((next = reader.readLine()) != null){
	                	keys.add(next);
	                }
	                
	                LOCALIZATION_KEYS = (String[])keys.toArray(new String[0]);
	
	                reader.close();
            	}
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }		
		}
	}

	/**
	 * Copies every common entry into propertyFile and reverseMapping so that later texts equal to
	 * a common value link to its key. It runs before getPropertyFile, so the pack's own file can
	 * override common keys.
	 */
	private void loadReferenceFile() {
		
        Properties commonProperties = new Properties();
		try {
			if (commonPropFile != null) {
	            FileInputStream stream = new FileInputStream(commonPropFile);
	            commonProperties.load(stream);
	            stream.close();
			}
			else { // Try the default one
				// If the classpath has no such resource, no common entries are added.
				InputStream stream = this.getClass().getClassLoader().getResourceAsStream("CommonBundle.properties");
				if (stream != null) commonProperties.load(stream);
				
			}
            
            Enumeration enumeration = commonProperties.keys();
            while(enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                String value = commonProperties.getProperty(key);
                
                propertyFile.put(key,value);
                
                reverseMapping.put(value, key);
            }
		} catch (FileNotFoundException e) {
			Logging.error(e.getMessage(), e);
			e.printStackTrace();
		} catch (IOException e) {
			Logging.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Each line of the file is one full property key to protect; a missing or unreadable file only
	 * logs a warning.
	 */
	private void loadExclusionList() {
		if (exclusionFile != null) { // Look at that file
    	    File file = new File(exclusionFile);
	        if (file.exists()) {
	        	try {
	        		BufferedReader reader = new BufferedReader(new FileReader(file));
	        		String text = null;
	        		while ((text = reader.readLine()) != null) {
	        			Logging.info("Adding key to protected list = " + text);
	        			exclusionKeys.add(text);
	        		}
	        		reader.close();
	        	}	        	
	        	catch (FileNotFoundException fnfe) { // Problem with file so we ignore it
	    	    	Logging.warning("Java Exception encountered:" + fnfe.getMessage());
	        	}
	        	catch (IOException ioex) { // Problem with file so we ignore it
	    	    	Logging.warning("Java Exception encountered:" + ioex.getMessage());
	        	}
	        }
	        else {
	        	Logging.warning("Exclusion file does not exist" + file.getAbsolutePath());
	        }
		}		
	}

	/**
	 * Walks every reporter in the report tree and replaces, in place, each value whose key passes
	 * isLocalizationKey; null values are skipped.
	 */
	private void parseReports() {
		Reporter[] reporters = null;
		List r = model.getReportTree().getAllReporters();
		reporters = new Reporter[r.size()];
		reporters = (Reporter[])r.toArray(reporters);
		
		for (int i=0; i< reporters.length;i++) {
			ReportRawProperties rawProps = reporters[i].getRawProperties();

			Iterator iter = rawProps.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				if (APLocalizeApp.isLocalizationKey(key)) {
					String value = rawProps.getProperty(key);
					if (value != null) {
						value = this.localize(key, value);
						rawProps.put(key, value); // Replace previous value with new one.
					}
				}
			}
		}
	}

	/**
	 * Only the text after the last dot is compared. For example "chart.title" matches "title", but
	 * "chart.titleFont" does not, and a key with no dot is compared whole.
	 */
	public static boolean isLocalizationKey(String key) {
		String[] tokens = key.split("\\.");
		for (int j = 0; j< LOCALIZATION_KEYS.length;j++) { // Compare last part of key to predefined ones
			if (tokens[tokens.length-1].equals(LOCALIZATION_KEYS[j])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Values fall into three cases: values containing "$" (a mix of references and text), values
	 * containing "%" (already localized), and plain text, which gets a new or reused pack key.
	 */
	private String localize(String key, String value) {
		
		if (value.length() == 0 || exclusionKeys.contains(key)) {
			return value;
		}
		
		// A value with only one token, such as "$count", is returned unchanged. With pack "sales",
		// "Total $count items" becomes "%AP.sales.Total $count %AP.sales.items".
		if (value.indexOf('$') != -1) { // Key is referred to elsewhere. This has to be done carefully because part of the string can be localized.
			final StringTokenizer tokens = new StringTokenizer(value," ");
			int count = tokens.countTokens();
			if (count != 1) { // More than one token: localize the plain text between the $ references and keep the references as they are.
				
					String currentString = "";
					value = "";

					while (tokens.hasMoreTokens()) {
						String token = tokens.nextToken();
						
						if(token.startsWith("$")){
							// A $ reference ends the plain text collected so far; localize that text and keep the reference unchanged.
							value += localize(key, currentString.trim());
							currentString = "";
							
							value += " " + token + " ";
						} else {
							currentString += " " + token;
						}
					}
					
					value += localize(key, currentString.trim());
					value = value.trim();
			}
		}
		else if (value.indexOf('%') != -1) { // This is a localization token, reuse it
			if (value.indexOf(globalKey) == -1 && value.indexOf(packKey) == -1) {
				Logging.warning("Localized value appears nonstandard:" + value);
			}

			// The leading "%" is stripped before the lookup. If the key is unknown, for example
			// "%A %B", each part split on "%" is added as its own entry, with spaces turned into
			// underscores in the key.
			if (propertyFile.get(value.substring(1)) == null) { // Could be multiple keys in a localization token, we want the tokens
				//but we donot need the duplicate % symbols when we are putting them as localized strings first.
				final StringTokenizer tokens = new StringTokenizer(value,"%");
				
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
			        propertyFile.put(token.trim().replaceAll(" ","_"), token.trim());
				}
				 
			}
		}
		else {
			 // For example, "Sales Total" in pack "sales" gets the key "AP.sales.Sales_Total" and
			 // is returned as "%AP.sales.Sales_Total".
			 final String propKey = value.replaceAll(" ","_");
			 String propertyKey = packKey + propKey;

				 // containsValue checks every stored text, including common and global ones, so a
				 // text already present anywhere is linked to the key that reverseMapping holds
				 // for it.
				 if (!propertyFile.containsValue(value)) {
					 propertyFile.put(propertyKey, value);
					 reverseMapping.put(value, propertyKey);
					 value = "%" + propertyKey;
				 }
				 else { // this value already used by somebody in the property file. Find it and link it.
					 value = "%" + reverseMapping.getProperty(value);
				 }
		}
		return value;
		
	}

	/**
	 * Derives the pack name from the file name without its last extension, for example
	 * "packs/sales.pack" gives "sales" and packKey "AP.sales.". It then creates fresh maps,
	 * discarding anything from an earlier run.
	 */
	private void init() {
		packName = new File(packFileName).getName();
		int extensionIndex = packName.lastIndexOf('.');
		if (extensionIndex != -1) {
			packName = packName.substring(0,extensionIndex);
		}
		
		packKey = "AP."+packName+".";
		exclusionKeys = new ArrayList();
		globalProperties = new Properties();
		reverseMapping = new Properties();
		packProperties = new Properties();
		nonstandardProperties = new Properties();
		propertyFile = new SortedProperties(globalKey,packKey);
		
	}

	/**
	 * The default property file is packName.properties, relative to the working directory; an
	 * empty file is created if it is missing. After loading, the method indexes values and reports
	 * duplicates.
	 */
	private void getPropertyFile() {
        if (propertyFileName == null) { // If none given, take pack name and stick .properties on it
        	propertyFileName = packName + ".properties";
        }
        {
    	    File file = new File(propertyFileName);
	        if (!file.exists()) { // If no such file yet, create it
	        	try {
	        		Logging.info("Creating file:" + file);
	        		boolean created = file.createNewFile();
	        		if (!created) {
	        			Logging.error("Could not create file:" + file.getAbsolutePath());
	        		}
	        	}
	        	catch (IOException ioex) {
	        		Logging.error("Could not create property file:" + propertyFileName);
	        	}
	        }
	        else {
	        	Logging.info("Using Property File: " + file);
	        }
	        try {
	        	FileInputStream fis = new FileInputStream(file);
	            propertyFile.load(fis);
	            Logging.debug("Property file loaded:" + file.getAbsolutePath());
	        }
	        catch (Exception e) {
		    	Logging.warning("Java Exception encountered:" + e.getMessage());
	        }
	        // Maps each upper-cased value to the first original spelling seen, so "Total" and
	        // "TOTAL" are flagged as a possible capitalization duplicate.
	        Properties capCheckList = new Properties();
	        Iterator iter = propertyFile.keySet().iterator();
	        while (iter.hasNext()) {
	        	String key = (String)iter.next();
	        	String value = propertyFile.getProperty(key);
	        	// When a value repeats, reverseMapping keeps the first key, and later texts link
	        	// to that key.
	        	if (reverseMapping.containsKey(value)) { // Look for redundant entries
	        		Logging.warning("Possible  Duplicate value in property file:\n"
	        		+ "      Key 1: " + reverseMapping.getProperty(value) + "\n"
	        		+ "      Key 2: " + key + "\n"
	        		+ "      Value: " + value);
	        	}
	        	else {
	        		reverseMapping.put(value, key); // So we can reuse the keys if same value appears again
	        		if (capCheckList.containsKey(value.toUpperCase())) {
	        			Logging.warning("Possible Capitalization Duplicate value in property file:\n"
	        					+ "    Value 1: " + capCheckList.getProperty(value.toUpperCase()) + "\n"
	        					+ "    Value 2: " + value + "\n"
	        					+ "    Key: " + key);
	        		}
	        		else {
	        			capCheckList.put(value.toUpperCase(), value);
	        		}
	        	}
	        	
	        	if (key.startsWith(globalKey)) {
	        		globalProperties.put(key,value);
	        	}
	        	else if (key.startsWith(packKey)) {
	        		packProperties.put(key, value);
	        	}
	        	else {
	        		Logging.warning("Non-standard key found in property file:" + key);
	        		nonstandardProperties.put(key,value);
	        	}
	        }
		}
	}

	/**
	 * Adds the pack version under a version key derived from packKey, then writes the whole map
	 * with a header comment; any failure is only logged as a warning.
	 */
	private void savePropFile() {
        try {

        	// Save Pack Version in property file
        	propertyFile.put(SortedProperties.getVersionKey(packKey), model.getPackParameters().getVersion());
        	
            File file = new File(propertyFileName);
            FileOutputStream fos = new FileOutputStream(file);
            
            propertyFile.store(fos,"###########################\n## Generated by APLocalize\n############################");
        }
        catch (Exception e) {
	    	Logging.warning("Java Exception encountered:" + e.getMessage());
        }
	}

	public void setPackFileName(String packFileName) {
		this.packFileName = packFileName;
	}
	
	public void setPropertyFileName(String propertyFileName) {
		this.propertyFileName = propertyFileName;
	}

	public void setSaveAsPackName(String saveAsPackName) {
		this.saveAsPackName = saveAsPackName;
	}

	public void setExclusionFile(String exclusionFile) {
		this.exclusionFile = exclusionFile;
	}

	private void setModel(APModel model) {
		this.model = model;
	}

	/**
	 * The file is only read by loadReferenceFile, which only doLocalization calls.
	 */
	public void setCommonFile(String fileName) {
		this.commonPropFile = new File(fileName);
	}

	public void setLocalizationKeyFile(String localizationKeyFile) {
	
		this.localizationKeyFile = localizationKeyFile;
	}

	/**
	 * Returns a copy, so callers cannot change the shared list; the setter also stores a copy.
	 */
	public static String[] getLOCALIZATION_KEYS() {
		return (String[])LOCALIZATION_KEYS.clone();
	}

	public static void setLOCALIZATION_KEYS(String[] localization_keys) {
		APLocalizeApp.LOCALIZATION_KEYS = (String[])localization_keys.clone();
	}

	/**
	 * Returns the live list, so changes affect localize directly until the next init replaces it.
	 */
	public ArrayList getExclusionKeys() {
		return exclusionKeys;
	}

	public void setExclusionKeys(ArrayList exclusionKeys) {
		this.exclusionKeys = exclusionKeys;
	}

}
