package com.elsadex.ap.toolkit;

/**
 * A class to hold the chart definitions of a report
 */
public class ReportChart {
	
	public String activeMethod;
	
	private String style;
	private String styleName;
	private long ddReporter;
	private String ddReporterName;
	private String title;
	private String titleName;
	
	private boolean modified;
	private boolean empty = true;
	
	/**
	 * (Internal Use) A flag to tell whether or not any of the attributes have changed
	 * @return a boolean stating whether or not any of the attributes have changed
	 */
	public boolean isModified() {
		return modified;
	}
	
	/**
	 * (Internal Use) Sees if any of the attributes have been set
	 * @return a boolean stating whether or not any of the attributes have not been explicitly set anywhere
	 */
	public boolean isEmpty() {
		return empty;
	}
	
	/**
	 * Retrieves the Chart Style
	 * @return The style id string
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Determines if the chart has the given style id
	 * @return true if the style matches the given id
	 */
	public boolean hasStyle(String strId) {
		if (style != null && style.equals(strId))
			return true;
		return false;
	}

	/**
	 * Determines if the report has a drilldown
	 * @return - boolean stating whether or not the report has a drilldown
	 */
	public boolean hasDrilldown() {
		return (ddReporterName != null);
	}

	/**
	 * Gets the detailed drilldown reporter id
	 * @return - long containing the detailed reporter id
	 */
	public long getDrilldown() {
		return ddReporter;
	}
	
	// Records the raw property name and value; empty values are ignored
	public void setDrilldown(String name, String value) {
		if (value == null || value.length() == 0)
			return;
		ddReporterName = name;
		ddReporter = Long.parseLong(value);
		empty = false;
	}
	
	/**
	 * Sets the reporter for the drilldown
	 * @param value - The new reporter idx for the drilldown
	 * @throws java.lang.NoSuchFieldException - Thrown if the field is not supported for this report.
	 */
	public void setDrilldown(String value) throws NoSuchFieldException {
		if (ddReporterName == null)
			throw new NoSuchFieldException("Drilldown Reporter");
		long temp;
		if (value != null && value.length() > 0)
			temp = Long.parseLong(value);
		else
			temp = 0;
		if (temp != ddReporter)
			modified = true;
		ddReporter = temp;
	}

	// Records the raw property name and value; empty values are ignored
	public void setTitle(String name, String value) {
		if (value == null || value.length() == 0)
			return;
		titleName = name;
		title = value;
		empty = false;
	}

	/**
	 * Sets the title string of the chart
	 * @param value - The new title string of the chart
	 * @throws java.lang.NoSuchFieldException - Thrown if the field is not supported for this report.
	 */
	public void setTitle(String value) throws NoSuchFieldException {
		if (titleName == null)
			throw new NoSuchFieldException("Chart Title");
		if (value == null)
			value = "";
		if (title.equals(value) == false)
			modified = true;
		title = value;
	}
	
	// Records the raw property name and value; empty values are ignored
	public void setStyle(String name, String value) {
		if (value == null || value.length() == 0)
			return;
		styleName = name;
		style = value;
		empty = false;
	}

	/**
	 * Sets the style
	 * @param value - The new style of the chart
	 * @throws java.lang.NoSuchFieldException - Thrown if the field is not supported for this report.
	 */
	public void setStyle(String value) throws NoSuchFieldException {
		if (styleName == null)
			throw new NoSuchFieldException("Chart Style");
		if (value != null && style.equals(value) == false) {
			modified = true;
			style = value;
		}
	}

	/**
	 * (INTERNAL USE) Applies the set attributes to the raw properties for upload
	 * @param prop - the raw properties to update
	 */
	public void updateRawProperties(ReportRawProperties prop) {
		if (modified == false)
			return;
		if (ddReporterName != null)
			prop.setProperty(ddReporterName, Long.toString(ddReporter));
		if (titleName != null)
			prop.setProperty(titleName, title);
		if (styleName != null)
			prop.setProperty(styleName, style);
	}
	
	/**
	 * Provides a text description of the chart style, title and drilldown
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (styleName != null && style.length() > 0) {
			sb.append("Style: ");
			sb.append(style);
		} else {
			sb.append("Style: DVDefault");
		}
		if (titleName != null && title.length() > 0) {
			sb.append("; Title: \"");
			sb.append(title);
			sb.append("\"");
		}
		if (ddReporterName != null && ddReporter != 0) {
			sb.append("; Drilldown Reporter: ");
			sb.append(Long.toString(ddReporter));
		}
		return sb.toString();
	}
}
