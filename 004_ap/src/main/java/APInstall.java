/*
 * Parses the installer's command line into an APInstallApp and two static fields, then installs
 * either the named packs or every pack and reports "Done." when the install returns true. main
 * only builds an APInstall, and the constructor does all the work: it checks the Java version,
 * calls parseArgs, warns when the detected Java is not the recommended one, and then picks the
 * install path. parseArgs must run before the install step because it fills packList and
 * versionOut, which the constructor reads afterwards. If the heap runs out, the constructor starts
 * the same jar again in a new JVM with a larger -Xmx and the same arguments.
 */
import com.elsadex.ap.install.APInstallApp;
import com.elsadex.ap.install.CmdLine;
import com.elsadex.ap.install.wizard.DefaultStatusMonitor;
import com.elsadex.ap.install.wizard.StatusLogger;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs the whole install from its constructor, so building an instance has process-wide effects,
 * including System.exit on bad arguments or fatal errors.
 */
public class APInstall
{
  /**
   * Stays null unless at least one -pack is given, and null selects installAll rather than
   * install(packList); because it is static, it keeps its contents across instances in the same
   * JVM.
   */
  private static ArrayList packList = null;
  /**
   * Set by parseArgs when -version was already printed, so the constructor does not print the
   * version a second time.
   */
  private static boolean versionOut = false;

  public APInstall()
  {
    this(new String[0]);
  }

  /**
   * Failures before the install starts end the process with -1, while successful lone -version,
   * -list and -help runs end inside parseArgs without returning.
   */
  public APInstall(String[] args)  {
    APInstallApp ap = new APInstallApp();

    if(!ToolKitData.checkJavaVersion())    {
      System.out.println("This application requires Java version 1.4 or higher");
      System.exit(-1);
    }

    // parseArgs returns false only for an unknown option or for mixing -all with -pack, and both
    // cases print the usage text and exit.
    if(!parseArgs(args,ap)){
      printUsage();
      System.exit(-1);
    }
    
    String javaPath=ToolKitData.getJavaPath();
    // A different Java path only logs a warning and does not stop the install.
    if(!javaPath.equals("/opt/IBM/proviso/topologyEditor/jre/bin/java")){
    	 String warn= "The Recommended Java for running the installer is:\n   /opt/IBM/proviso/topologyEditor/jre/bin/java\nThe detected version was:\n  "+javaPath;
    	System.out.println(warn);
    	Logging.warning(warn);
    }
    
    
    if(!versionOut){
        System.out.println("Version: "+ToolKitData.getVersion());
    }
    

    try    {
      boolean done=false;
      // Both branches attach a fresh StatusLogger as the status monitor before installing, and
      // only the pack selection differs.
      if(packList!=null){
        StatusLogger statusLogger = new StatusLogger();
        ap.setStatusMonitor(statusLogger);
        done= ap.install(packList);
       }else{
        StatusLogger statusLogger = new StatusLogger();
        ap.setStatusMonitor(statusLogger);
        done= ap.installAll();               
       }
     if(done) {
         System.out.println("Done.");
         Logging.info("Done.");
     }

    }catch(OutOfMemoryError e){
         // Called with false before logging the memory errors below.
         Logging.setErrorExit(false);
         // The maximum heap in bytes is divided by a fixed constant and then compared in
         // megabytes; for example, a maxMemory of 524288000 gives 503, which then becomes 753
         // below.
         long heap = Runtime.getRuntime().maxMemory()/1041408L;
         long free = Runtime.getRuntime().totalMemory();
         Logging.error("Caught OutOfMemoryError:");
         Logging.error("Out of heap space:"+heap+"M");
         // Above 1000 the installer gives up with -1 instead of relaunching, so repeated
         // relaunches stop once each new heap passes that limit.
         if(heap > 1000){
            Logging.error("Memory exception occured with -Xmx > 1000M.  Please reduce the number of Packs present and try to install again.");
            System.exit(-1);
         }
         // Each relaunch adds a fixed 250M, so a run that first fails at 503M is retried at 753M,
         // and if that also fails it is retried at 1003M, where the next failure exits.
         heap+=250;
         Logging.error("Attempting to rerun with heap size of:"+heap+"M");
         String classpath = System.getProperty("java.class.path");
         File file;
         // If the canonical path cannot be resolved, the raw java.class.path value is used
         // unchanged in the command.
         try{
            file = new File (classpath);
            classpath = file.getCanonicalPath();
         }catch(Exception execption){
            Logging.error(execption);
         }

         Runtime runtime  = Runtime.getRuntime();
         // restart the installer in a new JVM with a larger heap and the same arguments
         String executionStr = "java -Xmx"+heap+"M -jar "+classpath;
         // The original arguments are added back unchanged and joined with single spaces.
         for (int i = 0; i < args.length; i++) {
            executionStr += " " + args[i];
         }
         try{
            CmdLine cmd = new CmdLine();
            // Output from the child JVM is echoed straight to standard output through this
            // listener.
            cmd.setStatusListener(new DefaultStatusMonitor() {
                public void setStatusText(String text) {
                    System.out.println(text);
                }
            });
            cmd.execJava(executionStr);
         }catch(Exception ex){
            Logging.error(ex);
         }
    }catch(java.lang.RuntimeException e){
       e.printStackTrace();
       System.out.println("Caught Runtime:"+e.getMessage());
       System.exit(-1);
    }
  }  


