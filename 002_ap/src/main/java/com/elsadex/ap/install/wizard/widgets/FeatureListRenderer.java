/*
 * Renders each list entry, which must be an AppPackData, as a row holding a checkbox, the title
 * and the version text. One panel and its three children are reused for every cell: each call
 * overwrites their state from the value and returns the same panel, so nothing carries over
 * between rows. A black line border marks the list's selected row.
 */
package com.elsadex.ap.install.wizard.widgets;

import com.elsadex.ap.install.AppPackData;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class FeatureListRenderer extends JPanel implements ListCellRenderer {


	JLabel text;
	JLabel version;
	JCheckBox selected;

	private Border selectionBorder;
	private Border emptyBorder;

	public FeatureListRenderer() {
		selectionBorder = BorderFactory.createLineBorder(Color.BLACK);
		// The empty border is one pixel wide like the line border, so switching borders on
		// selection does not shift the row contents.
		emptyBorder = BorderFactory.createEmptyBorder(1,1,1,1);

		// Non-opaque so the list's own background shows behind each row.
		setOpaque(false);

		text = new JLabel();
		text.setBorder(emptyBorder);
		
		version = new JLabel();
		version.setBorder(emptyBorder);
		version.setHorizontalAlignment(SwingConstants.LEFT);

		selected = new JCheckBox();
		selected.setSelected(true);		
		selected.setOpaque(false);
		selected.setBorder(emptyBorder);
		
		final FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
		fl.setHgap(1);
		fl.setVgap(1);
		setLayout(fl);
		
		add(selected);
		add(text);
		add(version);

	}

	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
	{
		// A value of any other type throws ClassCastException.
		AppPackData data = (AppPackData)value;
		// Entries that are not visible are still listed, but drawn greyed out.
		text.setEnabled(data.isVisible());
		selected.setEnabled(data.isVisible());

		text.setText(data.getTitle());
		selected.setSelected(data.isSelected());
		// Example: version "1.2" with build 345 shows as "1.2 Build 345".
		version.setText(data.getVersion() + " Build " + data.getBuildNumber());

		if (isSelected) {
			setBorder(selectionBorder);
		}
		else {
			setBorder(emptyBorder);
		}

		// The same instance is returned for every cell, so the list only paints it and the
		// checkbox does not react to clicks here.
		return this;
	}
}
