import com.elsadex.ap.install.APInstallApp;
import com.elsadex.ap.install.InstallWizard;
import com.elsadex.ap.install.StatusLogger;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import javax.swing.JFrame;

public class APInstall {

    /**
     * Printed at startup together with the toolkit version.
     */
    public static final String version = "APInstall 2.1 R0E4"; 
    
    /**
     * These flags are static; list and all are only ever set to true by parseArgs, so a second
     * construction in the same JVM keeps them. gui is reassigned on every parse.
     */
    static boolean gui; 
    private static boolean all;
    private static boolean list;
    private static String packName;

    /**
     * With no arguments, parseArgs selects the wizard.
     */
    public APInstall() {
        this(new String[0]);
    }

    /**
     * Runs the installer, either as a wizard or from the command line.
     * @param args The command line arguments
     */ 
    public APInstall(String[] args) {

        System.out.println(version + ", " + ToolKitData.getVersion());
        Logging.info(version + ", " + ToolKitData.getVersion());

        APInstallApp ap = new APInstallApp();
        
        //If java is installed and the version is satisfactory, continue, otherwise exit
        if (!ToolKitData.checkJavaVersion()) {
            // The version check runs before argument parsing, so no log file has been chosen when
            // it fails. The exit status is 1.
            System.out.println("This application requires Java version 1.4");
            System.exit(1); 
        } 

        //Parse the command line for values, exit if errors encountered
        if (!parseArgs(args, ap)) {
            // Any parse failure prints the full usage text and exits with status 1. This includes
            // a missing host or password in command-line mode.
            printUsage();
            System.exit(1);
        }

        if (gui) {
            InstallWizard iw = new InstallWizard();
            // Closing the wizard ends the JVM. The constructor returns right after the window is
            // shown, and the wizard runs on the Swing event thread.
            iw.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            iw.setVisible(true);
        }

        else {
            try {
                StatusLogger statusLogger = new StatusLogger();
                ap.setStatusMonitor(statusLogger);
            
                if (!all) {
                    Logging.info("Installing from " + packName); 
                        ap.install(packName);
                    Logging.info(" Finished installing from " + packName);
                }
                else {
                    // -all has already passed the same choice to ap through setInstallAll, so both
                    // flags agree here.
                    ap.installAll();
                }
                System.out.println("Done.");
                Logging.info("Done.");
            }
            catch (RuntimeException e) {
                // Only runtime exceptions are caught. The message alone is printed, "Done." is
                // skipped, and the exit status is 1.
                System.out.println(e.getMessage());
                System.exit(1);
            }

        }

    }
    
    public static void main(String[] args) {
        new APInstall(args);
    }
    
    /**
     * Process a command line argument list and extract needed parameters.  Sets up the log
     * file and complains if command line is invalid.
     * @return false if a problem was encountered, true otherwise 
     */
    private static boolean parseArgs (String args[], APInstallApp ap) {

        // Set only by -logFile. It decides whether a default log file is opened after parsing.
        boolean logFileOpen = false;
        
        //No arguments were given so run in GUI mode  
        if (args.length < 1) {
            //Start logging output in a new log file 
            Logging.setLogFile("APInstall"+System.currentTimeMillis()+".log");
            //Start GUI to get DB information from user 
            gui = true; 
            return true;
        }
        
        boolean debug = false;
        boolean warning = true;
        
        //Set up application for GUI if no additional arguments are provided
        gui = true;
        
        //Read the command line and set variables accordingly for a CLI install 
        for (int i = 0; i < args.length; i++) {
            
            //First argument without a dash is the pack name 
            if (!args[i].startsWith("-") && i == 0) {
                // A pack name is recognized only as the very first argument. A dash-less word
                // anywhere else falls through to the invalid-argument branch.
                packName = args[i];
            }
            
            //Turn on debug output
            else if (args[i].equalsIgnoreCase("-debug")) {
                debug = true;
            }
            
            //Not sure why somone would give this flag since it will start the GUI by default 
            else if (args[i].equalsIgnoreCase("-gui")) {
                System.out.println("-gui ignored..."); 
            }
            
            //Disable popup warnings 
            else if (args[i].equalsIgnoreCase("-silent")) {
                warning = false;
            }
            
            //Tells the program to list the packs than can be installed with the given JAR 
            else if (args[i].equalsIgnoreCase("-list")) {
                list = true;
            }
            
            //Tells the program to keep and output timing information 
            else if (args[i].equalsIgnoreCase("-timing")) {
                Logging.setTiming(true);
            }
            
            //Tells the program to install all packs it can find; implies -silent 
            else if (args[i].equalsIgnoreCase("-all")) {
                ap.setInstallAll(true);
                warning = false;
                all = true;
            }
            
            //Specify the name of the log file that will be used to communicate installation results 
            else if (args[i].equalsIgnoreCase("-logFile")) {
                // Each value option advances i to consume the following argument, so the loop
                // never reads that value as an option.
                i++;
                Logging.setLogFile(args[i]);
                logFileOpen = true;
            }
            
            //Specify the database host  
            else if (args[i].equalsIgnoreCase("-dbHost")) {
                i++;
                ap.setDbHost(args[i]);
                // Any database option switches to command-line mode. Without one, even a pack name
                // plus -all starts the wizard, because gui starts out true.
                APInstall.gui = false;
            }
            
            //Specify the database user name 
            else if (args[i].equalsIgnoreCase("-dbUser")) {
                i++;
                ap.setDbUser(args[i]);
                APInstall.gui = false;
            }
            
            //Specify the database password 
            else if (args[i].equalsIgnoreCase("-dbPassword")) {
                i++;
                ap.setDbPassword(args[i]);
                APInstall.gui = false;
            }
            
            //Specify the SQL port number 
            else if (args[i].equalsIgnoreCase("-dbPort")) {
                i++;
                ap.setDbPort(args[i]);
                APInstall.gui = false;
            }
            
            //Specify the database sid value 
            else if (args[i].equalsIgnoreCase("-dbSid")) {
                i++;
                ap.setDbSid(args[i]);
                APInstall.gui = false;
            }
            
            //Send log messages to the console as well as the log file 
            else if (args[i].equalsIgnoreCase("-console")) {
                Logging.setConsolOut(true);
            }
            
            //Argument did not match any expected values and therefore is invalid 
            else {
                System.out.println("Invalid command line argument: " + args[i]);
                return false;
            }
        }
        
        //Check if a list was request, put result to console and then exit.  
        if (APInstall.list) {
            // This runs after the whole line is parsed, so a later -all still widens the listing.
            // It exits with status 0 and installs nothing. The exit comes before the default log
            // file, debug flag and popup setting are applied.
            ap.listPacks();
            System.exit(0);
        }
        
        //If no log file was specified give it a generic name using the current time  
        if (!logFileOpen) {
            // Uses the same timestamped naming as the no-argument path, and only when -logFile did
            // not appear.
            Logging.setLogFile("APInstall" + System.currentTimeMillis() + ".log");
        }
        
        //Assign the debug flag to the value determined above 
        Logging.setDebug(debug);
        
        //Assume that warning pops are enabled and disable them if a silent switch is thrown
        Logging.setWarningPopupsEnabled(warning); 

        //If running on a GUI, the following tests are unnecessary as they will be assigned there   
        if (APInstall.gui) {
            // The wizard collects the database settings itself, so host and password are required
            // only in command-line mode. User, port and SID are never checked here.
            return true;
        }
        
        //Make sure the minimum user input parameters are determined 
        else {
            if (ap.getDbHost() == null) {
                System.out.println("Error: Database host must be specified");
                return false;
            }
            if (ap.getDbPassword() == null) {
                System.out.println("Error: Database password must be specified");
                return false;
            }
        }
        //No problems were encountered return success 
        return true;
    }
    
