/*
 * Swing wizard panel that runs the installation of the selected packs on a low-priority background
 * thread the first time it is shown, then asks the wizard to move on. The worker thread installs
 * each pack through the installer app, collecting style sheet archives along the way. It then
 * applies localization, loads the style sheets, performs a configuration reload and restarts the
 * server. The panel registers itself as the app's status listener, so install code reports
 * progress back through setStatusText, setStatusPercent and advanceStatus. Those calls, and the
 * count of finished steps, are posted to the event thread, which updates the labels and the two
 * progress bars.
 */
package com.elsadex.ap.install.wizard;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.install.APInstallApp;
import com.elsadex.ap.install.AppPackData;
import com.elsadex.ap.install.DBConnectionInfo;
import com.elsadex.ap.install.wizard.widgets.BannerPanel;
import com.elsadex.ap.net.ConfReload;
import com.elsadex.ap.net.SilverStreamHTTP;
import com.elsadex.ap.util.APStatusListener;
import com.elsadex.ap.util.logging.Logging;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class InstallProgressPanel extends JPanel implements ComponentListener, APStatusListener {
	private BannerPanel bannerPanel;

	private JLabel packNameLbl;

	private JLabel currentActionLbl;

	private JProgressBar packProgressBar;

	private JProgressBar totalProgressBar;

	private boolean installed;

	private AppPackData[] selectedFeatures;

	private Thread t;

	private int totalCount;

	private int count;

	private final APInstallApp apInstallerApp;

	private final DBConnectionInfo connectInfo;

	private int maxAdvanceSatus;

	private int advanceStatus;

	/**
	 * setSelectedFeatures must be called before the panel is first shown, since showing it starts
	 * the install with whatever array is set then.
	 */
	public InstallProgressPanel(DBConnectionInfo connectInfo, APInstallApp apInstallerApp) {
		this.connectInfo = connectInfo;
		this.apInstallerApp = apInstallerApp;
		createComponents();
		buildUI();
		addComponentListener(this);
	}

	private void buildUI() {
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(new GridBagLayout());
		// add banner
		set(gbc, 0, 1, 2, 1, 0, 0,       0,  0,     0,  0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
		add(bannerPanel, gbc);

		set(gbc, 0, 2, 1, 1, 0, 0,     18, 18,     0,  3, GridBagConstraints.NONE, GridBagConstraints.WEST);
		add(new JLabel("Installing:"), gbc);
		
		set(gbc, 1, 2, 1, 1, 10, 0,     18,  0,     0, 18, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		add(packNameLbl, gbc);
		
		set(gbc, 0, 3, 2, 1, 1, 0,      18, 18,     0, 18, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		add(currentActionLbl, gbc);

		set(gbc, 0, 4, 2, 1, 1, 0,       5, 18,     0, 18, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		add(totalProgressBar, gbc);

		set(gbc, 0, 5, 2, 1, 1, 0,       5, 18,     0, 18, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		add(packProgressBar, gbc);

		set(gbc, 0, 20, 2, 1, 1, 1,       4, 4,      0, 20, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		add(new JLabel(" "), gbc);
	}

	private void createComponents() {
		bannerPanel = new BannerPanel();
		bannerPanel.setTitleText("Update Proviso Database");
		bannerPanel.setInfoText("   Technology Packs Database Update");

		packNameLbl = new JLabel("PackName");
		packNameLbl.setHorizontalTextPosition(SwingConstants.LEFT);
		
		currentActionLbl = new JLabel("Current install action");

		packProgressBar = new JProgressBar();
		packProgressBar.setMaximum(100);
		packProgressBar.setMinimum(0);
		packProgressBar.setStringPainted(true);
		packProgressBar.setString("");

		totalProgressBar = new JProgressBar();
		totalProgressBar.setMaximum(100);
		totalProgressBar.setMinimum(0);
		totalProgressBar.setString("Total Progress:");
		totalProgressBar.setStringPainted(true);
	}

	public void setPackName(String name) {
		Logging.info("Installing pack:" + name);
		packNameLbl.setText(name);
	}
	
	public void setCurrentAction(String action) {
		currentActionLbl.setText(action);
	}

	/**
	 * The total bar is split into totalCount equal sections, and count is the 1-based current
	 * step. For example, with 3 packs totalCount is 7, and 100 / 7 is integer division giving 14.
	 * At count 2 and 50 percent that yields 14 + 7 = 21. totalCount must be non-zero, so this must
	 * not run before startInstall sets it.
	 */
	public void setProgress(int progressPercent) {
		float progressSections = 100 / totalCount;
		totalProgressBar.setValue((int) (progressSections * (count - 1))
				+ (int) (progressSections * progressPercent / 100.0f));
		packProgressBar.setValue(progressPercent);
	}

	/**
	 * Fills a reused GridBagConstraints in one call; insets get a fresh Insets so earlier
	 * components keep their own values.
	 */
	public void set(GridBagConstraints gbc, int x, int y, int w, int h, double wx, double wy, int top, int left,
			int bottom, int right, int fill, int anchor) {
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
	
	public void componentHidden(ComponentEvent e) {
		Logging.info("Install Progress Panel Exit");
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
	}

	/**
	 * The installed flag is set only after the whole run finishes, so showing the panel again
	 * afterwards does not reinstall.
	 */
	public void componentShown(ComponentEvent e) {
		Logging.info("Install Progress Panel Shown");
		if (!installed) {
			startInstall();
		}
	}

	private void startInstall() {
		// The array is captured at start, so later setSelectedFeatures calls do not affect a
		// running install.
		final AppPackData[] finalFeatures = selectedFeatures;
		Runnable r = new Runnable() {
			public void run() {
				HashMap styleSheetZips = new HashMap();

				apInstallerApp.setStatusMonitor(InstallProgressPanel.this);
				// The extra 4 sections match the four updateProgress calls after the pack loop, so
				// count ends equal to totalCount.
				totalCount = finalFeatures.length + 4;
				// create the confReloadUtil
				ConfReload confReloadUtil = new ConfReload(DatabaseAccess.getInstance(), InstallProgressPanel.this);
				apInstallerApp.setConfReloadUtil(confReloadUtil);
				
				// install each feature
				for (int i1 = 0; i1 < finalFeatures.length; i1++) {
					apInstallerApp.setAppPackData(finalFeatures[i1]);
					
					// Bundle wraps add no style sheets, and a pack is collected only when both the
					// entry and its jar exist; entries are the map keys.
					if (!finalFeatures[i1].isBundleWrap()) {
						// get StyleSheets
						JarEntry styleSheetZipJarEntry = finalFeatures[i1].getStyleSheetZipJarEntry();
						JarFile jar = finalFeatures[i1].getJar();
						if (styleSheetZipJarEntry != null && jar != null) {
							styleSheetZips.put(styleSheetZipJarEntry, jar);
						}
					}						

					String title = finalFeatures[i1].getTitle();
					setPackName(title);
					setCurrentAction("");
					setStatusText("Installing");
					updateProgress();
					// Each pack is bracketed with 0 and 100 percent, so its section of the total
					// bar fills completely even if install reports nothing.
					setStatusPercent(0);
					apInstallerApp.install();
					setStatusPercent(100);
				}

				setPackName("Packs Installation Complete");
				updateProgress();
				setStatusText("Applying localization");
				apInstallerApp.doLocalization();
				// Animates the bar for about a second, purely for display.
				burnTime();
				updateProgress();
				setStatusText("Loading StyleSheets");
				try {
					apInstallerApp.loadStyleSheets(styleSheetZips);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(getTopLevelAncestor(), "A fatal error occured while\n uploading the style sheets.\n\n  Please consult the log files for details.");
					Logging.setErrorExit(true);
					Logging.error("Fatal error loading StyleSheets to DB");
				}
				try {
					setStatusText("Performing confReload");
					updateProgress();
					apInstallerApp.doConfReload();
					setStatusPercent(100);

					setStatusText("Restarting SilverStream Server");
					updateProgress();
					SilverStreamHTTP silverStreamHTTP = new SilverStreamHTTP(connectInfo);
					silverStreamHTTP.restartSilverStream();
					burnTime();
				} catch (IOException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(getTopLevelAncestor(), "An error occured while\n reloading the configuration or\n restarting the server.\n\n  Please consult the log files for details.");
					Logging.warning("Error restarting Silver Stream", e);
				}
				installed = true;

				// Fired on the event thread with differing old and new values so listeners always
				// receive the change.
				Runnable runner = new Runnable() {
					public void run() {
						firePropertyChange("NAVIGATE_NEXT", true, false);
					}
				};
				SwingUtilities.invokeLater(runner);
			}
		};
		t = new Thread(r);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * One hundred 10 ms sleeps, calling setProgress directly from the worker thread with 0 to 99.
	 */
	private void burnTime() {
		for (int i = 0; i < 100; i++) {
			try {
				Thread.sleep(10);
				setProgress(i);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setSelectedFeatures(AppPackData[] selectedFeatures) {
		this.selectedFeatures = selectedFeatures;
	}
	
	/**
	 * Logs immediately but updates the label later on the event thread, so label changes keep the
	 * order of calls.
	 */
	public synchronized void setStatusText(String text) {
		Logging.info(text);
		final String finalText = text;
		Runnable runner = new Runnable() {
			public void run() {
				setCurrentAction(finalText);
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	public synchronized void setStatusPercent(int percent) {
		final int finalPercent = percent;
		Runnable runner = new Runnable() {
			public void run() {
				setProgress(finalPercent);
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	/**
	 * count is changed only on the event thread, in queue order with the posted setProgress calls.
	 * A following setStatusPercent therefore sees the new step number.
	 */
	private void updateProgress() {
		Runnable runner = new Runnable() {
			public void run() {
				count++;
				totalProgressBar.setString("(" + count + " of " + totalCount + ")");
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	/**
	 * Counts one more unit of work and clamps it at the maximum set by setStatusMax. For example,
	 * max 4 after three calls gives 75 percent. With max 0 the ratio is NaN, which the int cast
	 * turns into 0.
	 */
	public void advanceStatus() {
		advanceStatus++;
		if (advanceStatus > maxAdvanceSatus) {
			advanceStatus = maxAdvanceSatus;
		}
		setStatusPercent((int)(((float)advanceStatus/(float)maxAdvanceSatus)*100.0f));
	}
	
	public void setStatusMax(int max) {
		this.maxAdvanceSatus = max;
	}
}
