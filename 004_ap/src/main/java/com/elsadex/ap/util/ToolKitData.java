package com.elsadex.ap.util;

import com.elsadex.ap.install.PackDataSource;
import com.elsadex.ap.install.classloader.InstallClassLoader;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Global constants and static utility methods.
 */
public class ToolKitData {
    /**
     * Becomes " " plus the build number when one is found, e.g. " 57"; stays "" otherwise.
     */
    private static String version = "";

    /** Constant for updating with add perms */ 
    public static final String PERMISSION_ADD = "+";
    /** Constant for updating to remove perms */
    public static final String PERMISSION_SUBTRACT = "-";
    /** Constant for updating to change read perms (usually add/subtract) */
    public static final String PERMISSION_READ = "r";
    /** Constant for updating to change write perms (usually add/subtract) */
    public static final String PERMISSION_WRITE = "w";
    /** Constant for updating to change execute perms (usually add/subtract) */
    public static final String PERMISSION_EXECUTE = "x";

    private static ToolKitData theInstance;

    /**
     * Cache of NAME=value pairs with upper-cased names; null until first loaded.
     */
    private static Properties envVars = null;
    
    /** Append the build number to the version */
    static{
      String buildNum = null;
      
      if(PackDataSource.isJarSource()){
        // read from jar manifest
        buildNum = InstallClassLoader.getBuildNum();
      }else{
        // read from this package's manifest
        buildNum = ToolKitData.class.getPackage().getImplementationVersion();
      }
      // set version.
      if(buildNum!=null) version = version + " " + buildNum;
    }

    private ToolKitData() {
    }

    public static ToolKitData getInstance() {
        if (theInstance == null) theInstance = new ToolKitData();
        return theInstance;
    }

    /**
     * Lexical compare applies only to "1.x" strings: "1.3.1" is rejected, "1.4.2" passes; versions
     * like "17.0.1" skip the check.
     */
    public static boolean checkJavaVersion() {
        // Accept 1.4 and later JVMs ("1.4.2", "1.6.0", "17.0.1")
        String ver = System.getProperty("java.version");
        if (ver.startsWith("1.") && ver.compareTo("1.4") < 0) {
            System.out.println("This application requires Java version "
                    + " of at least 1.4. Found version = " + ver);

            return false;
        }
        return true;
    }

    /** Use Java process to 'chmod' changes to the specified file (or directory)
     * The call is currently NOOP on any Windows OS.
     */
    public static void changeFilePermissions(String pathName, String action, String access) throws IOException {
        int exitCode = -1;
        Process proc = null;
        Runtime rt = Runtime.getRuntime();
        StringBuffer cmd = new StringBuffer("chmod ");
        
        String osName = System.getProperty("os.name");
        // No-op on Windows: returns before any process is started.
        if(osName.startsWith("Windows")) return;
        
        // <action> will be "+" or "-"
        // <access> will be one or more of "rwx" depending on which perm are being changed
        cmd.append(action).append(access);
        cmd.append(" ").append(pathName);
        Logging.debug("Executing " + cmd.toString());
        // Array form passes the path as one argument, so spaces need no quoting. The StringBuffer
        // above is only for the log line.
        proc = rt.exec(new String[] {"chmod", action + access, pathName});
        try {
          proc.waitFor();
        } catch (InterruptedException ex) {
          Logging.error("Exception waiting for chmod to finish: ", ex);
        }  // Wait for process to complete.
        // even if error occurs, see if sub process terminated.
        try {
          // If the wait was interrupted, the process may still run; exitCode then stays -1 and is
          // logged as a warning.
          exitCode = proc.exitValue(); // get exit value - is non-zero if an error occurred
        } catch (IllegalThreadStateException ex) {
          Logging.error("Sub-process has not terminated");
        }
        // A failed chmod is only logged; only an exec failure reaches the caller as IOException.
        if(exitCode!=0) {
          Logging.warning("chmod command terminated with code " + exitCode);
        }

    }

    public static File getUserDirectory() {
        File usrDir = new File(System.getProperty("user.dir"));
        return usrDir;
    }
    
    
    
    