    private static void printUsage() {
        System.out.println("[1]Wizard UI");
        System.out.println("   Usage: java [<java options>] -jar <APInstaller.jar> [-all][-debug]");
        System.out.println("          [-logFile <log file>][-debug][-list][-silent]");
        System.out.println("   where  <APInstaller.jar> is the name of the installer jar.");
        System.out.println("          -all     Tells the installer to include all pack install jars it can find current dir.");
        System.out.println("");
        System.out.println("");
        System.out.println("");
        System.out.println("[2]Command line usage.  ");
        System.out.println("   (*)Supplying database login info will disable the gui and put install in cli mode.   ");
        System.out.println("   ");
        System.out.println("   Usage: java [<java options>] -jar <APInstaller.jar>|| -all  -dbHost <host>");
        System.out.println("            -dbPassword <database password> [-dbUser <database user ID>]");
        System.out.println("            [-dbPort <database port>] [-dbSid <SID>]");
        System.out.println("            [-logFile <log file>][-debug][-silent]");
        System.out.println("   where  <APInstaller.jar> is the name of the installer jar.");
        System.out.println("          OR");
        System.out.println("          -all     Tells the installer to include all pack install jars it can find current dir.(implies -silent)");
        System.out.println("         <database user ID> is the Oracle user (default PV_Admin)");
        System.out.println("         <database password> is the Oracle password");
        System.out.println("         <database port> is the Oracle server port (default 1521)");
        System.out.println("         <SID> is the database SID (default PV)");
        System.out.println("");
        System.out.println("");
        System.out.println("");
        System.out.println("[3] List command.");
        System.out.println("     (*) The list command will list the packs in the specified jar or all packs that ");
        System.out.println("         will be found and installed if the ");
        System.out.println("         -all command is used.");
        System.out.println("         ");
        System.out.println("    Usage java -jar <APInstaller.jar> -list [-all]");
        System.out.println("    Where <APInstaller.jar> is the name of the installer jar.");
        System.out.println("          -list display list of installable packs in the specified jar");
        System.out.println("          -all  include all packs form install jars in the same dir");
        System.out.println("");
        System.out.println("");
        System.out.println("");
        System.out.println("[4] common switches for cli and gui modes.  ");
        System.out.println("          -silent  disables the popup warning dialogs.");
        System.out.println("          -logFile supplies a name for the log file (default APInstall.log)");
        System.out.println("          -debug  turn on debug output (to APInstall.log)");
        System.out.println("          -timing turn on timing output (to APInstall.log)");
        System.out.println("          -gui accepted and ignored for compatabality reasons");
        System.out.println("");
        System.out.println("");
        System.out.println("*END INSTRUTIONS*");
    }

}
