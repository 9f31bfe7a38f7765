/*
 * Holds one membership of a report in a group, with its order, and converts it to and from a
 * SE_GRP_APP_MEMBER element. The element constructor and toElement handle ids stored either as
 * attributes or as child elements. Equality and hashing use all three values.
 */
package com.elsadex.ap.toolkit;

import org.jdom.Element;

public class ReportDeployment
{
	private String reportId;
	private String groupId;
	private String order;
	
	public ReportDeployment(String repId, String gId, String ord)
	{
		reportId = repId;
		groupId = gId;
		order = ord;
	}
	
	public ReportDeployment(Element el)
	{
		// The attribute wins; the child element text is read only when the attribute is absent.
		reportId = el.getAttributeValue("IDX_APP");
		if(reportId == null)
			reportId = el.getChildTextTrim("IDX_APP");
		
		groupId = el.getAttributeValue("IDX_GROUP");
		if(groupId == null)
			groupId = el.getChildTextTrim("IDX_GROUP");
		
		order = el.getChildTextTrim("INT_ORDER");
	}
	
	public String getReporter()
	{
		return(reportId);
	}
	
	public String getGroup()
	{
		return(groupId);
	}
	
	public void setReporter(String reporter)
	{
		reportId = reporter;
	}
	
	public void setGroup(String group)
	{
		groupId = group;
	}
	
	public boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		
		if(getClass() != obj.getClass())
			return false;
		
		// Group, order and reporter must all match.
		ReportDeployment theOther = (ReportDeployment)obj;
		if(groupId.equals(theOther.groupId)
		 && order.equals(theOther.order)
		 && reportId.equals(theOther.reportId))
		{
			return(true);
		}
		
		return false;
	}
	
	public int hashCode()
	{
		// Adds the three field hashes, so equal deployments, which have equal fields, hash alike.
		return(groupId.hashCode() + order.hashCode() + reportId.hashCode());
	}
	
	/**
	 * Format a ReportDeployment object as a database element
	 */
	public Element toElement(boolean xmlFormat)
	{
		Element el = new Element("SE_GRP_APP_MEMBER");
		
		// True writes the ids as child elements and false writes them as attributes. INT_ORDER and
		// the fixed state, type and origin children are written either way.
		if(xmlFormat)
		{
			APTreeNode.addSubElement("IDX_GROUP", groupId, null, el);
			APTreeNode.addSubElement("IDX_APP", reportId, null, el);
		}
		else
		{
			el.setAttribute("IDX_GROUP", groupId);
			el.setAttribute("IDX_APP", reportId);
		}
		
		APTreeNode.addSubElement("INT_ORDER", order, null, el);
		
		APTreeNode.addSubElement("STR_STATE", "on", null, el);
		APTreeNode.addSubElement("STR_TYPE", "static", null, el);
		APTreeNode.addSubElement("STR_ORIGIN", "APinstall", null, el);
		
		return(el);
	}
	
	public String toString()
	{
		// Only the group id is shown, so deployments that differ in report or order print the
		// same.
		StringBuffer sb = new StringBuffer("Deployment on group ");
		
		sb.append(groupId);
		
		return sb.toString();
	}
	/**
	 * @return the Deployment group id as a string
	 */
	public String getGroupId()
	{
		return groupId;
	}
	
}
