/*
 * Builds a tree of report groups, reporters, chart styles and templates from an XML element of
 * table-like records, then answers queries over the finished tree. The constructor removes the
 * root group record, walks group links downward from the tree's root, attaches deployment records
 * to the reporters already placed, and finally gathers unlinked template descriptions into a
 * separate group. Records consumed while linking groups and deployments are detached from the
 * source element, so a record can be placed only once and what remains was not placed. The query
 * methods walk every object through objectIterator and filter by type. StylesheetInfo counts how
 * many reporters share a stylesheet so that writeStylesheetNames can emit those counts.
 */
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

/**
 * A ContentTree whose root is a ReportGroup; the tree content is built once by the XML
 * constructor.
 */
public class ReportTree extends ContentTree
{
    List reportList;
    /**
     * These names match the attribute and child names read from each SE_GRP_APP_MEMBER record in
     * addReportDeployments.
     */
    public final static String[] DEPLOY_COLUMN_NAMES = new String[] { "IDX_GROUP","IDX_APP","INT_ORDER"};

    /** Creates a new instance of ReportTree */
    public ReportTree(Element someXml)
    {
        super(new ReportGroup("20"));
        
        //The master report group record is replaced by the tree's own root, so detach it
        Element el = 
        findEntryByName("APP_GRP_DESC","||ROOTROOT||",someXml);
        // Without a root record, nothing is read and the tree holds only its root group.
        if (el != null) {
            el.detach();
            
            //Add report group links, then report deployments
            addReportGroupLinks((ReportGroup)root,someXml);
            // Deployments are matched against reporters already in the tree, so they must come
            // after the group links are built.
            addReportDeployments(someXml);
            // Templates come last: by now every APP_DESC record linked to a group has been
            // detached, so only unlinked descriptions are left to collect.
            addTemplates(someXml);
        }
    }

    /**
     * Produces a tree that holds only its root group.
     */
    public ReportTree()
    {
        super(new ReportGroup("20"));
    }

    /**
     * Fills one group from the document and recurses into subgroups. A group gets only one kind of
     * child, tried in this order: subgroups via APP_GRP_GROUP, otherwise reporters via
     * APP_GRP_APP_MEMBER, otherwise chart styles via APP_GRP_STYLE_MEMBER.
     */
    private void addReportGroupLinks(ReportGroup top, Element someXml)
    {
        String gid = top.getIndexValue();

        //Look for linked application groups
        List kids = findPathsFrom("APP_GRP_GROUP", gid, someXml);

        if (kids.size() > 0)
        {
            Iterator it = kids.iterator();

            while (it.hasNext())
            {
                Element link = (Element)it.next();
                // Ids may be given as an attribute or as a child element; the attribute wins when
                // both are present.
                String idx_grp_desc = link.getAttributeValue("IDX_GROUP_CHILD");
                if (idx_grp_desc == null) {
                    idx_grp_desc = link.getChildText("IDX_GROUP_CHILD");
                }
                
                Element subgroup = findByIdxInd("APP_GRP_DESC", idx_grp_desc, someXml);

                // A link to a missing group description is dropped without error, and that subtree
                // is simply absent.
                if (subgroup != null)
                {
                    subgroup.detach();
                    ReportGroup rGroup = new ReportGroup(subgroup,link.getChildTextTrim("INT_ORDER"));
                    top.add(rGroup);

                    //Now add the children of this new group
                    addReportGroupLinks(rGroup,someXml);
                }
                // Each link is removed from the document and from the working list whether or not
                // its group was found.
                link.detach();
                it.remove();
            }
        }
        else
        {
            //If there are no child groups create Reporters
            kids = findMembersOfGroup("APP_GRP_APP_MEMBER",gid,someXml);

            if (kids.size() > 0)
            {
                Iterator it = kids.iterator();
                while (it.hasNext())
                {
                    Element link = (Element)it.next();
                    String reportId = link.getAttributeValue("IDX_APP");
                    if (reportId == null) {
                        reportId = link.getChildText("IDX_APP");
                    }    
                    Element rprt = findByIdxInd("APP_DESC",reportId,someXml);

                    // Matched descriptions are detached as they are used, so a second link to the
                    // same report finds nothing here; the tree lookup then separates a second
                    // parent from a report that never existed.
                    if (rprt == null)
                    {
                        String errorMsg = "";
                     
                        Reporter reporter = (Reporter) getObjectById(reportId);
                        if (reporter != null) {
                            ContentGroup firstParent = (ContentGroup) reporter.getParent();
                            errorMsg = "Second Parent Report Group found for Reporter:\n\n" + 
                            "  Reporter Name->" + reporter.getName() + " ("+ reportId + ")\n" +
                            "  Parent->" + firstParent.getName() + " (" + firstParent.getIndexValue() + ")\n"+
                            "  Parent->" + top.getName() + " (" + gid + ")";
                        } else {
                            errorMsg = "Child report ("+reportId+") for Report Group ("+ gid +") cannot be created from the source document.\n" +
                            "Report does not appear to exist";
                        }

                      
                        Logging.error(errorMsg);
                        // Either case aborts construction of the whole tree.
                        throw new RuntimeException(errorMsg);
                    }
                    // The description is detached before the Reporter is built, so a report whose
                    // construction fails is lost and will not reappear as a template.
                    rprt.detach();
                    link.detach();
                    it.remove();
                    try
                    {
                        Reporter report = new Reporter(rprt,link.getChildTextTrim("INT_ORDER"));
                        top.add(report);
                    } catch (IOException ex) {
                        //A report that cannot be created is skipped
                    }
                }
            }
            else
            {
                // With no style members either, the group is logged as empty and the loop below
                // runs zero times.
                kids = findMembersOfGroup("APP_GRP_STYLE_MEMBER",gid,someXml);
                if (kids.size() == 0) {
                    Logging.debug("ReportGroup "+top.toString()+" contains nothing!");
                }
                Iterator it = kids.iterator();
                while (it.hasNext())
                {
                    Element link = (Element)it.next();
                    String idxStyle = link.getAttributeValue("IDX_STYLE");
                    if (idxStyle == null) {
                        idxStyle = link.getChildText("IDX_STYLE");
                    }    
                    
                    Element rprt = findByIdxInd("APP_STYLE_DESC",idxStyle,someXml);
                    // The link is consumed before the lookup result is checked, so an unmatched
                    // link is still removed.
                    link.detach();
                    it.remove();
                    // This warning also fires for a style id that never had a description, since
                    // the two cases look the same here.
                    if (rprt == null)
                    {
                        Logging.warning("Duplicate APP_GRP_STYLE_MEMBER record for chart style "+
                                        link.getAttributeValue("IDX_STYLE"));
                    }
                    else
                    {
                        rprt.detach();
                        ReportStyle style = new ReportStyle(rprt,link.getChildTextTrim("INT_ORDER"));
                        top.add(style);
                    }
                }
            }
        }
    }

