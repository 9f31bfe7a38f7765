package com.elsadex.ap.util;

import com.elsadex.ap.install.PackDataSource;
import com.elsadex.ap.install.classloader.InstallClassLoader;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// use this class to isolate methods that need to be overridden when tool kit is installed
// somewhere
public class ToolKitData {
	private static String version = "";
	public static final String PERMISSION_ADD = "+";
	public static final String PERMISSION_SUBTRACT = "-";
	public static final String PERMISSION_READ = "r";
	public static final String PERMISSION_WRITE = "w";
	public static final String PERMISSION_EXECUTE = "x";
	private static final String UNIX_LOG_FILE = "/usr/tmp/";
	
	static {
		// set the version
		String buildNum = null;
		if (PackDataSource.isJarSource()) {
			// we are inside a jar, get implementation version from the InstallClassLoader class
			buildNum = InstallClassLoader.getBuildNum();
		} else {
			// we are in the IDE or as a folder of classes
			buildNum = ToolKitData.class.getPackage().getImplementationVersion();
		}
		
		if (buildNum != null) {
			// we are running from a jar file or in the IDE, have build file
			version += " " + buildNum;
		}
		else {
			File file = new File("F:\\_TechPack\\_APTools2\\APResources");
			file = new File(file, "build");
			file = new File(file, "ToolKitRelease");
			file = new File(file, "build.num");
			
			Properties properties = new Properties();
			try {
				FileInputStream instream = new FileInputStream(file);
				properties.load(instream);
				version = properties.getProperty("build.v");
				version += "." + properties.getProperty("build.r");
				version += "." + properties.getProperty("build.m");
				version += "." + properties.getProperty("build.f");
				version += "_build_" + properties.getProperty("build.number");
			}
			catch (IOException e) {
				version = "9.9.9.9_build_9";
			}
		} // end executing from IDE
	} // end static
	
	// singleton implementation
	private static ToolKitData theInstance;
	private ToolKitData() {};
	public static ToolKitData getInstance() {
		if (theInstance == null) theInstance = new ToolKitData();
		return theInstance;
	} // end pseudo constructor
	
	// checks that user is running Java 1.4 or higher
	public static boolean checkJavaVersion() {
		// accept only Java 1.4, 1.5 and 1.6
        String ver = System.getProperty("java.version");
        if (ver.startsWith("1.4") || ver.startsWith("1.5") || ver.startsWith("1.6")) return true;
    
        System.out.println(
        	"This application requires Java version  of at least 1.4. Found version = " + ver);
        return false;
	} // end checkJavaVersion;
	
	// change the permissions of a file
	// implemented to use system command
	public static void changeFilePermissions(String pathName, String action, String access)
		throws IOException {
			
		int exitCode = -1;
		Process proc = null;
		Runtime rt = Runtime.getRuntime();
		StringBuffer cmd = null;
		
		cmd = new StringBuffer("chmod ");
		// OS name
		String osName = System.getProperty("os.name");
		
		// do nothing on Windows platforms
		if (osName.startsWith("Windows")) return;
		
		cmd.append(action).append(access);
		cmd.append(" ");
		cmd.append(pathName);
		
		Logging.debug("Executing " + cmd.toString());

		proc = rt.exec(cmd.toString());
	
		try {
			proc.waitFor();
		} catch (InterruptedException ex) {
			Logging.error("Exception waiting for chmod to finish: ", ex);
		} // end exception
	
		// get the return code
		try {
			exitCode = proc.exitValue();
		} catch (IllegalThreadStateException ex) {
			Logging.error("Sub-process has not terminated");
		} // end exception
	
		if (exitCode != 0)
			Logging.warning("chmod command terminated with code " + exitCode);
	} // end changeFilePermissions
	
	// returns a handle to the user directory on this platform
	public static File getUserDirectory() {
		File usrDir = new File( System.getProperty("user.dir"));
		
		return usrDir;	
	} //  end getUserDirectory
    

	/**
	 * returns the value of an environment variable; all variables are read
	 * and cached on the first call
	 */
	private static Properties envVars = null;
	public static String getEnvironmentVariable(String name) {
		int exitCode = -1;
		Process proc = null;
		
		if (envVars != null)
		    return (String) envVars.get(name.toUpperCase());
		    
		envVars = new Properties();
		
		// use different processing for Windows
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
            Map getenv = System.getenv();
            for (Iterator iter = getenv.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                envVars.put(key.toUpperCase(), getenv.get(key));
            }
        
            return getEnvironmentVariable(name);
            
        } // end Windows processing
        
