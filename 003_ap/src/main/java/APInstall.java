/*
 * Command-line entry point for a pack installer. main builds an APInstall, whose constructor
 * checks the Java version and parses the arguments into an APInstallApp. It then either writes a
 * debug metadata extract or installs the chosen packs, or all packs. parseArgs fills static state
 * (packList, versionOut, debugDumpFile) and the app's connection info, and the constructor reads
 * them afterwards, so parsing must finish before any install decision. An OutOfMemoryError during
 * install relaunches the same arguments in a new JVM with a larger heap. Invalid input ends the
 * process through System.exit with a nonzero code.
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

public class APInstall
{

  /**
   * Pack names from repeated -pack options, in the order given. It stays null unless at least one
   * -pack is seen, and null makes the constructor call installAll instead of install. It is
   * static, so its contents remain for any later APInstall built in the same JVM.
   */
  private static ArrayList packList;
  /**
   * Set by parseArgs when -version appears alongside other arguments, so the constructor does not
   * print the version a second time.
   */
  private static boolean versionOut = false;
  /**
   * Output file for the metadata extract; a non-null value makes the constructor extract instead
   * of install.
   */
  private static String debugDumpFile = null;

  /**
   * Runs with no arguments, which leaves packList null and so installs all packs.
   */
  public APInstall()
  {
    this(new String[0]);
  }

  public APInstall(String[] args)
  {
    // Stays false unless the install call returns true; only then is "Done." printed and logged.
    boolean done = false;
    APInstallApp ap = new APInstallApp();

    // Checked before argument parsing, so an unsupported runtime exits with -1 before anything
    // else runs.
    if (!ToolKitData.checkJavaVersion())
    {
      System.out.println("This application requires Java version 1.4 or higher");
      System.exit( -1);
    }

    // parseArgs may exit by itself for a lone -version, for -list and for -help. A false result
    // means an invalid argument, which prints usage and exits with -1.
    if (!parseArgs(args, ap))
    {
      printUsage();
      System.exit( -1);
    }
    if (!versionOut)
    {
      System.out.println("Version: " + ToolKitData.getVersion());
    }

    /**special flag for dumping the debug metadata extract instead of installing*/
    if (debugDumpFile!= null)
    {
      // The extract uses the connection info from the config file plus any command-line overrides,
      // and no install runs in this branch.
      new DebugMetaExtract(ap.getDbConnectionInfo(),debugDumpFile);
    }
    else
    {
      try
      {
        // Both branches attach a StatusLogger before installing, so the status monitor is in place
        // before any install work starts.
        if (packList != null)
        {
          StatusLogger statusLogger = new StatusLogger();
          ap.setStatusMonitor(statusLogger);
          done = ap.install(packList);
        }
        else
        {
          StatusLogger statusLogger = new StatusLogger();
          ap.setStatusMonitor(statusLogger);
          done = ap.installAll();

        }

        if (done)
        {
          System.out.println("Done.");
          Logging.info("Done.");
        }
      }
      catch (OutOfMemoryError e)
      {
        // Turned off before the Logging.error calls that follow, which report the failure and the
        // relaunch.
        Logging.setErrorExit(false);

        // The heap figure is maxMemory divided by 1041408, and the messages label it in M. For
        // example, a figure of 500 relaunches with -Xmx750M, while a figure of 1200 exits with -1.
        long heap = Runtime.getRuntime().maxMemory() / 1041408L;
        Runtime.getRuntime().totalMemory();
                   
        Logging.error("Caught OutOfMemoryError:");
        Logging.error("Out of heap space:" + heap + "M");
        
        // Relaunching stops at this cap. Each relaunch adds 250 to the figure, so a chain of
        // failures ends once a process's figure is above 1000, instead of growing without end.
        if (heap > 1000)
        {
          Logging.error("Memory exception occured with -Xmx > 1000M.  Please reduce the number of Packs present and try to install again.");
          System.exit( -1);
        }
        heap = heap + 250;
        Logging.error("Attempting to rerun with heap size of:" + heap + "M");
        // java.class.path is turned into a canonical file path for the -jar argument. If that
        // conversion throws, the error is logged and the raw property value is used.
        String classpath = System.getProperty("java.class.path");
        try
        {
          File f = new File(classpath);
          classpath = f.getCanonicalPath();
        }
        catch (Exception execption)
        {
          Logging.error(execption);
        }
        Runtime.getRuntime();
        // The child command reuses the original arguments unchanged, joined by single spaces, so
        // the new process parses the same options.
        String executionStr = "java -Xmx" + heap + "M -jar " + classpath;
        for (int i = 0; i < args.length; i++)
        {
          executionStr = executionStr + " " + args[i];
        }
        try
        {
          // CmdLine runs the built command. The anonymous DefaultStatusMonitor prints each status
          // text it receives to standard output.
          CmdLine cmd = new CmdLine();
          cmd.setStatusListener(new DefaultStatusMonitor()
          {
            @Override
            public void setStatusText(String text)
            {
              System.out.println(text);
            }
          });
          cmd.execJava(executionStr);
        }
        catch (Exception ex)
        {
          Logging.error(ex);
        }
      }
      catch (RuntimeException e)
      {
        // A runtime exception during install is printed, and the constructor then returns normally
        // without printing "Done."
        e.printStackTrace();
        System.out.println("Caught Runtime:" + e.getMessage());
      }
    }
  }

  /***************************************************************************************************
   * Parses the command line args and gets the info from those to run the runtime parmaters.
   * @param args String[] The args from the command line
   * @return boolean True if all of args are OK,  false if not
   */
  private static boolean parseArgs(String[] args, APInstallApp ap)
  {
    int i;
    boolean list = false;
    boolean all = false;
    boolean logFileOpen = false;
    boolean debug = false;

    // The config file is read first, so every command-line option below overrides the values it
    // loaded.
    ap.getDbConnectionInfo().readFromFile();
    
    //need to read config before debug parse in order for -defaults to work.
    for (i = 0; i < args.length; i++)
    {
      // -defaults is handled in its own first pass, so it resets values before any -PV, -SS or
      // -TIP option in the second loop, whatever their order. For example, "-PVHost h -defaults"
      // still keeps host h.
      if (args[i].equals("-defaults"))
      {
        ap.getDbConnectionInfo().setDefaults();
      } 
    }

    for (i = 0; i < args.length; i++)
    {
      // Most option names are matched without regard to case, but -defaults and -version need
      // their exact case.
      if (args[i].equalsIgnoreCase("-debug"))
      {
        debug = true;
      }
      else if (args[i].equals("-defaults"))
      {
        //already processed
      }
      else if (args[i].equals("-version"))
      {
        System.out.println("Version: " + ToolKitData.getVersion());
        // A lone -version prints the version and exits 0. With other arguments parsing continues,
        // and versionOut stops the constructor from printing the version again.
        if (args.length == 1)
        {
          System.exit(0);
        }
        versionOut = true;
      }
      else if (args[i].equalsIgnoreCase("-gui"))
      {
        System.out.println("-gui ignored...");
      }
      else if (args[i].equalsIgnoreCase("-activateRequests"))
      {
        ap.setActivateRequests(true);
      }
      else if (args[i].equalsIgnoreCase("-debugmetadataextract"))
      {
        // The file name is optional. If no argument follows, or the next one starts with "-", the
        // default name is used and the next token is parsed as an option. Otherwise the next token
        // is consumed as the file name.
        int idx = i + 1;
        if (idx >= args.length || args[idx].startsWith("-"))
        {
          //assume we have complete arg list, and the -XX values are the next arg
          debugDumpFile = "MetaDataExtract.xml";
        }
        else
        {
          debugDumpFile = args[++i];
        }
      }
      else if (args[i].equalsIgnoreCase("-noConfReload"))
      {
        ap.setConfReloadEnabled(false);
      }
      else if (args[i].equalsIgnoreCase("-silent"))
      {
        ap.setSilent(true);
      }
      else if (args[i].equalsIgnoreCase("-list"))
      {
        list = true;
      }
      else if (args[i].equalsIgnoreCase("-timing"))
      {
        Logging.setTiming(true);
      }
      else if (args[i].equalsIgnoreCase("-logFile"))
      {
        // Value options advance i to consume the following element as their value, as do all the
        // -PV, -SS and -TIP options below.
        i++;
        Logging.setLogFile(args[i]);
        logFileOpen = true;
      }
      else if (args[i].equalsIgnoreCase("-all"))
      {
        // -all and -pack are rejected together in either order. This branch catches a -pack that
        // came before -all, and the -pack branch catches an -all that came before it. all is only
        // used for that check, since installing all packs is already the default when packList is
        // null.
        all = true;

        //ck packs;
        if (packList != null)
        {
          System.out.println("-all and -pack can not be used together");
          return false;
        }
      }
      else if (args[i].equalsIgnoreCase("-PVHost"))
      {
        i++;
        ap.getDbConnectionInfo().setPvHost(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-PVUser"))
      {
        i++;
        ap.getDbConnectionInfo().setPvUser(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-PVPW"))
      {
        i++;
        ap.getDbConnectionInfo().setPvPW(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-PVPort"))
      {
        i++;
        ap.getDbConnectionInfo().setPvPort(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-PVSID"))
      {
        i++;
        ap.getDbConnectionInfo().setPvSid(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-SSUser"))
      {
        i++;
        ap.getDbConnectionInfo().setSsUser(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-SSPW"))
      {
        i++;
        ap.getDbConnectionInfo().setSsPW(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-SSHost"))
      {
        i++;
        ap.getDbConnectionInfo().setSsHost(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-SSPort"))
      {
        i++;
        ap.getDbConnectionInfo().setSsPort(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-SSDB"))
      {
        i++;
        ap.getDbConnectionInfo().setSsDB(args[i]);
      }

      /**TIP settings*/
      else if (args[i].equalsIgnoreCase("-TIPUser"))
      {
        i++;
        ap.getDbConnectionInfo().setTIPUser(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-TIPPW"))
      {
        i++;
        ap.getDbConnectionInfo().setTIPPW(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-TIPHost"))
      {
        i++;
        ap.getDbConnectionInfo().setTIPHost(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-TIPPort"))
      {
        i++;
        ap.getDbConnectionInfo().setTIPPort(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-TIPDB"))
      {
        i++;
        ap.getDbConnectionInfo().setTIPDB(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-console"))
      {
        Logging.setConsolOut(true);
      }
      else if (args[i].equalsIgnoreCase("-help"))
      {
        printUsage();
        // -help exits 1 right after usage, before the log file is set up.
        System.exit(1);
      }
      else if (args[i].equalsIgnoreCase("-skipInstallerVersionCheck"))
      {
        ap.setSkipInstallerVersionCheck(true);
      }
      else if (args[i].equalsIgnoreCase("-poc"))
      {
        // -poc also implies silent. Defaults are applied, then the config file is read over them,
        // and defaults are applied again if readFromFile reports failure.
        ap.setPoc(true);
        ap.setSilent(true);
        ap.getDbConnectionInfo().setDefaults();
        if (!ap.getDbConnectionInfo().readFromFile())
        {
          ap.getDbConnectionInfo().setDefaults();
        }
      }
      else if (args[i].equalsIgnoreCase("-pack"))
      {
        if (all)
        {
          System.out.println("-all and -pack can not be used together");
          return false;
        }
        i++;
        // Created on the first -pack only, so null keeps meaning that no -pack was given.
        if (packList == null)
        {
          packList = new ArrayList();
        }
        packList.add(args[i]);
      }
      else
      {
        // Any unrecognised token, including a stray value, fails the parse, and the constructor
        // then prints usage and exits with -1.
        System.out.println("Invalid command line argument: " + args[i]);
        return false;
      }
    }

    // -list acts only after the whole loop, so connection options anywhere on the line apply
    // before the packs are listed, and then the process exits 0.
    if (list)
    {
      ap.listPacks();
      System.exit(0);
    }

    // default to create the log file if none is specified

    if (!logFileOpen)
    {
      // The default log name includes the current time in milliseconds, so each run writes a new
      // file under the default log location.
      Logging.setLogFile(ToolKitData.getDefaultLogLocation() + "APInstall" + System.currentTimeMillis() + ".log");
    }

    // The debug flag is applied only after a log file has been chosen, and warning popups are
    // turned off for command-line runs.
    Logging.setDebug(debug);

    Logging.setWarningPopupsEnabled(false);

    return true;
  }

  /*************************************************************************************************
   * Print out a stupid friendly usage message.
   */
  private static void printUsage()
  {
    System.out.println("Version: " + ToolKitData.getVersion());
    System.out.println("Supports TNPM and Netcool/Proviso");
    System.out.println("");
    System.out.println("Usage: java [<java options>] -jar ProvisoPackInstaller.jar [-pack pack.jar | -all] [-PVUser username]");
    System.out.println( "[-PVUser username][-PVPW password][-PVHost host][-PVSid sid][-PVPort port]");
    System.out.println("[ [-SSUser username][-SSPW password][-SSHost host][-SSPort port][-SSDB dbname] |");
    System.out.println("[-TIPUser username][-TIPPW password][-TIPHost host][-TIPPort port][-TIPDB dbname]]");
    System.out.println("[-all][-pack pack.jar][-silent | -showProg][-logFile logfile][-debug]");
    System.out.println("");
    System.out.println("Details:");
    System.out.println("-PVUser username : User for proviso system that has sufficient permissions to install the Technology Packs.");
    System.out.println("-PVPW password : The password for PVUser.");
    System.out.println("-PVHost host : The host name for connecting to the proviso data base.");
    System.out.println("-PVSid sid : The proviso(oracle) Sid for the proviso system");
    System.out.println("-PVPort port : The port configured for connection to the proviso system.");
    System.out.println("");
    System.out.println("-SSUser username : Silverstream user with sufficient permission to install style sheets and localization jar");
    System.out.println("-SSPW password : The password for SSUser");
    System.out.println("-SSHost host : The Silverstream host name");
    System.out.println("-SSPort port : The exposed port for the Silverstream server");
    System.out.println("-SSDB dbname : The proviso data base name given to Silverstream (default DV)");
    System.out.println("");
    System.out.println("-TIPUser username: TIP user with sufficient permission to install style sheets and localization jar");
    System.out.println("-TIPPW password: The password for TIPUser");
    System.out.println("-TIPHost host : The TIP server host name");
    System.out.println("-TIPPort port : The exposed port for the TIP server");
    System.out.println("-TIPDB dbname : The proviso data base name given to TIP (default DV)");
    System.out.println("");
    System.out.println("-all  :Will cause the installer to attempt to install all packs found in the distribution");
    System.out.println("       directory. Default if neither all or pack is declared.");
    System.out.println("-list :Will print a list of packs the installer can find. The list option should be used by itself,");
    System.out.println("       due to the installer exiting after -list is run.");
    System.out.println("-activateRequests: Will cause the installer to keep track of which collect requests it installs");
    System.out.println("                   and will set them to active at the end of the run.");
    System.out.println("-noConfReload : will prevent confreload from executing during the install.");
    System.out.println("-pack packName : Will install the pack specified (Use -list to find pack names).");
    System.out.println("                 Multiple \u00fbpack parameters can be used with a single install.");
    System.out.println("                 Prereqs will NOT be installed unless specified when using -pack.");
    System.out.println("-silent : Will suppress all UI. If sufficient parameters have not been specified for all login information");
    System.out.println("          to connect to Silverstream and oracle, a silent install will fail");
    System.out.println("-logFile logfile : User specified log file name (location) default ./APInstall.log");
    System.out.println("-debug : Include debug logging statements in the log file.");
    System.out.println("-version : Output only the version of this installer.");
    System.out.println("-help : Print this usage.");
    System.out.println("");
    System.out.println("Typical Installation Examples:");
    System.out.println("");
    System.out.println("A) TNPM 1.3.x - The Technology Pack Installer will by default look for the configured topology document stored in the proviso DB to create a");
    System.out.println("   TIP server list to select from, for deployment.  ");
    System.out.println("If the DB does not have the information the Technology Pack Installer will prompt the user for the required install information for the TIP server.");
    System.out.println(" ");
    System.out.println("java -Xmx256M -jar ProvisoPackInstaller.jar");
    System.out.println("");
    System.out.println("B) Proviso 4.4.3.x - The Technology Pack Installer will by default look for the configured file located at $HOME/.provisoap.cfg to pre-populate required install fields.  ");
    System.out.println("If the config file is not found the Technology Pack Installer will prompt the user for the required install information.");
    System.out.println("");
    System.out.println("java -Xmx256M -jar ProvisoPackInstaller.jar");
    System.out.println(" ");
    System.out.println("C) Proviso 4.4.1.x - The Technology Pack Installer must be provided with the required parameters via the command line options.");
    System.out.println("");
    System.out.println("java -Xmx256M -jar ProvisoPackInstaller.jar ");
    System.out.println("");
    System.out.println("Silent Installation Examples:");
    System.out.println("");
    System.out.println("A) Silent installation of all the packs in the folder from which the Technology Pack Installer was launched ");
    System.out.println(" java -Xmx256M -jar ProvisoPackInstaller.jar -PVPW <required> -SSPW <required> -silent");
    System.out.println("-host <required>");
    System.out.println("");
    System.out.println("B) Silent installation of specific packs in a folder from which the Technology Pack Installer was launched ");
    System.out.println("");
    System.out.println("java -Xmx256M -jar ProvisoPackInstaller.jar -PVPW <required> -SSPW <required> -silent");
    System.out.println("-host <required>  -pack <pack name1> -pack <pack name2>");
    System.out.println("");
    System.out.println("Note: Installation of more then 5 packs at once is not recommended.");
    System.out.println("*END USAGE*");
  }

  /**
   * All the work happens in the constructor, and main does not use the instance it creates.
   */
  public static void main(String[] args)
  {
    new APInstall(args);
  }
}
