package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Wraps one stylesheet definition element. The table, chart and property lists are built once, in
 * the constructor, from its child elements. All public accessors take 1-based indexes.
 */
public class StylesheetDefinition {
  Element myElement;
  String myName;
  /**
   * -1 means the value has not been read yet. Once read, the value is cached, and 0 is cached when
   * it is missing or not numeric.
   */
  int maxTables = -1;
  int maxCharts = -1;
  int maxProperties = -1;
  TableElement[] tables;
  ChartElement[] charts;
  PropertyElement[] properties;

  public String activeMethod;

  public StylesheetDefinition(Element el) {
    myElement = el;
    myName = myElement.getAttributeValue("Name");

    // Each init method sizes its array from the matching getMax call. The entries it expands,
    // counting every EndIndex copy, must not exceed that maximum, or the constructor throws an
    // index-out-of-bounds exception.
    initTableElements();
    initChartElements();
    initPropertyElements();
  }

  /**
   * @return Stylesheet name.
   */
  public String getName() {
    return myName;
  }

  /**
   * @return Maximum number of tables for this stylesheet type.
   */
  public int getMaxTables() {

    int iTables = 0;
    // activeMethod names this method only while the value is being read, then reverts. The cached
    // early return leaves it untouched.
    String savedMethod = activeMethod;

    if (maxTables > -1) {

      return maxTables;

    }

    activeMethod = "getMaxTables";

    try {
      Element el = myElement.getChild("MaxTables");
      String sTables = el.getText();

      iTables = Integer.parseInt(sTables);

    } catch (NullPointerException npex) {

      Logging.error("MaxTables field not set in definition of " +
          getName());

    } catch (NumberFormatException nfex) {

      Logging.error("MaxTables field not numeric in definition of " +
          getName());

    }

    // Failures are cached as 0, so they are logged once and never retried.
    maxTables = iTables;
    activeMethod = savedMethod;

    return maxTables;

  }

  /**
   * @return Maximum number of charts for this stylesheet type.
   */
  public int getMaxCharts() {

    int iCharts = 0;
    String savedMethod = activeMethod;

    if (maxCharts > -1) {

      return maxCharts;

    }

    activeMethod = "getMaxCharts";

    try {
      Element el = myElement.getChild("MaxCharts");
      String sCharts = el.getText();

      iCharts = Integer.parseInt(sCharts);

    } catch (NullPointerException npex) {

      Logging.error("MaxCharts field not set in definition of " +
          getName());

    } catch (NumberFormatException nfex) {

      Logging.error("MaxCharts field not numeric in definition of " +
          getName());

    }

    maxCharts = iCharts;
    activeMethod = savedMethod;

    return maxCharts;

  }

  /**
   * @return Maximum number of Properties for this stylesheet type.
   */
  public int getMaxProperties() {

    int iProps = 0;
    String savedMethod = activeMethod;

    if (maxProperties > -1) {

      return maxProperties;

    }

    activeMethod = "getMaxProperties";

    try {
      Element el = myElement.getChild("MaxProperties");

      // Unlike tables and charts, a missing MaxProperties element gives 0 and logs nothing.
      if (el != null) {

        String sProps = el.getText();
        iProps = Integer.parseInt(sProps);

      }
    } catch (NumberFormatException nfex) {

      Logging.error("MaxProperties field not numeric in definition of " +
          getName());

    }

    maxProperties = iProps;
    activeMethod = savedMethod;

    return maxProperties;

  }

  /**
   * @param tableNum Index of the table to display.
   * @return Display name of the requested table.
   */
  public String getTableDisplayName(int tableNum) {
    // 1-based, so tableNum 1 reads tables[0]. Slots past the last entry filled stay null.
    return tables[tableNum - 1].displayName;
  }

  /**
   * @param tableNum Index of the table to check.
   * @return Maximum number of columns to be shown in the requested table.
   */
  public int getTableMaxColumns(int tableNum) {
    return tables[tableNum - 1].maxCols;
  }

  /**
   * @param tableNum Index of the table to check.
   * @return Type of the requested table.
   */
  public String getTableType(int tableNum) {
    return tables[tableNum - 1].type;
  }

  /**
   * @param tableNum Index of the table to return.
   * @return Name of the requested table.
   */
  public String getTable(int tableNum) {
    return tables[tableNum - 1].tName;
  }

  /**
   * @param tableNum Index of the table column to return.
   * @return Name of the requested table column.
   */
  public String getTableColumn(int tableNum) {
    return tables[tableNum - 1].tColName;
  }

  /**
   * @param tableNum Index of the table mediator to return.
   * @return Name of the requested mediator.
   */
  public String getTableMediator(int tableNum) {
    return tables[tableNum - 1].medName;
  }

