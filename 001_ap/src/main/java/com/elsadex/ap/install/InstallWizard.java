package com.elsadex.ap.install;

import com.elsadex.ap.util.logging.Logging;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class InstallWizard extends JFrame implements ActionListener, PropertyChangeListener {

	// Used to help in creating the middle card panel
	private static final String WELCOME_PANEL 		= "Welcome Panel";
	private static final String FEATURE_PANEL 		= "Feature Panel";
	private static final String DATABASE_PANEL 		= "Database Panel";
	private static final String LOCALIZATION_PANEL  = "Localization Panel";
	private static final String INSTALL_PANEL 		= "Install Progress Panel";
	private static final String FINISH_PANEL        = "FINISH_PANEL";

	// Utility array to help with the panels
	private static final String[] PANELS = {
	    WELCOME_PANEL, 
	    FEATURE_PANEL, 
	    DATABASE_PANEL,
	    LOCALIZATION_PANEL, 
	    INSTALL_PANEL, 
	    FINISH_PANEL
	};

	// Current panel showing
	private int currentPanel = 0;

	// Used to pass properties between components
	public static final String ENABLE_NEXT 					= "ENABLE_NEXT";
	public static final String ENABLE_FINISH			    = "ENABLE_FINSH";
	public static final String DATA_BASE_CONNECTION_TESTED 	= "DATA_BASE_CONNECTION_TESTED";
	public static final String ENABLE_BACK             		= "ENABLE_BACK";
	public static final String NAVIGATE_NEXT           		= "NAVIGATE_NEXT";
	public static final String LOCALIZATION_CONNECTION_TESTED = "LOCALIZATION_CONNECTION_TESTED";
	public static final String SKIP_LOCALIZATION = "SKIP_LOCALIZATION";

	// GUI components
	private JButton nextButton;
	private JButton backButton;
	private JButton finishButton;

	private JPanel buttonPanel;

	private CardLayout cardLayout;

	private JPanel cardPanel;

	private WelcomePanel welcomePanel;

	private LicensePanel licensePanel;

	private FeaturePanel featurePanel;

	private DataBasePanel dataBasePanel;
	
	private LocalizationPanel localizationPanel;

	private InstallProgressPanel installPanel;

	private FinishedPanel finishedPanel;

	public InstallWizard() {
		super("Application Pack Installer"); // Title
		JOptionPane.setRootFrame(this);
		
		setLookAndFeel();

        // Setting the properties
        System.setProperty("wizard.dir", System.getProperty("user.dir"));

		setIconImage(new ImageIcon(getClass().getResource("tv_install_16.gif")).getImage());

		setDefaultCloseOperation(HIDE_ON_CLOSE);

		buildButtonPanel();
		createComponents();
		buildUI();

		setSize(500, 450);

		setLocationRelativeTo(null);
	}

	// Building the button panel
	private void buildButtonPanel() {
		// Flow layout, right justified
		FlowLayout flow = new FlowLayout(FlowLayout.RIGHT);

		// With 8 pixels between the buttons
		flow.setHgap(8);

		// Initialize the panel
		buttonPanel = new JPanel(flow);

		// Going back and forth
		backButton = new JButton("<< Back");
		backButton.addActionListener(this);

		nextButton = new JButton("Next >>");
		nextButton.addActionListener(this);

		// Cancel button exits the installer
		finishButton = new JButton("Cancel");
		finishButton.addActionListener(this);

		buttonPanel.add(backButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(finishButton);

		getRootPane().setDefaultButton(nextButton);
	}

	// Building the rest of the user interface
	private void buildUI() {
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout); // using CardLayout

		// Default content Pane
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(cardPanel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		setContentPane(contentPane);

		cardPanel.add(welcomePanel,PANELS[0]);
		cardPanel.add(featurePanel,PANELS[1]);
		cardPanel.add(dataBasePanel,PANELS[2]);
		cardPanel.add(localizationPanel, PANELS[3]);
		cardPanel.add(installPanel,PANELS[4]);
		cardPanel.add(finishedPanel,PANELS[5]);

		currentPanel = 0;

		backButton.setVisible(false);
		cardLayout.show(cardPanel,PANELS[currentPanel]);

	}

	// Created the other components of the GUI
	private void createComponents() {

		welcomePanel = new WelcomePanel();

		licensePanel = new LicensePanel();
		licensePanel.addPropertyChangeListener(this);

		featurePanel = new FeaturePanel();
		featurePanel.addPropertyChangeListener(this);

		dataBasePanel = new DataBasePanel();
		dataBasePanel.addPropertyChangeListener(this);
		
		localizationPanel = new LocalizationPanel();
		localizationPanel.addPropertyChangeListener(this);

		installPanel = new InstallProgressPanel();
		installPanel.addPropertyChangeListener(this);

		finishedPanel = new FinishedPanel();
		finishedPanel.addPropertyChangeListener(this);
	}

	// Which buttom was pressed?
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();

		// Back button?
		if (src == backButton) {
		    
		    Logging.debug("Back Button Pressed");

			currentPanel--;
			cardLayout.show(cardPanel,PANELS[currentPanel]);

			if (currentPanel == 0)
				backButton.setVisible(false);

			nextButton.setEnabled(true);

		} // Next Button
		else if (src == nextButton) {

			Logging.debug("Next Button Pressed");

			// The "Next" button on the database panel 
			// forces a test connection
			if (PANELS[currentPanel].equals(DATABASE_PANEL) && !dataBasePanel.isConnectionTested()) {
			    dataBasePanel.testDataBase();
			}
			// The "Next" button on the localization panel
			// forces a test connection
			else if (PANELS[currentPanel].equals(LOCALIZATION_PANEL) && !localizationPanel.isConnectionTested()) {
			    localizationPanel.testDataBase();
			}
			// All other panels just need one click
			else {
			    fireNext();
			}

		} else if (src == finishButton) {
		    Logging.debug(finishButton.getText()+" button pushed");
		    System.exit(0);
		}
	}

	// Reacts to property changes fired by the panels
	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();

		// Should we enable the next button?
		if (prop.equals(ENABLE_NEXT)) {
			nextButton.setEnabled(Boolean.valueOf(evt.getNewValue().toString()).booleanValue());
		} // Should we enable back button
		else if (prop.equals(ENABLE_BACK)) {
			backButton.setEnabled(Boolean.valueOf(evt.getNewValue().toString()).booleanValue());
		}
		// Should we navigate to next panel
		else if (prop.equals(NAVIGATE_NEXT)) {
			fireNext();
		}
		// Did the connect test pass?
		else if (prop.equals(DATA_BASE_CONNECTION_TESTED) || prop.equals(LOCALIZATION_CONNECTION_TESTED)) {
		    
			boolean connectionPassed = Boolean.valueOf(evt.getNewValue().toString()).booleanValue();
			backButton.setEnabled(connectionPassed);
			nextButton.setEnabled(connectionPassed);
			nextButton.requestFocus();
		}
		// Should we install the localization?
		else if (prop.equals(SKIP_LOCALIZATION)) {

			boolean b = Boolean.valueOf(evt.getNewValue().toString()).booleanValue();
			installPanel.setSkipLocalization(b);
		}
		// Finished?
		else if (prop.equals(ENABLE_FINISH)) {
		    finishButton.setText("Finish");
		}

	}

	// Passes data on from the current panel and shows the next one
	private void fireNext() {
		if (PANELS[currentPanel].equals(FEATURE_PANEL))
			installPanel.setSelectedFeatures(featurePanel.getSelectedFeatures());

		else if (PANELS[currentPanel].equals(DATABASE_PANEL)) {
			installPanel.setDataBaseConnectionInfo(dataBasePanel.getConnectionInfo());
			localizationPanel.setHost(dataBasePanel.getSilverStreamDB());
		}
		else if (PANELS[currentPanel].equals(LOCALIZATION_PANEL)) {
		    if (featurePanel.selectionHasLocalization()) {
			    installPanel.setLocalizationInstaller(localizationPanel.getInstall());
			    installPanel.setSilverStreamConnectInfo(localizationPanel.getConnectionInfo());
		    }
		}
		currentPanel = Math.min(currentPanel + 1, PANELS.length - 1);
		cardLayout.show(cardPanel, PANELS[currentPanel]);

        // If there is no localization to install
        // then skip the localization panel
		if (PANELS[currentPanel].equals(LOCALIZATION_PANEL) 
		    && !featurePanel.selectionHasLocalization()) {
		    
			fireNext();
		} 
		// I can allow for going back now
		backButton.setVisible(true);

		// Want to prevent a user from back and forth thought install
		if (PANELS[currentPanel].equals(INSTALL_PANEL)) {
			nextButton.setEnabled(false);
			backButton.setEnabled(false);
		}
		// Can't control the finished panel
		else if (PANELS[currentPanel].equals(FINISH_PANEL)) {
			nextButton.setVisible(false);
			backButton.setVisible(false);
		}
		else {
			backButton.setEnabled(true);
		}

		// No next panel after the last one
		if (currentPanel == PANELS.length - 1)
			nextButton.setEnabled(false);

        Logging.debug("Panel Showing:"+ PANELS[currentPanel]);
	}

	// Setting the OS Look and Feel
	private void setLookAndFeel() {

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException e) {
		    Logging.debug(e.getMessage());
		}
		catch (InstantiationException e) {
		    Logging.debug(e.getMessage());
		}
		catch (IllegalAccessException e) {
		    Logging.debug(e.getMessage());
		}
		catch (UnsupportedLookAndFeelException e) {
		    Logging.debug(e.getMessage());
		}
	}

}
