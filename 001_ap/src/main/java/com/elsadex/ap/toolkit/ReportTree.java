/*
 * Builds the report hierarchy under a ReportGroup root with index 20, from either an XML export or
 * the database. Loading is recursive and exclusive per group: child groups are read first, only a
 * group with none gets its Reporter members, and only a group with neither gets its ReportStyle
 * members. After the hierarchy, deployment records are attached to Reporters already in the tree,
 * then DVRS templates are gathered into a "Templates" group with index -1 under the root. The XML
 * path consumes its source, detaching each matched element so it cannot be matched twice. The
 * remaining methods walk the tree's objects to query, reindex or write stylesheet names.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.database.DefaultDatabaseRecord;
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
 * This class represents an AdminPortal set of hierarchical report collections.
 * Each report group is represented using a ReportGroup object.
 * Each ReportGroup may contain ReportGroup, Reporter or ReportStyle objects.
 * A root of the tree is always created, even if the definition is built from
 * database or XML source without a root.
 * ReportTree provides helper navigation and data abstraction methods for the
 * ContentTree class
 * @see ContentTree
 */
public class ReportTree extends ContentTree
{
	List reportList;
	/**
	 * Columns read from SE_GRP_APP_MEMBER when deployments are loaded from the database.
	 */
	public static final String[] DEPLOY_COLUMN_NAMES = { "IDX_GROUP", "IDX_APP", "INT_ORDER" };

	/**
	 * Builds the tree from the XML definition in the specified Source.
	 * @param someXml the XML definition of the APP_NODE tree.
	 */
	public ReportTree(Element someXml)
	{
		super(new ReportGroup("20"));
		// The ||ROOTROOT|| record is only removed, never turned into a node; if it is absent
		// nothing is loaded and the tree is just the empty root.
		Element el = findEntryByName("APP_GRP_DESC", "||ROOTROOT||", someXml);
		if (el != null)
		{
			el.detach();
			addReportGroupLinks((ReportGroup) root, someXml);
			addReportDeployments(someXml);
			addTemplates(someXml);
		}
	}

	/**
	 * Builds the tree from the database connection.
	 * @param dba the source database.
	 */
	public ReportTree(DatabaseAccess dba)
	{
		super(new ReportGroup("20"));
		// The stored root record is only checked for presence; loading goes on even when it is
		// missing.
		Element el = dba.getRecordAsXML((ReportGroup) root);
		if (el == null)
		{
			Logging.error("Failed to retrieve root of report tree");
		}
		addReportGroupLinks((ReportGroup) root, dba);
		addReportDeployments(dba);
		addTemplates((ReportGroup) root, dba);
	}

	/**
	 * Creates an empty report tree.
	 */
	public ReportTree()
	{
		super(new ReportGroup("20"));
	}

