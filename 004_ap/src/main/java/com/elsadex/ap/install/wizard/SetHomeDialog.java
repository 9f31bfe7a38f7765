/*
 * Shows a modal dialog saying the data directory was not found, with a button to continue and a
 * button to exit. homeChoice builds one shared dialog on its first call and shows it again on
 * later calls. Because the dialog is modal, setVisible blocks the caller until a button hides the
 * dialog or the process exits.
 */
package com.elsadex.ap.install.wizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SetHomeDialog extends JDialog implements ActionListener {
	private static SetHomeDialog instance;
	
	public SetHomeDialog(JFrame parent) {
		super(parent, "Pack Data Not Found", true);
		JLabel label = new JLabel("      Data directory not found.");
		JLabel label2 = new JLabel("      Do you with to:");
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton button;
		button = new JButton("Locate Data Directory");
		button.addActionListener(this);
		// The empty command only needs to differ from "EXIT", so actionPerformed just hides the
		// dialog for this button.
		button.setActionCommand("");
		panel.add(button);
		button = new JButton("Exit Wizard");
		button.setActionCommand("EXIT");
		button.addActionListener(this);
		panel.add(button);
		
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(label, BorderLayout.NORTH);
		contentPane.add(label2, BorderLayout.CENTER);
		contentPane.add(panel, BorderLayout.SOUTH);
		setContentPane(contentPane);
		pack();
		setLocationRelativeTo(parent);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("EXIT")) {			
			System.exit(-1);
		}
		// Any command other than "EXIT" reaches this line, which closes the modal dialog and
		// returns control to the homeChoice caller.
		setVisible(false);
	}
	
	public static void homeChoice(JFrame parent) {
		// The parent is used only when the shared dialog is first built; later calls reuse that
		// dialog with its original parent.
		if (instance == null) {
			instance = new SetHomeDialog(parent);
		}
		instance.setVisible(true);
	}
}
