/*
 * Shows a Swing panel that installs the selected application packs on a low-priority background
 * thread the first time the panel is shown, and reports progress while it runs. The caller must
 * supply the features, the connection info and the localization installer through the setters
 * before the panel appears. The worker installs each pack with an APInstallApp, using this panel
 * as its StatusMonitor. It then unpacks or repackages each pack's stylesheet zip, merges any
 * localization bundles, and finally fires NAVIGATE_NEXT on the event thread. The total bar's range
 * is 100 per pack plus 100, and each rise in the pack bar is added to it.
 */
package com.elsadex.ap.install;

import com.elsadex.ap.localize.install.AppPackBundle;
import com.elsadex.ap.localize.install.LocalizationInstaller;
import com.elsadex.ap.util.logging.Logging;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Each APInstallApp reports back through setStatusText and setStatusPercent, which forward the
 * update to the event thread.
 */
public class InstallProgressPanel extends JPanel implements ComponentListener, StatusMonitor {

	private BannerPanel bannerPanel;
	private JLabel packNameLbl;
	private JLabel currentActionLbl;
	private JProgressBar packProgressBar;
	private JProgressBar totalProgressBar;
	/**
	 * Set only at the end of the worker's run, so showing the panel again after a finished install
	 * does not start a second one.
	 */
	private boolean installed;

	private AppPackData[] selectedFeatures;
	private DataBaseConnectionInfo connectInfo;

	private Thread installThread;

	private boolean skipLocalization;

	/**
	 * Dereferenced by the worker whenever some pack has localization and skipLocalization is
	 * false, so it must be set in that case.
	 */
	private LocalizationInstaller localizationInstaller;

	public InstallProgressPanel() {
		createComponents();
		buildUI();

		// Listening to itself is what makes componentShown start the install.
		addComponentListener(this);
	}

	//Making the GUI

