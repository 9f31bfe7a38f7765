package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/** This ContentTree is designed to handle re-orderable group hierarchies, and 
  * contains structures for a full report hierarchy as well as for Report Styles
  * and Report Templates
  */

public class ReportTree extends ContentTree
{
  List reportList;

   /** Attribute names related to the SE_GRP_APP_MEMBER record for reports */
  public final static String[] DEPLOY_COLUMN_NAMES = {
    "IDX_GROUP",
    "IDX_APP",
    "INT_ORDER"};
  
  /** Parses the supplied XML document for attributes and elements associated
    * with report categories and report style categories. Elements from the
    * report definitions are used to build a hierarchy of ReportGroup and
    * Reporter objects.
    * @param someXml the XML document root element from which the report
    * hierarchy is built.
    */

  public ReportTree(Element someXml)
  {
    super(new ReportGroup("20"));
    // Only a document holding this root group description gets a hierarchy, deployments and
    // templates; without it the tree stays an empty root.
    Element el = findEntryByName("APP_GRP_DESC", "||ROOTROOT||", someXml);
    if (el != null)
    {
      // Detaching removes the root description from someXml, so later APP_GRP_DESC lookups cannot
      // match it again.
      el.detach();
      addReportGroupLinks((ReportGroup)root, someXml);
      addReportDeployments(someXml);
      addTemplates(someXml);
    }
  }

  /** Creates an empty report tree, containing only an empty ReportGroup root
    * node.
    */

  public ReportTree()
  {
    super(new ReportGroup("20"));
  }

  /** Recursive method to add and initialise ReportGroup and Reporter objects
   * @param top the ReportGroup to find children for
   * @param someXml the XML document root element from which the information is
   * derived
  */

  private void addReportGroupLinks(ReportGroup top, Element someXml)
  {
    String gid = top.getIndexValue();
    List kids = findPathsFrom("APP_GRP_GROUP", gid, someXml);
    // The kinds of children are exclusive and tried in order: a group with any subgroup link never
    // looks for reports or styles, and a group with report members never looks for styles.
    if (kids.size() > 0)    //Top contains subgroups
    {
      Iterator it = kids.iterator();
      while (it.hasNext())
      {
        Element link = (Element)it.next();
        // Each id is read from an attribute first and then from a child element of the same name,
        // so both record layouts are accepted.
        String idx_grp_desc = link.getAttributeValue("IDX_GROUP_CHILD");
        if (idx_grp_desc == null)
          idx_grp_desc = link.getChildText("IDX_GROUP_CHILD");
        Element subgroup = findByIdxInd("APP_GRP_DESC", idx_grp_desc, someXml);
        if (subgroup != null)
        {
          // Each consumed description is detached so it can be attached under only one parent; a
          // second link to it finds nothing.
          subgroup.detach();
          // The sort order comes from the link record, not from the description.
          ReportGroup rGroup = new ReportGroup(subgroup, link.getChildTextTrim("INT_ORDER"));
          top.add(rGroup);
          addReportGroupLinks(rGroup, someXml);
        }
        link.detach();
        it.remove();
      }
    }
    else       //no subgroups, what about Reports?
    {
      kids = findMembersOfGroup("APP_GRP_APP_MEMBER", gid, someXml);
      if (kids.size() > 0)
      {
        Iterator it = kids.iterator();
        while (it.hasNext())
        {
          Element link = (Element)it.next();
          String reportId = link.getAttributeValue("IDX_APP");
          if (reportId == null)
            reportId = link.getChildText("IDX_APP");
          Element rprt = findByIdxInd("APP_DESC", reportId, someXml);
          // A missing description means either it was already consumed under another group or it
          // never existed; both cases abort the whole build.
          if (rprt == null)
          {
            String errorMsg = "";
            Reporter reporter = (Reporter)getObjectById(reportId);
            if (reporter != null)
            {
              ContentGroup firstParent = (ContentGroup) reporter.getParent();
              errorMsg = "Second Parent Report Group found for Reporter:\n\n  " +
                "Reporter Name->" + reporter.getName() + " (" + reportId + ")\n" +
                "  Parent->" + firstParent.getName() + " (" + firstParent.getIndexValue() + ")\n" +
                "  Parent->" + top.getName() + " (" + gid + ")";
            }
            else
            {
              errorMsg = "Child report (" + reportId + ") for Report Group (" + gid + ") cannot be created from the source document.\n"
                + "Report does not appear to exist";
            }
            Logging.error(errorMsg);
            throw new RuntimeException(errorMsg);
          }
          // The elements are detached before the Reporter is built, so a report whose construction
          // throws IOException is still consumed and only logged.
          rprt.detach();
          link.detach();
          it.remove();
          try
          {
            Reporter report = new Reporter(rprt, link.getChildTextTrim("INT_ORDER"));
            top.add(report);
          }
          catch(IOException ex)
          {
            Logging.warning("Child report (" + reportId + ") for Report Group (" + gid + ") could not be built from the source document: " + ex.getMessage());
          }
        }
      }
      else      //OK, finally what about styles?
      {
        kids = findMembersOfGroup("APP_GRP_STYLE_MEMBER", gid, someXml);
        if (kids.size() == 0)
          Logging.debug("ReportGroup " + top.toString() + " contains nothing!");
        Iterator it = kids.iterator();
        while (it.hasNext())
        {
          Element link = (Element)it.next();
          String idxStyle = link.getAttributeValue("IDX_STYLE");
          if (idxStyle == null)
            idxStyle = link.getChildText("IDX_STYLE");
          Element rprt = findByIdxInd("APP_STYLE_DESC", idxStyle, someXml);
          link.detach();
          it.remove();
          // A null here is logged as a duplicate because an earlier link already detached this
          // style description.
          if (rprt == null)
          {
            Logging.warning("Duplicate APP_GRP_STYLE_MEMBER record for chart style " + link.getAttributeValue("IDX_STYLE"));
            continue;
          }
          rprt.detach();
          ReportStyle style = new ReportStyle(rprt, link.getChildTextTrim("INT_ORDER"));
          top.add(style);
        }
      }
    }
  }

