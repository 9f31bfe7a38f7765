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

/**
 * This class provides utilities for localizing an existing set of reports
 *
 */
public class APLocalizeApp {

    private SortedProperties propertyFile;
    private Properties globalProperties;
    private Properties reverseMapping;
    private Properties packProperties;
    private Properties nonstandardProperties;

    private String globalKey = "AP.global.";

    private String packKey;

    private String packFileName;
    private String packName;
    private String propertyFileName;
    private String saveAsPackName;
    private String exclusionFile;
    private String localizationKeyFile;

    //Overrides all common properties file loading.
    private File commonPropFile;

    //Set of keys that should not be localized.
    private ArrayList exclusionKeys;

    //set of strings that indicate that localization is applicable.
    private static String[] LOCALIZATION_KEYS = new String[] {
            "text", "title", "label", "Title", "attr2", "goToOnDemandReportText", "goToRealtimeReportText" };

    private APModel model;

    public APLocalizeApp() {
        exclusionKeys = new ArrayList();
    }

    /**
     * Runs the localization process on a pack file.
     */
    public void doLocalization() {

        // Must run first: it derives packKey from packFileName and creates the maps that the
        // loaders below fill.
        init();

        loadExclusionList();
        loadLocalizationKeys();
        loadReferenceFile();
        // Loaded after the common entries, so keys in the pack's own property file override common
        // keys of the same name.
        getPropertyFile();

        /* Create the APModel representation of the apf file */
        model = new APModel(packFileName);

        /* Parse the APModel and localize values */
        parseReports();

        /* Save the property file */
        savePropFile();

        /*
         * Set the path for the new pack file if it is different than the source
         * file.
         */
        if (saveAsPackName != null)
            model.setSaveFile(new File(saveAsPackName));

        /*
         * Save every report to file, including the apf
         */
        model.saveToFile();
    }

    /**
     * Takes an existing APModel and localizes the definition.
     *
     * @param model
     *            the pack model to localize
     */
    public void localizeAPPackModel(APModel model) {
        setModel(model);
        // The model title is used as the pack file name, so it must contain a '.' for init. Unlike
        // doLocalization, this loads no exclusion, key or common files and does not save the
        // model.
        this.setPackFileName(model.getTitle());

        init();

        getPropertyFile();

        /* Parse the APModel and localize values */
        parseReports();

        /* Save the property file */
        savePropFile();
    }

