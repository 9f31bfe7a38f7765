/*
 * Shows the installer's closing page: a "Finished" banner above a read-only HTML pane, inside a
 * scroll pane, holding the completion message. Each time the panel is displayed it fires property
 * changes that set back, next and finish to false, for listeners on this panel to act on.
 */
package com.elsadex.ap.install.wizard;

import com.elsadex.ap.install.wizard.widgets.BannerPanel;
import com.elsadex.ap.install.wizard.widgets.ImageLabel;
import com.elsadex.ap.util.logging.Logging;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FinishedPanel extends JPanel implements ComponentListener {
	JEditorPane text = new JEditorPane("text/html", "");

	private BannerPanel bannerPanel;

	String defautlText = "<body><P><FONT size=\"6\"> &nbsp;<STRONG>Technology Pack Install Complete</STRONG></P><P></P><P></P><P></P><P></P><FONT size=\"4\"><p>Click finish to exit the installer.</FONT></body>";

	ImageLabel imageLabel;

	public FinishedPanel() {
		setLayout(new BorderLayout());
		bannerPanel = new BannerPanel();
		bannerPanel.setTitleText("Finished");
		bannerPanel.setInfoText(" ");
		add(bannerPanel, BorderLayout.NORTH);
		add(new JScrollPane(text), BorderLayout.CENTER);
		text.setEditable(false);
		text.setText(defautlText);

		Font font = text.getFont();
		// Keeps the pane font's family and style and changes only its size, to 28.
		Font newFont = new Font(font.getName(), font.getStyle(), 28);
		text.setFont(newFont);

		addComponentListener(this);
	}

	public Dimension getPreferredSize() {
		// With no image label the normal layout size is used; otherwise the width is four icon
		// widths and the height one icon height, so a 100 by 80 icon gives 400 by 80.
		if (imageLabel == null) {
			return super.getPreferredSize();
		}
		return new Dimension(imageLabel.getIcon().getIconWidth() * 4, imageLabel.getIcon().getIconHeight());
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
		Logging.info("Finish Panel Shown");
		// Each event goes from true to false, so old and new values differ and listeners are
		// notified.
		firePropertyChange("ENABLE_BACK", true, false);
		firePropertyChange("ENABLE_NEXT", true, false);
		firePropertyChange("ENABLE_FINSH", true, false);

	}
}
