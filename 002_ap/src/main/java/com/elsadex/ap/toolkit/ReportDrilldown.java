package com.elsadex.ap.toolkit;

/**
 * Tracks the drilldown target of a reporter.
 */
public class ReportDrilldown {
	
	String reportIndex;
	long ddIndex;
	String drilldownIndex;
	
	public ReportDrilldown(String reporterIndex, long ddId) {
		reportIndex = reporterIndex;
		drilldownIndex = Long.toString(ddId);
		ddIndex = ddId;
	}
	
	/**
	 * Access method for the reportIndex property.
	 *
	 * @return   the reportIndex property
	 */
	public String getReporter() {
		return reportIndex;
	}
	
	/**
	 * Access method for the drilldownIndex property.
	 *
	 * @return   the drilldownIndex property
	 */
	public String getDrilldown() {
		return drilldownIndex;
	}

	public String toString() {
		return "Reporter " + reportIndex
			+ " drills down to " + drilldownIndex;
	}
	
	public void setDrilldown(String ddId) {
		drilldownIndex = ddId;
		ddIndex = Long.parseLong(ddId);
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ReportDrilldown theOther = (ReportDrilldown) obj;
		if (ddIndex == theOther.ddIndex	&& reportIndex.equals(theOther.reportIndex)) {
			return true;
		}
		return false;
	}

}
