/*
 * Maps one collection task row of the TSK_DESC table, linking a formula to a target group with an
 * optional period, between XML elements, the database and diff comparisons. Values come from an
 * XML element or from setColumnString, are held as strings, and may be swapped for static ids by
 * reIndex. After that, writeDatabaseRecord builds a where clause from formula, target and period,
 * looks for matching rows, and inserts a new element under a fresh index only when none match.
 * Identity differs by use: equals checks formula, target and period, while compareTo and
 * diffEquals check formula and target only.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class CollectRequest extends ContentObject
{
  private String idx_formula = null;
  private String idx_target = null;
  private String str_status = null;
  private String str_state = null;
  private String str_storage = null;
  private String int_period = null;
  private String int_date_u = null;
  
  /**
   * Full set of the fourteen TSK_DESC columns, returned by getColumnNames unless the wildcard is
   * in use.
   */
  static final String COLUMN_NAMES[] =
    { "IDX_IND", "STR_TARGET_TYPE", "STR_STATUS", "STR_STORAGE", "STR_STATE",
      "STR_ORIGIN", "STR_USER", "IDX_FORMULA", "IDX_TARGET", "INT_PERIOD",
      "INT_DATE_U", "BOOL_DO_RA", "BOOL_DO_GA", "STR_TSK_TYPE" };
  /**
   * Key columns; getIndexColumnValues returns values in this same order, and writeDatabaseRecord
   * picks them by position.
   */
  static final String INDEX_COLUMN_NAMES[] = 
    { "IDX_FORMULA", "IDX_TARGET", "INT_PERIOD" };
  
  static final String TABLE = "TSK_DESC";
  static final String INDEX_NAME = "IDX_IND";
  
  /**
   * Null until writeDatabaseRecord or setWhereClause assigns it; it is kept on the instance and
   * not rebuilt by getWhereClause.
   */
  String whereClause = null;
  
/** Create a ContentObject using data from the XML element */
  public CollectRequest(Element el)
  {
    idx_formula = el.getChildTextTrim("IDX_FORMULA");
    idx_target = el.getChildTextTrim("IDX_TARGET");
    str_status = el.getChildTextTrim("STR_STATUS");
    int_period = el.getChildTextTrim("INT_PERIOD");
    int_date_u = el.getChildTextTrim("INT_DATE_U");
    str_storage = el.getChildTextTrim("STR_STORAGE");
    // Routed through setColumnString so a missing or blank STR_STATE becomes "on"; no other field
    // gets that default.
    setColumnString("STR_STATE", el.getChildTextTrim("STR_STATE"));
  }
  
/** Default constructor */  
  public CollectRequest()
  { }
  
  public String getGroupId()
  {
    return idx_target;
  }
  
  public String getFormulaId()
  {
    return idx_formula;
  }
  
  public String getStatus()
  {
    return str_status;
  }
  
  public String getPeriod()
  {
    return int_period;
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer("Formula ID = ");
    sb.append(idx_formula);
    sb.append(", Group ID = ");
    sb.append(idx_target);
    return sb.toString();
  }
  
/** Compare the other object with this one */
  public boolean equals(Object obj)
  {
    if (obj != null && obj.getClass() == getClass())
    {
      CollectRequest cr = (CollectRequest)obj;
      if (!idx_formula.equals(cr.idx_formula))
        return false;
      if (!idx_target.equals(cr.idx_target))
        return false;
      if (!int_period.equals(cr.int_period))
        return false;
      return true;
    }
    else
    {
      return false;
    }
  }
  
/** Translate the object's internal index values */  
  public void reIndex(IdMapList indexMap)
  {
    if (indexMap.containsKey(idx_formula))
    {
      IdMapping idMap = (IdMapping)indexMap.get(idx_formula);
      idx_formula = idMap.getStatic();
    }
    if (indexMap.containsKey(idx_target))
    {
      IdMapping idMap = (IdMapping)indexMap.get(idx_target);
      idx_target = idMap.getStatic();
    }
  }
  
  public void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException
  {
    xmlOutput.output(toElement(null), bw);
    bw.newLine();
  }
  
