/*
 * Draws a bundled image scaled to fill the panel, then stacks a bold title label, an info label
 * and an empty image label in a vertical box aligned to the left. The image is painted before the
 * normal component painting, and the panel is non-opaque so no background fill covers it. Callers
 * change the text through the two setters.
 */
package com.elsadex.ap.install.wizard.widgets;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/*
 * Banner with a stretched background image and title/info labels
 */
public class BannerPanel extends JPanel {

	private Image image;
	private JLabel titleLabel;
	private JLabel infoLabel;
	
	public BannerPanel() {
		// The image is resolved relative to this class's package on the classpath.
		image = new ImageIcon(getClass().getResource("BANNER.png")).getImage();
		this.setOpaque(false);
		
		titleLabel = new JLabel("Default Title");
		titleLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		Font f = titleLabel.getFont();
		// Keeps the label's default font family and size and changes only the style to bold.
		titleLabel.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
		infoLabel = new JLabel("THis is default info for the info label");

		titleLabel.setForeground(Color.WHITE);
		infoLabel.setForeground(Color.WHITE);		

		Box box = new Box(BoxLayout.Y_AXIS);
		box.add(titleLabel);
		box.add(infoLabel);
		
		JLabel label = new JLabel(new ImageIcon());
		box.add(label);
		
		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(box);
		
	}
	
    public void drawBackground(Graphics g) {
        final int w = getWidth();
        final int h = getHeight();

        // Scales the image to the panel's current width and height, so it stretches with the panel
        // instead of tiling.
        g.drawImage(image, 0,0,w,h, null);
    }	

    protected void paintComponent(Graphics g) {
        drawBackground(g);
        // Runs after the background so the labels are drawn on top of the image.
        super.paintComponent(g);
    }
    
    public void setTitleText(String text) {
    	titleLabel.setText(text);
    }
    
    public void setInfoText(String text) {
    	infoLabel.setText(text);
    }
	
}
