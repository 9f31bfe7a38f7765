package com.elsadex.ap.ui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GUIUtils {

  // Fill and anchor values for GridBagConstraints.
  public static final int BOTH= 1;
  /**
   * Fill values match GridBagConstraints: NONE 0, BOTH 1, HORIZONTAL 2, VERTICAL 3.
   */
  public static final int VER= 3;
  public static final int HOR= 2;
  public static final int NONE= 0;
  /**
   * Anchors match GridBagConstraints: NORTH 11, EAST 13, SOUTH 15, WEST 17.
   */
  public static final int N = 11;
  public static final int S = 15;
  public static final int E = 13;
  public static final int W = 17;

  private static JFileChooser fileChooser = null;
  private static JFrame defaultJFrame;

  private static DatabaseChooser databaseChooser;
  
  /**
   * Returns the shared file chooser, starting in the user directory.
   * @return JFileChooser
   */
  public static JFileChooser getFileChooser() {
    // The body runs once: it either assigns the chooser or rethrows as RuntimeException.
    while(fileChooser==null) {
      try{
        fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
      }catch(Exception e) {
        throw new RuntimeException(e);
      }
    }
    return fileChooser;
  }

  /** The default JFrame is used as the parent of dialogs. If none has
   * been set, a hidden frame is created.
   * 
   * @return JFrame  
   */
  public static JFrame getDefaultJFrame() {
    // Lazily created; shown and hidden once so dialogs get a realized parent.
    if(defaultJFrame==null) {
      setDefaultJFrame(new JFrame());
      // Show and hide the frame once so that it is realized
      defaultJFrame.setVisible(true);
      defaultJFrame.setVisible(false);
    }
    return defaultJFrame;
  }

  public static void setDefaultJFrame(JFrame defaultJFrame) {
    GUIUtils.defaultJFrame = defaultJFrame;
  }

  public static DatabaseChooser getDatabaseChooser() {
    // One chooser is shared, so its lock and last accepted values persist across uses.
    if(databaseChooser==null) databaseChooser = new DatabaseChooser();
    return databaseChooser;
  }
  
  /**
   * Reused for every add; GridBagLayout copies the constraints when a component is added, so later
   * changes do not affect earlier components.
   */
  private static GridBagConstraints gbc = new GridBagConstraints();
  /**
   * One shared label; a component has one parent, so adding the spacer to a second panel removes
   * it from the first. addSpacer places it in row 100 with weighty 100 so it takes the spare
   * height and pushes the rows above it up.
   */
  private static JLabel spacerLabel = new JLabel(" ");

  public static void set(Container container, Component comp, 
      int x, int y, 
      int w, int h, 
      double wx, double wy, 
      int top, int left, 
      int bottom, int right, 
      int fill, int anchor ){

    gbc.fill = fill;
    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbc.weightx = wx;
    gbc.weighty = wy;
    gbc.insets = new Insets(top,left,bottom,right);
    gbc.anchor = anchor;

    // Add component with these constraints
    container.add(comp, gbc);
  }

  /**
   * Add a spacer label to a panel with gridbaglayout
   */
  public static void addSpacer(JPanel panel){
    set(panel,spacerLabel,0,100,1,1,0,100,0,0,0,0,VER,S);
  }
}