  public static void main(String[] args)
  {
    new APInstall(args);
  }


  /**
   * Works in two passes so that -defaults is applied before any per-field option, whatever its
   * position, and per-field values then replace those defaults. Options that take a value consume
   * the next element by advancing i. Apart from -defaults, -version and -debug, options are
   * matched ignoring case.
   */
  private static boolean parseArgs(String args[], APInstallApp ap)
  {    
    boolean logFileOpen = false;

    //prime the dbConnectionInfo object with info from file if available.
    ap.getDbConnectionInfo().readFromFile();

    //If we've got a defaults flag loop to set the defaults before we continue
    for (int i = 0; i < args.length; i++){
      // Runs after readFromFile, so defaults replace values read from the file.
      if (args[i].equals("-defaults")){
        ap.getDbConnectionInfo().setDefaults();
      }
    }

    boolean list=false;      //fall through from listing
    boolean all=false;       //mutual exclusion flag.  -all,-pack cant be used togeter
    boolean debug=false;
    // Each recognised option either sets a flag on ap or Logging, or stores its value in the
    // connection info; any unrecognised token ends parsing with false.
    for (int i = 0; i < args.length; i++)    {
      if(args[i].equalsIgnoreCase("-debug")){
        debug=true;
      }else if(args[i].equals("-defaults")){
        //already handled above
      }else if(args[i].equals("-version")){
        System.out.println("Version: "+ToolKitData.getVersion());
          // -version alone prints the version and exits with 0, while -version together with other
          // options continues the install and only suppresses the second version line.
          if(args.length==1){
            System.exit(0);
          }
          versionOut=true;
      }else if(args[i].equalsIgnoreCase("-gui")){
          System.out.println("-gui ignored...");
      }else if(args[i].equalsIgnoreCase("-activateRequests")){
          ap.setActivateRequests(true);
      }
      else if(args[i].equalsIgnoreCase("-noConfReload")){
          ap.setConfReloadEnabled(false);
      }else if(args[i].equalsIgnoreCase("-silent")){
          ap.setSilent(true);
      }else if(args[i].equalsIgnoreCase("-list")){
          list= true;
      } else if (args[i].equalsIgnoreCase("-timing"))
      {
        Logging.setTiming(true);
      } else if (args[i].equalsIgnoreCase("-logFile"))
      {
        i++;
        Logging.setLogFile(args[i]);
        logFileOpen = true;
      } else if(args[i].equalsIgnoreCase("-all")){
        // The -all/-pack conflict is checked from both sides, so either order of the two options
        // is rejected.
        if(packList!=null){
          System.out.println("-all and -pack can not be used together");
          return false;
        }
        all=true;
      } else if(args[i].equalsIgnoreCase("-PVHost")){
        i++;
        ap.getDbConnectionInfo().setPvHost(args[i]);
      }else if (args[i].equalsIgnoreCase("-PVUser")){
        i++;
        ap.getDbConnectionInfo().setPvUser(args[i]);
      } else if (args[i].equalsIgnoreCase("-PVPW")){
        i++;
        ap.getDbConnectionInfo().setPvPW(args[i]);
      } else if (args[i].equalsIgnoreCase("-PVPort")){
        i++;
        ap.getDbConnectionInfo().setPvPort(args[i]);
      } else if (args[i].equalsIgnoreCase("-PVSID")){
        i++;
        ap.getDbConnectionInfo().setPvSid(args[i]);
      } else if (args[i].equalsIgnoreCase("-SSUser")){
        i++;
        ap.getDbConnectionInfo().setSsUser(args[i]);
      } else if (args[i].equalsIgnoreCase("-SSPW")){
        i++;
        ap.getDbConnectionInfo().setSsPW(args[i]);
      } else if (args[i].equalsIgnoreCase("-SSHost")){
        i++;
        ap.getDbConnectionInfo().setSsHost(args[i]);
      } else if (args[i].equalsIgnoreCase("-SSPort")){
        i++;
        ap.getDbConnectionInfo().setSsPort(args[i]);
      } else if (args[i].equalsIgnoreCase("-SSDB")){
        i++;
        ap.getDbConnectionInfo().setSsDB(args[i]);
      } else if(args[i].equalsIgnoreCase("-console")){
          Logging.setConsolOut(true);
      } else if(args[i].equalsIgnoreCase("-help")){
          printUsage();
          System.exit(1);
      }        else if(args[i].equalsIgnoreCase("-poc")){  //proof of concept mode: silent, with default connection info
          ap.setPoc(true);
          ap.setSilent(true);
          ap.getDbConnectionInfo().setDefaults();
          if(!ap.getDbConnectionInfo().readFromFile()){
              ap.getDbConnectionInfo().setDefaults();
          }
      }
      else if (args[i].equalsIgnoreCase("-pack"))
      {  
        // Any -pack after -all is rejected, matching the check in the -all branch.
        if(all){
          System.out.println("-all and -pack can not be used together");
          return false;
        }
        //this leaves us with the arg for pack
        i++;
        // The list is created on the first -pack, so packList is non-null only when at least one
        // pack was named.
        if(packList==null){
          packList= new ArrayList();
        }
        // Duplicates are not filtered, and packs are kept in command-line order.
        packList.add(args[i]);
      }
      else{
        System.out.println("Invalid command line argument: "+args[i]);
        return false;
      }
    }
    // -list is acted on only after every argument has been parsed, so connection options given
    // with it are applied before listing, and the process then exits with 0.
    if(list){
      ap.listPacks();
      System.exit(0);
    }

    // Without -logFile, a timestamped name under the default log location is used, so each run
    // writes its own log file.
    if(!logFileOpen)
    {
      Logging.setLogFile(ToolKitData.getDefaultLogLocation() + "APInstall" + System.currentTimeMillis() + ".log");
    }

    // Debug logging is set only after the loop, so a -debug anywhere in the arguments takes effect
    // for the install.
    Logging.setDebug(debug);

    // Warning popups are always turned off for command-line runs.
    Logging.setWarningPopupsEnabled(false);

    return true;
  }




