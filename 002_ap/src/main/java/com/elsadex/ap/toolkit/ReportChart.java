/*
 * Holds one chart's style, title and drilldown reporter id, each remembered with the raw property
 * name it was loaded under. Loading uses the two-argument setters, and later edits use the
 * one-argument setters, which throw if that property was never loaded. updateRawProperties then
 * writes the values back under those names, but only after an edit really changed something.
 */
package com.elsadex.ap.toolkit;

/**
 * Represents a Reporter chart
 * <br>
 * <br>chart = style + options
 */
public class ReportChart {

	/**
	 * modified is raised only by a one-argument setter that changes a value; empty is cleared by
	 * any two-argument setter that accepts a value.
	 */
	private boolean modified, empty;

	private String style, styleName;

	private long ddReporter;
	private String ddReporterName;
	private String title, titleName;

	public String activeMethod;

	public ReportChart() {
		empty = true;
	}

	public boolean isModified() {
		return modified;
	}
	
	public boolean isEmpty() {
		return empty;
	}

	public String getStyle() {
		return style;
	}

	public boolean hasStyle(String styleId) {
		if (style != null && style.equals(styleId)) return true;
		return false;
	}

	public boolean hasDrilldown() {
		return ddReporterName != null;
	}

	public long getDrilldown() {
		return ddReporter;
	}

	/**
	 * A null or empty value is ignored, so the name stays null and the drilldown counts as absent
	 * for hasDrilldown, toString and writing back.
	 */
	public void setDrilldown(String name, String value) {
		if (value == null || value.length() == 0) return;
		ddReporterName = name;
		ddReporter = Long.parseLong(value);
		empty = false;
	}

	/**
	 * Update the drilldown
	 * @param value the drilldown Reporter Id
	 * @throws NoSuchFieldException if this Reporter has no drilldown
	 */
	public void setDrilldown(String value) throws NoSuchFieldException {
		// Null or empty text resets the id to 0. Other text must parse as a long. For example, a
		// current id of 5 and a value of "" give 0 and mark the chart modified.
		if (ddReporterName == null)
			throw new NoSuchFieldException("Drilldown Reporter");
		long temp;
		if (value != null && value.length()>0) {
			temp = Long.parseLong(value);
		} else {
			temp = 0l;
		}
		if (temp != ddReporter) {
			modified = true;
		}
		ddReporter = temp;
	}

	public void setTitle(String name, String value) {
		if (value == null || value.length() == 0) return;
		titleName = name;
		title = value;
		empty = false;
	}

	public void setTitle(String value) throws NoSuchFieldException {
		if (titleName == null)
			throw new NoSuchFieldException("Chart Title");
		// Null is stored as empty text, while setStyle leaves the style unchanged on null.
		if (value == null) value = "";
		// title is non-null here because titleName is only set together with a non-empty title.
		if (!title.equals(value)) {
			modified = true;
		}
		title = value;
	}

	public void setStyle(String name, String value) {
		if (value == null || value.length() == 0) return;
		styleName = name;
		style = value;
		empty = false;
	}

	public void setStyle(String value) throws NoSuchFieldException {
		if (styleName == null)
			throw new NoSuchFieldException("Chart Style");
		if (value != null) {
			if (!style.equals(value)) {
				modified = true;
				style = value;
			}
		}
	}

	public void updateRawProperties(ReportRawProperties prop) {
		// Each value goes under the name captured when it was loaded; properties that were never
		// loaded are skipped.
		if (!modified) return;
		if (ddReporterName != null)
			prop.setProperty(ddReporterName, Long.toString(ddReporter));
		if (titleName != null)
			prop.setProperty(titleName, title);
		if (styleName != null)
			prop.setProperty(styleName, style);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// With style "bar", title "Sales" and drilldown 42 this builds: Style: bar; Title:
		// "Sales"; Drilldown Reporter: 42. An absent style prints DVDefault, and a drilldown of 0
		// is left out.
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
		if (ddReporterName != null && ddReporter != 0l) {
			sb.append("; Drilldown Reporter: ");
			sb.append(Long.toString(ddReporter));
		}
		return sb.toString();
	}
}
