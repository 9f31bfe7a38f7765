package com.elsadex.ap.util;

import com.elsadex.ap.install.PackDataSource;
import com.elsadex.ap.install.classloader.InstallClassLoader;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

//*************************************************************************
//
//	ToolKitData.java
//
//	Contains ToolKit sata requird by different 
//	classes in ToolKit package.
//	The class is implemented on singleton pattern.
//	Call getInstance to get a static instance of
//	the ToolKitData
//
//*************************************************************************
 
public class ToolKitData
{
	private static String 	version = "APNGTK 3.0 R1E2" ;
	

	// ---------------------------------------------
	// Constants
	// used for changing modes of permissions.
	// ---------------------------------------------
	public static final String PERMISSION_ADD = "+" ;
	public static final String PERMISSION_SUBTRACT = "-" ;
	public static final String PERMISSION_READ = "r" ;
	public static final String PERMISSION_WRITE = "w" ;
	public static final String PERMISSION_EXECUTE = "x" ;

	private static ToolKitData theInstance ;


	// ----------------------------------------------------------------------
  // Environemt Variable storage
  // ----------------------------------------------------------------------

	private static Properties envVars = null ;

	// *****************************************************************
	//	ToolKitData::ToolKitData
	// *****************************************************************
	/**
		Constructor.
	*/


	private ToolKitData()
	{

	} //ToolKitData()

	// *****************************************************************
	//	ToolKitData::getInstance
	// *****************************************************************
	/**
		Gets the single instance, creating it on first use.
	*/

	public static ToolKitData getInstance()
	{
		if (theInstance == null)
			theInstance = new ToolKitData() ;
		return theInstance ;

	} //getInstance()

  // ------------------------------------->>>
  // checkJavaVersion
  // ------------------------------------->>>

	/**
	 	This is a check for Java version. It must be invoked at the begining
	 	of each component.
	*/

	public static boolean checkJavaVersion()
	{
		String ver = System.getProperty("java.version");
		// Any version string without these prefixes passes, including forms such as "9" or "17".
		if (ver.startsWith("1.0") || ver.startsWith("1.1") || ver.startsWith("1.2") || ver.startsWith("1.3"))
		{
  		System.out.println("This application requires Java version "
    	 + " of at least 1.4. Found version = " + ver);
    	return false ;
  	}
  	return true ;
	} // checkJavaVersion()


	/**
	 *  Changes the file permissions in unix
	 *  style.
	 */
	// *****************************************************************
	//	ToolKitData::changeFilePermissions
	// *****************************************************************
	/**
	 	Just issues a chmod command. Does nothing on Windows.
	 	Should return IO exception not UnsatisfiedLinkErrorif the chmod
	 	command if not available.
	 	
	 	@throw IOException
	*/ 

	public static void changeFilePermissions(
		String pathName,	// Ful Path name.
		String action,		// + or - for add or subtract
		String access)		// rwx for read write execute
		throws IOException
	{

		Process proc = null ;
		Runtime rt = Runtime.getRuntime() ;

		// If exitValue throws, -1 remains and the warning below reports it.
		int exitCode = -1 ;

		// Execute the command
		StringBuffer cmd = new StringBuffer("chmod ") ;


		// Check for Windows
		String osName = System.getProperty("os.name") ;
		if (osName.startsWith("Windows"))
			return ;

		cmd.append(action) ;
		cmd.append(access) ;
		cmd.append(" ").append(pathName) ;
		Logging.debug("Executing " + cmd.toString()) ;


		// Now execute the command
		proc = rt.exec(new String[] { "chmod", action + access, pathName }) ;

		try
		{	// Wait for the command to finish
			// Only an IOException from exec reaches the caller. An interrupt or a non-zero exit is
			// only logged.
			proc.waitFor() ;
		}
		catch (InterruptedException ex)
		{	// Log it
			Logging.error("Exception waiting for chmod to finish: ",ex) ;
		}

		// Now check exit value
		try
		{	// Get exit value
			exitCode = proc.exitValue() ;
		}
		catch (IllegalThreadStateException ex)
		{	// This should never hapen but just in case
			// .........................................
			Logging.error("Sub-process has not terminated") ;
		}

		if (exitCode != 0)
		{	// Log a warning and move on
			Logging.warning("chmod command terminated with code " + exitCode) ;
		}


	} //changeFilePermissions

	// *****************************************************************
	//	ToolKitData::getUserDirectory
	// *****************************************************************
	/**
		Returns the user directory
		
		@return Directory of the user.
	*/ 

	public static File getUserDirectory()
	{
		// This is the working directory at JVM start, not the home directory.
		File usrDir = new File(System.getProperty("user.dir")) ;
		return usrDir ;

	} //getUserDirectory()