  /**
   * @param tableNum Index of the table mediator column to return.
   * @return Name of the requested mediator column.
   */
  public String getTableMediatorColumn(int tableNum) {
    return tables[tableNum - 1].medColName;
  }

  /**
   * @param chartNum Index of the chart to return.
   * @return Name of the requested chart.
   */
  public String getChart(int chartNum) {
    return charts[chartNum - 1].cName;
  }

  /**
   * @param chartNum Index of the chart mediator to return.
   * @return Name of the requested mediator.
   */
  public String getChartMediator(int chartNum) {
    return charts[chartNum - 1].medName;
  }

  /**
   * @param chartNum Index of the chart to check.
   * @return Display name of the requested chart.
   */
  public String getChartDisplayName(int chartNum) {
    return charts[chartNum - 1].displayName;
  }

  /**
   * @param propNum Index of the property label to return.
   * @return Name of the requested property label.
   */
  public String getPropertyLabel(int propNum) {
    return properties[propNum - 1].label;
  }

  /**
   * @param propNum Index of the property to return.
   * @return Name of the requested property.
   */
  public String getPropertyName(int propNum) {
    return properties[propNum - 1].propName;
  }

  private void initTableElements() {

    if (tables == null) {
      tables = new TableElement[getMaxTables()];
      int tableNum = 0;

      // StandardNames must be present, and it counts only when it is exactly "true"
      // (case-sensitive). getChildText returns null when the child is absent, which throws here.
      boolean standard = myElement.getChildText("StandardNames").equals("true");

      Iterator it = myElement.getChildren("Table").iterator();

      while (it.hasNext()) {

        Element tableEl = (Element) it.next();

        // Without EndIndex, the element yields one entry numbered 1. With EndIndex n, it yields n
        // entries numbered 1..n. For example, EndIndex 3 with Table "Sales!" gives Sales1, Sales2,
        // Sales3.
        if (tableEl.getAttributeValue("EndIndex") == null) {

          tables[tableNum] = new TableElement(tableEl, standard);
          tableNum++;

        } else {

          int endIndex = Integer.parseInt(tableEl.getAttributeValue("EndIndex"));

          for (int inx = 1; inx <= endIndex; inx++) {

            tables[tableNum] = new TableElement(tableEl, inx, standard);
            tableNum++;

          }

        }

      }

    }

  }

  private void initChartElements() {

    if (charts == null) {
      charts = new ChartElement[getMaxCharts()];
      int chartNum = 0;

      boolean standard = myElement.getChildText("StandardNames").equals("true");

      Iterator it = myElement.getChildren("Chart").iterator();

      while (it.hasNext()) {

        Element chartEl = (Element) it.next();

        if (chartEl.getAttributeValue("EndIndex") == null) {

          charts[chartNum] = new ChartElement(chartEl, standard);
          chartNum++;

        } else {

          int endIndex = Integer.parseInt(chartEl.getAttributeValue("EndIndex"));

          for (int inx = 1; inx <= endIndex; inx++) {

            charts[chartNum] = new ChartElement(chartEl, inx, standard);
            chartNum++;

          }

        }

      }

    }

  }

  private void initPropertyElements() {

    properties = new PropertyElement[getMaxProperties()];
    int propNum = 0;

    boolean standard = myElement.getChildText("StandardNames").equals("true");

    Iterator it = myElement.getChildren("Property").iterator();

    while (it.hasNext()) {

      Element propEl = (Element) it.next();

      if (propEl.getAttributeValue("EndIndex") == null) {

        properties[propNum] = new PropertyElement(propEl, standard);
        propNum++;

      } else {

        int endIndex = Integer.parseInt(propEl.getAttributeValue("EndIndex"));

        for (int inx = 1; inx <= endIndex; inx++) {

          properties[propNum] = new PropertyElement(propEl, inx, standard);
          propNum++;

        }

      }

    }

  }

  private class TableElement {

    String tName, tColName, medName, medColName, displayName, type;
    int maxCols;

    public TableElement(Element el, boolean std) {
      type = el.getChildText("Type");
      displayName = el.getChildText("DisplayName");
      // MaxColumns is required. A missing or non-numeric value throws NumberFormatException out of
      // the constructor.
      maxCols = Integer.parseInt(el.getChildText("MaxColumns"));

      if (std) {

        setStandardNames(type, "1");

      } else {

        tName = el.getChildText("Table");
        tColName = el.getChildText("TableColumn");
        medName = el.getChildText("Mediator");
        medColName = el.getChildText("MediatorColumn");

      }

    }

