/*
 * Links a reporter id to a group id with an ordering value, and converts it to and from a JDOM
 * SE_GRP_APP_MEMBER element. The element constructor accepts the ids either as attributes or as
 * child elements, which matches the two layouts toElement can produce. equals and hashCode both
 * combine group, order and reporter, so instances can be deduplicated in hash-based collections.
 */
package com.elsadex.ap.toolkit;

import org.jdom.Element;

/**
 * Tracks the assignments of reporters to reporter groups.
 */
public class ReportDeployment {
	
	private String reportId;

	private String groupId;
	private String order;
	
	public ReportDeployment(String reporterIdValue, String groupIdValue,
			String orderValue) {
		reportId = reporterIdValue;
		groupId = groupIdValue;
		order = orderValue;
	}

	/**
	 * Each id is read from an attribute first and falls back to trimmed child text; INT_ORDER is
	 * read only as a child element.
	 */
	public ReportDeployment(Element el) {
		reportId = el.getAttributeValue("IDX_APP");
		if (null==reportId)
			reportId = el.getChildTextTrim("IDX_APP");
		groupId = el.getAttributeValue("IDX_GROUP");
		if (null==groupId)
			groupId = el.getChildTextTrim("IDX_GROUP");
		order = el.getChildTextTrim("INT_ORDER");
	}

	/**
	 * Access method for the reportId property.
	 *
	 * @return   the reportId property
	 */
	public String getReporter() {
		return reportId;
	}
	
	/**
	 * Access method for the groupId property.
	 *
	 * @return   the groupId property
	 */
	public String getGroup() {
		return groupId;
	}

	/**
	 * Update reportId property.
	 *
	 * @param   reporter the Reporter id
	 */
	public void setReporter(String reporter) {
		reportId = reporter;
	}
	
	/**
	 * Update groupId property.
	 *
	 * @param   group the group id
	 */
	public void setGroup(String group) {
		groupId = group;
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ReportDeployment theOther = (ReportDeployment) obj;
		// Two deployments of the same reporter to the same group are still unequal when their
		// order values differ.
		if (groupId.equals(theOther.groupId) && order.equals(theOther.order)
				&& reportId.equals(theOther.reportId)) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		return groupId.hashCode() + order.hashCode() + reportId.hashCode();
	}

	public Element toElement(boolean xmlFormat) {
		Element el = new Element("SE_GRP_APP_MEMBER");
		// When true, the ids are written as child elements; otherwise they are written as
		// attributes. INT_ORDER and the fixed state, type and origin children are added either
		// way.
		if (xmlFormat) {
			APTreeNode.addSubElement("IDX_GROUP", groupId,
					null, el);
			APTreeNode.addSubElement("IDX_APP",
					reportId, null, el);
		} else {
			el.setAttribute("IDX_GROUP", groupId);
			el.setAttribute("IDX_APP", reportId);
		}
		APTreeNode.addSubElement("INT_ORDER", order, null, el);
		APTreeNode.addSubElement(
				"STR_STATE", "on", null, el);
		APTreeNode.addSubElement(
				"STR_TYPE", "static", null, el);
		APTreeNode.addSubElement(
				"STR_ORIGIN", "APinstall", null, el);
		return el;
	}

	public String toString() {
		// Only the group id is shown; the reporter id and order are left out.
		StringBuffer sb = new StringBuffer("Deployment on group ");
		sb.append(groupId);
		return sb.toString();
	}

	public String getGroupId() {
		return groupId;
	}
}
