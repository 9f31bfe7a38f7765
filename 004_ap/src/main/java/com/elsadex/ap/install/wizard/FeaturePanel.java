/*
 * A wizard page that lists the feature packs from PackDataSource, sorted, in a list drawn by a
 * check-box renderer. Pressing the mouse near the left edge of a row toggles that pack's
 * selection, and choosing a row shows its description. ENABLE_NEXT follows whether any packs were
 * loaded (homeSet) or, after a mouse press, whether any are selected. If the page is shown with no
 * packs loaded, it keeps asking the user for a working directory until a load finds packs.
 * checkForBundle blocks bundle packs unless APInstallApp reports a PVM home.
 */
package com.elsadex.ap.install.wizard;

import com.elsadex.ap.install.APInstallApp;
import com.elsadex.ap.install.AppPackData;
import com.elsadex.ap.install.PackDataSource;
import com.elsadex.ap.install.wizard.widgets.BannerPanel;
import com.elsadex.ap.install.wizard.widgets.FeatureListRenderer;
import com.elsadex.ap.util.logging.Logging;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FeaturePanel extends JPanel implements ListSelectionListener, MouseListener,
		ComponentListener
{
	private BannerPanel bannerPanel;

	private JList featureList;

	private DefaultListModel model;

	private JTextArea featureDetails;

	/**
	 * Holds the loaded packs in sorted order; selection is read from this list, not from the list
	 * model.
	 */
	private ArrayList allFeatures;
	/**
	 * True once a load has returned at least one pack; it controls Next and whether the directory
	 * prompt appears.
	 */
	private boolean homeSet;
	private JFileChooser chooser;

	public FeaturePanel()
	{

		setLayout(new BorderLayout());
		bannerPanel = new BannerPanel();
		bannerPanel.setTitleText("Feature Selection");
		bannerPanel.setInfoText("   Using the check box select each desired feature");

		featureDetails = new JTextArea("Select the features you wish to install");
		featureDetails.setLineWrap(true);
		featureDetails.setWrapStyleWord(true);
		featureDetails.setEditable(false);
		featureDetails.setOpaque(false);

		this.model = new DefaultListModel();

		featureList = new JList(model);
		featureList.setCellRenderer(new FeatureListRenderer());
		featureList.getSelectionModel().addListSelectionListener(this);
		featureList.addMouseListener(this);
		JPanel compPanel = new JPanel(new GridLayout(0, 2));

		compPanel.add(new JScrollPane(featureList));
		JScrollPane detScroll = new JScrollPane(featureDetails);
		detScroll.setBorder(BorderFactory.createTitledBorder("Description"));
		compPanel.add(detScroll);

		add(bannerPanel, BorderLayout.NORTH);
		add(compPanel, BorderLayout.CENTER);

		// default setting if one feature
		addComponentListener(this);
		allFeatures = new ArrayList();
		addFeatureData();

	}

	/**
	 * Rebuilds allFeatures from the data source, sorted by the elements' natural ordering, and
	 * appends each one to the list model. It runs at construction and again after the user picks a
	 * working directory.
	 */
	private void addFeatureData()
	{

		allFeatures = PackDataSource.getAppPackDataList();
		homeSet = (allFeatures.size() > 0);
		Collections.sort(allFeatures);
		for (Iterator iter = allFeatures.iterator(); iter.hasNext();)
		{
			AppPackData data = (AppPackData) iter.next();
			model.addElement(data);
		}
		// With exactly one pack, its description is shown straight away, without waiting for the
		// user to select it.
		if (model.size() == 1)
		{
			AppPackData selection = (AppPackData) model.get(0);
			featureDetails.setText(selection.getDescription());
		}
		firePropertyChange("ENABLE_NEXT", !homeSet, homeSet);

	}

	public void valueChanged(ListSelectionEvent e)
	{
		if (!e.getValueIsAdjusting())
		{
			if (featureList.getSelectedIndex() > -1)
			{
				AppPackData selection = (AppPackData) featureList.getSelectedValue();
				featureDetails.setText(selection.getDescription());
			}
			else
			{
				featureDetails.setText("");
			}
		}
	}

	/**
	 * Invoked when a mouse button is pressed on a component.
	 */
	public void mousePressed(MouseEvent e)
	{
		// locationToIndex returns -1 only for an empty list. Otherwise it returns the nearest row,
		// so a press below the last row maps to that row.
		int index = featureList.locationToIndex(e.getPoint());
		// check if this was a check box button
		if (index != -1 && e.getPoint().x < 20)
		{
			AppPackData data = (AppPackData) model.getElementAt(index);
			if (data.isVisible())
			{
				data.setSelected(!data.isSelected());
				featureList.repaint();
			}
		}
		// Next is recomputed after every press, whether or not anything was toggled.
		boolean next = (getSelectedFeatures().length != 0);
		firePropertyChange("ENABLE_NEXT", !next, next);
	}

	/**
	 * Invoked when the mouse button has been clicked (pressed and released) on
	 * a component.
	 */
	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * Returns the selected packs in sorted order, or an empty array when none are selected.
	 */
	public AppPackData[] getSelectedFeatures()
	{
		ArrayList temp = new ArrayList();
		for (Iterator iter = allFeatures.iterator(); iter.hasNext();)
		{
			AppPackData element = (AppPackData) iter.next();
			if (element.isSelected())
			{
				temp.add(element);
			}
		}
		return (AppPackData[]) (AppPackData[]) temp.toArray(new AppPackData[temp.size()]);
	}

	public void componentHidden(ComponentEvent e)
	{
		Logging.info("Exiting Feature Panel  Selected features:");
		AppPackData[] selectedFeatures = getSelectedFeatures();

		for (int i = 0; i < selectedFeatures.length; i++)
		{
			if (selectedFeatures[i].isSelected())
			{
				Logging.info(selectedFeatures[i].getTitle());
			}
		}
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	public void componentResized(ComponentEvent e)
	{
	}

	/**
	 * Stops at the first selected bundle-wrapped pack when no PVM home is set, shows an error and
	 * returns false. It returns true when no such pack is selected or the home is set.
	 */
	public boolean checkForBundle()
	{
		boolean bundleSelected = false;
		AppPackData[] selectedFeatures = getSelectedFeatures();
		for (int i = 0; i < selectedFeatures.length; i++)
		{
			if (selectedFeatures[i].isBundleWrap())
			{
				bundleSelected = true;
				if (!APInstallApp.isPVMHomeSet())
				{
					JOptionPane.showMessageDialog(this, "Bundle Pack: \""
							+ selectedFeatures[i].getTitle() + "\" cannot be installed from a remote system.\n"
							+ "Please run the installer from the DataMart system\n"
							+ "where the  PVMHOME environment variable has been set.",
							"Cannot install bundle", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * Fires ENABLE_NEXT again on every show. An event fired in the constructor reaches only
	 * listeners registered by then.
	 */
	public void componentShown(ComponentEvent e)
	{
		Logging.info("FeaturePanel Shown");
		firePropertyChange("ENABLE_NEXT", !homeSet, homeSet);
		if (!homeSet)
		{
			checkHome();
		}

	}

	/**
	 * Shows SetHomeDialog and then a directory chooser. A chosen directory is stored in the
	 * wizard.dir system property and in PackDataSource, and the packs are reloaded. Cancelling or
	 * picking a directory with no packs calls this method again, so the prompt repeats until packs
	 * are found.
	 */
	private void checkHome()
	{
		SetHomeDialog.homeChoice((JFrame) getTopLevelAncestor());
		JFileChooser chooser = getFileChooser();
		int choice = chooser.showOpenDialog(getTopLevelAncestor());
		if (choice == JFileChooser.APPROVE_OPTION)
		{
			String workDir = chooser.getSelectedFile().getPath();
			System.setProperty("wizard.dir", workDir);
			PackDataSource.setWorkingDirectory(workDir);
			Logging.info("set working directoyr to " + System.getProperty("wizard.dir"));
			addFeatureData();

		}
		if (!homeSet)
		{
			checkHome();// keep looping till we get a dir the user does not
			// cancel
		}
	}

	/**
	 * Created once and reused, so later prompts keep the chooser's state. The chooser starts at
	 * wizard.dir and accepts only directories.
	 */
	private JFileChooser getFileChooser()
	{
		if (chooser == null)
		{
			chooser = new JFileChooser(new File(System.getProperty("wizard.dir")));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		return chooser;
	}
}
