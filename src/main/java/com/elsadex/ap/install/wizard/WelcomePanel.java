/*
 * Builds the wizard's first screen: a banner titled Welcome across the top, and below it a
 * read-only HTML pane holding welcomeText inside a scroll pane that fills the rest.
 */
package com.elsadex.ap.install.wizard;

import com.elsadex.ap.install.wizard.widgets.BannerPanel;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * First screen of the install wizard.
 */
public class WelcomePanel extends JPanel
{
	String welcomeText = "<body><P><FONT size=\"6\"> &nbsp;<STRONG>Welcome to the Technology Pack Installer</STRONG></P><P></P><FONT size=\"4\"><p>This wizard installs Technology Packs into the Proviso database and the SilverStream server.</p><p>Click Next to continue.</FONT></body>";

	public WelcomePanel()
	{
		setLayout(new BorderLayout());
		BannerPanel bannerPanel = new BannerPanel();
		bannerPanel.setTitleText("Welcome");
		bannerPanel.setInfoText(" ");
		add(bannerPanel, BorderLayout.NORTH);
		// The text/html content type makes the pane render the markup instead of showing the tags
		// as text.
		JEditorPane text = new JEditorPane("text/html", welcomeText);
		text.setEditable(false);
		add(new JScrollPane(text), BorderLayout.CENTER);
	}
}