  private void addReportDeployments(Element someXml)
  {
    // The list is copied so that detaching matched records does not change the list being
    // iterated.
    List deployments = new ArrayList(someXml.getChildren("SE_GRP_APP_MEMBER"));
    Logging.debug(deployments.size() + " deployment records found");
    Iterator it = deployments.iterator();
    while (it.hasNext())
    {
      Element deployEl = (Element)it.next();
      String repIdx = deployEl.getAttributeValue("IDX_APP");
      if (repIdx == null)
        repIdx = deployEl.getChildText("IDX_APP");
      boolean foundReport = false;
      foundReport = false;
      Iterator repIt = objectIterator();
      while (repIt.hasNext())
      {
        ContentObject cObj = (ContentObject)repIt.next();
        // This scans every tree object for each deployment record and stops at the first whose
        // index matches; that object must be a Reporter or the cast fails.
        if (!cObj.getIndexValue().equals(repIdx))
          continue;
        Reporter rep = (Reporter)cObj;
        String groupID = deployEl.getAttributeValue("IDX_GROUP");
        if (groupID == null)
          groupID = deployEl.getChildTextTrim("IDX_GROUP");
        rep.addDeployment(groupID, deployEl.getChildTextTrim("INT_ORDER"));
        foundReport = true;
        break;
      }
      // Unmatched deployment records stay attached to someXml.
      if (foundReport)
      {
        deployEl.detach();
        it.remove();
      }
      else
      {
        Logging.warning("No reporter " + repIdx + " deployed at " + deployEl.getAttributeValue("IDX_GROUP"));
      }
    }
  }
  
  public void addTemplates(Element someXml)
  {
    int order = 0;
    
    // The JDOM child list is live, so removing non-template records here also detaches them from
    // someXml.
    List records = someXml.getChildren("APP_DESC");
    Iterator iterator = records.iterator();
    while (iterator.hasNext())
    {
      Element element = (Element) iterator.next();
      String type = element.getAttributeValue("STR_TYPE");
      if (type == null)
        type = element.getChildText("STR_TYPE");
      // Written this way round, a record without STR_TYPE counts as not a template.
      if (!"DVRS".equals(type))
        iterator.remove();
    }

    // If there are no templates then we don't need to create a folder for them,
    // so we'll just stop here.
    if (records.isEmpty())
      return;
    
    // The Templates group is added only when at least one DVRS record exists, and it is appended
    // after the report hierarchy as the root's last child.
    ReportGroup dummyGroup = new ReportGroup("-1");
    dummyGroup.setName("Templates");

    Iterator it = records.iterator();
    while (it.hasNext())
    {
      // Orders follow document order: three templates get 0, 1 and 2.
      ReportTemplate theTemplate = new ReportTemplate((Element) it.next(), Integer.toString(
          order));
      dummyGroup.add(theTemplate);
      order++;
    }

    ((ReportGroup) root).add(dummyGroup);
  }