	private void addReportGroupLinks(ReportGroup top, Element someXml)
	{
		String gid = top.getIndexValue();
		List kids = findPathsFrom("APP_GRP_GROUP", gid, someXml);
		// A group with child-group links never has its report or style members read, so members of
		// such a group are ignored.
		if (kids.size() > 0)
		{
			for (Iterator it = (kids).iterator(); it.hasNext();)
			{
				Element link = (Element) it.next();
				Element subgroup =
					findByIdxInd(
						"APP_GRP_DESC",
						link.getAttributeValue("IDX_GROUP_CHILD"),
						someXml);
				// Detaching the description and link and removing the link from the list keeps
				// them from being found again by a later lookup.
				subgroup.detach();
				link.detach();
				it.remove();

				ReportGroup rGroup =
					new ReportGroup(subgroup, link.getChildTextTrim("INT_ORDER"));

				top.add(rGroup);
				addReportGroupLinks(rGroup, someXml);
			}
		}
		else
		{
			kids = findMembersOfGroup("APP_GRP_APP_MEMBER", gid, someXml);

			if (kids.size() > 0)
			{
				for (Iterator it = (kids).iterator(); it.hasNext();)
				{
					Element link = (Element) it.next();

					String reportId = link.getAttributeValue("IDX_APP");
					Element rprt = findByIdxInd("APP_DESC", reportId, someXml);

					// A missing description means either an earlier group already consumed it (the
					// Reporter is in the tree, so it has two parents) or it never existed; both
					// cases abort loading with a RuntimeException.
					if (rprt == null) //report does not exist
					{
						String errorMsg = "";

						Reporter reporter = (Reporter) this.getObjectById(reportId);
						if (reporter != null)
						{
							ContentGroup firstParent = (ContentGroup) reporter.getParent();
							errorMsg = 	"Second Parent Report Group found for Reporter:\n\n"+
										"  Reporter Name->" + reporter.getName() + " (" + reportId + ")\n" +
										"  Parent->" + firstParent.getName() + " (" + firstParent.getIndexValue() + ")\n" +
										"  Parent->" + top.getName() + " (" + gid + ")";
						}
						else
						{
							errorMsg =	"Child report ("+reportId+") for Report Group ("+gid+
										") cannot be created from the source document.\n" +
										"Report does not appear to exist";
						}

						Logging.error( errorMsg );
						throw new RuntimeException( errorMsg );
					}

					rprt.detach();

					link.detach();
					it.remove();

					// A Reporter whose constructor throws IOException is left out of the group
					// without any log entry.
					try
					{
						Reporter report =
							new Reporter(rprt, link.getChildTextTrim("INT_ORDER"));
						top.add(report);
					}
					catch (IOException ex)
					{
					}
				}
			}
			else
			{
				kids = findMembersOfGroup("APP_GRP_STYLE_MEMBER", gid, someXml);
				
				if (kids.size() == 0)
				{
					Logging.info(
						"ReportGroup " + top.toString() + " contains nothing!");
				}

				for (Iterator it = (kids).iterator(); it.hasNext();)
				{
					Element link = (Element) it.next();
					Element rprt = findByIdxInd(
							"APP_STYLE_DESC",
							link.getAttributeValue("IDX_STYLE"),
							someXml);
					// The link is detached before the check, so a duplicate member link is
					// consumed even when its style was already taken by an earlier link and is
					// skipped.
					link.detach();
					it.remove();
					if (rprt == null) //report does not exist
					{
						Logging.warning(
							"Duplicate APP_GRP_STYLE_MEMBER record for chart style " + link.getAttributeValue("IDX_STYLE"));

						continue;
					}
					rprt.detach();
					ReportStyle style =
						new ReportStyle(rprt, link.getChildTextTrim("INT_ORDER"));
					top.add(style);
				}

			}

		}
	}

	/**
	 * Same precedence as the XML loader, but each child is fetched from the database by its index;
	 * Reporter and ReportStyle lookups go through wildcard records.
	 */
	private void addReportGroupLinks(ReportGroup top, DatabaseAccess dba)
	{
		List kids = top.getGroupPaths(dba);
		if (kids.size() > 0)
		{
			for (Iterator it = (kids).iterator(); it.hasNext();)
			{
				Element el = (Element) it.next();
				String elId = el.getChildTextTrim("IDX_GROUP_CHILD");
				DatabaseRecord dbr = new ReportGroup(elId);
				Element subgroup = dba.getRecordAsXML(dbr);
				subgroup.detach();

				ReportGroup rGroup =
					new ReportGroup(subgroup, el.getChildTextTrim("INT_ORDER"));

				top.add(rGroup);
				addReportGroupLinks(rGroup, dba);
			}
		}
		else
		{
			kids = top.getReporterMembers(dba);
			if (kids.size() > 0)
			{
				for (Iterator it = (kids).iterator(); it.hasNext();)
				{
					Element el = (Element) it.next();
					String elId = el.getChildTextTrim("IDX_APP");
					DatabaseRecord dbr = new Reporter(elId);
					dbr.setWildcard(true);
					Element rprt = dba.getRecordAsXML(dbr);
					rprt.detach();
					try
					{
						Reporter report =
							new Reporter(rprt, el.getChildTextTrim("INT_ORDER"));
						top.add(report);
					}
					catch (IOException ex)
					{
					}
				}
			}
			else
			{
				kids = top.getStyleMembers(dba);
				if (kids.size() == 0)
				{
					Logging.info(
						"ReportGroup " + top.toString() + " contains nothing!");
				}
				for (Iterator it = (kids).iterator(); it.hasNext();)
				{
					Element el = (Element) it.next();
					String elId = el.getChildTextTrim("IDX_STYLE");
					DatabaseRecord dbr = new ReportStyle(elId);
					dbr.setWildcard(true);
					Element rprt = dba.getRecordAsXML(dbr);
					rprt.detach();
					ReportStyle style =
						new ReportStyle(rprt, el.getChildTextTrim("INT_ORDER"));
					top.add(style);
				}

			}

		}
	}

