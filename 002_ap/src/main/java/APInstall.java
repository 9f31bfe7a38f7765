/*
 * Command-line installer entry: main builds an APInstall, and its constructor checks the Java
 * version, parses options into an APInstallApp and three static fields, then either writes a debug
 * metadata extract or installs the listed packs, or all packs, with a StatusLogger attached.
 * parseArgs must run before the install branch because it fills packList, versionOut and
 * debugDumpFile and sets up logging. It also ends the process itself for -list, -help and a lone
 * -version. When the install throws OutOfMemoryError, the constructor relaunches the same jar and
 * arguments in a child JVM with a larger -Xmx through CmdLine, unless the computed heap figure is
 * already above 1000.
 */
import com.elsadex.ap.install.APInstallApp;
import com.elsadex.ap.install.CmdLine;
import com.elsadex.ap.install.DebugMetaExtract;
import com.elsadex.ap.install.wizard.DefaultStatusMonitor;
import com.elsadex.ap.install.wizard.StatusLogger;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.util.ArrayList;

public class APInstall {
    /**
     * Pack names from each -pack option, kept in command-line order. It stays null when no -pack
     * is given, and that null is what makes the constructor call installAll instead of install.
     */
    private static ArrayList packList;
    /**
     * Set only when -version appears together with other options. The version line was then
     * already printed during parsing, so the constructor skips printing it a second time.
     */
    private static boolean versionOut;
    /**
     * A non-null value switches the constructor from installing to running DebugMetaExtract with
     * this file name. It is set by -debugmetadataextract, which falls back to
     * "MetaDataExtract.xml" when no file name follows.
     */
    private static String debugDumpFile;

	/**
	 * Runs the same flow as an empty command line, which ends in installAll after the stored
	 * connection info is loaded.
	 */
	public APInstall() {
		this(new String[0]);
	}
    
    /**
	 * Parses the command line and runs the install.
	 * 
	 * @param args
	 *            Command line arguments
	 */
    public APInstall(String args[]){
        // Created before parsing because parseArgs writes connection settings and flags straight
        // into this object.
        APInstallApp ap               = new APInstallApp();
        
        if(!ToolKitData.checkJavaVersion()){
            System.out.println("This application requires Java version 1.4 or higher");
            System.exit(-1);
        }
        

        // Parse the specified command line arguments
        if (!parseArgs(args, ap)) {
            printUsage();
            System.exit(-1);
        }

        if(!versionOut){
            System.out.println("Version: "+ToolKitData.getVersion());
        }
        // The extract path replaces the install entirely, so no status monitor is attached and no
        // "Done." is printed.
        if(debugDumpFile!=null){
            new DebugMetaExtract(ap.getDbConnectionInfo(),debugDumpFile);
        }else{


	        try {

		        // If install or installAll returns false, nothing further is printed or logged
		        // here.
		        boolean  done =false;
		        
			        // Both branches attach a new StatusLogger before installing; only the pack
			        // selection differs.
			        if(packList!=null) {
			            StatusLogger statusLogger = new StatusLogger();
			            ap.setStatusMonitor(statusLogger);
			        	done = ap.install(packList);
			        }else{
			            StatusLogger statusLogger = new StatusLogger();
			            ap.setStatusMonitor(statusLogger);
			        	done = ap.installAll();
			        }
			        if(done) {
			            System.out.println("Done.");
			            Logging.info("Done.");
			        }

			    } catch (OutOfMemoryError e) {
					Logging.setErrorExit(false);
					// Integer division of maxMemory by 1041408. For example, maxMemory 1041408000
					// gives 1000, which is not above 1000, so a retry at 1250 follows. 1042449408
					// gives 1001, which logs the message and exits with -1.
					long heap = Runtime.getRuntime().maxMemory()/1041408L;
					Runtime.getRuntime().totalMemory();
					Logging.error("Caught OutOfMemoryError:");
					Logging.error("Out of heap space:"+heap+"M");
					if(heap>1000){
						Logging.error("Memory exception occured with -Xmx > 1000M.  Please reduce the number of Packs present and try to install again.");
						System.exit(-1);
					}
					// Retry in a new JVM with a larger heap
					heap+=250;
					// The raised figure becomes the -Xmx value, in megabytes, for the child JVM.
					Logging.error("Attempting to rerun with heap size of:"+heap+"M");
					// The class path is used as the jar path for the child run. If
					// getCanonicalPath throws, the error is logged and the unresolved class path
					// string is kept.
					String classpath = System.getProperty("java.class.path");
					try
					{
            			File file = new File(classpath);
            			classpath = file.getCanonicalPath();
					}
					catch (Exception ieoex)
					{
					    Logging.error(ieoex);
					}

					Runtime.getRuntime();
					// With heap 1250 and arguments {"-pack", "A.jar"}, this builds "java -Xmx1250M
					// -jar /x/p.jar -pack A.jar". Each original argument is appended after a
					// single space.
					String executionStr = "java -Xmx"+heap+"M -jar "+classpath;
		            for (int i = 0; i < args.length; i++) {
		    			executionStr+=" "+args[i];
		            }

					try{
						CmdLine cmd = new CmdLine();
						// Each line that CmdLine reports through setStatusText is printed to
						// stdout.
						cmd.setStatusListener(new DefaultStatusMonitor(){
						    @Override
						    public void setStatusText(String line){
						        System.out.println(line);
							}
						});
						cmd.execJava(executionStr);
					} catch (Exception ex){
			            // A failed relaunch is only logged. The constructor then returns and main
			            // ends.
			            Logging.error(ex);
					}
			    }catch(RuntimeException ex) {
	            // A RuntimeException from the install is printed with its stack trace and message
	            // and is not rethrown.
	            ex.printStackTrace();
	            System.out.println("Caught Runtime:"+ex.getMessage());
	        }
        }

        
	}
	/**
	 * Entry point
	 * 
	 * @param args
	 *            Command line arguments
	 */
	public static void main(String args[]) {
	    // All work happens inside the constructor, and the instance is not kept.
	    new APInstall(args);
	}


