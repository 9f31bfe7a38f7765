/*
 * Shows the default license text in a read-only scrolling pane above two grouped radio buttons,
 * and tells listeners whether the next wizard step may be enabled. Clicks on either radio button,
 * and the panel becoming visible, both go through checkSelection. It fires an "ENABLE_NEXT"
 * property change that carries true only while the accept button is selected. The license text is
 * loaded once, during construction.
 */
package com.elsadex.ap.install.wizard;

import com.elsadex.ap.install.License;
import com.elsadex.ap.install.wizard.widgets.BannerPanel;
import com.elsadex.ap.util.logging.Logging;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class LicensePanel extends JPanel implements ActionListener, ComponentListener {
	private JRadioButton agree;

	private JRadioButton disagree;

	private JEditorPane licenseText;

	public LicensePanel() {
		setLayout(new BorderLayout());
		BannerPanel bannerPanel = new BannerPanel();
		bannerPanel.setTitleText("License Agreement");
		bannerPanel.setInfoText("   Please read the following license agreement carefully.");

		licenseText = new JEditorPane();
		licenseText.setEditable(false);
		disagree = new JRadioButton("I do not accept the terms of the license agreement.");
		disagree.addActionListener(this);
		agree = new JRadioButton("I accept the terms of the license agreement.");
		agree.addActionListener(this);
		ButtonGroup bg = new ButtonGroup();
		bg.add(agree);
		bg.add(disagree);
		// Starting on the refusal button means the first ENABLE_NEXT event carries false until the
		// user accepts.
		disagree.setSelected(true);

		Box box = new Box(BoxLayout.Y_AXIS);
		box.add(disagree);
		box.add(agree);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(box);

		add(bannerPanel, BorderLayout.NORTH);
		add(new JScrollPane(licenseText), BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		// Listening to its own component events lets componentShown re-announce the current choice
		// each time the wizard displays this panel.
		addComponentListener(this);

		// Load License
		loadLicense();
	}

	public void actionPerformed(ActionEvent e) {
		checkSelection();
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
		Logging.info("License Panel Shown");
		checkSelection();
	}

	private void checkSelection() {
		// The old and new values are always opposite, so firePropertyChange never drops the event
		// as unchanged; with accept selected it fires false to true.
		firePropertyChange("ENABLE_NEXT", !agree.isSelected(), agree.isSelected());
	}

	public void loadLicense() {
		License license = License.getDefaultLicense();
		licenseText.setText(license.getLicense());
		// Putting the caret back at offset 0 keeps the view at the start of the license text after
		// it is loaded.
		licenseText.setCaretPosition(0);
	}
}
