/*
 * Draws each list entry, an AppPackData, as a check box followed by its title label in a
 * left-aligned flow layout. One panel instance is refilled and returned for every cell. The check
 * box mirrors the data's selected state, and list selection appears as a black line border.
 */
package com.elsadex.ap.install;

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

public class FeatureListRenderer
    extends JPanel
implements ListCellRenderer {
    JLabel text;
    JCheckBox selected;
    /**
     * Both borders are one pixel thick, so switching between them does not change the cell's size
     * or shift its contents.
     */
    private Border selectionBorder =
            BorderFactory.createLineBorder(Color.BLACK);

    private Border emptyBorder =
            BorderFactory.createEmptyBorder(1, 1, 1, 1);

    public FeatureListRenderer() {
        // Left transparent so the list's own background shows behind the cell.
        setOpaque(false);
        text = new JLabel();
        text.setBorder(emptyBorder);

        selected = new JCheckBox();
        // Only an initial state; each render call overwrites it from the data.
        selected.setSelected(true);
        selected.setOpaque(false);
        selected.setBorder(emptyBorder);

        FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
        fl.setHgap(1);
        fl.setVgap(1);
        setLayout(fl);

        add(selected);
        add(text);
    }

    public Component getListCellRendererComponent(JList list,
                                                  Object value, //value to display
                                                  int index, //cell index
                                                  boolean isSelected, //is the cell selected
                                                  boolean cellHasFocus) //the list and the
                                                  // cell have the focus
    {
        // The value is cast without a check, so the list model must hold only AppPackData objects.
        AppPackData data = (AppPackData)value;
        text.setText(data.getTitle());
        selected.setSelected(data.isSelected());

        if (isSelected) {
            setBorder(selectionBorder);
        } else {
            setBorder(emptyBorder);
        }
        return this;
    }
}
