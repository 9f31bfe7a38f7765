package com.elsadex.ap.install.wizard.widgets;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Label showing an image loaded from a resource beside this class.
 */
public class ImageLabel extends JLabel {

	public ImageLabel(String imageName) {
		super(new ImageIcon(ImageLabel.class.getResource(imageName)));
	}

	public Image getImage() {
		return ((ImageIcon) getIcon()).getImage();
	}
}