  /**
   * Prints the version, the option summary and examples, and is used both for -help, which exits
   * with 1, and for argument errors, which exit with -1.
   */
  private static void printUsage()
  {
      System.out.println("Version: "+ToolKitData.getVersion());
      System.out.println("Usage: java [<java options>] -jar ProvisoPackInstaller.jar [-pack pack.jar | -all]  [-PVUser username]");
      System.out.println("\t    [-PVUser username][-PVPW   password][-PVHost host][-PVSid  sid][-PVPort port]");
      System.out.println("\t    [-SSUser username][-SSPW   password][-SSHost host][-SSPort port][-SSDB dbname]");
      System.out.println("\t    [-all][-pack pack.jar][-silent | -showProg][-logFile logfile][-debug]");
      System.out.println("");
      System.out.println("-PVUser username:  User for proviso system that has sufficient permissions to install the Technology Packs.");
      System.out.println("-PVPW   password:  The password for PVUser.");
      System.out.println("-PVHost host    :  The host name for connecting to the proviso data base.");
      System.out.println("-PVSid  sid     :  The proviso(oracle) Sid for the proviso system");
      System.out.println("-PVPort port    :  The port configured for connection to the proviso system.");

      System.out.println("-SSUser username:  Silverstream user with sufficient permission to install style sheets  and localization jar");
      System.out.println("-SSPW   password:  The password for SSUser");
      System.out.println("-SSHost host    :  The Silverstream host name");
      System.out.println("-SSPort port    :  The exposed port for the Silverstream server");
      System.out.println("-SSDB   dbname  :  The proviso data base name given to Silverstream (default DV)");

      System.out.println("-all            :  Will cause the installer to attempt to install all packs found in the distribution ");
      System.out.println("                   directory. Default if neither all or pack is declared.");
      System.out.println("-list           :  Will print a list of packs the installer can find.  The list option should be used by itself,");
      System.out.println("                   due to the installer exiting after =list is run.");
      System.out.println("-activateRequests: Will cause the installer to keep track of which collect requests it installs");
      System.out.println("                    and will set them to active at the end of the run.");
      System.out.println("-noConfReload   :  will prevent confreload from executing during the install.");
      System.out.println("-pack   packName:  Will install the pack specified (Use -list to find pack names).  ");
      System.out.println("                   Multiple \u2013pack parameters can be used with a single install.");
      System.out.println("-silent         :  Will suppress all UI.  If sufficient parameters have not been specified for all login information");
      System.out.println("                   to connect to Silverstream and oracle, a silent install will fail");
      System.out.println("-logFile logfile:  User spefied log file name (location) default ./APInstall.log");
      System.out.println("-debug          :  Include debug logging statementes in the log file.");
      System.out.println("-version        :  Output only the version of this installer.");
      System.out.println("-help           :  Print this usage.");
      System.out.println("");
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

      System.out.println("*END INSTRUTIONS*");
  }

}