/** Build the XML element for this request */
  public Element toElement(String idxValue)
  {
    Element el = new Element("TSK_DESC");
    if (idxValue != null)
      addSubElement("IDX_IND", idxValue, null, el);
    addSubElement("IDX_FORMULA", idx_formula, null, el);
    addSubElement("IDX_TARGET", idx_target, null, el);
    addSubElement("INT_PERIOD", int_period, null, el);
    addSubElement("INT_DATE_U", int_date_u, null, el);
    addSubElement("STR_STORAGE", str_storage, null, el);
    addSubElement("STR_STATE", str_state, null, el);
    addSubElement("STR_TARGET_TYPE", "alias_group", null, el);
    addSubElement("STR_STATUS", "idle", null, el);
    addSubElement("STR_ORIGIN", "APinstall", null, el);
    addSubElement("STR_USER", "APdev", null, el);
    addSubElement("BOOL_DO_RA", "0", null, el);
    addSubElement("BOOL_DO_GA", "0", null, el);
    addSubElement("STR_TSK_TYPE", "collection", null, el);
    return el;
  }
  
  public APTreeNode deepClone()
  {
    Logging.error("CollectRequest::deepClone: not implemented");
    return null;
  }
  
  public String getDetails(ContentTree fTree, ContentTree rTree,
    ContentTree gTree)
  {
    Element element = toElement(null);
    StringBuffer sb = new StringBuffer();
    sb.append(element.getName());
    sb.append(":\n");
    Iterator iter = element.getChildren().iterator();
    while (iter.hasNext())
    {
      Element subElement = (Element)iter.next();
      sb.append("\t");
      sb.append(subElement.getName());
      sb.append(":");
      if (subElement.getName().equals("IDX_FORMULA") || 
        subElement.getName().equals("IDX_TARGET"))
        sb.append("(");
      sb.append(subElement.getText());
      if (subElement.getName().equals("IDX_FORMULA") || 
        subElement.getName().equals("IDX_TARGET"))
        sb.append(")");
      sb.append("\n");
    }
    return sb.toString();
  }
  
  public String getProvisoPath()
  {
    Logging.error("CollectRequest::getProvisoPath: not implemented");
    return null;
  }
  
/** Insert the object's data into the DatabaseAccess instance */
  public boolean writeDatabaseRecord(DatabaseAccess dba)
  {
    boolean dbChanged = false;
    
    long formulaId;
    long targetId;
    Long periodId;
    // Formula and target must parse as longs, and a null value also throws here, so either case
    // ends with a warning and false. An empty or null period is allowed and left out of the match.
    try
    {
      formulaId = Long.parseLong(idx_formula);
      targetId = Long.parseLong(idx_target);
      periodId = (int_period == null || int_period.length() == 0) ? null : Long.valueOf(int_period);
    }
    catch (NumberFormatException nfe)
    {
      Logging.warning("Request " + toString() +
        " has a non-numeric index and could not be inserted");
      return false;
    }
      
    // For formula 12, target 7 and period 300 this builds "IDX_FORMULA = 12 AND IDX_TARGET = 7 AND
    // INT_PERIOD = 300"; with no period the last term is dropped.
    StringBuffer sb = new StringBuffer(INDEX_COLUMN_NAMES[0]);
    sb.append(" = ");
    sb.append(formulaId);
    sb.append(" AND ");
    sb.append(INDEX_COLUMN_NAMES[1]);
    sb.append(" = ");
    sb.append(targetId);
    if (periodId != null)
    {
      sb.append(" AND ");
      sb.append(INDEX_COLUMN_NAMES[2]);
      sb.append(" = ");
      sb.append(periodId);
    }
    // Stored before the lookup below, which is handed this object rather than the clause itself.
    whereClause = sb.toString();
    
    List matchingRequests = dba.getRecordsAsXML(this);
    if (matchingRequests.isEmpty())
    {
      Logging.debug("Inserting request " + toString());
      try
      {
        // The new row gets its IDX_IND from the next id supplied by the database access object.
        dba.insertRecordAsXML(this, toElement(dba.getNextMetricId()));
        dbChanged = true;
      }
      catch (SQLException sex)
      {
        String msg = sex.getMessage();
        // The constraint name in the message tells a missing formula apart from other insert
        // failures, which only changes the warning text.
        if (msg.indexOf("FK_TSDE_FRDE") > -1)
        {
          Logging.warning("Request refers to formula " + idx_formula +
            " which does not exist");
        }
        else
        {
          Logging.warning("Exception raised on insert, " + msg);
        }
        Logging.warning("Request " + toString() + " could not be inserted");
        return false;
      }
    }
    else
    {
      // An existing match is reported as ignored and leaves the database unchanged.
      dba.fireRecordIgnored(this);
      Logging.debug(toString() + " already up to date");
    }
    
    return dbChanged;
  }
  
/** Return the column names as a String array */
  public String[] getColumnNames()
  {
    // When the inherited wildcard flag is set, a single "*" is returned so every column is
    // selected.
    String[] joker = { "*" };
    if (useWildcard)
      return joker;
    else
      return COLUMN_NAMES;
  }
  