    /**
     * Attaches each deployment record to the reporter whose index value equals its IDX_APP.
     */
    private void addReportDeployments(Element someXml)
    {
        // The children are copied because detaching from JDOM's live child list while iterating it
        // would break the iteration.
        List deployments = new ArrayList(someXml.getChildren("SE_GRP_APP_MEMBER"));

        Logging.debug(deployments.size()+" deployment records found");

        Iterator it = deployments.iterator();
        while (it.hasNext())
        {
            Element deployEl = (Element)it.next();

            String repIdx = deployEl.getAttributeValue("IDX_APP");
            if (repIdx == null) {
                repIdx = deployEl.getChildText("IDX_APP");
            }
            boolean foundReport = false;

            foundReport = false;
            // Each record scans every object in the tree, so the cost grows with records times
            // objects.
            Iterator repIt = objectIterator();
            while (repIt.hasNext())
            {
                ContentObject cObj = (ContentObject)repIt.next();

                if (cObj.getIndexValue().equals(repIdx))
                {

                    // The matched object is treated as a Reporter; the scan stops at the first
                    // match.
                    Reporter rep = (Reporter)cObj;
                    String groupID = deployEl.getAttributeValue("IDX_GROUP");
                    if (groupID == null) {
                        groupID = deployEl.getChildTextTrim("IDX_GROUP");
                    }
                    rep.addDeployment(groupID,deployEl.getChildTextTrim("INT_ORDER"));
                    
                    foundReport = true;
                    break;
                }
            }
            if (foundReport)
            {
                //Remove the deployment record only if the report was found
                deployEl.detach();
                it.remove();
            }
            else
            {
                // Unmatched deployment records are left in the source document.
                Logging.warning("No reporter " + repIdx + " deployed at " + deployEl.getAttributeValue("IDX_GROUP"));
            }
        }
    }

