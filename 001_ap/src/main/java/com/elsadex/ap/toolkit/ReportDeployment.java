package com.elsadex.ap.toolkit;

import org.jdom.Element;

/**
 * The element describing the binding between a report and a deploy group. This entry provides control over the deployment of a report to the assigned group.
 */
public class ReportDeployment {
	
	String reportId;
	String groupId;
	String order;
	
	public ReportDeployment (String repId, String gId, String ord) {
		reportId = repId;
		groupId = gId;
		order = ord;
	}
	
	public ReportDeployment (Element el) {
		reportId = el.getAttributeValue("IDX_APP");
		if (reportId == null)
			reportId = el.getChildTextTrim("IDX_APP");
		groupId = el.getAttributeValue("IDX_GROUP");
		if (groupId == null)
			groupId = el.getChildTextTrim("IDX_GROUP");
		order = el.getChildTextTrim("INT_ORDER");
	}
	
	/**
	 * Gets the ID for the linked reporter
	 * @return - the string for the link to the reporter
	 */
	public String getReporter() {
		return reportId;
	}
	/**
	 * Gets the ID for the linked group
	 * @return - the ID for the linked group
	 */
	public String getGroup() {
		return groupId;
	}
	
	/**
	 * Changes the reporter for the deployment to the ID provided
	 * @param reporter - the new reporter
	 */
	public void setReporter(String reporter) {
		reportId = reporter;
	}
	/**
	 * Changes the group for the deployment to the ID provided
	 * @param group - the new group
	 */
	public void setGroup(String group) {
		groupId = group;
	}
    
  	/**
     * Determines equality based on matching group, order and reporter
     */
     public boolean equals (Object obj) {
     	if (obj == null)
     		return false;
    	if (this.getClass() != obj.getClass())
     		return false;
  		ReportDeployment theOther = (ReportDeployment) obj;
  		if (this.groupId.equals(theOther.groupId) && this.order.equals(theOther.order) && this.reportId.equals(theOther.reportId))
  			return true;
   		return false;
    }

	/**
	 * Gets the hashcode of the object
	 */
	public int hashCode () {
		return groupId.hashCode() + order.hashCode() + reportId.hashCode();
	}
	
	/**
	 * Gets the JDOM XML representation
	 * @param xmlFormat - a flag telling whether or not to output the xml in 
	 * 			toolkit inline format (false) or XML element format (true)
	 * @return - the element object of the default element
	 */
	public Element toElement(boolean xmlFormat) {
		Element el;
		el = new Element ("SE_GRP_APP_MEMBER");
		if (xmlFormat) {
			APTreeNode.addSubElement("IDX_GROUP", groupId, null, el);
			APTreeNode.addSubElement("IDX_APP", reportId, null, el);
		} else {
			el.setAttribute("IDX_GROUP", groupId);
			el.setAttribute("IDX_APP", reportId);
		}
		APTreeNode.addSubElement("INT_ORDER", order, null, el);
		APTreeNode.addSubElement("STR_STATE", "on", null, el);
		APTreeNode.addSubElement("STR_TYPE", "static", null, el);
		APTreeNode.addSubElement("STR_ORIGIN", "APinstall", null, el);
		
		return el;
	}
	
	/**
	 * Gets a short description based on the current data
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("Deployment on group ");
		sb.append(groupId);
		return sb.toString();
	}
}