  /**
   * Null ids are skipped and unknown ids only logged; returned objects are not checked to be
   * ReportStyles.
   */
  public Set getStylesById(Collection ids)
  {
    Set styles = new HashSet();
    Iterator it = ids.iterator();
    while (it.hasNext())
    {
      String id = (String)it.next();
      if (id == null)
        continue;
      ContentObject obj = getObjectById(id);
      if (obj == null)
      {
        Logging.warning("No ReportStyle found with ID " + id);
        continue;
      }
      styles.add(obj);
    }
    return styles;
  }

  public Set getStyleSheetNames()
  {
    Set sheets = new HashSet();   //contains actual StylesheetInfo objects
    // Repeats are detected through this set because StylesheetInfo keeps the identity hash, so the
    // sheets set alone cannot spot equal names.
    Set names = new HashSet();    //utility Set to see if a stylesheet name has been seen
    Iterator it = objectIterator();
    while (it.hasNext())
    {
      Object obj = it.next();
      if (obj instanceof Reporter)
      {
        Reporter rep = (Reporter)obj;
        StylesheetInfo siNew = new StylesheetInfo(rep.getStyleSheetDetails());
        // For reporters using a.xsl, b.xsl, a.xsl the result holds a.xsl with OCCURS 2 and b.xsl
        // with OCCURS 1.
        if (names.add(siNew.getName()))
          sheets.add(siNew);
        else
        {
          Iterator it2 = sheets.iterator();
          while (it2.hasNext())
          {
            StylesheetInfo si = (StylesheetInfo)it2.next();
            if (si.equals(siNew))
            {
              si.increment();
              break;
            }
          }
        }
      }
    }
    return sheets;    
  }

  public Set getPropertyNames()
  {
    HashSet propList = new HashSet();
    Iterator it = objectIterator();
    while (it.hasNext())
    {
      Object obj = it.next();
      if (obj instanceof Reporter)
      {
        Reporter rep = (Reporter)obj;
        propList.addAll(rep.getPropertyNames());
      }
    }
    StringBuffer sb = new StringBuffer("Properties found in reports: ");
    Iterator sit = propList.iterator();
    while (sit.hasNext())
    {
      sb.append((String)sit.next());
      // The logged line keeps a trailing ", " after the last name.
      sb.append(", ");
    }
    Logging.info(sb.toString());
    return propList;    
  }

  /**
   * Every listed group id is removed from every Reporter in the tree.
   */
  public void removeDeployments(Collection groupIdList)
  {
    Iterator it = objectIterator();
    while (it.hasNext())
    {
      Object obj = it.next();
      if (obj instanceof Reporter)
      {
        Reporter rep = (Reporter)obj;
        Iterator groupIt = groupIdList.iterator();
        while (groupIt.hasNext())
        {
          rep.removeDeployment((String)groupIt.next());
        }
      }
    }
  }


  /** Gets a particular reporter from the tree, based on element id.
    * @param id Identifier of the report required
    * @return A Reporter object contained in the report tree as
    * children and subfolders of the root node.
    */
  public Reporter getReporter(String id)
  {
    // Throws ClassCastException if the id belongs to a non-Reporter object.
    return (Reporter)getObjectById(id);
  }


  /** Find all reports which are deployed to a particular group.
     * @param subElementID Element ID to derive all the reports for
     * @return List containing all the reports which use the provided
     * subelement as a deployment group
     */

  public List getReportsForDeployment(String subElementID)
  {
    List deployments = new ArrayList();
    Iterator it = objectIterator();
    while (it.hasNext())
    {
      Object obj = it.next();
      if (obj instanceof Reporter)
      {
        Reporter rep = (Reporter)obj;
        List depList = rep.getDeployments();
        Iterator iter = depList.iterator();
        while (iter.hasNext())
        {
          ReportDeployment element = (ReportDeployment)iter.next();
          // A reporter deployed more than once to the same group appears once per matching
          // deployment.
          if (element.getGroup().equals(subElementID))
          {
            deployments.add(rep);
          }
        }
      }
    }
    return deployments;
  }
  
  /** Re-assign the id of all the ContentObject objects found in this report 
    * tree. The mapping between static ids and any (new) dynamic ids is provided
    * by the IdMapList.
    * @param indexMap the mapping between the static and dynamic ids
    */