    //Dummy "Templates" Group
    public void addTemplates(Element someXml)
    {
        // Gives templates consecutive order values in document order; three DVRS records get "0",
        // "1" and "2".
        int order = 0;
        // JDOM returns a live list, so removing entries below also removes those non-template
        // records from the source document.
        List records = someXml.getChildren("APP_DESC");
        Iterator iterator = records.iterator();
        while(iterator.hasNext()){
            Element element = (Element) iterator.next();
            String type = element.getChildText("STR_TYPE");
            if (!type.equals("DVRS")) { //Templates are labelled as DVRS in STR_TYPE
                iterator.remove();
            }
        }

        //Nothing to do, return
        if (records.isEmpty()) {
            return;
        }

        // The "Templates" group is added under the root alongside the real report groups.
        ReportGroup dummyGroup = new com.elsadex.ap.toolkit.ReportGroup("-1");
        dummyGroup.setName("Templates");

        Iterator it = records.iterator();
        while(it.hasNext()){
            dummyGroup.add(new ReportTemplate((Element)it.next(),Integer.toString(order)));
            order++;
        }

        ((ReportGroup) root).add(dummyGroup);
    }

    /**
     * Returns a Set of the objects found for the given style ids
     */
    public Set getStylesById(Collection ids)
    {
        // Null ids are skipped and unknown ids are logged; the same object reached through
        // repeated ids is stored once.
        Set styles = new HashSet();
        Iterator it = ids.iterator();

        while(it.hasNext())
        {
            String id = (String)it.next();
            if (id == null)
            {
                //Style id not set
                continue;
            }
            // The found object is not checked to be a ReportStyle.
            ContentObject obj = getObjectById(id);

            if (obj == null)
            {
                Logging.warning("No ReportStyle found with ID "+id);
                continue;
            }
            else
            {
                styles.add(obj);
            }
        }

        return(styles);
    }

