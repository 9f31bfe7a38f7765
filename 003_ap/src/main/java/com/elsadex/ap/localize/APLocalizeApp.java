/*
 * Rewrites the localizable text in a pack model's report properties into %key references and
 * writes the text under those keys to a properties file. doLocalization loads the exclusion keys,
 * the key suffixes and the common reference properties, loads the pack's property file, opens the
 * model, rewrites every reporter, then saves the property file and the model. localizeAPPackModel
 * runs the same rewrite on a model it is given, without the exclusion, suffix and reference
 * loading. propertyFile and reverseMapping (text to key) are shared state, so the same text reuses
 * one key. init must run before any loading, because it builds these maps and the pack key prefix
 * from packFileName.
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

public class APLocalizeApp{
	/**
	 * Full raw-property keys whose values localize returns unchanged; filled one entry per line
	 * from the exclusion file.
	 */
	private ArrayList exclusionKeys;
	private SortedProperties propertyFile;
	/**
	 * Maps a text value back to the key that already holds it, so repeated text reuses that key
	 * instead of getting a new one.
	 */
	private Properties reverseMapping;
	private Properties globalProperties;
	private Properties packProperties;
	private Properties nonstandardProperties;
	
	private String globalKey="AP.global.";
	private String packKey;
	private String packFileName;
	private String packName;
	private String propertyFileName;
	private String saveAsPackName;
	private String exclusionFile;
	private String localizationKeyFile;
	/**
	 * The last dot-separated segment of a raw property key that marks the key as localizable. The
	 * array is static, so loading a key file replaces it for every instance.
	 */
	private static String[] LOCALIZATION_KEYS={"text","title","label","Title","attr2","goToOnDemandReportText","goToRealtimeReportText"};
	
	private File commonPropFile;
	
	private APModel model;
	
	public APLocalizeApp(){
		exclusionKeys=new ArrayList();
	}
	
	public void doLocalization(){
		// init comes first because loadReferenceFile and getPropertyFile write into the maps it
		// creates.
		init();
		loadExclusionList();
		loadLocalizationKeys();
		loadReferenceFile();
		getPropertyFile();
		model=new APModel( packFileName);
		parseReports();
		savePropFile();
		// With a save-as name, the model is written to that file instead.
		if(saveAsPackName!=null){
			model.setSaveFile( new File(saveAsPackName) );
		}
		model.saveToFile();
	}
	
	public void localizeAPPackModel(APModel model){			
		setModel(model);
		// The model title serves as the pack file name, so it must contain a '.' for init.
		setPackFileName(model.getTitle());
		init();
		getPropertyFile();
		parseReports();
		savePropFile();
	}
	
	private void loadLocalizationKeys(){
		if(localizationKeyFile!=null){
			try{
				File file=new File(localizationKeyFile);
				if(file.exists()){
					BufferedReader reader=new BufferedReader(new FileReader(file));
					String next="";
					ArrayList keys=new ArrayList();
					while((next=reader.readLine())!=null){				
						keys.add(next);				
					}
					// Every line, blank ones included, becomes a key, and the whole default list
					// is replaced.
					LOCALIZATION_KEYS=(String[])(String[])keys.toArray(new String[]{});
					reader.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	private  void loadReferenceFile(){
		Properties commonProperties=new Properties();
        		
		try{
			// A file set through setCommonFile takes precedence; otherwise the classpath resource
			// CommonBundle.properties is used, and nothing is loaded if it is absent.
			if(commonPropFile!=null){						
				FileInputStream stream=new FileInputStream(commonPropFile);
				commonProperties.load(stream);
				stream.close();
			}else{
				InputStream resourceAsStream=getClass().getClassLoader().getResourceAsStream("CommonBundle.properties");
				if(resourceAsStream!=null)
					commonProperties.load(resourceAsStream);
			}
			
			Enumeration enumeration=commonProperties.keys();
			while(enumeration.hasMoreElements()){
				String key=(String)enumeration.nextElement();
				String value=commonProperties.getProperty(key);
				// Seeding both maps lets localize reuse the common keys for matching text.
				propertyFile.put(key,value);
				reverseMapping.put(value,key);
			}
		
			
		}catch(FileNotFoundException e){
			Logging.error(e.getMessage(),e);
			e.printStackTrace();
		}catch(IOException e){
			Logging.error(e.getMessage(),e);
			e.printStackTrace();
		}
	}
	
	
	private void loadExclusionList(){
		if(exclusionFile!=null){
			File file=new File(exclusionFile);
			if(file.exists()){
				//read exclusions
				try{
					BufferedReader reader=new BufferedReader(new FileReader(file));
					String text=null;
					while((text=reader.readLine())!=null){
						Logging.info("Adding key to protected list = "+text);
						exclusionKeys.add(text);
					}	
					reader.close();
				}catch(FileNotFoundException e){
					Logging.warning("Java Exception encountered:"+e.getMessage());
				}catch(IOException e){
					Logging.warning("Java Exception encountered:"+e.getMessage());
				}
				
			}else{
				Logging.warning("Exclusion file does not exist"+file.getAbsolutePath());
			}
		}
	}
	
		
	private void parseReports(){
		
		List reporterSet=model.getReportTree().getAllReporters();			
		Reporter[] reporters=new Reporter[reporterSet.size()];
		// Raw properties are changed in place, so the model carries the %key values when it is
		// saved.
		reporters=(Reporter[])(Reporter[])reporterSet.toArray(reporters);
		
		for(int i=0; i< reporters.length; i++ ){				
			ReportRawProperties rawProps = reporters[i].getRawProperties();
			Iterator iter=rawProps.keySet().iterator();
			
			while(iter.hasNext()){						
				String key=iter.next().toString();
				if(isLocalizationKey(key) ){
					String value=rawProps.getProperty(key);
					if(value!=null){
						value=localize(key,value);
						rawProps.put(key,value );
					}
				} 
			}
		}					
	}
	
	
	
	/**
	 * Matches case-sensitively on the last segment only; for example, "report.header.title"
	 * matches "title", and an empty key yields one empty token, which matches nothing.
	 */
	public static boolean isLocalizationKey(String key){
		boolean isLocalizable=false;
		String[] tokens=key.split("\\.");
		for(int j=0;j< LOCALIZATION_KEYS.length; j++){
			if(tokens[tokens.length-1].equals(LOCALIZATION_KEYS[j])){
				isLocalizable=true;
				break;
			}
		}
		return isLocalizable;
	}
	
	
	/**
	 * Picks one of four cases and returns the value to store: unchanged, partly rewritten around $
	 * tokens, registered as it stands, or replaced by a %key reference.
	 */
	private String localize(String key, String value){
		
		boolean isExcluded=false;		
					
		// Empty values and excluded keys fall through the empty branch and come back unchanged.
		if(value.length()==0 || exclusionKeys.contains(key)){
			isExcluded=true;
		}
		
		if(isExcluded){
			
		}else if( value.indexOf('$') != -1){//handle mixed static text and db lookup				
			
			StringTokenizer tokens=new StringTokenizer(value," ");
			int count=tokens.countTokens();				
			// A single token containing $ is left unchanged. Otherwise, each run of plain words
			// between $ tokens is localized recursively. For example, in pack "P", "Total for
			// $region today" becomes "%AP.P.Total_for $region %AP.P.today".
			if( count!=1){	
				//case 4a: multiple words in these text elements that need to be tokenized.
				String currentString="";
				value="";
				while(tokens.hasMoreTokens()){
					String token=tokens.nextToken();
					if(token.startsWith("$")){
						value+=localize(key,currentString.trim());		
						currentString="";
						value+=(" "+token+" ");
					}else{
						currentString+=(" "+token);
					}
				}											
				value+=localize(key,currentString.trim());
				value=value.trim();						
			}
			
			
		}else if(value.indexOf('%')!=-1){//appears to be already properly formed...
			if(value.indexOf(globalKey)==-1 && value.indexOf(packKey)==-1 ) Logging.warning("Localized value appears nonstandard:"+value);
			// substring(1) drops the leading %. If that key is unknown, each %-separated segment
			// is added with spaces turned to underscores in the key, and the value stays as given.
			if(propertyFile.get( value.substring(1) )==null ){
				
				StringTokenizer tokens=new StringTokenizer(value,"%");
				while(tokens.hasMoreTokens()){
					String token=tokens.nextToken();
					propertyFile.put(token.trim().replaceAll(" ","_"), token.trim());				
				}
			}
		}else{
			//case 2: plain text, replaced by a key into the property file
			String propKey=value.replaceAll(" ","_");
			// For example, "Sales Report" in pack "P" gets the key "AP.P.Sales_Report" and returns
			// "%AP.P.Sales_Report".
			propKey=packKey+propKey;					
			if(!propertyFile.containsValue(value)){						
				propertyFile.put(propKey,value);
				reverseMapping.put(value,propKey);					
				value="%"+propKey;
			}else{
				// Text already present reuses the key recorded for it in reverseMapping.
				value="%"+reverseMapping.getProperty(value);
			}
		}		
		
		return value;
	}
	
	
	private void init(){
		// The pack name is the file name without its last extension: "/packs/Sales.pack" gives
		// "Sales" and the prefix "AP.Sales.". A name without a '.' makes substring throw.
		packName=new File(packFileName).getName();
		packName=packName.substring(0,packName.lastIndexOf('.'));
		packKey="AP."+packName+".";
		if(exclusionKeys==null) exclusionKeys=new ArrayList();		
		globalProperties=new Properties();
		reverseMapping=new Properties();
		packProperties=new Properties();
		nonstandardProperties=new Properties();
		propertyFile=new SortedProperties(globalKey, packKey);
	}
	
	
	/**
	 * Defaults to packName.properties in the working directory and creates the file empty if it is
	 * missing. After loading, it builds reverseMapping, warns about duplicate values and sorts the
	 * keys into global, pack and nonstandard maps.
	 */
	private void getPropertyFile(){
		if(propertyFileName==null){
			propertyFileName=packName+".properties";
		}
			File file=new File(propertyFileName);
			
			if(!file.exists()){				
				
				try{
					Logging.info("Creating file:"+file);
					if(!file.createNewFile()){
						Logging.error("Could not create file:"+file.getAbsolutePath());
					}
				}catch(IOException e){
					Logging.error("Could not create property file:"+propertyFileName);
				}
			}else{
				Logging.info("Using Property File: "+file);
			}
			
			try{
				FileInputStream fis;			
				fis=new FileInputStream(file);			
				propertyFile.load(fis);
				Logging.debug("Property file loaded:"+file.getAbsolutePath());
				
			}catch(Exception e){
				Logging.warning("Java Exception encountered:"+e.getMessage());
			}
			
			Properties capCheckList=new Properties();
			Iterator iter=propertyFile.keySet().iterator();
			while(iter.hasNext()){
				String key=(String)iter.next();
				String value=propertyFile.getProperty(key);
				// When a value appears under two keys, the first key met stays in reverseMapping.
				if(reverseMapping.containsKey(value)){
					Logging.warning("Possible " +
							" Duplicate value in property file:\n" +
							"      Key 1: "+reverseMapping.getProperty(value)+"\n" +
							"      Key 2: "+key+"\n" +
							"      Value: "+value);
				}else{
					reverseMapping.put(value,key);
					// Keyed by the upper-cased value, so "Total" and "TOTAL" are reported as a
					// capitalization duplicate.
					if(capCheckList.containsKey(value.toUpperCase())){
						Logging.warning("Possible Capitalization Duplicate value in property file:\n" +
								"    Value 1: "+capCheckList.getProperty(value.toUpperCase())+"\n" +
								"    Value 2: "+value+"\n" +
								"    Key: "+key);
					}else{ 
						capCheckList.put(value.toUpperCase(),value);							
					}
				}
				
				if(key.startsWith(globalKey)){					
					globalProperties.put(key,value);						
				}else if(key.startsWith(packKey)){					
					packProperties.put(key,value);					
				}else{
					Logging.warning("Non-standard key found in property file:"+key);
					nonstandardProperties.put(key,value);
				}					
			}
	}
	
	
	
	private void savePropFile(){
		try{					
			// The model's pack version is written under the pack's version key before the file is
			// overwritten.
			propertyFile.put(SortedProperties.getVersionKey(packKey),model.getPackParameters().getVersion());				
			File file=new File(propertyFileName);
			FileOutputStream fos=new FileOutputStream(file);
			propertyFile.store(fos,"###########################\n## Generated by APLocalize\n############################");
		}catch(Exception e){
			Logging.warning("Java Exception encountered:"+e.getMessage());
		}
	}
	
	

	
	public void setPackFileName(String packFileName){
		this.packFileName=packFileName;
	}
	
	
	public void setPropertyFileName(String propertyFileName){
		this.propertyFileName=propertyFileName;
	}
	
	
	
	public void setSaveAsPackName(String saveAsPackName){
		this.saveAsPackName=saveAsPackName;
	}
	
	
	public void setExclusionFile(String exclusionFile){
		this.exclusionFile=exclusionFile;
	}
	
	
	private void setModel(APModel model){
		this.model=model;
	}

	public void setCommonFile(String fileName) {
		this.commonPropFile=new File( fileName );
	}


	public void setLocalizationKeyFile(String localizationKeyFile) {
		this.localizationKeyFile = localizationKeyFile;
	}

	/**
	 * Returns a copy, so callers cannot alter the shared static array.
	 */
	public static String[] getLOCALIZATION_KEYS() {
		return (String[])LOCALIZATION_KEYS.clone();
	}

	public static void setLOCALIZATION_KEYS(String[] localization_keys) {
		LOCALIZATION_KEYS = (String[])localization_keys.clone();
	}

	public ArrayList getExclusionKeys() {
		// Returns the live list, which localize consults directly.
		return exclusionKeys;
	}

	public void setExclusionKeys(ArrayList exclusionKeys) {
		this.exclusionKeys = exclusionKeys;
	}
}