	private void addReportDeployments(Element someXml)
	{
		// Iterating over a copy lets matched records be detached from the document while the loop
		// runs; unmatched records stay in the document and are only warned about.
		List deployments = new ArrayList<Object>(someXml.getChildren("SE_GRP_APP_MEMBER"));
		Logging.debug(deployments.size() + " deployment records found");
		for (Iterator it = deployments.iterator(); it.hasNext();)
		{
			Element deployEl = (Element) it.next();
			String repIdx = deployEl.getAttributeValue("IDX_APP");

			boolean foundReport = false;
			// A linear scan over the tree's objects; the first object with a matching index is
			// taken and cast to Reporter, so the index must belong to a Reporter.
			for (Iterator repIt = this.objectIterator(); repIt.hasNext();)
			{
				ContentObject cObj = (ContentObject) repIt.next();
				if (cObj.getIndexValue().equals(repIdx))
				{
					Reporter rep = (Reporter) cObj;
					rep.addDeployment(
						deployEl.getAttributeValue("IDX_GROUP"),
						deployEl.getChildTextTrim("INT_ORDER"));
					foundReport = true;
					break;
				}
			}

			if (foundReport)
			{
				deployEl.detach();
				it.remove();
			}
			else
			{
				Logging.warning(
					"No reporter "
						+ repIdx
						+ " deployed at "
						+ deployEl.getAttributeValue("IDX_GROUP"));
			}
		}
	}
	
	private void addReportDeployments(DatabaseAccess dba)
	{
		// One record descriptor is reused, with every field reset for each Reporter; rows typed
		// 'generated' are excluded by the where clause.
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		for (Iterator repIt = this.objectIterator(); repIt.hasNext();)
		{
			ContentObject cObj = (ContentObject) repIt.next();
			if (cObj instanceof Reporter)
			{
				Reporter rep = (Reporter) cObj;					
				dbr.setTableName("SE_GRP_APP_MEMBER");
				dbr.setIndexName("IDX_APP");
				dbr.setIndexValue(rep.getIndexValue());
				dbr.setWhereClause("STR_TYPE != 'generated'");
				dbr.setColumnNames(DEPLOY_COLUMN_NAMES);
				List deployments = dba.getRecordsAsXML(dbr);
				for (Iterator it = deployments.iterator(); it.hasNext();)
				{
					Element deployEl = (Element) it.next();
					String groupId = deployEl.getChildTextTrim("IDX_GROUP");
					if (groupId.equals("3")) // deployments on the root group are skipped
					{
						Logging.warning("Report deployed on ROOT group: " + rep.getIndexValue());
						continue;
					}
					
					rep.addDeployment(groupId,
									  deployEl.getChildTextTrim("INT_ORDER"));
				}
			}
		}
	}

	/**
	 * Loads the ReportTemplate records from the database into a
	 * "Templates" group added under theRoot.
	 * @param theRoot the group the templates group is added to
	 * @param dba the source database
	 */
	public void addTemplates(ReportGroup theRoot, DatabaseAccess dba)
	{
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		// Orders start at 1 here: three DVRS rows become templates ordered 1, 2 and 3.
		int order = 1;
		dbr.setWildcard(true);
		dbr.setTableName("APP_DESC");
		dbr.setWhereClause("STR_TYPE = 'DVRS'");
		
		List records = dba.getRecordsAsXML(dbr);
		if (records.isEmpty()) { return; }
		
		// The Templates group is only created and attached when at least one DVRS row exists.
		ReportGroup dummyGroup = new ReportGroup("-1");
		dummyGroup.setName("Templates");
		
		for (Iterator it = records.iterator(); it.hasNext(); order++)
		{
			Element el = (Element) it.next();
			dummyGroup.add(new ReportTemplate(el,Integer.toString(order)));
		}
		theRoot.add(dummyGroup);
	}
	