    /**
     * Optionally loads localization keys from a file.
     */
    private void loadLocalizationKeys() {
        if (localizationKeyFile != null) {
            try {
                File file = new File(localizationKeyFile);
                if (file.exists()) {
                    BufferedReader read = new BufferedReader(new FileReader(file));
                    String textLine = "";
                    ArrayList localizationList = new ArrayList();
                    while ((textLine = read.readLine()) != null) {
                        localizationList.add(textLine);
                    }
                    // Replaces the static key set for every instance and for isLocalizationKey.
                    // Each line is one key, matched exactly; an empty file means nothing is
                    // localized.
                    LOCALIZATION_KEYS = (String[]) localizationList.toArray(new String[] {});
                    read.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads the CommonBundle as a standard reference.
     */
    private void loadReferenceFile() {

        Properties commonPreferences = new Properties();

        try {

            // An explicit common file replaces the classpath CommonBundle.properties entirely. If
            // the resource is not found, no common entries are added.
            if (commonPropFile != null) {
                FileInputStream fis = new FileInputStream(commonPropFile);
                commonPreferences.load(fis);
                fis.close();
            } else {
                InputStream is = this.getClass().getClassLoader().getResourceAsStream("CommonBundle.properties");
                if (is != null) {
                    commonPreferences.load(is);
                }
            }

            /* Add the common items to the property file and the reverse mapping */
            Enumeration keys = commonPreferences.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = commonPreferences.getProperty(key);

                propertyFile.put(key, value);
                // Common values go into the reverse mapping so report text matching a common entry
                // reuses the common key instead of getting a new pack key. If two common keys
                // share a value, the one enumerated last wins.
                reverseMapping.put(value, key);

            }
        } catch (FileNotFoundException fnf) {
            Logging.error(fnf.getMessage(), fnf);
            fnf.printStackTrace();
        } catch (IOException ioe) {
            Logging.error(ioe.getMessage(), ioe);
            ioe.printStackTrace();
        }

    }

    /**
     * Loads key values from an exclusion list.
     */
    private void loadExclusionList() {
        if (exclusionFile != null) {
            File file = new File(exclusionFile);
            if (file.exists()) {
                try {
                    BufferedReader read = new BufferedReader(new FileReader(file));
                    String textLine = null;
                    while ((textLine = read.readLine()) != null) {
                        Logging.info("Adding key to protected list = " + textLine);
                        // Lines are full property keys, matched exactly, spaces included, against
                        // the report property key in localize. Repeated loads append.
                        exclusionKeys.add(textLine);
                    }
                    read.close();
                } catch (FileNotFoundException e) {
                    Logging.warning("Java Exception encountered:" + e.getMessage());
                } catch (IOException e) {
                    Logging.warning("Java Exception encountered:" + e.getMessage());
                }
            } else {
                Logging.warning("Exclusion file does not exist" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Gets all the reports in the pack and localizes each one of them.
     */
    private void parseReports() {
        List rptList = model.getReportTree().getAllReporters();
        Reporter reports[] = new Reporter[rptList.size()];

        /* Convert the List to an array of reports */
        reports = (Reporter[]) rptList.toArray(reports);

        for (int i = 0; i < reports.length; i++) {
            ReportRawProperties reportProperties = reports[i].getRawProperties();
            Iterator reportPropertiesIterator = reportProperties.keySet().iterator();
            while (reportPropertiesIterator.hasNext()) {
                String propKey = reportPropertiesIterator.next().toString();
                if (isLocalizationKey(propKey)) {
                    String propValue = reportProperties.getProperty(propKey);
                    if (propValue != null) {
                        propValue = this.localize(propKey, propValue);
                        reportProperties.put(propKey, propValue);
                    }
                } // End test that property is a key to be localized
            } // End while loop for each property item
        } // end for loop for each Reporter

    }

    /**
     * Evaluates if a key is included in the set of localizable keys
     *
     * @param key
     *            property key
     * @return True if does, false if not
     */
    public static boolean isLocalizationKey(String key) {
        // Only the last dot-separated segment is compared, case-sensitively: "header.title"
        // matches "title", while "header.subtitle" does not.
        String tokens[] = key.split("\\.");
        for (int idx = 0; idx < LOCALIZATION_KEYS.length; idx++) {
            if (tokens[tokens.length - 1].equals(LOCALIZATION_KEYS[idx]))
                return true;
        }
        return false;
    }

    /**
     * Localizes the value of a propertyKey
     *
     * @param key
     *            - Property key (the path to the item in the APF)
     * @param value
     *            - The value to localize
     * @return String that is localized
     */
    private String localize(String key, String value) {

        /* If the value is blank or in the exclusion list, do not localize it */
        if (value.length() != 0 && !exclusionKeys.contains(key)) {

            /*
             * Value contains dynamic arguments: keep the arguments and localize
             * the plain text between them.
             */
            if (value.indexOf('$') != -1) {

                // Arguments are found by splitting on single spaces, so only a whole token
                // starting with '$' counts as an argument. For "Total $count items" the result is
                // "%AP.Sales.Total $count %AP.Sales.items". A text that starts or ends with an
                // argument localizes an empty segment, which comes back as "".
                StringTokenizer st = new StringTokenizer(value, " ");

                /*
                 * If this is a single substitution field, we don't want to
                 * localize the single value. We want to localize the sentence.
                 */
                String plainStr = "";
                // A lone token such as "$count" is returned untouched rather than turned into a
                // key.
                if (st.countTokens() == 1) {
                    /* Leave the value unchanged. */
                } else {
                    value = "";
                    while (st.hasMoreTokens()) {
                        String nextToken = st.nextToken();
                        if (nextToken.startsWith("$")) {
                            value += localize(key, plainStr.trim());
                            plainStr = "";
                            value += " " + nextToken + " ";
                        } else {
                            plainStr = plainStr + " " + nextToken;
                        }
                    }
                    // Localize the text after the last argument
                    value += localize(key, plainStr.trim());
                    // Cut off any extra spaces
                    value = value.trim();
                }
            } else if (value.indexOf('%') != -1) {
                /*
                 * Localized value appears to be localized. Do a quick sanity
                 * check for it.
                 */
                if (value.indexOf(globalKey) == -1 && value.indexOf(packKey) == -1) {
                    // Only warns; the value is still checked and returned as is.
                    Logging.warning("Localized value appears nonstandard:" + value);
                }

                // Assumes the '%' is the first character, so the rest is the referenced key:
                // "%AP.Sales.Total" looks up "AP.Sales.Total".
                if (propertyFile.get(value.substring(1)) == null) {
                    /*
                     * Value is not standard, somehow. Check if it is defined in
                     * the property file. If not, might need to add it.
                     */
                    StringTokenizer param = new StringTokenizer(value, "%");

                    // Each '%'-separated piece is stored under its own trimmed text with spaces
                    // replaced by underscores. The value itself is returned unchanged.
                    while (param.hasMoreTokens()) {
                        String nextParam = param.nextToken();
                        propertyFile.put(nextParam.trim().replaceAll(" ", "_"), nextParam.trim());
                    }
                }
            } else {
                /*
                 * This is normal value in the property value. Get the
                 * appropriate key to replace it with.
                 */
                String propKey = value.replaceAll(" ", "_");
                /*
                 * Prefix the key with the pack key.
                 */
                propKey = packKey + propKey;

                /*
                 * Look in the PropertyFile for this value. Remember that it is
                 * possible to have two different keys with same values.
                 */
                if (!propertyFile.containsValue(value)) {
                    // Text not yet in the file gets a new pack key: "Net Sales" becomes key
                    // "AP.Sales.Net_Sales" and value "%AP.Sales.Net_Sales". The reverse mapping is
                    // updated so later reports with the same text reuse this key.
                    propertyFile.put(propKey, value);
                    reverseMapping.put(value, propKey);
                    value = "%" + propKey;
                } else {
                    // Text already present, including common entries, reuses its recorded key, so
                    // the same text shares one key.
                    value = "%" + reverseMapping.getProperty(value);
                }
            } /* End handling for normal item */
        } else {
            /*
             * Blank value or in the exclusion list, do not localize the value.
             */
        }

        return value;
    }

    private void init() {

        /*
         * Strip the path and extension from the apf file name. Used as base
         * name for property file.
         */
        packName = new File(packFileName).getName();
        // Requires the pack file name to contain a '.'; with none, lastIndexOf gives -1 and
        // substring throws. For "/packs/Sales.apf" packName is "Sales" and packKey becomes
        // "AP.Sales.".
        packName = packName.substring(0, packName.lastIndexOf('.'));
        packKey = "AP." + packName + ".";

        // Covers setExclusionKeys(null); an empty list means no key is excluded.
        if (exclusionKeys == null)
            exclusionKeys = new ArrayList();
        /*
         * Create new Properties objects to save information to be written to
         * the property file
         */
        globalProperties = new Properties();
        packProperties = new Properties();
        nonstandardProperties = new Properties();
        reverseMapping = new Properties();
        propertyFile = new SortedProperties(globalKey, packKey);
    }

    /**
     * Loads the specified property file, creating it if it does not exist. If
     * no property file is specified, its name is derived from the pack name.
     */
    private void getPropertyFile() {

        /* Check to see if we need to create the fileName */
        if (propertyFileName == null) {
            propertyFileName = packName + ".properties";
        }
        {
            /* See if the property file exists, if not create a new one */
            File file = new File(propertyFileName);
            // An empty file is created so the load below has something to read and the later store
            // has a target.
            if (!file.exists()) {
                try {
                    Logging.info("Creating file:" + file);
                    if (!file.createNewFile()) {
                        Logging.error("Could not create file:" + file.getAbsolutePath());
                    }
                } catch (IOException ioe) {
                    Logging.error("Could not create property file:" + propertyFileName);
                }
            } else {
                Logging.info("Using Property File: " + file);

            }

            try {
                FileInputStream fis = new FileInputStream(file);
                propertyFile.load(fis);
                Logging.debug("Property file loaded:" + file.getAbsolutePath());
            } catch (Exception e) {
                Logging.warning("Java Exception encountered:" + e.getMessage());
            }

            /* Reload the property file items into the proper Properties catcher */
            Properties capCheckList = new Properties();
            Iterator i = propertyFile.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String value = propertyFile.getProperty(key);

                // The first key seen for a value keeps the reverse mapping. Later keys with the
                // same text are only reported and stay in the file.
                if (reverseMapping.containsKey(value)) {
                    /*
                     * This could be, perhaps, where someone has duplicated a
                     * value. We don't want to auto-delete this, but we want to
                     * identify it, as it makes the property file less
                     * manageable.
                     */
                    Logging.warning("Possible  Duplicate value in property file:\n      Key 1: "
                            + reverseMapping.getProperty(value) + "\n      Key 2: " + key + "\n      Value: " + value);
                } else {
                    /*
                     * Adds all the values to this reverse mapping to look for
                     * dupes. Because this is the property file, we want this
                     * reverse mapping to look at all of the items in the
                     * property file to look for duplicates.
                     */
                    reverseMapping.put(value, key);

                    /*
                     * See if we might have a duplicate item with a difference
                     * in capitalization of a different item
                     */
                    if (capCheckList.containsKey(value.toUpperCase())) {
                        // Values differing only in case, such as "Total" and "TOTAL", are
                        // reported, but both are kept.
                        Logging.warning("Possible Capitalization Duplicate value in property file:\n    Value 1: "
                                + capCheckList.getProperty(value.toUpperCase()) + "\n    Value 2: " + value
                                + "\n    Key: " + key);
                    } else {
                        capCheckList.put(value.toUpperCase(), value);
                    }
                }

                /*
                 * Perform the sorting of keys to the appropriate property
                 * object.
                 */
                if (key.startsWith(globalKey)) {
                    globalProperties.put(key, value);
                } else if (key.startsWith(packKey)) {
                    packProperties.put(key, value);
                } else {
                    /*
                     * This is a key that does not match the standard format;
                     * keep it, but warn about it
                     */
                    Logging.warning("Non-standard key found in property file:" + key);
                    nonstandardProperties.put(key, value);
                }
            }
        }

    }

    private void savePropFile() {

        try {

            /* Set the pack version */
            propertyFile.put(SortedProperties.getVersionKey(packKey), model.getPackParameters().getVersion());

            /* Create a new file to write to */
            File file = new File(propertyFileName);
            FileOutputStream fos = new FileOutputStream(file);

            // store rewrites the whole file from propertyFile. That map holds the common entries,
            // the loaded file and every key added during parsing.
            propertyFile.store(fos, "###########################\n" + "## Generated by APLocalize\n"
                    + "############################");

        } catch (Exception e) {
            Logging.warning("Java Exception encountered:" + e.getMessage());
        }
    }

    /* ***************************************
     * Setter properties
     *****************************************/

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

    public void setCommonFile(String fileName) {
        this.commonPropFile = new File(fileName);
    }

    public void setLocalizationKeyFile(String localizationKeyFile) {
        this.localizationKeyFile = localizationKeyFile;
    }

    /**
     * @return the lOCALIZATION_KEYS
     */
    public static String[] getLOCALIZATION_KEYS() {
        // Returns a copy, so callers cannot change the active key set through it.
        return LOCALIZATION_KEYS.clone();
    }

    /**
     * @param localization_keys
     *            the lOCALIZATION_KEYS to set
     */
    public static void setLOCALIZATION_KEYS(String[] localization_keys) {
        // Stores a copy, so later changes to the caller's array have no effect. A null argument
        // throws.
        LOCALIZATION_KEYS = localization_keys.clone();
    }

    /**
     * @return the exclusionKeys
     */
    public ArrayList getExclusionKeys() {
        // Returns the live list; changes made through it affect which keys localize skips.
        return exclusionKeys;
    }

    /**
     * @param exclusionKeys
     *            the exclusionKeys to set
     */
    public void setExclusionKeys(ArrayList exclusionKeys) {
        this.exclusionKeys = exclusionKeys;
    }
}
