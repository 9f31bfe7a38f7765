/*
 * A wizard page that collects the host, user, password, port and SID for a database connection and
 * checks that they work. Any edit to a field clears the tested flag and the status text, then
 * fires ENABLE_NEXT according to whether all five fields are filled. testDataBase copies the field
 * values into the shared DBConnectionInfo and runs the connection check on a new thread. The
 * outcome is handed back to the event queue, which sets the status label and connectionTested and
 * fires CONNECTION_TESTED and NAVIGATE_NEXT on success, or ENABLE_BACK on failure.
 */
package com.elsadex.ap.install.wizard;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.VersionInfo;
import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.install.wizard.widgets.BannerPanel;
import com.elsadex.ap.ui.util.GUIUtils;
import com.elsadex.ap.util.logging.Logging;

import java.awt.EventQueue;
import java.awt.GridBagLayout;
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

public class DataBasePanel extends JPanel implements DocumentListener,
		ComponentListener, FocusListener {

	private JTextField hostFld;

	private JTextField userFld;

	private JTextField portFld;

	private JTextField sidFld;

	private JPasswordField passwordFld;

	private BannerPanel bannerPanel;

	private boolean connectionTested;

	private JLabel statusLabel;

	private final DBConnectionInfo dbConnectionInfo;

	/**
	 * Fields must exist before the layout places them and before updateFieldValues runs. Filling
	 * the fields fires the document listeners, which touch statusLabel, so the call order here
	 * must stay as it is.
	 */
	public DataBasePanel(DBConnectionInfo dbConnectionInfo) {
		this.dbConnectionInfo = dbConnectionInfo;
		createComponents();
		buildUI();
		addComponentListener(this);
		updateFieldValues();

	}

	private void buildUI() {
		setLayout(new GridBagLayout());
		// set components
		GUIUtils.set(this, bannerPanel, 0, 1, 2, 1, 0.0, 0.0, 0, 0, 0, 0, 2, 11);
		GUIUtils.set(this, new JLabel("DB Host:"), 0, 2, 1, 1, .01, 0.0, 4, 12, 0, 3, 2, 17);
		GUIUtils.set(this, new JLabel("DB User:"), 0, 3, 1, 1, .01, 0.0, 4, 12, 0, 3, 2, 17);
		GUIUtils.set(this, new JLabel("DB Password:"), 0, 4, 1, 1, .01, 0.0, 4, 12, 0, 3, 2, 17);
		GUIUtils.set(this, new JLabel("DB Port:"), 0, 5, 1, 1, .01, 0.0, 4, 12, 0, 3, 2, 17);
		GUIUtils.set(this, new JLabel("DB SID:"), 0, 6, 1, 1, .01, 0.0, 4, 12, 0, 3, 2, 17);

		GUIUtils.set(this, hostFld, 1, 2, 1, 1, 10.0, 0.0, 4, 4, 0, 20, 2, 17);
		GUIUtils.set(this, userFld, 1, 3, 1, 1, 10.0, 0.0, 4, 4, 0, 20, 2, 17);
		GUIUtils.set(this, passwordFld, 1, 4, 1, 1, 10.0, 0.0, 4, 4, 0, 20, 2, 17);
		GUIUtils.set(this, portFld, 1, 5, 1, 1, 10.0, 0.0, 4, 4, 0, 20, 2, 17);
		GUIUtils.set(this, sidFld, 1, 6, 1, 1, 10.0, 0.0, 4, 4, 0, 20, 2, 17);
		GUIUtils.set(this, new JLabel(" "), 0, 20, 2, 1, 1.0, 1.0, 4, 4, 0, 20, 1, 17);
		GUIUtils.set(this, statusLabel, 0, 21, 2, 1, 1.0, 0.0, 4, 4, 0, 20, 2, 17);
	}

	private void createComponents() {
		bannerPanel = new BannerPanel();
		bannerPanel.setTitleText("Database Connection");
		bannerPanel.setInfoText("   Specify database access parameters");
		hostFld = createTextFld();
		userFld = createTextFld();
		portFld = createTextFld();
		sidFld = createTextFld();

		passwordFld = new JPasswordField();
		passwordFld.getDocument().addDocumentListener(this);
		passwordFld.addFocusListener(this);
		statusLabel = new JLabel(" ");
	}

	/**
	 * A null password leaves the password field empty rather than passing null to setText.
	 */
	private void updateFieldValues() {
		hostFld.setText(dbConnectionInfo.getPvHost());
		userFld.setText(dbConnectionInfo.getPvUser());
		portFld.setText(dbConnectionInfo.getPvPort());
		sidFld.setText(dbConnectionInfo.getPvSid());
		if (dbConnectionInfo.getPvPW() != null) {
			passwordFld.setText(dbConnectionInfo.getPvPW());
		}
	}

	/**
	 * Each text field reports its edits and focus to this panel, so all of them share one
	 * validation path.
	 */
	private JTextField createTextFld() {
		JTextField fld = new JTextField(30);
		fld.getDocument().addDocumentListener(this);
		fld.addFocusListener(this);
		return fld;
	}

	/**
	 * All three document callbacks behave the same way: any change makes an earlier successful
	 * test stale, so the flag is cleared before revalidating.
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
	 * Revalidates on entry so that Next matches the current values. Focus then goes to the first
	 * empty field, in the order host, user, password, port, SID; if all five are filled, focus is
	 * left where it is.
	 */
	public void componentShown(ComponentEvent e) {
		validateFields();
		Logging.debug("Database Panel Shown");
		if (hostFld.getText().length() == 0) {
			hostFld.requestFocus();
		}
		else if (userFld.getText().length() == 0) {
			userFld.requestFocus();
		}
		else if (passwordFld.getPassword().length == 0) {
			passwordFld.requestFocus();
		}
		else if (portFld.getText().length() == 0) {
			portFld.requestFocus();
		}
		else if (sidFld.getText().length() == 0) {
			sidFld.requestFocus();
		}
	}

	/**
	 * The old value passed is always the opposite of the new one, so the event fires every time
	 * rather than being suppressed as "no change".
	 */
	private void validateFields() {
		boolean valid = (hostFld.getText().length() > 0 && userFld.getText().length() > 0 && portFld.getText().length() > 0 && sidFld.getText()
				.length() > 0 && passwordFld.getPassword().length > 0);
		firePropertyChange("ENABLE_NEXT", !valid, valid);
	}

	/**
	 * When a test has already passed, this only fires CONNECTION_TESTED true. Otherwise it first
	 * fires false, shows a waiting message, and starts a background test whose result arrives
	 * later.
	 */
	public void testDataBase() {
		if (!connectionTested) {
			firePropertyChange("CONNECTION_TESTED", true, false);
			statusLabel.setText("Testing database connection - Please wait");
			startDBTest();
		}
		else {
			firePropertyChange("CONNECTION_TESTED", false, true);
		}
	}

	/**
	 * The worker thread does the database work, but all label, flag and event updates run through
	 * EventQueue.invokeLater on the event thread.
	 */
	private void startDBTest() {

		Runnable runner = new Runnable() {
			public void run() {

				StringBuffer dbStatus = null;
				updateConnectionInfo();
				try {
					dbConnectionInfo.initDBA();
					DatabaseAccess dba = DatabaseAccess.getInstance();
					Vector records = VersionInfo.getComponentIds(dba, "DV", "exteNd Application Server");
					if (records.size() > 0) {
						String host = (String) records.get(0);
						// The stored value is split at its last colon; for example "dbhost:9000"
						// gives host "dbhost" and port "9000". A value with no colon is only
						// logged.
						if (host == null || host.indexOf(":") == -1) {
							Logging.debug("Could not set host and port from value:" + host);
						}
						else {
							// Host and port already present in the connection info are kept; only
							// null values are filled from the database record.
							if (dbConnectionInfo.getSsHost() == null) {
								dbConnectionInfo.setSsHost(host.substring(0, host.lastIndexOf(":")));
							}
							if (dbConnectionInfo.getSsPort() == null) {
								dbConnectionInfo.setSsPort((host.substring(host.lastIndexOf(":") + 1)));
							}
						}
					}
				}
				catch (ClassNotFoundException ex) {
					dbStatus = new StringBuffer("Database driver error: ");
					dbStatus.append(ex.getMessage());
				}
				catch (SQLException ex) {
					dbStatus = new StringBuffer("Database parameter error: ");
					dbStatus.append(ex.getMessage());
				}

				Runnable statusRun = null;
				// A null dbStatus means no caught exception occurred, which counts as success even
				// when no version record was found.
				if (dbStatus == null) {
					statusRun = new Runnable() {
						public void run() {
							statusLabel.setText("Database test successful");
							connectionTested = true;
							firePropertyChange("CONNECTION_TESTED", false, true);
							firePropertyChange("NAVIGATE_NEXT", true, false);
						}
					};
				}
				else {
					final String status = dbStatus.toString();
					statusRun = new Runnable() {
						public void run() {
							Logging.warning(status);
							statusLabel.setText(status);

							firePropertyChange("ENABLE_BACK", false, true);
							connectionTested = false;
						}
					};
				}
				EventQueue.invokeLater(statusRun);
			}
		};

		Thread t = new Thread(runner);
		t.start();
	}

	public boolean isConnectionTested() {
		return connectionTested;
	}

	/**
	 * Copies every field into the shared connection info; the password is turned from its char
	 * array into a String.
	 */
	public void updateConnectionInfo() {
		dbConnectionInfo.setPvHost(hostFld.getText());
		dbConnectionInfo.setPvUser(userFld.getText());
		dbConnectionInfo.setPvPW(new String(passwordFld.getPassword()));
		dbConnectionInfo.setPvSid(sidFld.getText());
		dbConnectionInfo.setPvPort(portFld.getText());
	}

	private void setConnectionTested(boolean tested) {
		connectionTested = false;
		statusLabel.setText(" ");
	}

	/**
	 * A text field has received focus, so select all its text
	 * 
	 * @param e
	 *            FocusEvent
	 */
	public void focusGained(FocusEvent e) {
		// The cast also covers the password field, since JPasswordField extends JTextField.
		JTextField fld = (JTextField) e.getSource();
		fld.setSelectionStart(0);
		fld.setSelectionEnd(fld.getText().length());
	}

	public void focusLost(FocusEvent e) {
	}

}
