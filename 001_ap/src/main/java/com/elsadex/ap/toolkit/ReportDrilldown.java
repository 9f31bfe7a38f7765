package com.elsadex.ap.toolkit;

/**
 * An element to describe the drilldown relationship between two subreports. 
 * This is not to be confused with the connection specified in the extended properties for the reporter 
 * - that specifies the report to which the reporter drills down.  This element
 * aids in setting that drilldown target.
 */
public class ReportDrilldown {
	
	String reportIndex;
	long ddIndex;
	String drilldownIndex;
	
	public ReportDrilldown(String repId, long ddId) {
		reportIndex = repId;
		drilldownIndex = Long.toString(ddId);
		ddIndex = ddId;
	}
	
	/**
	 * Gets the ID for the reporter
	 * @return - the string for the link to the reporter
	 */
	public String getReporter() {
		return reportIndex;
	}
	
	/**
	 * Gets the ID for the drilldown
	 * @return - the ID for the linked drilldown
	 */
	public String getDrilldown() {
		return drilldownIndex;
	}
	
	/**
	 * Gets a textual description of the drilldown relationship
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Reporter ");
		sb.append(reportIndex);
		sb.append(" drills down to ");
		sb.append(drilldownIndex);
		return sb.toString();
	}
	
	/**
	 * Changes the drilldown target to the ID provided
	 * @param ddId - the new drilldown reporter id
	 */
	public void setDrilldown(String ddId) {
		drilldownIndex = ddId;
		ddIndex = Long.parseLong(ddId);
	}
    
  	/**
     * Determines equality based on matching reporters and drilldown ids
     */
     public boolean equals (Object obj) {
     	if (obj == null)
     		return false;
    	if (this.getClass() != obj.getClass())
     		return false;
  		ReportDrilldown theOther = (ReportDrilldown) obj;
  		if (this.ddIndex == theOther.ddIndex && this.reportIndex.equals(theOther.reportIndex))
  			return true;
   		return false;
    }
}
