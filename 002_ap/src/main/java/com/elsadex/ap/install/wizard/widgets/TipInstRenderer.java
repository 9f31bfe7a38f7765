/*
 * Renders each list entry, which must be a TipInfo, as a checkbox showing the entry's own selected
 * flag followed by its host name. A single panel is refilled and returned for every cell. A black
 * line border marks the list's selected row, and a one-pixel empty border keeps the other rows
 * aligned.
 */
package com.elsadex.ap.install.wizard.widgets;

import com.elsadex.ap.net.TipInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/*
 * Renders a list entry as a JCheckBox followed by the host name
 */
public class TipInstRenderer extends JPanel implements ListCellRenderer {


	JLabel text;
	JCheckBox selected;

	private Border selectionBorder;
	private Border emptyBorder;

	public TipInstRenderer() {
		selectionBorder = BorderFactory.createLineBorder(Color.BLACK);
		emptyBorder = BorderFactory.createEmptyBorder(1,1,1,1);

		setOpaque(false);

		text = new JLabel();
		text.setBorder(emptyBorder);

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
	}

	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
	{
		// A value of any other type throws ClassCastException.
		TipInfo tipInfo = (TipInfo)value;

		text.setText(tipInfo.getHostName());
		// The checkbox mirrors the entry's flag, which is separate from the list selection shown
		// by the border.
		selected.setSelected(tipInfo.isSelected());

		if (isSelected) {
			setBorder(selectionBorder);
		}
		else {
			setBorder(emptyBorder);
		}

		return this;
	}
}
