/*
 * Collects five database connection settings (host, user, password, port, SID) in a Swing form and
 * reports readiness to its container through property-change events. Every edit to a field clears
 * the tested flag and status text, then fires ENABLE_NEXT according to whether all five fields are
 * non-empty. testDataBase either confirms an earlier success or starts a background thread that
 * initializes DatabaseAccess with a host:port:sid string and reads a version record id. The thread
 * hands its outcome back to the event thread, which sets connectionTested and fires
 * DATA_BASE_CONNECTION_TESTED and NAVIGATE_NEXT on success, or ENABLE_BACK on failure. Callers
 * then read the entered values through getConnectionInfo and the looked-up id through
 * getSilverStreamDB.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.VersionInfo;
import com.elsadex.ap.util.logging.Logging;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DataBasePanel
extends JPanel
implements DocumentListener, ComponentListener, FocusListener {
    private JTextField   hostFld;
    private JTextField   userFld;
    private JTextField   portFld;
    private JTextField   sidFld;
    private JPasswordField passwordFld;
    private BannerPanel  bannerPanel;
    /**
     * Becomes true only in the success Runnable on the event thread, and any document edit resets
     * it to false, so a changed value always needs a new test.
     */
    private boolean      connectionTested;
    private JLabel       statusLabel;
    /**
     * Holds the first id returned by the version query; it stays null until a successful test
     * finds a record, and edits or later failures do not clear it.
     */
    private String       silverStreamDB;

    public DataBasePanel() {
        createComponents();
        buildUI();
        // Registers this panel for its own show events, so componentShown checks the fields and
        // moves focus each time the panel appears.
        addComponentListener(this);
    }

    private void buildUI() {
        GridBagConstraints gbc = new GridBagConstraints();

        // Labels sit in column 0 with weight 0.01 and fields in column 1 with weight 10, so the
        // fields take nearly all extra width; rows 2 to 6 hold the five settings under the banner
        // in row 1.
        setLayout(new GridBagLayout());
        set(gbc, 0, 1, 2, 1, 0, 0, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        add(bannerPanel, gbc);
        set(gbc, 0, 2, 1, 1, 0.01, 0, 4, 12, 0, 3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(new JLabel("DB Host:"), gbc);
        set(gbc, 0, 3, 1, 1, 0.01, 0, 4, 12, 0, 3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(new JLabel("DB User:"), gbc);
        set(gbc, 0, 4, 1, 1, 0.01, 0, 4, 12, 0, 3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(new JLabel("DB Password:"), gbc);
        set(gbc, 0, 5, 1, 1, 0.01, 0, 4, 12, 0, 3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(new JLabel("DB Port:"), gbc);
        set(gbc, 0, 6, 1, 1, 0.01, 0, 4, 12, 0, 3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(new JLabel("DB SID:"), gbc);

        set(gbc, 1, 2, 1, 1, 10, 0, 4, 4, 0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(hostFld, gbc);
        set(gbc, 1, 3, 1, 1, 10, 0, 4, 4, 0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(userFld, gbc);
        set(gbc, 1, 4, 1, 1, 10, 0, 4, 4, 0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(passwordFld, gbc);
        set(gbc, 1, 5, 1, 1, 10, 0, 4, 4, 0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(portFld, gbc);
        set(gbc, 1, 6, 1, 1, 10, 0, 4, 4, 0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(sidFld, gbc);

        set(gbc, 0, 20, 2, 1, 1, 1, 4, 4, 0, 20, GridBagConstraints.BOTH, GridBagConstraints.WEST);
        // Its weighty of 1 is the only vertical weight, so it takes all spare height, keeping the
        // form at the top and the status label at the bottom.
        add(new JLabel(" "), gbc); // Pusher

        set(gbc, 0, 21, 2, 1, 1, 0, 4, 4, 0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        add(statusLabel, gbc);


    }

    private void createComponents()
    {
        bannerPanel = new BannerPanel();
        bannerPanel.setTitleText("Proviso Property Selection");
        bannerPanel.setInfoText("   Specify database access parameters");

        // Four fields start with defaults, so on first show only the password is empty, and
        // componentShown focuses it.
        hostFld = createTextFld("localhost");
        userFld = createTextFld("PV_ADMIN");
        portFld = createTextFld("1521");
        sidFld  = createTextFld("PV");
        passwordFld = new JPasswordField();
        // The password field is built directly because createTextFld makes a plain JTextField, but
        // it needs the same document and focus listeners.
        passwordFld.getDocument().addDocumentListener(this);
        passwordFld.addFocusListener(this);
        statusLabel = new JLabel(" ");

    }

    private JTextField createTextFld(String defaultText)
    {
        JTextField  fld = new JTextField(30);
        fld.setText(defaultText);
        fld.getDocument().addDocumentListener(this);
        fld.addFocusListener(this);
        return fld;
    }
    /**
     * All three document callbacks do the same work, so any insert, removal or attribute change
     * invalidates an earlier test.
     */
    public void changedUpdate(DocumentEvent e) {
        setConnectionTested(false);
        validateFields();
    }
    public void insertUpdate(DocumentEvent e) {
        setConnectionTested(false);
        validateFields();
    }
    public void removeUpdate(DocumentEvent e) {
        setConnectionTested(false);
        validateFields();
    }
    public void componentHidden(ComponentEvent e) {
        Logging.debug("Database Panel exit: connection tested = " + connectionTested);
    }
    public void componentMoved(ComponentEvent e) {
    }
    public void componentResized(ComponentEvent e) {
    }
    /**
     * Focus goes to the first empty field in form order: host, user, password, port, SID. If every
     * field is filled, focus is left alone.
     */
    public void componentShown(ComponentEvent e) {
        validateFields();
        Logging.debug("Database Panel Shown");
        // Set initial focus so user does not have to click in first field
        if ( hostFld.getText().length() == 0 ) {
            hostFld.requestFocus();
        } else if ( userFld.getText().length() == 0 ) {
            userFld.requestFocus();
        } else if ( passwordFld.getPassword().length == 0 ) {
            passwordFld.requestFocus();
        } else if ( portFld.getText().length() == 0 ) {
            portFld.requestFocus();
        } else if ( sidFld.getText().length() == 0 ) {
            sidFld.requestFocus();
        }
    }
    private void validateFields() {
        boolean valid = hostFld.getText().length() > 0 && userFld.getText().length() > 0 &&
            portFld.getText().length() > 0 && sidFld.getText().length() > 0 && passwordFld.getPassword().length > 0;
        // The old value is always the opposite of the new one, so the event is never suppressed as
        // unchanged; with all five fields filled it fires false to true.
        this.firePropertyChange("ENABLE_NEXT", !valid, valid);
    }

    /**
     * When untested, it fires true to false to signal that a test is pending, then starts one.
     * Otherwise it fires false to true at once, without reconnecting.
     */
    public void testDataBase() {
        if (! connectionTested ) {
            this.firePropertyChange("DATA_BASE_CONNECTION_TESTED", true, false);
            statusLabel.setText("Testing database connection - Please wait");
            startDBTest();
        } else {
            this.firePropertyChange("DATA_BASE_CONNECTION_TESTED", false, true);
        }
    }

    private void startDBTest() {
       Runnable runner = new Runnable() {
           public void run() {
               // Do our expensive thing here
               StringBuffer dbStatus = null;
               // The field values are read here, on the worker thread. With the defaults the
               // connection string becomes localhost:1521:PV.
               DataBaseConnectionInfo  connnectionInfo =  getConnectionInfo();
               try {
                   DatabaseAccess.init( connnectionInfo.getHost() + ":" + connnectionInfo.getPort() + ":" +
                                        connnectionInfo.getSid(),
                                        connnectionInfo.getUser(), connnectionInfo.getPw());
                   DatabaseAccess dba = DatabaseAccess.getInstance();
                   Vector records = VersionInfo.getComponentIds(dba, "DV", "exteNd Application Server");
                   // Only the first record is kept; an empty result leaves silverStreamDB at its
                   // previous value.
                   if ( records.size() > 0 ) {
                      silverStreamDB = (String)records.get(0);
                   }

               } catch ( ClassNotFoundException ex) {
                   dbStatus = new StringBuffer("Database driver error: ");
                   dbStatus.append( ex.getMessage() );
               } catch ( SQLException ex ) {
                  dbStatus = new StringBuffer("Database parameter error: ");
                  dbStatus.append(ex.getMessage());
               }

               // set status label on the event thread

               Runnable statusRun = null;

               // A null dbStatus means neither caught exception occurred, so both the connection
               // and the query completed.
               if ( dbStatus == null ) {
                   statusRun = new Runnable() {
                       public void run() {
                           statusLabel.setText("Database test successful");
                           // Both this flag and the events are set inside invokeLater, so
                           // listeners see them on the event thread in this order.
                           connectionTested = true;
                           firePropertyChange("DATA_BASE_CONNECTION_TESTED", false, true);
                           firePropertyChange("NAVIGATE_NEXT", true,false);
                       }
                   };

               } else {
                   final String status = dbStatus.toString();
                   statusRun = new Runnable() {
                       public void run() {
                           Logging.warning(status);
                           statusLabel.setText(status);
                           // On failure the flag stays false and ENABLE_BACK is fired, while the
                           // status label shows the driver or parameter message.
                           firePropertyChange("ENABLE_BACK", false, true);
                           connectionTested = false;
                       }

                   };
               }
               // add status run to event queue for issue after this runnable exits
              EventQueue.invokeLater(statusRun);
           }
       };
       // Running the test on its own thread keeps the event thread free, so the "Please wait" text
       // can paint while the connection is attempted.
       Thread t = new Thread(runner);
       t.start();
    }

    public boolean isConnectionTested() {
        return connectionTested;
    }

    public DataBaseConnectionInfo getConnectionInfo() {
        DataBaseConnectionInfo db = new DataBaseConnectionInfo();
        db.setHost(hostFld.getText());
        db.setUser(userFld.getText());
        // The password char array is copied into a String because DataBaseConnectionInfo stores it
        // that way.
        db.setPw(new String(passwordFld.getPassword()));
        db.setSid(sidFld.getText());
        db.setPort(portFld.getText());
        return db;
    }
    /**
     * Clears the tested flag and blanks the status label, as every edit requires.
     */
    private void setConnectionTested(boolean b) {
        connectionTested=false;
        statusLabel.setText(" ");
    }
    /**
     * add copies the constraints it is given, so one GridBagConstraints object can be reset and
     * reused for every cell; a new Insets is created each time.
     */
    private void set(GridBagConstraints gbc, int x, int y,int w, int h, double wx, double wy,
      int top, int left, int bottom, int right, int fill, int anchor) {
        gbc.fill = fill;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        gbc.weightx = wx;
        gbc.weighty = wy;
        gbc.insets = new Insets(top, left, bottom, right);
        gbc.anchor = anchor;
    }
    public void focusGained(FocusEvent e) {
       // Every field that registers this listener is a JTextField or a JPasswordField (a
       // subclass), so the cast holds; the field's whole text is selected so typing replaces it.
       JTextField fld = (JTextField)e.getSource();
       fld.setSelectionStart(0);
       fld.setSelectionEnd(fld.getText().length());
    }
    public void focusLost(FocusEvent e) {
    }

    /**
     * Returns null until a successful test has found at least one matching record.
     */
    public String getSilverStreamDB() {
        return silverStreamDB;
    }

}