    /**
     * Returns of list of names of Stylesheets needed to print all reports.
     */
    public Set getStyleSheetNames()
    {
        // StylesheetInfo overrides equals but not hashCode, so deduplication goes through the
        // names set, and sheets keeps one counter per name.
        Set sheets = new HashSet();
        Set names = new HashSet();

        Iterator it = objectIterator();
        StylesheetInfo si;

        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj instanceof Reporter)
            {
                Reporter rep = (Reporter)obj;
                Iterator it2;

                StylesheetInfo siNew = new StylesheetInfo(rep.getStyleSheetDetails());
                // For reporters using sheets A, B and A in turn, A is added with a count of 1 and
                // then incremented to 2, and B stays at 1.
                if (names.add(siNew.getName()))
                {
                    sheets.add(siNew);
                }
                else
                {
                    it2 = sheets.iterator();
                    while (it2.hasNext())
                    {
                        si = (StylesheetInfo)it2.next();
                        // Finds the existing counter for this name by linear search.
                        if (si.equals(siNew))
                        {
                            si.increment();
                            break;
                        }
                    }
                }
            }
        }
        return(sheets);
    }

    /**
     * Returns the set of properties referenced by the reports
     */
    public Set getPropertyNames()
    {
        // Union of the property names of every reporter, with duplicates merged.
        java.util.HashSet propList = new HashSet();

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

        // The logged line keeps a trailing ", " after the last name.
        StringBuffer sb = new StringBuffer("Properties found in reports: ");
        for (Iterator sit = propList.iterator();sit.hasNext();)
        {
            sb.append((String)sit.next());
            sb.append(", ");
        }

        Logging.info(sb.toString());

        return(propList);
    }

    /**
     * Remove the deployments to the given groups from every reporter
     * @param  groupIdList      The groups whose deployments are removed
     */
    public void removeDeployments(Collection groupIdList)
    {
        // Every reporter is asked to drop every listed group, whether or not it is deployed there.
        Iterator it = objectIterator();

        while (it.hasNext())
        {
            Object obj = it.next();

            if (obj instanceof Reporter)
            {
                Reporter rep = (Reporter)obj;

                Iterator groupIt = groupIdList.iterator();
                while ( groupIt.hasNext())
                {
                    String subElementID = (String) groupIt.next();
                    rep.removeDeployment(subElementID);

                }

            }

        }
   }

    /**
     * An unknown id yields null, because the null lookup result passes through the cast.
     */
    public Reporter getReporter(String id)
    {

        return(Reporter)getObjectById(id);
    }

    /**
     *Returns List of reports deployed to specified subElement
     *
     *@param subElementID The subElement to get the list of reports for.
     */
    public List getReportsForDeployment(String subElementID)
    {

        // A reporter deployed twice to the same group is added twice, once for each matching
        // deployment.
        List deployments = new ArrayList();

        //Iterator to hold the reportList
        Iterator it = objectIterator();

        while (it.hasNext())
        {
            Object obj = it.next();

            //cast the object to a reporter
            if (obj instanceof Reporter)
            {
                Reporter rep = (Reporter)obj;

                //list needed to hold out deployment
                List depList = rep.getDeployments();

                //holds the elements from the depList
                Iterator iter = depList.iterator();

                while (iter.hasNext())
                {
                    ReportDeployment element = (ReportDeployment)iter.next();

                    if (element.getGroup().equals(subElementID))
                    {
                        deployments.add(rep);
                    }

                }

            }

        }

        return deployments;

    }

    /** Reindex all the elements in the tree based on a supplied map
     */
    @Override
    public void reIndex(IdMapList indexMap)
    {

        // The root's own id is never remapped; only its descendants are.
        APTreeNode theRoot = (APTreeNode)getRoot();

        for (Enumeration en = theRoot.children();en.hasMoreElements();)
        {
            APTreeNode tNode = (APTreeNode)en.nextElement();

            String currentId = tNode.getIndexValue();
            // Ids absent from the map are left unchanged.
            if (indexMap.containsKey(currentId))
            {
                IdMapping idMap = (IdMapping)indexMap.get(currentId);

                tNode.setIndexValue(idMap.getStatic());
            }

            // Groups are descended depth-first; a Reporter also remaps its own internal ids, and
            // other node kinds get only the id swap.
            if (tNode instanceof ContentGroup)
            {
                reIndex(indexMap,(ContentGroup)tNode);
            }
            else if (tNode instanceof Reporter)
            {
                Reporter rep = (Reporter)tNode;
                rep.reIndex(indexMap);
            }
        }
    }

    /**
     * Same per-node logic as the public reIndex, started from a given group so that it can
     * recurse.
     */
    private void reIndex(IdMapList indexMap,ContentGroup theRoot)
    {

        for (Enumeration en = theRoot.children();en.hasMoreElements();)
        {
            APTreeNode tNode = (APTreeNode)en.nextElement();

            String currentId = tNode.getIndexValue();
            if (indexMap.containsKey(currentId))
            {
                IdMapping idMap = (IdMapping)indexMap.get(currentId);

                tNode.setIndexValue(idMap.getStatic());
            }

            if (tNode instanceof ContentGroup)
            {
                reIndex(indexMap,(ContentGroup)tNode);
            }
            else if (tNode instanceof Reporter)
            {
                Reporter rep = (Reporter)tNode;
                rep.reIndex(indexMap);
            }
        }
    }

    /**
     * Writes one STYLESHEET_LIST element with a NAME and OCCURS pair per distinct stylesheet,
     * followed by a newline.
     */
    public void writeStylesheetNames(org.jdom.output.XMLOutputter xmlOutput,java.io.BufferedWriter bw)
    {
        Set ssNames = getStyleSheetNames();
        try
        {
            Element el = new Element("STYLESHEET_LIST");            
            
            // The list comes from a HashSet, so the order of the written entries is not fixed.
            for (Iterator it = ssNames.iterator();it.hasNext();)
            {
                StylesheetInfo si = (StylesheetInfo)it.next();
                Element subEl = new Element("STYLESHEET");
                subEl.setAttribute("NAME",si.getName());
                subEl.setAttribute("OCCURS",si.getOccurs());

                el.addContent(subEl);
            }

            xmlOutput.output(el,bw);
            bw.newLine();
        }
        catch (IOException ex)
        {
            // A write failure is logged and not rethrown, so the caller cannot tell that the
            // output is incomplete.
            Logging.error("Error writing Stylesheet names ",ex);
        }
    }



    /**
     * Counter for one stylesheet name; two instances are equal when their names match.
     */
    public class StylesheetInfo
    {
        String name;
        int occurs;
        /**
         * Starts at 1 because an instance is created at the first reporter that uses the name.
         */
        public StylesheetInfo(String s) {name = s;occurs=1;}
        public void increment(){occurs++;}
        @Override
        public boolean equals(Object o)
        {
            if (o instanceof StylesheetInfo)
            {
                StylesheetInfo si = (StylesheetInfo)o;
                return(name.equals(si.name));
            }
            return(false);
        }
        public String getName(){return name;}
        /**
         * The count is returned as text because it is used directly as an XML attribute value.
         */
        public String getOccurs(){return String.valueOf(occurs);}
    }

    /*
     *returns list of all the reporters
     */
    public List getAllReporters(){
        // Only Reporter objects are collected; groups, styles and templates are skipped.
        ArrayList list = new ArrayList();

        for (Iterator iter = objectIterator(); iter.hasNext();) {
            Object element = iter.next();
            if (element instanceof Reporter) {
                list.add(element);
            }
        }
        
        return list;
    }

    /**
     * A fixed label, independent of the tree's content.
     */
    public String getName()
    {
        return "Report Tree";
    }
}
