/*
 * Modal dialog that collects a database user, password, host, SID and port, checks that none is
 * empty, then calls DatabaseAccess.init with a host:port:SID string built from them. Input is
 * copied into the *Value fields, which hold the last accepted values. Cancel, Escape or closing
 * the window puts those values back into the text fields. Callers show the dialog, which blocks
 * while it is modal, then read valuesSet() and the getters. A lock flag can stop the dialog from
 * being shown at all.
 */
package com.elsadex.ap.ui.util;

import com.elsadex.ap.database.DatabaseAccess;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 *  Dialog for entering the database connection parameters.
 */
public class DatabaseChooser extends JDialog implements ActionListener,
    FocusListener,
    KeyListener {
  private JButton okButton;
  private JButton cancelButton;

  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JLabel jLabel5;
  private JTextField userTextField;
  private JPasswordField passwordTextField;
  private JTextField hostTextField;
  private JTextField sidTextField;
  private JTextField portTextField;

  /**
   * User, SID and port start with defaults that prefill their fields. Password and host stay null
   * until OK passes validation.
   */
  private String userValue = "PV_Admin";
  private String passwordValue;
  private String hostValue;
  private String sidValue = "PV";
  private String portValue = "1521";
  /**
   * True only after OK stored the values and DatabaseAccess.init returned without throwing.
   * resetFields clears it again.
   */
  private boolean valuesSet;

  /**
   * Checked only when showing the dialog; hiding and disposing ignore it.
   */
  private boolean locked;

  /**
   * Uses the shared default frame as parent and is modal, so setVisible(true) blocks until the
   * dialog is disposed.
   */
  public DatabaseChooser() {
    this(GUIUtils.getDefaultJFrame(), true);
  }

  public DatabaseChooser(Frame parent, boolean modal) {
    super(parent, modal);
    initComponents();

    // Center the dialog.
    setLocationRelativeTo(parent);
  }

  private void initComponents(){
    // Create all the swing components.
    jLabel1 = new JLabel("Database User");
    userTextField = new JTextField(userValue);

    jLabel2 = new JLabel("Password");
    passwordTextField = new JPasswordField();
    passwordTextField.setEchoChar('*');

    jLabel3 = new JLabel("Host");
    hostTextField = new JTextField();

    jLabel4 = new JLabel("SID");
    sidTextField = new JTextField(sidValue);

    jLabel5 = new JLabel("Port");
    portTextField = new JTextField(portValue);

    okButton = new JButton("OK");
    cancelButton = new JButton("Cancel");

    // Set up the layout, borders etc. for all components. 
    getContentPane().setLayout(new GridLayout(6,2,5,4));
    ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(40,40,40,40));

    setTitle("Set Database Parameters");

    // Add the components to the panel.
    getContentPane().add(jLabel1);
    getContentPane().add(userTextField);
    getContentPane().add(jLabel2);
    passwordTextField.setToolTipText("Database password for this user");
    getContentPane().add(passwordTextField);

    getContentPane().add(jLabel3);
    getContentPane().add(hostTextField);

    getContentPane().add(jLabel4);
    getContentPane().add(sidTextField);

    getContentPane().add(jLabel5);
    getContentPane().add(portTextField);

    getContentPane().add(okButton);
    getContentPane().add(cancelButton);

    // Add an Event handler for the windowClosing event.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog(evt);
      }
    });

    // Now add Focus Listeners.
    userTextField.addFocusListener(this);
    passwordTextField.addFocusListener(this);
    hostTextField.addFocusListener(this);
    sidTextField.addFocusListener(this);
    portTextField.addFocusListener(this);

    // Add Key Listeners
    userTextField.addKeyListener(this);
    passwordTextField.addKeyListener(this);
    hostTextField.addKeyListener(this);
    sidTextField.addKeyListener(this);
    portTextField.addKeyListener(this);

    // Now the Action Listeners.

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    // Set focus properties on the buttons.
    okButton.setFocusable(false);
    cancelButton.setFocusable(false);

    // Set the size of the dialog.
    pack();
  }
  public void actionPerformed(ActionEvent e){
    Object object = e.getSource();
    if(object==okButton) okButton_ActionPerformed();
    if(object==cancelButton) cancelButton_ActionPerformed();
  }
  /**
   * The user field's class is JTextField, so the host, SID and port fields match it as well. The
   * cast also holds for the password field, since JPasswordField extends JTextField.
   */
  public void focusGained(FocusEvent e){
    Object object = e.getSource();
    if(object.getClass()== userTextField.getClass() ||
        object.getClass()== passwordTextField.getClass()) {
      JTextField tf = (JTextField)object;
      tf.selectAll();
    }
  }
  public void focusLost(FocusEvent e){
  }
  /**
   * Escape and Enter run the same handlers as the Cancel and OK buttons.
   */
  public void keyPressed(KeyEvent e){
    // First look for an Escape Key
    if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
      cancelButton_ActionPerformed();
    }
    if(e.getKeyCode()==KeyEvent.VK_ENTER) {
      okButton_ActionPerformed();
    }
  }

  public void keyReleased(KeyEvent e){
  }
  public void keyTyped(KeyEvent e){
  }

  public boolean valuesSet(){return valuesSet;}

  /**
   * Example: host "dbhost", port "1521" and SID "PV" give "dbhost:1521:PV".
   */
  public String getDatabaseName(){
    StringBuffer sb = new StringBuffer(hostValue);
    sb.append(":");
    sb.append(portValue);
    sb.append(":");
    sb.append(sidValue);
    return sb.toString();
  }

  public String getDatabaseUser() { return userValue; }
  public String getDatabasePassword() { return passwordValue; }

  /**
   * Drops unaccepted edits and clears valuesSet, then closes the dialog.
   */
  private void cancelButton_ActionPerformed(){
    resetFields();
    dispose();
  }

  private void okButton_ActionPerformed(){
    // Checks run in screen order. The first empty field shows a message and returns, so stored
    // values and valuesSet stay unchanged and the dialog stays open.
    if(userTextField.getText().length()==0) {        
      JOptionPane.showMessageDialog(getContentPane(),"User name must be set.");
      return;
    }
    if(new String(passwordTextField.getPassword()).length()==0){         
      JOptionPane.showMessageDialog(getContentPane(),"Password must be set.");
      return;
    }
    if(hostTextField.getText().length()==0){
      JOptionPane.showMessageDialog(getContentPane(),"Host name must be set.");
      return;
    }
    if(sidTextField.getText().length()==0){
      JOptionPane.showMessageDialog(getContentPane(),"Database SID must be set.");
      return;
    }
    if(portTextField.getText().length()==0){
      JOptionPane.showMessageDialog(getContentPane(),"Database port must be set.");
      return;
    }
    // Values are stored before the connection attempt, so they remain even if it fails. A later
    // Cancel restores these values rather than older ones.
    userValue = userTextField.getText();
    passwordValue = new String(passwordTextField.getPassword());
    hostValue = hostTextField.getText();
    sidValue = sidTextField.getText();
    portValue = portTextField.getText();
    valuesSet = true;

    // Try and create a database connection.
    try{
      // The dialog is disposed only when init succeeds. On failure it stays open so the user can
      // correct the input.
      DatabaseAccess.init(getDatabaseName(),getDatabaseUser(),getDatabasePassword());
      dispose();
    }catch(Exception e){
      valuesSet = false;
      JOptionPane.showMessageDialog(getContentPane(),
          "Could not connect to the database: " + e.getMessage());
    }
  }

  /**
   * Shows the dialog unless it is locked, in which case a warning
   * message is shown instead. Hiding is always allowed.
   */
  public void setVisible(boolean visible){
    // A locked dialog shows a warning instead, and a modal caller then returns at once with
    // valuesSet() unchanged.
    if(visible){
      if(!locked)
        super.setVisible(true);
      else
        JOptionPane.showMessageDialog(GUIUtils.getDefaultJFrame(), 
            "Database access is locked by another action",
            "Concurrent DB Access",
            JOptionPane.WARNING_MESSAGE);            
    } else {
      super.setVisible(false);
    }
  }

  /** Closes the dialog */
  private void closeDialog(WindowEvent evt) {
    // Hiding is never blocked by the lock.
    setVisible(false);
    resetFields();
    dispose();
  }

  /* Reset the fields to the last accepted values.
   */
  private void resetFields(){
    // Also clears valuesSet, so cancelling or closing after an earlier successful OK makes
    // valuesSet() report false.
    userTextField.setText(userValue);
    passwordTextField.setText(passwordValue);
    hostTextField.setText(hostValue);
    sidTextField.setText(sidValue);
    portTextField.setText(portValue);
    valuesSet = false;
  }
  public String getHostValue(){
    return hostValue;
  }

  /**
   * Takes effect on the next attempt to show the dialog; it does not hide a dialog that is already
   * visible.
   */
  public void setLocked(boolean locked) {
    this.locked = locked;    
  }

  public boolean isLocked() {
    return locked;
  }
}
