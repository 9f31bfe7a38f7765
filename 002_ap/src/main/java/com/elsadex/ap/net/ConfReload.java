/*
 * Tells each registered collector to reload its configuration, but only the parts flagged as
 * changed. The collectRequestAdded, mibAdded and formulaAdded callbacks set the flags, and
 * setEnabled must be switched on. doConfReload then reads the collector list from the database and
 * sends the matching reload messages. Nothing in this class clears a flag once it is set.
 */
package com.elsadex.ap.net;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.MibFile;
import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.install.wizard.DefaultStatusMonitor;
import com.elsadex.ap.toolkit.CollectRequest;
import com.elsadex.ap.toolkit.Formula;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class ConfReload {

    /**
     * Rebuilt on each enabled doConfReload call from the cfg_register rows.
     */
    ArrayList collectors;

    private APStatusListener statusListener;
    private final  DatabaseAccess dba;
    private boolean enabled;
    private boolean doSnmp;
    private boolean doMibs;
    private boolean doRequests;

    public ConfReload(DatabaseAccess dba, APStatusListener statusListener) {
        this.dba=dba;
        this.statusListener=statusListener;
    }

    public static void main(String[] args) {
        DBConnectionInfo dbConnect=new DBConnectionInfo();
        dbConnect.setDefaults();

        Logging.setLogFile("confReload.log");
        Logging.setDebug(true);
        Logging.setConsolOut(true);

        String[] hosts=new String[] {"collector1.example", "collector2.example"};

        // Each host is used as both the database host and the server host, and a fresh ConfReload
        // runs for each host with the MIB flag set.
        for (int i=0;i<hosts.length; i++) {
            String host=hosts[i];
            dbConnect.setPvHost(host);
            dbConnect.setSsHost(host);
            try {
                dbConnect.initDBA();
                ConfReload confReload=new ConfReload(DatabaseAccess.getInstance(), new DefaultStatusMonitor());
                confReload.setEnabled(true);
                confReload.formulaAdded(new Formula(""));
                confReload.mibAdded(new MibFile());
                confReload.doConfReload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void doConfReload() throws Exception {
        if (enabled) {
            Statement statement=dba.createStatement();
            // Collectors are register entries whose name starts with pvmd_ and whose port is
            // positive.
            ResultSet rs=statement.executeQuery("SELECT str_host, int_port FROM cfg_register WHERE str_name LIKE 'pvmd_%' "+
                    "AND int_port > 0");

            collectors=new ArrayList();
            while (rs.next()) {
                Collector collector=new Collector(rs.getString(1), rs.getInt(2), statusListener);
                collectors.add(collector);
            }

            statement.close();

            // Each collector can receive up to four messages, so three collectors give a status
            // maximum of 12, even when fewer flags are set.
            statusListener.setStatusMax(collectors.size()*4);

            Iterator iter=collectors.iterator();

            while (iter.hasNext()) {
                Collector collector=(Collector)iter.next();
                try {
                    if (doSnmp) collector.sendReloadMessage(ReloadMessage.PVMFormulas);
                    if (doMibs) collector.sendReloadMessage(ReloadMessage.PVMMIBS);
                    if (doRequests) collector.sendReloadMessage(ReloadMessage.PVMRequests);
                    // The resources reload follows the specific ones and is sent whenever any of
                    // the three flags is set.
                    if (doSnmp || doMibs || doRequests) collector.sendReloadMessage(ReloadMessage.PVMResources);

                } catch (Exception e) {
                    // A failure on one collector is logged, and the loop moves on to the next.
                    Logging.warning("Could not connect to collector for conf reload: "+collector.toString(), e);
                }
            }
        }
    }

    public void collectRequestAdded(CollectRequest cr)
    {
        // The debug line is written only on the first change that turns the flag on.
        if (!doRequests) {
            Logging.debug("Collect Request updated or installed, enabling ConfReload PVM REQUESTS");
        }

        doRequests=true;
    }

    public void mibAdded(MibFile mibFile)
    {
        if (!doMibs) {
            Logging.debug("Mib updated or installed, enabling ConfReload PVM MIBs");
        }

        doMibs=true;
    }

    public void formulaAdded(Formula formula)
    {
        // Only SNMP formulas affect the collectors; other formulas leave the flag unchanged.
        if (formula.isSnmp()) {
            if (!doSnmp) {
                Logging.debug("SNMP formula updated or installed, enabling ConfReload PVM FORMULA");
            }

            doSnmp=true;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
        Logging.debug("ConfReload enable set to :"+enabled);
    }
}