	public void addTemplates(Element someXml)
	{
		// Orders start at 0 here, unlike the database loader, so the first template gets order 0.
		int order = 0;
		List records = someXml.getChildren("APP_DESC");
		for (Iterator it = records.iterator(); it.hasNext();)
		{
			Element el = (Element) it.next();
			String type = el.getChildText("STR_TYPE");
			if (!type.equals("DVRS"))
			{
				// The list returned by JDOM getChildren is live, so removing a non-DVRS row here
				// also removes it from the source document.
				it.remove();
			}
		}
		if (records.isEmpty()) { return; }
		
	ReportGroup dummyGroup = new ReportGroup("-1");
	dummyGroup.setName("Templates");
		
	for (Iterator it = records.iterator(); it.hasNext(); order++)
		{
			Element el = (Element) it.next();
			dummyGroup.add(new ReportTemplate(el,Integer.toString(order)));
		}
	((ReportGroup)root).add(dummyGroup);
	}

	public Set getStylesById(Collection ids)
	{
		// Null ids are skipped and unknown ids are logged; any object type found by id is added,
		// and the set drops repeats.
		Set styles = new HashSet();
		for (Iterator it = ids.iterator(); it.hasNext();)
		{
			String id = (String) it.next();
			if (id == null)
				continue;
			ContentObject obj = this.getObjectById(id);
			if (obj == null)
			{
				Logging.warning("No ReportStyle found with ID " + id);
				continue;
			}
			styles.add(obj);
		}
		return styles;
	}
	