  /**
	 * Reads the command line arguments and sets some flags.
	 * 
	 * @param args
	 *            Command line arguments
	 * @return Returns false if the command line arguments are invalid
	 */
    private static boolean parseArgs(String args[],APInstallApp ap) {
        boolean listMode    = false;
        boolean all         = false;
        boolean debug       = false;
        boolean logFileOpen = false;
        // Stored connection info is loaded first, so connection options given later on the command
        // line override it.
        ap.getDbConnectionInfo().readFromFile();

        
        //Check for defaults options
        for(int i=0;i<args.length;i++){
        	if(args[i].equals("-defaults")){
        		ap.getDbConnectionInfo().setDefaults();
        	}
        }
        // Loop through the command line arguments
        for (int i = 0; i < args.length ; i++){
            // Most options match case-insensitively, but -defaults and -version must match
            // exactly.
            if (args[i].equalsIgnoreCase("-debug")) {
            	debug = true;
            }else if(args[i].equals("-defaults")){
        		// already handled above
            }else
                if (args[i].equals("-version")){

                    System.out.println("Version: "+ToolKitData.getVersion());
                    // A lone -version exits with 0. Otherwise versionOut suppresses the
                    // constructor's version line and parsing continues.
                    if(args.length==1)
                        System.exit(0);
                    versionOut=true;
                }else 
                if (args[i].equalsIgnoreCase("-gui")) {
                    System.out.println("-gui ignored...");   
                }else if (args[i].equalsIgnoreCase("-activateRequests")) {
                	ap.setActivateRequests(true);
                }else if (args[i].equalsIgnoreCase("-debugmetadataextract")) {
                    // The file name is optional. The next argument is taken only if it exists and
                    // does not begin with "-". For example, "-debugmetadataextract -debug" keeps
                    // the default name and still processes -debug.
                    if(i+1<args.length){
                        if(args[i+1].startsWith("-")){
                            debugDumpFile = "MetaDataExtract.xml"; 
                        }else{
                            debugDumpFile = args[++i];	                        
                        }
                    }else{
                        debugDumpFile = "MetaDataExtract.xml";
                    }
                }else if (args[i].equalsIgnoreCase("-noConfReload")) {
                	ap.setConfReloadEnabled(false);
                }else if (args[i].equalsIgnoreCase("-silent")) {
                	ap.setSilent(true);
                }else 
        		if(args[i].equalsIgnoreCase("-list")){
            	    listMode  = true;
        		}else if (args[i].equalsIgnoreCase("-timing")) {
            		Logging.setTiming(true);
            	}else if (args[i].equalsIgnoreCase("-logFile")) {
            		// The next argument is consumed as the log file. logFileOpen then stops the
            		// default log name from being applied after the loop.
            		Logging.setLogFile(args[++i]);
            		logFileOpen=true;
            	}else if (args[i].equalsIgnoreCase("-all")){
            	    // A -pack seen earlier makes -all fail here. The -pack branch rejects the
            	    // reverse order, so either order returns false.
            	    if(packList !=null){
            	        System.out.println("-all and -pack can not be used together");
            	        return false;
            	    }
            	    all = true;
            	}else if (args[i].equalsIgnoreCase("-PVHost")) {
            	    ap.getDbConnectionInfo().setPvHost(args[++i]);
                }else if (args[i].equalsIgnoreCase("-PVUser")) {
            	    ap.getDbConnectionInfo().setPvUser(args[++i]);
                }else if (args[i].equalsIgnoreCase("-PVPW")) {
            	    ap.getDbConnectionInfo().setPvPW(args[++i]);
                }else if (args[i].equalsIgnoreCase("-PVPort")) {
                    ap.getDbConnectionInfo().setPvPort(args[++i]);
                }else if (args[i].equalsIgnoreCase("-PVSID")) {
                    ap.getDbConnectionInfo().setPvSid(args[++i]);
                }else if (args[i].equalsIgnoreCase("-SSUser")) {
                    ap.getDbConnectionInfo().setSsUser(args[++i]);
                }else if (args[i].equalsIgnoreCase("-SSPW")) {
                    ap.getDbConnectionInfo().setSsPW(args[++i]);
                }else if (args[i].equalsIgnoreCase("-SSHost")) {
                    ap.getDbConnectionInfo().setSsHost(args[++i]);
                }else if (args[i].equalsIgnoreCase("-SSPort")) {
                    ap.getDbConnectionInfo().setSsPort(args[++i]);
                }else if (args[i].equalsIgnoreCase("-SSDB")) {
                    ap.getDbConnectionInfo().setSsDB(args[++i]);
                }else if (args[i].equalsIgnoreCase("-TIPUser")) {
                    ap.getDbConnectionInfo().setTIPUser(args[++i]);
                }else if (args[i].equalsIgnoreCase("-TIPPW")) {
                    ap.getDbConnectionInfo().setTIPPW(args[++i]);
                }else if (args[i].equalsIgnoreCase("-TIPHost")) {
                    ap.getDbConnectionInfo().setTIPHost(args[++i]);
                }else if (args[i].equalsIgnoreCase("-TIPPort")) {
                    ap.getDbConnectionInfo().setTIPPort(args[++i]);
                }else if (args[i].equalsIgnoreCase("-TIPDB")) {
                    ap.getDbConnectionInfo().setTIPDB(args[++i]);
                }else if (args[i].equalsIgnoreCase("-console")){
                    Logging.setConsolOut(true);
                }else if (args[i].equalsIgnoreCase("-help")){
                    printUsage();
                    System.exit(1);
                }else if (args[i].equalsIgnoreCase("-skipInstallerVersionCheck")){
                    ap.setSkipInstallerVersionCheck(true);
                }else if (args[i].equalsIgnoreCase("-poc")){
                    // -poc also turns on silent mode and loads defaults before rereading the
                    // stored file. When readFromFile returns false, the defaults are set again.
                    ap.setPoc(true);
                    ap.setSilent(true);
                    ap.getDbConnectionInfo().setDefaults();
                    if(!ap.getDbConnectionInfo().readFromFile()){
                        ap.getDbConnectionInfo().setDefaults();
                    }
                    
                }else if (args[i].equalsIgnoreCase("-pack")) {
            	    String pack;
            	    if(all){
            	        System.out.println("-all and -pack can not be used together");
            	        return false;
            	    }
            	    // Each -pack consumes the next argument and appends it; duplicates are kept as
            	    // given. The list is created on the first -pack.
            	    pack =  args[++i];
            	    if(packList ==null){
            	        packList = new ArrayList();
            	    }
            	    packList.add(pack);
                }else {
            	    // Any other token is rejected, including a stray value after an option that
            	    // takes no argument.
            	    System.out.println("Invalid command line argument: "+args[i]);
            	    return false;
            	}
        }

        // -list is acted on after the loop, so connection options anywhere on the line apply
        // before the packs are listed. It then exits with 0 without installing.
        if(listMode){
            ap.listPacks();
            System.exit(0);
        }
        if(!logFileOpen){
        	// The default log goes under ToolKitData's default location with a millisecond
        	// timestamp in its name, such as "APInstall123456.log", so each run writes a separate
        	// file.
        	Logging.setLogFile(ToolKitData.getDefaultLogLocation()+"APInstall"+System.currentTimeMillis()+".log");
        }
        // Debug logging is switched on after the log file is chosen, and warning popups are turned
        // off for every command-line run.
        Logging.setDebug(debug);
        Logging.setWarningPopupsEnabled(false);
        return true;
    }    


     
    /**
     * Prints the version and usage text to stdout. It is called on a parse failure and for -help,
     * and each caller exits afterwards.
     */
    private static void printUsage() {
        System.out.println("Version: "+ToolKitData.getVersion());
        System.out.println("Usage: java [<java options>] -jar ProvisoPackInstaller.jar [-pack pack.jar | -all]  [-PVUser username]");
        System.out.println("\t    [-PVUser username][-PVPW   password][-PVHost host][-PVSid  sid][-PVPort port]");
        System.out.println("      [ [-SSUser username][-SSPW   password][-SSHost host][-SSPort port][-SSDB dbname] |");
        System.out.println("       [-TIPUser username][-TIPPW   password][-TIPHost host][-TIPPort port][-TIPDB dbname]]");
        System.out.println("\t    [-all][-pack pack.jar][-silent | -showProg][-logFile logfile][-debug]");
        System.out.println("");
        System.out.println("-PVUser username :  User for proviso system that has sufficient permissions to install the Technology Packs.");
        System.out.println("-PVPW   password :  The password for PVUser.");
        System.out.println("-PVHost host     :  The host name for connecting to the proviso data base.");
        System.out.println("-PVSid  sid      :  The proviso(oracle) Sid for the proviso system");
        System.out.println("-PVPort port     :  The port configured for connection to the proviso system.");
        System.out.println("-SSUser username :  Silverstream user with sufficient permission to install style sheets  and localization jar");
        System.out.println("-SSPW   password :  The password for SSUser");
        System.out.println("-SSHost host     :  The Silverstream host name");
        System.out.println("-SSPort port     :  The exposed port for the Silverstream server");
        System.out.println("-SSDB   dbname   :  The proviso data base name given to Silverstream (default DV)");
        System.out.println("-TIPUser username:  TIP user with sufficient permission to install style sheets  and localization jar");
        System.out.println("-TIPPW   password:  The password for TIPUser");
        System.out.println("-TIPHost host    :  The TIP server host name");
        System.out.println("-TIPPort port    :  The exposed port for the TIP server");
        System.out.println("-TIPDB   dbname  :  The proviso data base name given to TIP (default DV)");
        System.out.println("-all             :  Will cause the installer to attempt to install all packs found in the distribution "); 
        System.out.println("                   directory. Default if neither all or pack is declared.");
        System.out.println("-list            :  Will print a list of packs the installer can find.  The list option should be used by itself,");
        System.out.println("                   due to the installer exiting after =list is run.");
        System.out.println("-activateRequests: Will cause the installer to keep track of which collect requests it installs");
        System.out.println("                    and will set them to active at the end of the run.");
        System.out.println("-noConfReload    :  will prevent confreload from executing during the install.");
        System.out.println("-pack   packName :  Will install the pack specified (Use -list to find pack names).  ");
        System.out.println("                   Multiple \u2013pack parameters can be used with a single install.");
        System.out.println("                   Prereqs will NOT be installed unless specified when using -pack.");
        System.out.println("-silent          :  Will suppress all UI.  If sufficient parameters have not been specified for all login information");
        System.out.println("                   to connect to Silverstream and oracle, a silent install will fail");
        System.out.println("-logFile logfile :  User specified log file name (location) default ./APInstall.log");
        System.out.println("-debug           :  Include debug logging statements in the log file.");
        System.out.println("-version         :  Output only the version of this installer.");
        System.out.println("-help            :  Print this usage.");
        System.out.println("");
        System.out.println("NOTE: 5.x Systems: The installer will by default look for the configured topology document stored in the proviso DB.");
        System.out.println("                   If no topology document is found, the user will be required to provide the TIP log in information.");
        System.out.println(" Examples:");
        System.out.println("");
        System.out.println("  1. java -jar ProvisoPackInstaller.jar");
        System.out.println("      Will try to find a local store of login information, then launch the install wizard");
        System.out.println("  to collect any information no found.");
        System.out.println("");
        System.out.println("");
        System.out.println("  2. java -jar ProvisoPackInstaller.jar -PVPW pv -SSPW spv -silent");
        System.out.println("      Will try to find a local store of login information to collect the remaining login information");
        System.out.println("  then install all packs located in the run directory silently if the silverstream and oracle login");
        System.out.println("  information is valid.");
        System.out.println("");
        System.out.println("");
        System.out.println("  3. java -jar ProvisoPackInstaller.jar -pack Pack1 -pack Pack2");
        System.out.println("  Will limit the wizard to only showing the packs listed with -pack or if sufficient login and -silent ");
        System.out.println("  is specified, will only install the listed packs.");
        System.out.println("*END INSTRUCTIONS*");
    }

}