		Runtime rt = Runtime.getRuntime();
		try {
			proc = rt.exec("sh -c set");
		} catch (IOException e) {
            Logging.warning("Exception on exec of sh command: " + e.getMessage());
            return null;
        } // end exception on exec
		
	// format is var=value; a value may continue on the following lines
		try {
			// Read the code from the process handle
			BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String tempString = "";
			String n = "";
			String v = "";
			while (tempString != null) {
				tempString = br.readLine();
                
                if (tempString != null) {
                    int i = tempString.indexOf("=");
                    if (i > -1) {
                        n = tempString.substring(0, i).toUpperCase();
                        v = tempString.substring(i + 1);
                        envVars.put(n, v);
                    } else {
                        // this is a multi line script 
                        v = v + "\n" + tempString.substring(i + 1);
                    	envVars.put(n, v);
                    }// end new var
                } // end not null string
			} // end while ! no more stuff
			br.close();
		} catch (Exception ex) {
			Logging.warning("ToolKitData::getEnvironmentVariable: Error reading env vars " +
							ex.getMessage());
			return null;
		} // end exception
		
		try {
			proc.waitFor();
		} catch (InterruptedException ex) {
			Logging.warning("Exception waiting for sh to finish: " + ex.getMessage());
            return null;
        } // end exception
		
	// get the return code
		try {
			exitCode = proc.exitValue();
		} catch (IllegalThreadStateException ex) {
			Logging.warning("Sub-process has not terminated");
		} // end exception
		
		if (exitCode != 0)
			Logging.warning("ToolKitData::getEnvironmentVariable: sh command terminated " +
							"with code " + exitCode);
							
		// if we get to here, do a recursive call (we made the envVars list)
		return getEnvironmentVariable(name);
	} // end getEnvironmentVariable
	
	public static String getVersion(){
	    return version;
	}

    public static String[] getEnv() {
        // put the properties list in an array of strings
        ArrayList envList = new ArrayList();
		
		if (envVars == null) getEnvironmentVariable("PVMHOME");
        for (Iterator iter = envVars.keySet().iterator(); iter.hasNext();) {
            String key = iter.next().toString();
            envList.add(key + "=" + envVars.get(key));
        }
        
        String [] ep = (String [])envList.toArray(new String[0]);
        return ep;
    }
    
    public static String getDefaultLogLocation() {
        String def = "";

        if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) {
            File file = new File(UNIX_LOG_FILE);
            if ( ! file.exists()) file.mkdirs();
            if (file.exists()) return UNIX_LOG_FILE;
        } // end not Windows platform
        
        try {
            def = ToolKitData.getUserDirectory().getCanonicalPath();
            if (! def.endsWith(File.separator)) def += File.separator;
        } catch (Exception e) {
        } // end exceptions

        return def;
    }
    
    private static String javaPath = null;
    private static boolean javaPathSet = false;
    public static String getJavaPath() {
        List searchedList = new ArrayList();
    	if (! javaPathSet) {
    		javaPath = ToolKitData.getEnvironmentVariable("PROVISO_JAVA");
	        if (javaPath == null)  {
                Logging.info("No JRE specified.  To specify a JRE, use environment variable \"PROVISO_JAVA\"");
            } // end no java home     
    	}
    	return javaPath;
	} // end getJavaPath

	private static String getJavaPath(String searchPath, int upPath, List searchedList) {
		searchedList.add(searchPath);
		
		if (upPath > 6 || searchPath.indexOf("demo") > -1) return "";
		
		File file = new File(searchPath);
		if (file.exists()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File child = children[i];
					String childPath = null;
					try {
						childPath = child.getCanonicalPath();
					} catch (Exception e) {
						Logging.debug(e.getMessage(), e);
						childPath = child.getAbsolutePath();
					} // end exception handling
					if ( (child.isFile() && (child.getName().endsWith("java.exe") ||
							   				 (child.getName().equals("java") && child.isFile())))) {
						return searchPath; 
					}// end winBlock
					
					if ( ! searchedList.contains(childPath)) {
						// this is an internal search lets go
						return getJavaPath(childPath, upPath -1, searchedList);
					} // end 
				} // end searching each child
			} // end if we have children
		} // end
		return getJavaPath(file.getParent(), upPath + 1, searchedList);
	}
    
    public static VersionData getVersionData() {
    	return new VersionData(getVersion());
    }
} // end ToolKitData