  public void reIndex(IdMapList indexMap)
  {
    // The root's own index is left unchanged; only nodes below it are remapped.
    APTreeNode theRoot = (APTreeNode)getRoot();
    Enumeration en = theRoot.children();
    while (en.hasMoreElements())
    {
      APTreeNode tNode = (APTreeNode)en.nextElement();
      String currentId = tNode.getIndexValue();
      if (indexMap.containsKey(currentId))
      {
        IdMapping idMap = (IdMapping)indexMap.get(currentId);
        // A node is given the static id of its mapping; ids missing from the map keep their value.
        tNode.setIndexValue(idMap.getStatic());
      }

      if (tNode instanceof ContentGroup)
        reIndex(indexMap, (ContentGroup)tNode);
      else if (tNode instanceof Reporter)
      {
        Reporter rep = (Reporter)tNode;
        // Reporters remap their own contents as well as their node id.
        rep.reIndex(indexMap);
      }
    }
  }


  /** Updates the id of the supplied APTreeNode if that node appears in the
   * provided IdMapList. Acts as a recursive method for traversing the tree.
   * @param indexMap the IdMapList supplying id details
   * @param theRoot the current ContentGroup from which any ContentGroups 
   * and Reporters are obtained
   */

  private void reIndex(IdMapList indexMap, ContentGroup theRoot)
  {
    Enumeration en = theRoot.children();
    while (en.hasMoreElements())
    {
      APTreeNode tNode = (APTreeNode)en.nextElement();
      String currentId = tNode.getIndexValue();
      if (indexMap.containsKey(currentId))
      {
        IdMapping idMap = (IdMapping)indexMap.get(currentId);
        tNode.setIndexValue(idMap.getStatic());
      }

      if (tNode instanceof ContentGroup)
        reIndex(indexMap, (ContentGroup)tNode);
      else if (tNode instanceof Reporter)
      {
        Reporter rep = (Reporter)tNode;
        rep.reIndex(indexMap);
      }
    }
  }

//Output related methods

  /** Writes a list of all the stylesheets used in Reporter objects, with the
    * number of times each occurs, to an open writer.
    * @param xmlOutput The XMLOutputter object used to generate XML output
    * @param bw The writer to write stylesheet information to
    */

  public void writeStylesheetNames(XMLOutputter xmlOutput, BufferedWriter bw)
  {
    Set ssNames = getStyleSheetNames();
    try
    {
      Element el = new Element("STYLESHEET_LIST");
      Iterator it = ssNames.iterator();
      while (it.hasNext())
      {
        StylesheetInfo si = (StylesheetInfo)it.next();
        Element subEl = new Element("STYLESHEET");
        subEl.setAttribute("NAME", si.getName());
        subEl.setAttribute("OCCURS", si.getOccurs());
        el.addContent(subEl);
      }
      // On IOException the error is only logged, so part of the list may already be in the writer.
      xmlOutput.output(el, bw);
      bw.newLine();
    }
    catch(IOException ex)
    {
      Logging.error("Error writing Stylesheet names ", ex);
    }
  }

  /** Get a List of all the Reporter objects found in the tree.
   * @return A List containing all the Reporter objects contained in the tree.
   */

  public List getAllReporters()
  {
    ArrayList list = new ArrayList();
    Iterator iter = objectIterator();
    while (iter.hasNext())
    {
      Object element = (Object) iter.next();
      if (element instanceof Reporter)
        list.add(element);
    }

    return list;
  }

  /**
   * Counts stylesheet uses by name; a new entry starts at 1 for its first sighting.
   */
  public class StylesheetInfo
  {
    String name;
    int occurs;

    public StylesheetInfo(String s)
    {
      name = s;
      occurs = 1;
    }

    public void increment()
    {
      occurs++;
    }

    /** Redefines equals() so that two <code>StylesheetInfo</code> objects
     * match when their names are equal.
     */

    public boolean equals(Object o)
    {
      if (o instanceof StylesheetInfo)
      {
        StylesheetInfo si = (StylesheetInfo)o;
        return (name.equals(si.name));
      }
      else
        return false;
    }

    public String getName()
    {
      return name;
    }

    public String getOccurs()
    {
      return String.valueOf(occurs);
    }
  }

  /**
   * @see com.elsadex.ap.toolkit.ContentTree#getName()
   */
  public String getName()
  {
    return "Report Tree";
  }

}