  // *****************************************************************
  // ToolKitData::getEnvironmentVariable()
  // *****************************************************************
 /**
   *     Returns an enviroment variable
   */


	public static String getEnvironmentVariable(String name)
	{
		String tempString = "";
		String n = "";
		String v = "";

		int exitCode = -1 ;
		Process proc = null ;

		// The cache is keyed by upper-cased names, so lookups ignore case. Once envVars is set,
		// the command is never run again, even after a failure below.
		if (envVars != null)
			return (String) envVars.get(name.toUpperCase()) ;

		// Create the cache of environment variables
		// ...........................................

		envVars = new Properties() ;

		// Execute the command to get the environment
    // On Windoz, *sigh*.
    // ........................
    String osName = System.getProperty("os.name");
    // The empty cache is already in place, so this and every later call on Windows return null.
    if (osName.toLowerCase().indexOf("windows") != -1)
    	return null ;

		// Assume that the OS is Unix
		// ......................................................

  	Runtime rt = Runtime.getRuntime() ;

  	try
  	{
  		// The output of "set" is parsed as NAME=value lines.
  		proc = rt.exec("sh -c set") ;
  	}
  	catch (IOException ex)
  	{
  		Logging.warning("Exception on exec of sh command: " + ex.getMessage()) ;
  		return null ;
  	}

    // Read the environemnt from the output stream of the process
    // ...........................................................

    try
    {
      BufferedReader br = new BufferedReader(
        new InputStreamReader(proc.getInputStream()));

      while ( tempString != null)
      {
        tempString = br.readLine();
        if ( tempString != null )
        {
          int i = tempString.indexOf("=");
          if ( i > -1)
          {
            n = tempString.substring(0, i).toUpperCase();
            v = tempString.substring( i+1 );
            envVars.put(n, v);
          }
          else
          {
            // continuation line of a multi-line value
            v += "\n" + tempString.substring( i+1 );
            envVars.put(n, v);
          }
        } // if tempString != null
      }

      br.close();
    }
    catch (Exception ex)
    {
    	Logging.warning("ToolKitData::getEnvironmentVariable: Error reading env vars "
    										+ ex.getMessage()) ;
    	return null ;
    }

	  try
  	{	// Wait for the command to finish
  		proc.waitFor() ;
  	}
  	catch (InterruptedException ex)
  	{	// Exception, log a warning and move on
  		Logging.warning("Exception waiting for sh to finish: " + ex.getMessage()) ;
  		return null ;
  	}

		// Now check exit value
		try
		{	// Get exit value
			exitCode = proc.exitValue() ;
		}
		catch (IllegalThreadStateException ex)
		{	// This should never hapen but just in case
			// .........................................
			Logging.warning("Sub-process has not terminated") ;
		}

		if (exitCode != 0)
		{	// Log a warning and move on
			Logging.warning("ToolKitData::getEnvironmentVariable: sh command terminated with code " + exitCode) ;
	  }

    // return a recursive call to this method to get the value
    // ............................................................
    return getEnvironmentVariable(name);

	} //getEnvironmentVariable
  // *****************************************************************
  // ToolKitData::getVersion()
  // *****************************************************************
 /**
   *     Returns the toolkit version string
   */


	public static String getVersion()
	{
		return version ;

	} //getVersion()


	static Class class$com$elsadex$ap$util$ToolKitData;

	// Appends the build number, if known, to the version string
	static  {
			
		String buildNum = null;

		// When running from a jar source, the build number comes from the install class loader
		// rather than the package manifest.
		if (PackDataSource.isJarSource()) {
			
			buildNum = InstallClassLoader.getBuildNum();
			
		} else {
		
			Package pkg = null;
			
			// Resolves this class by name on first use and caches it in the field above, so the
			// package lookup needs no literal class reference. If the package manifest has no
			// implementation version, buildNum stays null.
			pkg = (class$com$elsadex$ap$util$ToolKitData == null ? class$com$elsadex$ap$util$ToolKitData = class$("com.elsadex.ap.util.ToolKitData") : class$com$elsadex$ap$util$ToolKitData).getPackage();
			buildNum = pkg.getImplementationVersion();
		}
		
		// Without a build number, the version keeps its base text. With build "123", the version
		// becomes "APNGTK 3.0 R1E2 123".
		if (buildNum != null) {
	      version = version + " " + buildNum ;			
		}

	}

    /**
     * Turns a missing class into NoClassDefFoundError, so a lookup failure stops class
     * initialization instead of returning null.
     */
    static Class class$(String className)
    {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    } //class$()

}
