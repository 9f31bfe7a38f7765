/*
 * Runs a seven-step Swing installer as a stack of CardLayout cards, moved by Back, Next and a
 * Cancel/Finish button. PANELS fixes the order of the steps, and currentPanel indexes into it. The
 * panels report back through property change events, which switch buttons on or off, advance the
 * wizard or relabel Cancel as Finish. On the database and SilverStream steps, Next first runs a
 * connection test. Leaving a step hands its entries on to the shared connection info or to the
 * install panel. Showing the window is deferred to the event thread, which then warns if PVMHOME
 * is unset.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.install.wizard.DataBasePanel;
import com.elsadex.ap.install.wizard.FeaturePanel;
import com.elsadex.ap.install.wizard.FinishedPanel;
import com.elsadex.ap.install.wizard.InstallProgressPanel;
import com.elsadex.ap.install.wizard.LicensePanel;
import com.elsadex.ap.install.wizard.SilverStreamPanel;
import com.elsadex.ap.install.wizard.WelcomePanel;
import com.elsadex.ap.install.wizard.widgets.ImageLabel;
import com.elsadex.ap.util.ToolKitData;
import com.elsadex.ap.util.logging.Logging;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class InstallWizard extends JFrame implements ActionListener, PropertyChangeListener {
	private static final String WELCOME_PANEL="Welcome Panel";
	private static final String LICENSE_PANEL="License Panel";
	private static final String FEATURE_PANEL="Feature Panel";
	private static final String DATABASE_PANEL="Database Panel";
	private static final String SILVERSTREAM_PANEL="Silverstream Panel";
	private static final String INSTALL_PANEL="Install Progress Panel";
	private static final String FINISH_PANEL="FINISH_PANEL";

	/**
	 * Visiting order of the steps, with feature selection after both database steps; it differs
	 * from the order cards are added in buildUI, which is harmless because CardLayout.show looks
	 * cards up by these names.
	 */
	private static final String[] PANELS={WELCOME_PANEL,LICENSE_PANEL,DATABASE_PANEL,SILVERSTREAM_PANEL,FEATURE_PANEL,INSTALL_PANEL,FINISH_PANEL};
	/**
	 * Index into PANELS of the card on screen; Back is hidden at 0 and fireNext clamps with
	 * Math.min, keeping it within 0..PANELS.length-1.
	 */
	private int currentPanel=0;
	/**
	 * Property names that panels fire at this wizard; propertyChange compares by the constants'
	 * string values, so a panel must fire exactly these strings.
	 */
	public static final String ENABLE_NEXT = "ENABLE_NEXT";
	public static final String ENABLE_FINISH = "ENABLE_FINSH";
	public static final String ENABLE_BACK = "ENABLE_BACK";
	public static final String NAVIGATE_NEXT = "NAVIGATE_NEXT";
	public static final String CONNECTION_TESTED = "CONNECTION_TESTED";
	private JButton nextButton,backButton,finishButton;
	private JPanel buttonPanel;

	private CardLayout cardLayout;
	private JPanel cardPanel;

	private WelcomePanel welcomePanel;
	private LicensePanel licensePanel;
	private FeaturePanel featurePanel;
	private DataBasePanel dataBasePanel;
	private SilverStreamPanel silverStreamPanel;
	private InstallProgressPanel installPanel;
	private FinishedPanel finishedPanel;
	private final DBConnectionInfo dbConnectionInfo;
	private final APInstallApp  apInstallApp;

	/**
	 * Order matters: buildButtonPanel and createComponents must both run before buildUI, which
	 * adds the button panel and every card and hides Back. Closing the window only hides it, so
	 * the process ends through System.exit in the button and PVMHOME handling.
	 */
	public InstallWizard(DBConnectionInfo dbConnectionInfo, APInstallApp apInstallApp) {
		super("Technology Pack Installer");
		this.dbConnectionInfo=dbConnectionInfo;
		this.apInstallApp=apInstallApp;
		// Dialogs opened with a null parent will centre on this frame.
		JOptionPane.setRootFrame(this);
		setLookAndFeel();
		System.setProperty("wizard.dir", System.getProperty("user.dir"));
		setIconImage(new ImageLabel("tv_install_16.gif").getImage());
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		buildButtonPanel();
		createComponents();
		buildUI();
		setSize(720,528);
		setLocationRelativeTo(null);
	}

	/**
	 * Buttons are right-aligned with 8-pixel gaps; the third button's label decides the exit code
	 * in actionPerformed, and Enter presses Next as the default button.
	 */
	private void buildButtonPanel() {
		FlowLayout flow=new FlowLayout(FlowLayout.RIGHT);
		flow.setHgap(8);
		buttonPanel=new JPanel(flow);

		backButton=new JButton("<< Back");
		backButton.addActionListener(this);
		nextButton=new JButton("Next >>");
		nextButton.addActionListener(this);
		finishButton=new JButton("Cancel");
		finishButton.addActionListener(this);
		buttonPanel.add(backButton);
		buttonPanel.add(nextButton);

		buttonPanel.add(finishButton);
		getRootPane().setDefaultButton(nextButton);

	}
	private void buildUI() {
		cardLayout=new CardLayout();
		cardPanel=new JPanel(cardLayout);
		JPanel contentPane=new JPanel(new BorderLayout());
		contentPane.add(cardPanel,BorderLayout.CENTER);
		contentPane.add(buttonPanel,BorderLayout.SOUTH);
		setContentPane(contentPane);
		cardPanel.add(welcomePanel,WELCOME_PANEL);
		cardPanel.add(featurePanel, FEATURE_PANEL);
		cardPanel.add(licensePanel, LICENSE_PANEL);
		cardPanel.add(dataBasePanel,DATABASE_PANEL);
		cardPanel.add(silverStreamPanel, SILVERSTREAM_PANEL);
		cardPanel.add(installPanel,INSTALL_PANEL);
		cardPanel.add(finishedPanel, FINISH_PANEL);

		// Starts on the welcome step with Back hidden, since there is no earlier step.
		currentPanel=0;
		backButton.setVisible(false);
		cardLayout.show(cardPanel,PANELS[currentPanel]);
	}

	/**
	 * Every panel but the welcome panel sends its events to this wizard, and the database,
	 * SilverStream and install panels all receive the same DBConnectionInfo instance.
	 */
	private void createComponents() {
		welcomePanel=new WelcomePanel();

		licensePanel=new LicensePanel();
		licensePanel.addPropertyChangeListener(this);

		featurePanel=new FeaturePanel();
		featurePanel.addPropertyChangeListener(this);

		dataBasePanel=new DataBasePanel(dbConnectionInfo);
		dataBasePanel.addPropertyChangeListener(this);

		silverStreamPanel=new SilverStreamPanel(dbConnectionInfo);
		silverStreamPanel.addPropertyChangeListener(this);

		installPanel=new InstallProgressPanel(dbConnectionInfo,apInstallApp);
		installPanel.addPropertyChangeListener(this);

		finishedPanel=new FinishedPanel();
		finishedPanel.addPropertyChangeListener(this);
	}

	/**
	 * Back only steps the index down; it does not run the per-step handoff that fireNext does, and
	 * it re-enables Next in case the earlier step had it disabled.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src=e.getSource();
		if(src==backButton) {
			Logging.debug("Back Button Pressed");
			currentPanel--;
			cardLayout.show(cardPanel,PANELS[currentPanel]);
			if(currentPanel==0)
				backButton.setVisible(false);
			nextButton.setEnabled(true);
		} else
		if(src==nextButton) {
			Logging.debug("Next Button Pressed");
			// On a database step whose connection is not yet tested, Next runs the test instead of
			// advancing; the user must press Next again once isConnectionTested reports true.
			if(PANELS[currentPanel].equals(DATABASE_PANEL) && !dataBasePanel.isConnectionTested())
				dataBasePanel.testDataBase();
			else if(PANELS[currentPanel].equals(SILVERSTREAM_PANEL) && !silverStreamPanel.isConnectionTested())
				silverStreamPanel.testDataBase();
			else  {
				fireNext();
			}
		} else
		if(src==finishButton) {
			// Finish exits with 1, Cancel with -1; only Cancel asks for confirmation, and
			// answering No keeps the wizard open.
			int exit= finishButton.getText().equals("Finish")?1:-1;
			if(exit==-1) {
				int choice=JOptionPane.showConfirmDialog(this,"Are you sure you wish to cancel?","Quit Install",JOptionPane.YES_NO_OPTION );
				if(choice==JOptionPane.NO_OPTION)
					return;
			}
			Logging.info(finishButton.getText()+" button pushed");
			System.exit(exit);
		}
	}
	/**
	 * Boolean values are read from the new value's text, so only "true" in any case counts as
	 * true; a null new value throws. Unknown property names are ignored.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String prop=evt.getPropertyName();
		if(prop.equals(ENABLE_NEXT))
			nextButton.setEnabled(Boolean.valueOf(evt.getNewValue().toString()).booleanValue());
		else
		if(prop.equals(ENABLE_BACK))
			backButton.setEnabled(Boolean.valueOf(evt.getNewValue().toString()).booleanValue());
		else
		if(prop.equals(NAVIGATE_NEXT))
			fireNext();
		else
		if(prop.equals(CONNECTION_TESTED)) {
			// Back and Next both follow the test outcome, and focus moves to Next so Enter
			// continues.
			boolean tested=Boolean.valueOf(evt.getNewValue().toString()).booleanValue();
			backButton.setEnabled(tested);
			nextButton.setEnabled(tested);
			nextButton.requestFocus();
		} else
		if(prop.equals(ENABLE_FINISH)) {
			// Only relabels the button, which turns a later press into a normal exit with code 1;
			// nothing changes it back.
			finishButton.setText("Finish");
		}
	}
	/**
	 * Commits the current step before moving: the feature step can veto by returning false from
	 * checkForBundle, leaving the wizard where it is.
	 */
	private void fireNext() {
		if(PANELS[currentPanel].equals(FEATURE_PANEL)) {
			if(!featurePanel.checkForBundle()) return;
			installPanel.setSelectedFeatures(featurePanel.getSelectedFeatures());
		} else if(PANELS[currentPanel].equals(DATABASE_PANEL))
			dataBasePanel.updateConnectionInfo();
		else if(PANELS[currentPanel].equals(SILVERSTREAM_PANEL))
			silverStreamPanel.updateConnectionInfo();

		// Clamped so repeated NAVIGATE_NEXT events on the last step cannot run past the end of
		// PANELS.
		currentPanel=Math.min(currentPanel+1,PANELS.length-1);
		cardLayout.show(cardPanel,PANELS[currentPanel]);
		backButton.setVisible(true);
		// During installation both navigation buttons are disabled until the install panel
		// re-enables them through its events; on the finish step both are hidden, leaving only the
		// finish button.
		if(PANELS[currentPanel].equals(INSTALL_PANEL)) {
			nextButton.setEnabled(false);
			backButton.setEnabled(false);
		} else if(PANELS[currentPanel].equals(FINISH_PANEL)) {
			nextButton.setVisible(false);
			backButton.setVisible(false);
		} else
			backButton.setEnabled(true);
		if(currentPanel==PANELS.length-1)
			nextButton.setEnabled(false);
		if(PANELS[currentPanel].equals(LICENSE_PANEL))
			nextButton.setEnabled(false); // until the person accepts: LicensePanel's ENABLE_NEXT comes later, when it is shown
		Logging.debug("Panel Showing:"+PANELS[currentPanel]);
	}

	/**
	 * If the system look and feel cannot be set, the default stays in use, and the failure is only
	 * logged at debug level.
	 */
	private void setLookAndFeel() {
		try {
			 UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch(ClassNotFoundException e) { Logging.debug(e.getMessage()); }
		catch( InstantiationException e) { Logging.debug(e.getMessage());}
		catch( IllegalAccessException e ) { Logging.debug(e.getMessage());}
		catch(UnsupportedLookAndFeelException e) { Logging.debug(e.getMessage());}
	}
	
	/**
	 * Returns at once: the frame is shown later on the event dispatch thread. The PVMHOME check
	 * runs after every call, including setVisible(false), and answering No exits with -1.
	 */
	public void setVisible(final boolean b) {
		Runnable r= new Runnable() {
			public void run() {
				InstallWizard.super.setVisible(b);
				if(ToolKitData.getEnvironmentVariable("PVMHOME")==null) {
					int choice=JOptionPane.showConfirmDialog(
						InstallWizard.this,
						"Environmental variable PVMHOME is not detected.\n" +
						"Installing from a location other than the DataMart\n"+
						"system with PVMHOME set will result in a limited\n"+
						"installation requiring manual upload of\n"+
						"Internationalization and Style Sheet Files\n\n"+
						" Do You Wish To Continue?",
						"PVMHOME Not Set",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE
					);
					if(choice==JOptionPane.NO_OPTION)
						System.exit(-1);
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}
}