    public TableElement(Element el, int index, boolean std) {
      type = el.getChildText("Type");
      displayName = el.getChildText("DisplayName");
      maxCols = Integer.parseInt(el.getChildText("MaxColumns"));

      String sNum = Integer.toString(index);

      if (std) {

        setStandardNames(type, sNum);

      } else {

        // Only the first "!" is replaced by the index. Names without "!" are copied unchanged.
        tName = el.getChildText("Table").replaceFirst("!", sNum);
        tColName = el.getChildText("TableColumn").replaceFirst("!", sNum);
        medName = el.getChildText("Mediator").replaceFirst("!", sNum);
        medColName = el.getChildText("MediatorColumn").replaceFirst("!", sNum);

      }

    }

    /**
     * For type "Summary" and index "2", this gives tName "Summary2Table" and tColName
     * "Summary2Table.formula". It also gives medName "Summary2Mediator" and medColName
     * "Summary2Mediator.formula". ThresholdViolation names get no ".formula" suffix.
     */
    private void setStandardNames(String tableType, String index) {

      StringBuffer sb = new StringBuffer();

      sb.append(tableType);
      sb.append(index);

      // Remembers the length of the shared type+index prefix, so setLength can cut back to it
      // before "Mediator" is appended.
      int sbRoot = sb.length();

      sb.append("Table");

      tName = sb.toString();

      if (!type.equals("ThresholdViolation"))

        tColName = tName + ".formula";

      else

        tColName = tName;

      sb.setLength(sbRoot);
      sb.append("Mediator");

      medName = sb.toString();

      if (!type.equals("ThresholdViolation"))

        medColName = medName + ".formula";

      else

        medColName = medName;

    }

  }

  private class ChartElement {

    String cName, medName, type, displayName;

    public ChartElement(Element el, boolean std) {
      type = el.getChildText("Type");
      displayName = el.getChildText("DisplayName");

      if (std) {
        setStandardNames(type, "1");
      } else {
        cName = el.getChildText("Chart");
        medName = el.getChildText("Mediator");
      }
    }

    public ChartElement(Element el, int index, boolean std) {
      type = el.getChildText("Type");
      displayName = el.getChildText("DisplayName");

      String sNum = Integer.toString(index);

      if (std) {
        setStandardNames(type, sNum);
      } else {
        cName = el.getChildText("Chart").replaceFirst("!", sNum);
        medName = el.getChildText("Mediator").replaceFirst("!", sNum);
      }
    }

    /**
     * For type "Pie" and index "1", this gives "Pie1Chart" and "Pie1Mediator".
     */
    private void setStandardNames(String chartType, String index) {
      StringBuffer sb = new StringBuffer();

      sb.append(chartType);
      sb.append(index);

      int sbRoot = sb.length();

      sb.append("Chart");

      cName = sb.toString();

      sb.setLength(sbRoot);
      sb.append("Mediator");

      medName = sb.toString();
    }

  }

  private class PropertyElement {
    String label, propName;

    public PropertyElement(Element el, boolean std) {

      if (std) {

        setStandardNames("1");

      } else {

        label = el.getChildText("Label");
        propName = el.getChildText("Value");

      }

    }

    public PropertyElement(Element el, int index, boolean std) {
      String sNum = Integer.toString(index);

      if (std) {

        setStandardNames(sNum);

      } else {

        label = el.getChildText("Label").replaceFirst("!", sNum);
        propName = el.getChildText("Value").replaceFirst("!", sNum);

      }

    }

    /**
     * Index "3" gives "PropertyLabel3.text" and "PropertyValue3.text". The element's Label and
     * Value children are ignored in this mode.
     */
    private void setStandardNames(String index) {

      StringBuffer sb = new StringBuffer();

      sb.append("PropertyLabel");
      sb.append(index);
      sb.append(".text");

      label = sb.toString();

      sb.setLength(0);
      sb.append("PropertyValue");
      sb.append(index);
      sb.append(".text");

      propName = sb.toString();

    }

  }

  /**
   * @return True if this stylesheet type has threshold tables.
   */
  public boolean hasThresholds() {
    // Walks every slot up to MaxTables and skips unfilled (null) ones. i + 1 converts to the
    // 1-based index that getTableType expects.
    int count = getMaxTables();

    for (int i = 0; i < count; i++) {

      // This comparison ignores case. The ".formula" choice in setStandardNames matches only the
      // exact case.
      if (tables[i] != null && "ThresholdViolation".equalsIgnoreCase(getTableType(i + 1)))
        return true;

    }

    return false;

  }

  /**
   * @return True if the stylesheet is of the "old-style" variety.
   */
  public boolean isOldStyle() {
    // Tests the element's tag name, not its Name attribute. Any tag starting with "old", in any
    // case, counts.
    return myElement.getName().toLowerCase().startsWith("old");
  }

}
