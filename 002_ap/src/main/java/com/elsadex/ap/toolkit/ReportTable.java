/*
 * Holds the table-related settings of a report's raw properties so they can be edited and written
 * back when changed. Each setting has a two-argument setter that loads its property name and first
 * value, ignoring null or empty values. A one-argument setter then updates the value and marks the
 * wrapper modified when it differs. The one-argument setters throw NoSuchFieldException unless the
 * matching load came first. updateRawProperties copies the loaded settings back under their
 * recorded names, but only once the modified flag is set.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.StringTokenizer;

/**
 *  Browseable wrapper for Properties values for change monitoring and
 *  correct export of modifications in other methods.
 *  An activeMethod string records the method currently setting fields
 *  and is restored afterwards.
 *
 */
public class ReportTable {
  /**
   * Name of the method now setting fields. setProperties and setProperty set it while they run and
   * put back the caller's value on normal return.
   */
  public String activeMethod;

  public ReportTable() {}

  public ReportTable(String name) {
    this.tableName=name;
  }

  private String tableName;

  /**
   * Never cleared here once set, and updateRawProperties writes nothing while it is false.
   */
  private boolean modified;

  public boolean isModified() { return modified; }

  /**
   * True until any setting has been read in.
   */
  private boolean empty = true;

  public boolean isEmpty() { return empty; }


  /**
   * Drill down reporter
   */
  private String ddReporterName;
  private long ddReporter;

  public boolean hasDrilldown() { return (ddReporterName != null); }

  public long getDrilldown() { return ddReporter; }

  public void setDrilldown(String name, String value) {
    if (value == null || value.length() == 0) {
      return;
    }
    ddReporterName=name;
    try {
      ddReporter=Long.parseLong(value);
    }
    catch(Exception e) {
      e.printStackTrace();
      Logging.warning("Drill down not set correctly for "+ddReporterName+
       " value = " + value );
    }
    empty=false;
  }

  public void setDrilldown(String value) throws NoSuchFieldException {
    if (ddReporterName == null) {
      throw new NoSuchFieldException("Drilldown Reporter");
    }
    long temp;
    // A null or empty update is stored as 0. A non-numeric value throws NumberFormatException
    // before any field changes.
    if (value != null && value.length() > 0) {
      temp=Long.parseLong(value);
    }
    else {
      temp=0;
    }
    if (temp != ddReporter) {
      modified=true;
    }
    ddReporter=temp;
  }

  /**
   * Remove empty rows
   */
  private String removeEmptyName;
  private String removeEmpty;

  public void setRemoveEmpty(String name, String value) {
    // "false" counts as absent, so no name is recorded and a later setRemoveEmpty(value) throws.
    if ( value == null || value.length() == 0
      || value.equals("false") ) {
      return;
    }
    removeEmptyName=name;
    removeEmpty=value;
    empty=false;
  }

  public void setRemoveEmpty(String value) throws NoSuchFieldException {
    if (removeEmptyName == null) {
      throw new NoSuchFieldException("RemoveEmptyRows");
    }
    if (value == null) {
      value="";
    }
    // removeEmpty is not null here, because it is always loaded together with removeEmptyName.
    if (!removeEmpty.equals(value)) {
      modified=true;
    }
    removeEmpty=value;
  }

  /**
   * Properties
   */
  private String propertiesName;
  private long property;
  private long[] properties;

  public void setProperties(String name, String value) {
    String savedMethod=activeMethod;
    if (value == null || value.length() == 0) {
      return;
    }
    activeMethod="setProperties";
    propertiesName=name;
    // A single number fills property only. Otherwise the value is read as a space delimited list,
    // e.g. "3 7 9" gives properties {3, 7, 9} and property 3.
    try {
      property=Long.parseLong(value);
    }
    catch(NumberFormatException ex) {
      // space delimited list of values
      StringTokenizer st=new StringTokenizer(value);
      int i=0;
      properties=new long[st.countTokens()];
      while(st.hasMoreTokens()) {
        properties[i++]=Long.parseLong(st.nextToken());
      }
      property=properties[0];
    }
    empty=false;
    activeMethod=savedMethod;
  }

  public void setProperty(String value) throws NoSuchFieldException
  {
    String savedMethod=activeMethod;
    if (propertiesName == null) {
      throw new NoSuchFieldException("Properties");
    }
    activeMethod="setProperty";
    // Updating the properties array is not supported
    Logging.error("Cannot update properties array with "+value);
    modified=true;
    activeMethod=savedMethod;
  }

  /**
   * PropertiesLabel
   */
  private String propertiesLabelName;
  private String propertiesLabel;

  public void setPropertiesLabel(String name, String value) {
    if (value == null || value.length() == 0) {
      return;
    }
    propertiesLabelName=name;
    propertiesLabel=value;
    empty=false;
  }

  public void setPropertiesLabel(String value) throws NoSuchFieldException {
    if (propertiesLabelName == null) {
      throw new NoSuchFieldException("Properties Label");
    }
    if (value == null) {
      value="";
    }
    if (!propertiesLabel.equals(value)) {
      modified=true;
    }
    propertiesLabel=value;
  }

  /**
   * Update raw properties if the state of the wrapper has been modified.
   */
  public void updateRawProperties(ReportRawProperties prop) {
    if(!modified)
      return;
    // Every loaded setting is written back, not only the ones that changed.
    if(ddReporterName != null) {
      prop.setProperty(ddReporterName,Long.toString(ddReporter));
    }
    if(removeEmptyName != null) {
      prop.setProperty(removeEmptyName,removeEmpty);
    }
    if(propertiesName != null) {
      if(properties==null) {
        prop.setProperty(propertiesName,Long.toString(property));
      }
      else {
        // Joining with single spaces writes {3, 7, 9} back as "3 7 9", the same form setProperties
        // parses.
        StringBuffer list=new StringBuffer();
        for(int i=0;i<properties.length;i++) {
          if(i>0)
            list.append(" ");
          list.append(Long.toString(properties[i]));
        }
        prop.setProperty(propertiesName,list.toString());
      }
    }
    if(propertiesLabelName != null) {
      prop.setProperty(propertiesLabelName,propertiesLabel);
    }
    return;
  }

  /**
   * Shows only loaded settings with non-default values, e.g. "Table: Drilldown Reporter: 42
   * Properties: 3, 7, 9" when no table name was given.
   */
  public String toString() {
    StringBuffer sb=new StringBuffer();
    if(tableName==null)
      sb.append("Table");
    else
      sb.append(tableName);
    sb.append(":");
    if(ddReporterName != null) {
      if(ddReporter!=0) {
        sb.append(" Drilldown Reporter: ");
        sb.append(Long.toString(ddReporter));
      }
    }
    if(removeEmptyName != null) {
      if(!removeEmpty.equals("false")) {
        sb.append(" Remove empty rows: ");
        sb.append(removeEmpty);
      }
    }
    if(propertiesName != null) {
      if(property!=0) {
        sb.append(" Properties: ");
        if(properties==null) {
          sb.append(Long.toString(property));
        }
        else {
          for(int i=0;i<properties.length;i++) {
            sb.append(Long.toString(properties[i]));
            if(i<properties.length-1)
              sb.append(", ");
          }
        }
      }
    }
    if(propertiesLabelName != null) {
      if(propertiesLabel.length()>0) {
        sb.append(" Properties Label: \"");
        sb.append(propertiesLabel);
        sb.append("\"");
      }
    }
    return sb.toString();
  }

}
