/*
 * Collects host, port, database, user and password for a SilverStream server into a shared
 * DBConnectionInfo, and checks them by fetching a file from that server. When the panel is shown,
 * it loads the fields from DBConnectionInfo, validates them and focuses the first empty field.
 * Every edit clears the status line and fires "ENABLE_NEXT", which is true only when all five
 * fields are non-empty. testDataBase starts a background thread that copies the fields back
 * through updateConnectionInfo, opens the connection, and reports the result on the event thread
 * through the status label and property changes.
 */
package com.elsadex.ap.install.wizard;

import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.install.wizard.widgets.BannerPanel;
import com.elsadex.ap.net.SilverStreamHTTP;
import com.elsadex.ap.ui.util.GUIUtils;
import com.elsadex.ap.util.logging.Logging;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SilverStreamPanel extends JPanel implements ComponentListener, DocumentListener, FocusListener, ActionListener {
	private JTextField hostFld;

	private JTextField portFld;

	private JTextField dbFld;

	private JTextField userFld;

	private JPasswordField passwordFld;

	private BannerPanel bannerPanel;

	private JLabel statusLabel;

	/**
	 * Set to true only by a successful background test, reset on edits through
	 * setConnectionTested, and read by testDataBase to skip a repeat test.
	 */
	private boolean connectionTested;

	protected File remoteFile;

	private final DBConnectionInfo dbConnectionInfo;

	public SilverStreamPanel(DBConnectionInfo dbConnectionInfo) {
		this.dbConnectionInfo = dbConnectionInfo;
		createComponents();
		buildUI();
		addComponentListener(this);
	}

	private void buildUI() {
		setLayout(new GridBagLayout());
		
		
		GUIUtils.set(this, bannerPanel, 0, 1, 2, 1,                      0,        0,          0,  0,  0,  0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		GUIUtils.set(this, new JLabel("SilverStream Host:"), 0, 2, 1, 1,       0.01,     0.0,           4, 12,  0,  3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		GUIUtils.set(this, new JLabel("SilverStream User:"), 0, 3, 1, 1,       0.01,     0.0,           4, 12,  0,  3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		GUIUtils.set(this, new JLabel("SilverStream Password:"), 0, 4, 1, 1,   0.01,     0.0,           4, 12,  0,  3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		GUIUtils.set(this, new JLabel("SilverStream Port:"),   0, 5, 1, 1,     0.01,     0.0,           4, 12,  0,  3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		GUIUtils.set(this, new JLabel("TNS Name for Metric Database:"),   0, 6, 1, 1,     0.01,     0.0,           4, 12,  0,  3, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

		GUIUtils.set(this, hostFld,             1, 2, 1, 1,    10,     0,           4,  4,  0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		GUIUtils.set(this, userFld,             1, 3, 1, 1,    10,     0,           4,  4,  0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		GUIUtils.set(this, passwordFld,         1, 4, 1, 1,    10,     0,           4,  4,  0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		GUIUtils.set(this, portFld,             1, 5, 1, 1,    10,     0,           4,  4,  0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		GUIUtils.set(this, dbFld,               1, 6, 1, 1,    10,     0,           4,  4,  0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

		GUIUtils.set(this, new JLabel(" "),     0,20,  2, 1,  1,     1,           4,  4,   0, 20, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		GUIUtils.set(this, statusLabel,         0,21,  2, 1,  1,     0,           4,  4,   0, 20, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
	}

	private void createComponents() {
		bannerPanel = new BannerPanel();		
		bannerPanel.setTitleText("Proviso Property Selection");
		bannerPanel.setInfoText("   Specify SilverStream database access parameters");

		hostFld = createTextFld();
		portFld = createTextFld();
		dbFld = createTextFld();
		userFld = createTextFld();
		passwordFld = new JPasswordField();
		// The password field is wired by hand because createTextFld builds plain text fields, yet
		// it needs the same edit and focus listeners.
		passwordFld.getDocument().addDocumentListener(this);
		passwordFld.addFocusListener(this);

		statusLabel = new JLabel(" ");
	}

	public void updateFieldValues() {
		hostFld.setText(dbConnectionInfo.getSsHost());
		portFld.setText(dbConnectionInfo.getSsPort());
		dbFld.setText(dbConnectionInfo.getSsDB());
		userFld.setText(dbConnectionInfo.getSsUser());
		// A null stored password leaves the field's current contents as they are instead of
		// overwriting them.
		if (dbConnectionInfo.getSsPW() != null) {
			passwordFld.setText(dbConnectionInfo.getSsPW());
		}
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
		updateFieldValues();
		// Validation runs after the values are loaded, so ENABLE_NEXT matches what the fields now
		// hold.
		validateFields();
		Logging.debug("Database Panel Shown");
    	// Focus goes to the first empty field in the order host, port, database, user; when all
    	// four hold text it lands on the password field.
    	if (hostFld.getText().length()==0) {
    		hostFld.requestFocus();
    	} else if (portFld.getText().length()==0) {
    		portFld.requestFocus();
    	} else if (dbFld.getText().length()==0) {
    		dbFld.requestFocus();
    	} else if (userFld.getText().length()==0) {
    		userFld.requestFocus();
    	} else {
    		passwordFld.requestFocus();
    	}
	}

	public void changedUpdate(DocumentEvent e) {
		// Any edit to any field makes an earlier test result stale, so the tested state and status
		// text are cleared before revalidating.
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

	private void setConnectionTested(boolean b) {
		this.connectionTested = false;
		statusLabel.setText(" ");		
	}

	public void focusGained(FocusEvent e) {
		// The cast holds for every registered source, since createTextFld returns JTextFields and
		// JPasswordField extends JTextField.
		JTextField fld = (JTextField) e.getSource();
		// Selecting the whole text on focus lets new typing replace the old value instead of being
		// added to it.
		fld.setSelectionStart(0);
		fld.setSelectionEnd(fld.getText().length());
	}

	private void validateFields() {
		// Each field only has to be non-empty; a single space counts as content, and the port is
		// not checked to be numeric.
		boolean valid = hostFld.getText().length() > 0
				        && userFld.getText().length() > 0
						&& portFld.getText().length() > 0
						&& dbFld.getText().length() > 0
				        && passwordFld.getPassword().length > 0;
		// Old and new values are always opposite, so the event fires on every check; with an empty
		// password it fires true to false.
		firePropertyChange("ENABLE_NEXT", !valid, valid);
	}

	public void focusLost(FocusEvent e) {

	}

	private JTextField createTextFld() {
		JTextField fld = new JTextField(30);
		fld.getDocument().addDocumentListener(this);
		fld.addFocusListener(this);
		return fld;
	}

	private void startDBTest() {
		// The network check runs on its own thread so the event thread is not blocked while the
		// connection is made.
		Runnable runner = new Runnable() {
			public void run() {
				// The current entries are copied into the shared DBConnectionInfo first, because
				// SilverStreamHTTP is built from that object.
				updateConnectionInfo();
	
				boolean tmptest = true;
				String message = null;
				try {
//	 Check set up access to SilverStream server
					SilverStreamHTTP ssServer = new SilverStreamHTTP( dbConnectionInfo );
			        // A successful test means the jar at this path could be opened; the stream is
			        // closed at once without reading any data.
			        URLConnection connection = ssServer.openConnection("/SilverStream/Classes/Jars/DVAppPackBundles.jar");
			        InputStream inputStream = connection.getInputStream();
			        inputStream.close();
					message = "Database test successful";
					
				} catch (UnknownHostException e) {
					message = "Unknown Host:" + e.getMessage();
					tmptest =false;
					Logging.warning(message);
					Logging.debug(message,e);
				} catch (IOException e) {
					Logging.debug(e.getMessage(),e);
					message = e.getMessage();
					tmptest = false;
				}
	
				// update the feedback on the event thread
				final boolean test = tmptest;
				final String status = message;
				// The label and the property-change listeners are updated on the event dispatch
				// thread, through invokeLater, rather than on the test thread.
				Runnable statusRun = new Runnable() {
					public void run() {
						statusLabel.setText(status);
						connectionTested = test;
						if (test) {
							// On success, listeners receive CONNECTION_TESTED and then
							// NAVIGATE_NEXT; on failure only ENABLE_BACK fires, so the wizard
							// stays on this panel.
							firePropertyChange("CONNECTION_TESTED", false, true);
							firePropertyChange("NAVIGATE_NEXT", false, true);
						} else {
							firePropertyChange("ENABLE_BACK", false, true);
						}
					}
				};
				EventQueue.invokeLater(statusRun);
			}
		};
		Thread t = new Thread(runner);
		t.start();
	}

	public void updateConnectionInfo() {
		dbConnectionInfo.setSsHost(hostFld.getText());
		dbConnectionInfo.setSsUser(userFld.getText());
		dbConnectionInfo.setSsPW(new String(passwordFld.getPassword()));
		dbConnectionInfo.setSsDB(dbFld.getText());
		dbConnectionInfo.setSsPort(portFld.getText());
	}

	public boolean isConnectionTested() {
		return connectionTested;
	}

	public void testDataBase() {
		// An untested connection fires CONNECTION_TESTED from true to false and starts the
		// background check; a tested one fires false to true at once, without contacting the
		// server.
		if (!connectionTested) {
			firePropertyChange("CONNECTION_TESTED", true, false);
			statusLabel.setText("Testing database connection - Please wait");
			startDBTest();
		} else {
			firePropertyChange("CONNECTION_TESTED", false, true);
		}
	}
	
	public synchronized void postMessage(String message) {
		// postMessage may be called from any thread, because the label update is queued to the
		// event thread.
		final String m = message;
		Runnable runner = new Runnable() {
			public void run() {
				statusLabel.setText(m);
			}
		};
		EventQueue.invokeLater(runner);
	}
	
	public void actionPerformed(ActionEvent e) {
		// Rechecking the fields sends a fresh ENABLE_NEXT event to listeners.
		this.validateFields();
	}

}