	/**
	 * Counts how many Reporters use each stylesheet: the names set detects the first sighting, and
	 * a repeat increments the matching StylesheetInfo found by a linear scan, since equality is by
	 * name only. For sheets a, b, a this gives a with 2 and b with 1.
	 */
	public Set getStyleSheetNames()
	{
		Set sheets = new HashSet();
		Set names = new HashSet();
		
		for (Iterator it = objectIterator(); it.hasNext();)
		{
			Object obj = it.next();
			if (obj instanceof Reporter)
			{
				Reporter rep = (Reporter) obj;
				StylesheetInfo si = new StylesheetInfo(rep.getStyleSheetDetails());
				if (names.add(si.getName()))
					sheets.add(si);
				else
				{
					for (Iterator it2 = sheets.iterator(); it2.hasNext();)
					{
						StylesheetInfo si2 = (StylesheetInfo) it2.next();
						if (si2.equals(si))
						{
							si2.increment();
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
		// The union of the property names of every Reporter, logged as one line with each name
		// followed by a comma.
		HashSet propList = new HashSet();
		for (Iterator it = objectIterator(); it.hasNext();)
		{
			Object obj = it.next();
			if (obj instanceof Reporter)
			{
				Reporter rep = (Reporter) obj;
				propList.addAll(rep.getPropertyNames());
			}
		}
		StringBuffer sb = new StringBuffer("Properties found in reports: ");
		for (Iterator sit = propList.iterator(); sit.hasNext();)
		{
			sb.append((String) sit.next());
			sb.append(", ");
		}
		Logging.info(sb.toString());
		return propList;
	}
	
	public void removeDeployments(Collection groupIdList)
	{
		// Every listed group id is removed from every Reporter, whether or not that Reporter is
		// deployed there.
		for (Iterator it = objectIterator(); it.hasNext();)
		{
			Object obj = it.next();
			if (obj instanceof Reporter)
			{
				Reporter rep = (Reporter) obj;
				for (Iterator groupIt = groupIdList.iterator(); groupIt.hasNext();)
					rep.removeDeployment((String) groupIt.next());
			}
		}
	}

	/**
	 * Returns the Reporter with the supplied ID.
	 * @param id the index value in string format of a Reporter.
	 * @return the Reporter if found, null otherwise.
	 */
	public Reporter getReporter(String id)
	{
		return (Reporter) getObjectById(id);
	}

	/**
	 * List all Reporters deployed on the specified subelement.
	 * @param subElementID the ID of the deployment group.
	 * @return a List containing all reports deployed to the subElementID.
	 */
	public List getReportsForDeployment(String subElementID)
	{
		// A Reporter with several deployments to the same group is added once per matching
		// deployment, so the list can repeat it.
		List deployments = new ArrayList();
		for (Iterator it = this.objectIterator(); it.hasNext();)
		{
			Object obj = it.next();
			if (obj instanceof Reporter)
			{
				Reporter rep = (Reporter) obj;
				List depList = rep.getDeployments();
				for (Iterator iter = depList.iterator(); iter.hasNext();)
				{
					ReportDeployment element = (ReportDeployment) iter.next();
					if (element.getGroup().equals(subElementID))
						deployments.add(rep);
				}
			}
		}
		return deployments;
	}

	/**
	 * Recursively reindexes all nodes in the tree: every node whose index 
	 * value is a key in indexMap gets the static ID of its mapping, and 
	 * every Reporter is reindexed with the same map.
	 * @param indexMap maps the old set of indexes to the new replacements.
	 */
	public void reIndex(IdMapList indexMap)
	{
		// The root node itself is never reindexed; only its descendants are. For example, if
		// indexMap maps 57 to a mapping whose static id is 1200, a node with index 57 becomes
		// 1200, and a Reporter then also reindexes its own contents with the same map.
		APTreeNode theRoot = (APTreeNode) getRoot();
		Enumeration en = theRoot.children();
		while (en.hasMoreElements())
		{
			APTreeNode tNode = (APTreeNode) en.nextElement();
			String currentId = tNode.getIndexValue();
			if (indexMap.containsKey(currentId))
			{
				IdMapping idMap = (IdMapping) indexMap.get(currentId);
				tNode.setIndexValue(idMap.getStatic());
			}
			if (tNode instanceof ContentGroup)
			{
				reIndex(indexMap, (ContentGroup) tNode);
			}
			else if (tNode instanceof Reporter)
			{
				Reporter rep = (Reporter) tNode;
				rep.reIndex(indexMap);
			}
		}
	}

	/**
	 * Recursive step for nested groups, applying the same lookup-then-descend rule as the public
	 * method.
	 */
	private void reIndex(IdMapList indexMap, ContentGroup theRoot)
	{
		Enumeration en = theRoot.children();
		while (en.hasMoreElements())
		{
			APTreeNode tNode = (APTreeNode) en.nextElement();
			String currentId = tNode.getIndexValue();

			if (indexMap.containsKey(currentId))
			{
				IdMapping idMap = (IdMapping) indexMap.get(currentId);
				tNode.setIndexValue(idMap.getStatic());
			}

			if (tNode instanceof ContentGroup)
			{
				reIndex(indexMap, (ContentGroup) tNode);
			}
			else if (tNode instanceof Reporter)
			{
				Reporter rep = (Reporter) tNode;
				rep.reIndex(indexMap);
			}
		}
	}

	public void writeStylesheetNames(XMLOutputter xmlOutput, BufferedWriter bw)
	{
		// Writes one STYLESHEET entry per distinct name with its occurrence count; an IOException
		// is logged, not rethrown.
		Set ssNames = getStyleSheetNames();
		try
		{
			Element el = new Element("STYLESHEET_LIST");
			for (Iterator it = ssNames.iterator(); it.hasNext();)
			{
				StylesheetInfo si = (StylesheetInfo) it.next();
				Element subEl = new Element("STYLESHEET");
				subEl.setAttribute("NAME", si.getName());
				subEl.setAttribute("OCCURS", si.getOccurs());
				el.addContent(subEl);
			}
			xmlOutput.output(el, bw);
			bw.newLine();
		}
		catch (IOException ex)
		{
			Logging.error("Error writing Stylesheet names ",ex);
		}
	}

	/**
	 * Holds a stylesheet name and the number of its occurrences.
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
		
		public boolean equals(Object o)
		{
			if (o instanceof StylesheetInfo)
			{
				StylesheetInfo si = (StylesheetInfo) o;
				return name.equals(si.name);
			}
			else
				return false;
		}

		/**
		 * Returns the name.
		 * @return String
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Returns the occurs.
		 * @return String
		 */
		public String getOccurs()
		{
			return String.valueOf(occurs);
		}

	}
	
	/**
	 * Collects every Reporter among the tree's objects, in the order objectIterator yields them.
	 */
	public List getAllReporters()
	{
		ArrayList list = new ArrayList();

		for (Iterator iter = objectIterator(); iter.hasNext();)
		{
			Object element = iter.next();
			if (element instanceof Reporter)
			{
				list.add(element);
			}
		}

		return list;
	}

}