    public static String getEnvironmentVariable(String name) {

        int exitCode = -1;
        Process proc = null;

        // Lookup is case-insensitive because both stored names and the query are upper-cased.
        if (envVars != null) return (String) envVars.get(name.toUpperCase());

        // Assigned before any failure point, so on Windows or after an error the cache stays empty
        // and every later call returns null without retrying.
        envVars = new Properties();
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
          return null;
        }
        Runtime rt = Runtime.getRuntime();
        try {
          // set prints each shell variable as NAME=value.
          proc = rt.exec("sh -c set");
        }catch (IOException ex) {
          Logging.warning("Exception on exec of sh command: " + ex.getMessage());
          return null;
        }
        
        
        // Drain the output first so sh cannot block on a full pipe.
        StringBuffer shOutput = new StringBuffer();
        // Reading all output before waitFor keeps sh from blocking on a full pipe.
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
          String line;
          while ((line = in.readLine()) != null) shOutput.append(line).append('\n');
          in.close();
        } catch (IOException ex) {
          Logging.warning("Exception reading output of sh command: " + ex.getMessage());
          return null;
        }
        try {
          proc.waitFor(); // Wait for sh to complete.
        } catch (InterruptedException ex) {
          Logging.warning("Exception waiting for sh to finish: " + ex.getMessage());
          return null;
        }  
        try {       
          exitCode = proc.exitValue(); // get exit value - is non-zero if an error occurred
        } catch (IllegalThreadStateException ex) {
          Logging.warning("Sub-process has not terminated");
        }
        
        // A nonzero exit is only logged; whatever output was read is still parsed.
        if (exitCode!=0) {
          Logging.warning("ToolKitData::getEnvironmentVariable: sh command terminated with code " +
              exitCode);
        }       
        
        
        try {
          BufferedReader br = new BufferedReader(new StringReader(shOutput.toString()));
          String tempString ="";
          String key = "" ;
          String value = "" ;
          
          
          while (tempString != null) {
              tempString = br.readLine();
              if (tempString != null) {
                  // Splits at the first '=', so "A=b=c" gives key A, value "b=c".
                  int i = tempString.indexOf("=");
                  if (i > -1) {
                      key = tempString.substring(0, i).toUpperCase();
                      value = tempString.substring(i + 1);
                      // dash and bash quote the values they print: PVMHOME='/x'
                      if (value.length() > 1 && value.startsWith("'") && value.endsWith("'"))
                          value = value.substring(1, value.length() - 1);
                     // The length check keeps a lone "'" from being cut to an invalid range;
                     // "'/x'" becomes "/x".
                     envVars.put(key, value);
                  }
                  else {                      
                      // continuation line of a multi-line value
                      value = value  + "\n" + tempString.substring(i + 1);                      
                      // Here i is -1, so the whole line is appended to the previous key's value.
                      envVars.put(key, value);
                  }
              }
          }
          br.close();
      } catch (Exception ex) {
          Logging.warning("ToolKitData::getEnvironmentVariable: Error reading env vars " + ex.getMessage());
          return null;
      }
      
      // envVars is now non-null, so this call answers from the cache.
      return getEnvironmentVariable(name);
        
    }





    /**
     * @return version string for use in dialogs etc.
     */
    public static String getVersion() {
        return ToolKitData.version;
    }

    /** Get the environment as a String array for use on exec calls 
     * @return String[] environment attributes in the form key=value
     */
    public static String[] getEnv() {
      ArrayList envList = new ArrayList();
      String key = null;
      
      // load the environment on first use
      if(envVars==null) getEnvironmentVariable("PVMHOME");
      // Empty on Windows or after a failed load; order follows the Properties hash order.
      Iterator iter = envVars.keySet().iterator();
      while(iter.hasNext()){
        key = iter.next().toString();
        envList.add(key + "=" + envVars.get(key));
      }
      return (String[])envList.toArray(new String[0]);
    }

    /** Default location for logs: /usr/tmp/ on non-Windows systems if it
     *  exists or can be created, otherwise the user directory.
     */
    public static String getDefaultLogLocation() {
  
        // Returns "/usr/tmp/" if it exists or mkdirs creates it, otherwise the user directory with
        // a trailing separator, or "" if that cannot be resolved.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) {
            // UNIX
            String UNIX_LOG_FILE = "/usr/tmp/";
            File file = new File(UNIX_LOG_FILE);
            if (!file.exists()) file.mkdirs();
            if (file.exists()) return UNIX_LOG_FILE;
        }
        String def = "";
        try {
            def = ToolKitData.getUserDirectory().getCanonicalPath();
            if (!def.endsWith(File.separator)) def = def + File.separator;
        } catch (Exception e) {
            // Can't do anything about it here.
        }
        return def;
    }

    /**Independent method for searching for the java directory.
    * @return directory containing the java executable, or "" if not found
    */
    public static String getJavaPath() {
        // Search starts at java.home/bin; searchedList stops paths from being visited twice.
        List searchedList = new ArrayList(); 
        return getJavaPath(System.getProperty("java.home") + File.separator + "bin",0,searchedList);
    }

    /**Helper method for getJavaPath
     * @return directory containing the java executable, or "" if not found
     */
    private static String getJavaPath(String searchPath, int upPath, List searchedList) {
    
        // upPath counts levels climbed above the start; going down subtracts one, going up adds
        // one, and more than six levels up ends the search with "".
        searchedList.add(searchPath);
        if (upPath > 6) return "";
        File file = new File(searchPath);
        if (file.exists()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File child = children[i];
                    String childPath = null;
                    try {
                        // Canonical paths make a directory reached through different links match
                        // in searchedList.
                        childPath = child.getCanonicalPath();
                    } catch (Exception e) {
                        Logging.debug(e.getMessage(), e);
                        childPath = child.getAbsolutePath();
                    }
                    // Children are scanned in listing order; the first java or java.exe file
                    // returns this directory, otherwise the first unvisited child is searched
                    // next.
                    if (child.isFile() && (child.getName().endsWith("java.exe") || child.getName().equals("java") && child.isFile())) {
                        return searchPath;
                    }
                    else if (!searchedList.contains(childPath)) {
                        return getJavaPath(childPath, upPath - 1, searchedList);
                    }                    
                }
            }
        }
        return getJavaPath(file.getParent(), upPath + 1, searchedList);      
    }
}