	private void buildUI() {
		// One constraints object is reused for every component, because set overwrites all the
		// fields the layout reads.
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(new GridBagLayout());

		// Adding the banner
		set(gbc, 0, 1, 2, 1, 0.0, 0.0, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL,
		    GridBagConstraints.NORTH);
		add(bannerPanel, gbc);

		// Installing:
		set(gbc, 0, 2, 1, 1, 0.0, 0.0, 18, 18, 0, 3, 0, GridBagConstraints.WEST);
		add(new JLabel("Installing:"), gbc);

		// Pack name
		set(gbc, 1, 2, 1, 1, 10.0, 0.0, 18, 0, 0, 18, GridBagConstraints.HORIZONTAL,
		    GridBagConstraints.WEST);
		add(packNameLbl, gbc);

		// Pack Action
		set(gbc, 0, 3, 2, 1, 1.0, 0.0, 18, 18, 0, 18, GridBagConstraints.HORIZONTAL,
		    GridBagConstraints.WEST);
		add(currentActionLbl, gbc);

		// Total progress bar
		set(gbc, 0, 4, 2, 1, 1.0, 0.0, 5, 18, 0, 18, GridBagConstraints.HORIZONTAL,
		    GridBagConstraints.WEST);
		add(totalProgressBar, gbc);

		// Progress bar
		set(gbc, 0, 5, 2, 1, 1.0, 0.0, 5, 18, 0, 18, GridBagConstraints.HORIZONTAL,
		    GridBagConstraints.WEST);
		add(packProgressBar, gbc);

		// Adding a little push to pull everything together
		set(gbc, 0, 20, 2, 1, 1.0, 1.0, 4, 4, 0, 20, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		// This filler sits in row 20 with weighty 1.0, so it takes all spare height and keeps rows
		// 1 to 5 packed at the top.
		add(new JLabel(" "), gbc);
	}

	// Used to create all the components
	private void createComponents() {

		// Banner
		bannerPanel = new BannerPanel();
		bannerPanel.setTitleText("Update Proviso Database");
		bannerPanel.setInfoText("   Application Packs Database Update");

		// The Pack name
		packNameLbl = new JLabel("PackName");
		packNameLbl.setHorizontalTextPosition(JLabel.LEFT);

		// What action we are currently installing
		currentActionLbl = new JLabel("Current install action");

		// The progress for this pack
		packProgressBar = new JProgressBar();
		packProgressBar.setMaximum(100);
		packProgressBar.setMinimum(0);

		totalProgressBar = new JProgressBar();
		totalProgressBar.setMaximum(100);
		totalProgressBar.setMinimum(0);
		totalProgressBar.setString("Total Progress:");
		// With string painting on, the bar shows the text passed to setTotalProgress instead of a
		// percentage.
		totalProgressBar.setStringPainted(true);

	}

	// Sets the current pack name
	public void setPackName(String name) {
	    Logging.info("Installing pack:" + name);
		packNameLbl.setText(name);
	}

	// Sets the current application pack action
	public void setCurrentAction(String action) {
		currentActionLbl.setText(action);
	}

	// Sets the progress of the current application pack
	public void setProgress(int progressPercent) {
		// Only increases are added to the total bar. For example, moving the pack bar from 30 to
		// 70 adds 40 to the total. A reset to 0 for the next pack changes only the pack bar, so
		// the total keeps the earlier packs' share.
		if (progressPercent > packProgressBar.getValue())
			totalProgressBar.setValue(totalProgressBar.getValue() + progressPercent
			    - packProgressBar.getValue());
		packProgressBar.setValue(progressPercent);
	}

	// Utility method
	public void set(GridBagConstraints gbc, int x, int y, int w, int h, double wx, double wy,
	    int top, int left, int bottom, int right, int fill, int anchor) {
		gbc.fill = fill;
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.weightx = wx;
		gbc.weighty = wy;
		// A new Insets object is made on each call, so components added earlier keep their own
		// margins.
		gbc.insets = new Insets(top, left, bottom, right);
		gbc.anchor = anchor;
	}

	public void componentHidden(ComponentEvent e) {
	    Logging.info("Install Progress Panel Exit");
	}

	public void componentMoved(ComponentEvent e) {
		// When this panel is moved do nothing
	}

	public void componentResized(ComponentEvent e) {
		// When this panel is resized do nothing
	}

	public void componentShown(ComponentEvent e) {
	    Logging.info("Install Progress Panel Shown");
		if (!installed)
			startInstall();
	}

	private void startInstall() {

		// This local copy is captured when the install starts, so a later setSelectedFeatures call
		// does not change the running loop. A null array fails here, on the event thread.
		AppPackData[] finalFeatures = selectedFeatures;
		Map styleSheetZips = getStyleSheetZips(finalFeatures);
		// With 3 packs the maximum is 400: 100 per pack plus 100 for the remaining work.
		totalProgressBar.setMaximum(finalFeatures.length * 100 + 100);
		// The runnable that will do the installation
		Runnable r = new Runnable() {

			public void run() {

				boolean localizationRequired = false;

				// Upload all the data
				for (int i = 0; i < finalFeatures.length; i++) {
					APInstallApp ap = new APInstallApp();
					ap.setStatusMonitor(InstallProgressPanel.this);
					ap.setConnectionData(connectInfo);
					ap.setAppPackData(finalFeatures[i]);
					// The flag is OR-accumulated, so once any pack needs localization it stays
					// true.
					localizationRequired = finalFeatures[i].hasLocalication() || localizationRequired;
					String title = finalFeatures[i].getTitle(); // Show title
					setPackName(title);
					setCurrentAction("");
					// The total bar then reads, for example, "Title (2 of 3)".
					setTotalProgress(title + " (" + (i + 1) + " of " + finalFeatures.length + ")");
					setProgress(0); // Default to zero progress
					// The install runs synchronously on this worker thread, and the pack's own
					// progress arrives through the StatusMonitor callbacks.
					ap.install();
				}

                // Each key is a pack's stylesheet-zip entry and its value is the jar that holds
                // it. HashMap iteration order is unspecified, so packs are handled in no fixed
                // order here.
                Iterator iterator = styleSheetZips.keySet().iterator();
                ZipOutputStream ssZipOut = null;
                while (iterator.hasNext()) {
                    ZipEntry zipEntry = (ZipEntry)iterator.next();
                    ZipFile file = (ZipFile)styleSheetZips.get(zipEntry);
                    Logging.debug(zipEntry.getName() +" entry for file " + file);
                    try {
                    
                        ZipInputStream zipInStream 
                            = new ZipInputStream(file.getInputStream(zipEntry));
                    
                        // When unzipping into the home directory returns false, the nested zip's
                        // entries are copied instead into one archive at data/APStyleSheets.zip.
                        if (!APInstallApp.unZipFileToPVMHome(zipInStream)) {
    
                            while((zipEntry = zipInStream.getNextEntry()) != null) {
    
                                // The output archive is opened lazily on the first copied entry
                                // and shared by all packs. FileOutputStream truncates any existing
                                // file, so each run rebuilds it.
                                if (ssZipOut==null) {
                                    File styleSheetZipFile 
                                        = new File("data/APStyleSheets.zip");
                                    if (!styleSheetZipFile.exists())
                                        styleSheetZipFile.createNewFile();
                                    ssZipOut 
                                        = new ZipOutputStream(
                                                new FileOutputStream(styleSheetZipFile));
                                }

        				        try {
				            
                            		// If putNextEntry throws a ZipException, for example for an
                            		// entry name already written, only that entry is skipped and
                            		// the loop moves on.
                            		ssZipOut.putNextEntry(zipEntry);
                				
                            		int length = 0;
                            		byte[] bytes = new byte[2024];
                				
                            		// The read returns -1 at the end of the current entry, not at
                            		// the end of the whole stream.
                            		while ((length = zipInStream.read(bytes))>-1)
                            			ssZipOut.write(bytes, 0, length);
                            		
                            		ssZipOut.closeEntry();
                            
                        		} catch (ZipException ze) {
                        		    Logging.debug(ze.getMessage(),ze);
                        		}
                        	}
                        }
                        
                        zipInStream.close();
                    
            		} catch (IOException e) {
        				Logging.debug("Error installing stylesheets",e);
            		}
                }
        
                // The archive is closed once, after every pack's entries are in, which writes its
                // central directory.
                if (ssZipOut!=null) {
        		    try {
        		        ssZipOut.close();
        		    } catch (IOException e) {
        				Logging.debug("Error installing stylesheets",e);
    		        }
                }
		        

				// If it requires localization on the installation server
				if (localizationRequired && !skipLocalization) {

					File dataDir = new File("data");

					if (!dataDir.exists()) {
						dataDir.mkdirs();
						// Only a directory created here is marked for removal when the JVM exits.
						dataDir.deleteOnExit();
					}

					try {

						setProgress(0);

						for (int i = 0; i < finalFeatures.length; i++) {

							// With 4 packs this sets 0, 20, 40 and 60 across the iterations.
							// Because of integer division, more than 80 packs gives a step of 0.
							setProgress((80 / finalFeatures.length) * i);

							if (finalFeatures[i].hasLocalication()) {

								// Each bundle stream is copied to its own temporary jar, which is
								// deleted when the JVM exits, so that AppPackBundle can read it as
								// a file.
								File file = File.createTempFile("PackBundles", ".jar");
								file.createNewFile();

								file.deleteOnExit();

								FileOutputStream fos = new FileOutputStream(file);
								InputStream inputStream = finalFeatures[i].getLocalizationJarStream();

								byte[] buffer = new byte[1024];
								int bytesRead;
								while ((bytesRead = inputStream.read(buffer)) != -1)
									fos.write(buffer, 0, bytesRead);
								fos.close();
								inputStream.close();

								AppPackBundle bundle = new AppPackBundle(file);

								localizationInstaller.mergeBundle(bundle);
							}
							
							setProgress(90);

							localizationInstaller.writeJarToServer();
							
							setProgress(100);
						}
					}
					catch (IOException e) {
						// An IOException stops the remaining localization work, but the code still
						// marks the install done and navigates.
						Logging.warning("Error installing localization: " + e.getMessage());
					}
				}
				installed = true; // Set that we have installed it once

				// Just need to notify the InstallWizard to let it know to show
				// the next panel
				Runnable runner = new Runnable() {

					public void run() {
						// The old and new values differ, so the event is actually delivered to
						// property listeners.
						firePropertyChange(InstallWizard.NAVIGATE_NEXT, true, false);
					}
				};
				SwingUtilities.invokeLater(runner);
			}

		};

		installThread = new Thread(r);
		// Minimum priority keeps the event thread responsive while the install runs.
		installThread.setPriority(Thread.MIN_PRIORITY);
		installThread.start();

	}

	/**
	 * The map is built from each pack's stylesheet entry and jar, one put per pack, and feeds the
	 * worker's stylesheet loop.
	 */
	private Map getStyleSheetZips(AppPackData[] finalFeatures) {
	
	    HashMap map = new HashMap();
	    for (int i=0;i<finalFeatures.length;i++) {
	        Logging.debug("Puttnig SSZip in map:"+ 
	                finalFeatures[i].getStyleSheetZipJarEntry()
	                +" = "+ finalFeatures[i].getJar());
	        map.put(
	                finalFeatures[i].getStyleSheetZipJarEntry()
    			    ,finalFeatures[i].getJar());
	    }
	    return map;
    }

    // This panel needs to know what was selected
	public void setSelectedFeatures(AppPackData[] selectedFeatures) {
		this.selectedFeatures = selectedFeatures;
	}

	// And how to connect to the database
	public void setDataBaseConnectionInfo(DataBaseConnectionInfo connectInfo) {
		this.connectInfo = connectInfo;
	}

	// Setting the current text of the install
	public synchronized void setStatusText(String text) {
	    Logging.info(text);
		final String t = text;
		Runnable runner = new Runnable() {

			public void run() {
				setCurrentAction(t);
			}
		};

		SwingUtilities.invokeLater(runner);

	}

	// Set the current progress % of the install
	public synchronized void setStatusPercent(int percent) {

		// The percent is copied to a final local so the anonymous Runnable can capture it.
		final int p = percent;

		Runnable runner = new Runnable() {

			public void run() {
				setProgress(p);
			}
		};

		SwingUtilities.invokeLater(runner);
	}

	// Sets the current progress for the entire install
	private void setTotalProgress(String progress) {

		// Only the painted text changes here. The bar's value is advanced by setProgress.
		final String p = progress;

		Runnable runner = new Runnable() {

			public void run() {
				totalProgressBar.setString(p);
			}
		};

		SwingUtilities.invokeLater(runner);
	}

	public void setSilverStreamConnectInfo(DataBaseConnectionInfo connectionInfo) {
		return;
	}

	public void setSkipLocalization(boolean skip) {
		skipLocalization = skip;
	}

	public void setLocalizationInstaller(LocalizationInstaller localizationInstaller) {
		this.localizationInstaller = localizationInstaller;
	}

}
