/*
 * Supplies the list of TipInfo servers that an install targets and runs the install on each
 * selected one. getTipInfoList builds the list lazily: it first tries a single TipInfo from the
 * given connection info, and only when that constructor throws ConnectException does it read a
 * topology XML document from the database and turn each TIP element into a TipInfo. The count,
 * selection and install methods all go through that lazy list, and clear forces the next access to
 * rebuild it.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.install.APInstallApp;
import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.localize.install.LocalizationJarUtil;
import com.elsadex.ap.util.files.XMLFile;
import com.elsadex.ap.util.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class TIPServer {


    /**
     * Null until first requested or after clear; holds TipInfo objects.
     */
    private ArrayList tipInfoList;

    private final DBConnectionInfo connectionInfo;
    /**
     * Set only on the topology fallback path; stays false when the direct TipInfo succeeds.
     */
    private boolean topologyLoaded;
    
    
    
    public TIPServer(DBConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        
    }
        
    private boolean retrieveTopologyDoc() {
        
        Logging.debug("Retreving Topology Document");
        // The list is replaced before the query, so after a failure it holds only the TIP entries
        // parsed before the exception, possibly none.
        tipInfoList = new ArrayList();
        DatabaseAccess instance = DatabaseAccess.getInstance();
        // The schema comes from getPvUser, and only the row with IDX_IND=1 is read.
        String select = "select CLOB_TOPOLOGY from " + this.connectionInfo.getPvUser() + ".Vers_Topology where IDX_IND=1";
        
        
        try {
            Statement statement = instance.createStatement();
            ResultSet result = statement.executeQuery(select);
                
            if(result.next()) {
                Clob clob = result.getClob("CLOB_TOPOLOGY");
                int clobLength = (int) clob.length();
                // JDBC Clob positions start at 1, so this takes the whole value; its length is
                // cast to int.
                String stringClob = clob.getSubString(1,clobLength);
                XMLFile xmlFile = new XMLFile(new ByteArrayInputStream(stringClob.getBytes()));
                
                Element rootElement = xmlFile.getRootElement();
                
                // Walks LOGICAL_ROOT, TOPOLOGY and TIP_LIST down to the TIP elements; a missing
                // level ends up in the catch below.
                Element child = rootElement.getChild("LOGICAL_ROOT");
                child = child.getChild("TOPOLOGY");
                child = child.getChild("TIP_LIST");
                
                
                List children = child.getChildren("TIP");
                Iterator iterator = children.iterator();
                while (iterator.hasNext()) {
                    Element tip = (Element) iterator.next();
                    TipInfo tipInfo = new TipInfo(tip);
                    
                    Logging.debug("Adding TIP Server to server List:\n" + tipInfo);
                    tipInfoList.add(tipInfo);
                }
            }
            
            // True even when no row matched, which leaves an empty list.
            return true;
        } catch (Exception e) {
            Logging.info("Could not load topology file from server");
            return false;
        }
    }
    
    public boolean hasToplogy() {
        // Triggers the lazy load, so a call may open a connection or query the database.
        return getTipInfoList().size() > 0;
    }

    public static void main(String[] args) {
        Logging.setLogFile("TIPServer.log");
        Logging.setConsolOut(true);
        Logging.setDebug(true);

        // Any first argument other than 'write' reads the jar from the first TIP server into the
        // local file.
        String cmd = "read";
        if (args.length > 0) cmd = args[0]; 
        
        DBConnectionInfo connectionInfo = new DBConnectionInfo();
        connectionInfo.setDefaults();
        connectionInfo.setPvHost("topology-db.example");
        connectionInfo.testOracleConnection();
        
        
        TIPServer server = new TIPServer(connectionInfo);
        server.retrieveTopologyDoc();
        
        
        File file = new File("DVAppPackBundles.jar");
        try {
            // createNewFile leaves an existing file untouched.
            file.createNewFile();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        
        
        TipInfo object = (TipInfo) server.getTipInfoList().get(0);
        LocalizationJarUtil util = new LocalizationJarUtil(object.getDbConnectionInfo());
        
        if (!cmd.equals("write")){
            System.out.println("Reading file from " + object.getDbConnectionInfo().getTIPHost());
            
            util.writeJarToFile(file);
        } else {
            System.out.println("Write file to " + object.getDbConnectionInfo().getTIPHost());
            try {
                util.writeJarToServer(file);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
        }

    }

    public int getInstanceCount() {
        return this.getTipInfoList().size();
    }

    public void clear() {
        tipInfoList = null;
        
    }

    public TipInfo[] getSelectedServers() {
        
        ArrayList temp = new ArrayList();
        
        
        Iterator iter = getTipInfoList().iterator();
        while (iter.hasNext()) {
            TipInfo element = (TipInfo) iter.next();
            if (element.isSelected()) {
                temp.add(element);
            }
        }
        
        // Selected servers keep list order; none selected gives an empty array.
        return (TipInfo[]) (TipInfo[]) temp.toArray(new TipInfo[temp.size()]);
    }

    public void install(APInstallApp apInstallerApp, HashMap styleSheetZips,boolean force) {
        
        TipInfo[] selectedServers = this.getSelectedServers();
        
        for (int i =0;i<selectedServers.length;i++) {
            DBConnectionInfo  serverConnectInfo = selectedServers[i].getDbConnectionInfo();
            apInstallerApp.setDbConnectionInfo(serverConnectInfo);
            // Each server's work is bracketed by setTransaction and commit on its own ToolkitHTTP.
            serverConnectInfo.getToolkitHTTP().setTransaction();
            
            apInstallerApp.doLocalization();            
            
            try {
                apInstallerApp.loadStyleSheets(styleSheetZips,force) ;
            } catch (Exception e) {
                // A stylesheet failure marks the run for error exit, but the commit below still
                // runs and the loop moves on to the next server.
                Logging.setErrorExit(true);
                Logging.error("Fatal error loading StyleSheets to Server", e); 
            }
            serverConnectInfo.getToolkitHTTP().commit();
        }
        
        
    }

    public boolean testConnection() {
        return this.getTipInfoList().size() > 0;
    }

    public ArrayList getTipInfoList() {
        if (tipInfoList == null) {
            // If building a TipInfo from the given connection info throws ConnectException, the
            // topology query runs instead; other exceptions propagate to the caller.
            try {
                TipInfo tipInfo = new TipInfo(this.connectionInfo);
                tipInfoList = new ArrayList();
                tipInfoList.add(tipInfo);
                
            } catch (ConnectException e) {
            
                topologyLoaded = retrieveTopologyDoc();
            }
        }
        
        return tipInfoList;
    }

    public boolean isTopologyLoaded() {
        return this.topologyLoaded;
    }
}