/** Return the index column names as a String array */
  public String[] getIndexColumnNames()
  {
    return INDEX_COLUMN_NAMES;
  }
  
/** Return the index column values as a String array */
  public String[] getIndexColumnValues()
  {
    // A new array is built on each call, in INDEX_COLUMN_NAMES order: formula, target, period.
    String[] INDEX_COLUMN_VALUES = new String[3];
    INDEX_COLUMN_VALUES[0] = idx_formula;
    INDEX_COLUMN_VALUES[1] = idx_target;
    INDEX_COLUMN_VALUES[2] = int_period;
    return INDEX_COLUMN_VALUES;
  }
  
/** Return the name of the table's index column */
  public String getIndexName()
  {
    return INDEX_NAME;
  }
  
/** Return the current value of the table's index column */
  public String getIndexValue()
  {
    return idx_ind;
  }
  
/** Return the where clause for updating specific records */
  public String getWhereClause()
  {
    return whereClause;
  }
  
/**
  * Retrieve the array of table column names to update (not the same as the
  * array returned by getColumnNames)
  */
  public String[] getUpdateColumnNames()
  {
    return null;
  }

/** Return the tag that identifies XML rows */  
  public String getRowTag()
  {
    return TABLE;
  }
  
/** Return the table name */
  public String getTableName()
  {
    return TABLE;
  }
  
/** Set the where clause for this instance */
  public void setWhereClause(String s)
  {
    whereClause = s;
  }
  
/** Perform a differential comparison with the diffable */
  public void diff(APDiffable diffable, DiffModel diffModel)
  {
    // Throws ClassCastException if the diffable is not a CollectRequest. Formula and target are
    // compared as keys; period and status as non-key values.
    CollectRequest collectRequest = (CollectRequest) diffable;
    
    diffModel.diffKeyValue("IDX_FORMULA", this, getFormulaId(), collectRequest, collectRequest.getFormulaId());
    diffModel.diffKeyValue("IDX_TARGET", this, getGroupId(), collectRequest, collectRequest.getGroupId());
    
    diffModel.diffNonKeyValue("INT_PERIOD", this, getPeriod(), collectRequest, collectRequest.getPeriod());
    diffModel.diffNonKeyValue("STR_STATUS", this, getStatus(), collectRequest, collectRequest.getStatus());
  }
  
/** Perform a differential comparison of the key values with the Diffable */
  public void diffKeys(APDiffable diffable, DiffModel diffModel)
  {
  }
  
/** Perform a comparison with the Object */
  public int compareTo(Object obj)
  {
    // Both of this object's ids are parsed before the class check, so a non-numeric id throws
    // NumberFormatException even when obj is of another class.
    long myFormula = Long.parseLong(idx_formula);
    long myTarget = Long.parseLong(idx_target);
    if (obj.getClass() == getClass())
    {
      long hisFormula = Long.parseLong(((CollectRequest)obj).getFormulaId());
      long hisTarget = Long.parseLong(((CollectRequest)obj).getGroupId());
      if (myFormula != hisFormula)
        return myFormula < hisFormula ? -1 : 1;
      return myTarget < hisTarget ? -1 : (myTarget == hisTarget ? 0 : 1);
    }
    else
    {
      return -1;
    }
  }
  
/** Perform an equality comparison with the diffable */
  public boolean diffEquals(APDiffable diffable)
  {
    // Unlike equals, the period is not compared, so two requests differing only in period are
    // diff-equal.
    if (diffable == null || (!(getClass().equals(diffable.getClass()))))
      return false;
    else
    {
      CollectRequest request = (CollectRequest) diffable;
      return (getFormulaId().equals(request.getFormulaId()) &&
        getGroupId().equals(request.getGroupId()));
    }
  }
  
/** Set the named item in the appropriate string variable */
  public void setColumnString(String column, String value)
  {
    if (column.equals("IDX_FORMULA"))
    {
      idx_formula = value;
    }
    else if (column.equals("IDX_TARGET"))
    {
      idx_target = value;
    }
    else if (column.equals("STR_STORAGE"))
    {
      str_storage = value;
    }
    else if (column.equals("INT_PERIOD"))
    {
      int_period = value;
    }
    else if (column.equals("STR_STATE"))
    {
      // Whitespace-only counts as blank and gets the default, but a non-blank value is stored
      // untrimmed.
      if (value != null && value.trim().length() > 0)
        str_state = value;
      else
      {
        Logging.debug("Setting STR_STATE to default value 'on'");
        str_state = "on";
      }
    }
    else
    {
      Logging.info("Dropping column map value: " + column + " = " + value);
    }
  }
}
