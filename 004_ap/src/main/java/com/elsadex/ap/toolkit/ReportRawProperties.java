/*
 * Parses a report's bulk property string into a Properties map and derives from it the tables,
 * metrics, charts and drilldowns the report shows. It also exposes the result as a Swing tree node
 * and as a diffable element. Both constructors decode the raw text through initGeneric and reset
 * the working lists through initMembers. They then either walk a StylesheetDefinition
 * (localInitTables, localInitCharts) or probe fixed key families (parseProperties), and each path
 * ends in expand, which fills the children vector served by the tree methods. The query methods
 * read the lists built at that point, while the changeField methods, reIndex and the writers work
 * on the raw key/value pairs; toString and write emit the quoted, URL-encoded form that
 * initGeneric reads back.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.DiffWriter;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class ReportRawProperties extends Properties implements javax.swing.tree.MutableTreeNode, APDiffable {

    public String activeMethod;
    /**
     * Platform line separator that toString puts after each quoted pair.
     */
    static final public String crlf = System.getProperty("line.separator");

    /**
     * Upper bound on numbered metric columns probed per table, and on charts probed for most chart
     * families in parseProperties.
     */
    public static final int METRICS_PER_TABLE = 6;

    private StylesheetDefinition myStylesheet;  // If null then old-style.

    /**
     * One ReportContentList of ReportMetric per table that yielded at least one metric, in
     * discovery order.
     */
    private ArrayList tableMetrics;
    /**
     * Stylesheet mode only: alternating pairs, with a chart list at each even index followed by
     * its metric list at the next odd index. containsStyle, getChartStyles, getDrilldowns and
     * getMetrics rely on this stride of two.
     */
    private ArrayList chartLists;
    /**
     * Legacy mode holds every chart metric from all families. After localInitCharts it is the
     * metric list of the last display-name group.
     */
    private ReportContentList chartMetrics;
    private ReportContentList tables;
    private ReportContentList charts;
    /**
     * Property IDs gathered by setProperties from each built table's mediator ".properties" value.
     */
    private Set tableProperties;

    /**
     * Tree children, rebuilt by expand after each parse, and indexed by getChildAt and
     * getChildCount.
     */
    protected Vector children;
    /**
     * Cache filled lazily by getDrilldowns. reparseProperties clears it so it is rebuilt from the
     * new lists.
     */
    private ArrayList drilldowns;

    protected Reporter owner;
    protected MutableTreeNode parent;
    protected boolean expanded;
    /**
     * Built lazily by initSubElementRelations on first use and never rebuilt afterwards.
     */
    private ArrayList subElementRelations;

    /**
     * Stylesheet-driven construction. The stylesheet decides which key names describe tables and
     * charts, and a section is only scanned when its maximum count is positive.
     */
    public ReportRawProperties(Reporter rep, String rawProps, StylesheetDefinition ssDef)
	throws IOException
    {
	initGeneric(rep, rawProps);
	initMembers();

	// Assigned after initGeneric and initMembers, because localInitTables and localInitCharts read
	// it.
	myStylesheet = ssDef;
	if (ssDef.getMaxTables() > 0)
	    localInitTables();
	if (ssDef.getMaxCharts() > 0)
	    localInitCharts();

	expand();
    }

    /**
     * Legacy construction. myStylesheet stays null, so getPropertyNames returns an empty list, and
     * parseProperties probes a fixed set of key names.
     */
    public ReportRawProperties(Reporter rep, String rawProps)
        throws IOException
    {
        initGeneric(rep, rawProps);
        initMembers();
        parseProperties();
    }

    /**
     * Turns the raw string into this object's key/value pairs. Encoded linefeeds are dropped, the
     * text is URL-decoded, the lines are loaded with Properties.load, and the quotes are stripped.
     * A null input fails with IOException before anything is loaded.
     */
    private void initGeneric(Reporter rep, String rawProps)
	throws IOException
    {
	owner = rep;
	String uncoded = null;

	if (rawProps == null) {
	    throw new IOException("Reporter "+rep.toString()+" has null RawProperties");
	}

	// Chunks are concatenated with no separator, so "a=1%0Ab=2" becomes "a=1b=2" and the encoded
	// linefeed is removed rather than turned into a real line break.
	if (rawProps.indexOf("%0A") > -1) {
	    Logging.warning(rep.toString()+" has embedded linefeeds (%0A)");
	    String[] chunks = rawProps.split("%0A");
	    StringBuffer sb = new StringBuffer(chunks[0]);
	    for (int i=1; i<chunks.length; i++)
		sb.append(chunks[i]);

	    rawProps = sb.toString();
	}

	// Decoding turns "%xx" escapes into characters and '+' into a space. A malformed escape makes
	// decode throw, in which case the undecoded text is parsed as is.
	try {
	    uncoded = URLDecoder.decode(rawProps, "ISO8859_1");
	} catch (IllegalArgumentException ex) {
	    Logging.warning( ex.getMessage()+" in "+rep.toString());
	    uncoded = rawProps;
	}

	// Re-encoded in ISO-8859-1 because Properties.load(InputStream) reads bytes in that charset,
	// so characters survive the round trip.
	byte [] ba = uncoded.getBytes("ISO8859_1");
	ByteArrayInputStream sbis = new ByteArrayInputStream(ba);
	Properties tProps = new Properties();
	// A line such as "Table1Mediator.formula1.metrics=123" arrives wrapped in quotes, so load
	// yields the key "\"Table1Mediator.formula1.metrics" with the value "123\"". stripQuotes
	// removes those quotes.
	tProps.load(sbis);
	// stripQuotes writes into this object, so tProps serves only as a parsing buffer.
	try {
	    stripQuotes(tProps);
	} catch (StringIndexOutOfBoundsException ex) {
	    throw new IOException("Reporter "+rep.toString()+" has corrupt RawProperties");
	}

	expanded = true;
    }

    /**
     * Gives every list fresh storage. This must run before any parse, because parseProperties, the
     * localInit methods and expand only append.
     */
    private void initMembers() {
	tableMetrics = new ArrayList();
	chartLists  = new ArrayList();
	chartMetrics = new ReportContentList("Chart Metrics");
	tables = new ReportContentList("Tables");
	charts = new ReportContentList("Charts");
	tableProperties = new HashSet();
	children = new Vector();
    }

    /**
     * Probes fixed key families in a fixed order. Tables come first, then charts, and each table
     * is only built when its mediator yields at least one metric.
     */
    private void parseProperties() {
	// For i=1, metric keys are "Table1Mediator.formula1.metrics", "...formula2.metrics" and so on,
	// labels are "Table11.metrics.labels", and the table's own settings use
	// "Table1Mediator.properties".
	for (int i=1; i<9; i++) {
	    String tableNum = Integer.toString(i);
	    String tableName = "Table" + tableNum;
	    String tableMedName = tableName + "Mediator.formula";
	    ReportContentList tableMets = new ReportContentList(tableName + " Metrics");
	    initTableMetrics(tableMedName, tableName, METRICS_PER_TABLE, tableMets);
	    if (!tableMets.isEmpty()) {
		tableMetrics.add(tableMets);

		tableMedName = tableName + "Mediator";
		initOneTable(tableName, tableMedName, tables);
		setProperties(tableMedName);
	    }
	}

	// TopN tables use mediator roots "TopNMediator1" to "TopNMediator8". The first metric key is
	// therefore "TopNMediator11.metrics".
	for (int i=1; i<9; i++) {
	    String tableNum = Integer.toString(i);
	    String tableName = "TopNTable" + tableNum;
	    String tableMedName = "TopNMediator" + tableNum;

	    ReportContentList tableMets = new ReportContentList(tableName + " Metrics");
	    initTableMetrics(tableMedName, tableName, METRICS_PER_TABLE, tableMets);
	    if (!tableMets.isEmpty()) {
		tableMetrics.add(tableMets);
		initOneTable(tableName, tableMedName, tables);
		setProperties(tableMedName);
	    }
	}

	String tableName = "TopNTable";
	String tableMedName = "TopNMediator";
	ReportContentList tableMets = new ReportContentList(tableName + " Metrics");
	initTableMetrics(tableMedName, tableName, METRICS_PER_TABLE, tableMets);
	if (!tableMets.isEmpty()) {
	    tableMetrics.add(tableMets);
	    initOneTable(tableName, tableMedName, tables);
	    setProperties(tableMedName);
	}

	tableName = "resourcePlanningTable";
	tableMedName = "resourcePlanningTableMediator";
	tableMets = new ReportContentList(tableName + " Metrics");
	initTableMetrics(tableMedName, tableName, METRICS_PER_TABLE, tableMets);
	if (!tableMets.isEmpty()) {
	    tableMetrics.add(tableMets);
	    initOneTable(tableName, tableMedName, tables);
	    setProperties(tableMedName);
	}

	tableName = "statsTable.formula";
	tableMedName = "statsTableMediator.formula";
	tableMets = new ReportContentList(tableName + " Metrics");
	initTableMetrics(tableMedName, tableName, METRICS_PER_TABLE, tableMets);
	if (!tableMets.isEmpty()) {
	    tableMetrics.add(tableMets);
	    initOneTable(tableName, tableMedName, tables);
	    setProperties(tableMedName);
	}

	// Each chart family first counts its consecutive metrics, and that count bounds how many
	// numbered charts initCharts reads. All families share the single chartMetrics and charts
	// lists.
	int nCharts = initChartMetrics("TopNMediator", chartMetrics, METRICS_PER_TABLE);
	if (nCharts > 0)
	    initCharts("TopNChart", charts, nCharts);
	nCharts = initChartMetrics("ResDistribMediator", chartMetrics, 10);
	if (nCharts > 0)
	    initCharts("ResDistribChart", charts, nCharts);
	nCharts = initChartMetrics("PieChart", chartMetrics, METRICS_PER_TABLE);
	if (nCharts > 0)
	    initCharts("Pie", charts, nCharts);
	nCharts = initChartMetrics("RatioChartMediator", chartMetrics, METRICS_PER_TABLE);
	if (nCharts > 0)
	    initCharts("RatioChart", charts, nCharts);
	nCharts = initChartMetrics("ChartMediator", chartMetrics, 10);
	if (nCharts > 0)
	    initCharts("Chart", charts, nCharts);
	// Probes the "Chart1Mediator.metrics" spelling. Any charts found are appended to the same
	// "Chart" family as the ChartMediator keys above.
	nCharts = initMalformedChartMetrics("Chart", chartMetrics, 10);
	if (nCharts > 0)
	    initCharts("Chart", charts, nCharts);

	expand();
    }

    /**
     * Rebuilds the lists through parseProperties's fixed key names, whatever stylesheet was used
     * at construction, and leaves chartLists empty. It does not reload the raw text, so edits made
     * through setProperty or changeField are picked up.
     */
    public void reparseProperties() {
        drilldowns = null;
        initMembers();
        parseProperties();
    }

    public Set getProperties() {
	return tableProperties;
    }

    /**
     * Adds the IDs listed under mediatorName+".properties" to tableProperties. A value of "12 34"
     * adds "12" and "34". A null or empty value, or exactly "0", adds nothing.
     */
    public void setProperties(String mediatorName) {
	String idField = getProperty(mediatorName+".properties");
	if ((idField == null) || (idField.length() <= 0) ||  idField.equals("0")) return;  // Dead based on missing property
	// The "0" test runs before trimming, so " 0 " is not skipped and adds the ID "0".
	idField = idField.trim();
	// The split is chosen by whether a space is present. A value separated only by tabs is added
	// as one whole token.
	if (idField.indexOf(" ") == -1) {  // simple case, no spaces
	    tableProperties.add(idField);
	} else {  // multiple IDs space separated
	    StringTokenizer stk = new StringTokenizer(idField);
	    while (stk.hasMoreTokens()){
		tableProperties.add(stk.nextToken());
	    }
	}
    }

    /**
     * Searches chart metrics first, then each table's metrics, and stops at the first metric that
     * reports the ID.
     */
    public boolean containsMetric(String id) {
	ReportMetric met;

	for (int i=0; i<chartMetrics.size(); i++) {
	    met = (ReportMetric)chartMetrics.get(i);
	    if (met.hasMetricId(id))
		return true;
	}
	for (int i=0; i<tableMetrics.size(); i++) {
	    ReportContentList tableMets = (ReportContentList)tableMetrics.get(i);
	    for (int j=0; j<tableMets.size(); j++) {
		met = (ReportMetric)tableMets.get(j);
		if (met.hasMetricId(id))
		    return true;
	    }
	}
	return false;
    }

    /**
     * In stylesheet mode only the even-index chart lists are searched. Otherwise the single legacy
     * charts list is searched.
     */
    public boolean containsStyle(String id) {
	ReportChart chart;

	if (!chartLists.isEmpty()) {
	    for (int i=0; i<chartLists.size(); i+=2) {
		ReportContentList chartList = (ReportContentList)chartLists.get(i);
		for (int j=0; j<chartList.size(); j++) {
		    chart = (ReportChart)chartList.get(j);
		    if (chart.hasStyle(id))
			return true;
		}
	    }
	} else if (charts != null) {
	    for (int i=0; i<charts.size(); i++) {
		chart = (ReportChart)charts.get(i);
		if (chart.hasStyle(id))
		    return true;
	    }
	}
	return false;
    }

    /**
     * Only counts are reported, for example "Tables: 2 Charts: 3".
     */
    public String getStyleSheetDetails() {
	StringBuffer sb = new StringBuffer();
	sb.append("Tables: ");
	sb.append(Integer.toString(tables.size()));
	if (charts != null) {
	    sb.append(" Charts: ");
	    sb.append(Integer.toString(charts.size()));
	}
	return sb.toString();
    }

    /**
     * Collects every matching metric rather than stopping at the first, table metrics before chart
     * metrics. The result may be empty but is never null.
     */
    public ArrayList getMetricsByID(long id) {
	ArrayList metList = new ArrayList();
	ReportMetric met;
	for (int i=0; i<tableMetrics.size(); i++) {
	    ReportContentList tableMets = (ReportContentList)tableMetrics.get(i);
	    for (int j=0; j<tableMets.size(); j++) {
		met = (ReportMetric)tableMets.get(j);
		if (met.hasMetricId(id))
		    metList.add(met);
	    }
	}
	for (int j=0; j<chartMetrics.size(); j++) {
	    met = (ReportMetric)chartMetrics.get(j);
	    if (met.hasMetricId(id))
		metList.add(met);
	}
	return metList;
    }

    /**
     * A HashSet, so a style shared by several charts appears once.
     */
    public Set getChartStyles() {
	Set styleSet = new HashSet();
	ReportChart chart;

	if (!chartLists.isEmpty()) {
	    for (int i=0; i<chartLists.size(); i+=2) {
		ReportContentList chartList = (ReportContentList)chartLists.get(i);
		for (int j=0; j<chartList.size(); j++) {
		    chart = (ReportChart)chartList.get(j);
		    styleSet.add(chart.getStyle());
		}
	    }
	} else if (charts != null) {
	    for (int i=0; i<charts.size(); i++) {
		chart = (ReportChart)charts.get(i);
		styleSet.add(chart.getStyle());
	    }
	}
	return styleSet;
    }

    /**
     * Returns metric IDs as decimal strings. In stylesheet mode the chart metrics come from the
     * odd-index lists of chartLists, and otherwise from chartMetrics; duplicates collapse in the
     * set.
     */
    public Set getMetrics() {

	Set metSet = new HashSet();
	ReportMetric met;

	for (int i=0; i<tableMetrics.size(); i++) {
	    ReportContentList metList = (ReportContentList)tableMetrics.get(i);
	    for (int j=0; j<metList.size(); j++) {
		met = (ReportMetric)metList.get(j);
		long [] metIds = met.getMetricIDs();
		for (int k=0; k<metIds.length; k++)
		    metSet.add(Long.toString(metIds[k]));
	    }
	}

	if (!chartLists.isEmpty()) {
	    for (int i=1; i<chartLists.size(); i+=2) {
		ReportContentList metList = (ReportContentList)chartLists.get(i);
		for (int j=0; j<metList.size(); j++) {
		    met = (ReportMetric)metList.get(j);
		    long [] metIds = met.getMetricIDs();
		    for (int k=0; k<metIds.length; k++)
			metSet.add(Long.toString(metIds[k]));
		}
	    }
	} else if (chartMetrics != null) {
	    for (int j=0; j<chartMetrics.size(); j++) {
		met = (ReportMetric)chartMetrics.get(j);
		long [] metIds = met.getMetricIDs();
		for (int k=0; k<metIds.length; k++)
		    metSet.add(Long.toString(metIds[k]));
	    }
	}
	return metSet;
    }

    /**
     * Built once and then cached, so later edits to the lists are not reflected until
     * reparseProperties clears the cache. Each entry pairs the owner's index value with one
     * drilldown taken from a table, a table metric or a chart.
     */
    public ArrayList getDrilldowns() {

	if (drilldowns != null)
	    return drilldowns;
	
	drilldowns = new ArrayList();
	ReportTable table;
	ReportMetric met;

	if (tables != null) {
	    for (int i=0; i<tables.size(); i++) {
		table = (ReportTable)tables.get(i);
		if (table.hasDrilldown())
		    drilldowns.add(new ReportDrilldown(owner.getIndexValue(), table.getDrilldown()));
	    }
	    for (int i=0; i<tableMetrics.size(); i++) {
		ReportContentList tableMets = (ReportContentList)tableMetrics.get(i);
		for (int j=0; j<tableMets.size(); j++) {
		    met = (ReportMetric)tableMets.get(j);
		    if (met.hasDrilldown()) {
			drilldowns.add(new ReportDrilldown(owner.getIndexValue(), met.getDrilldown()));
		    }
		}
	    }
	}

	ReportChart chart;
	if (!chartLists.isEmpty()) {
	    for (int i=0; i<chartLists.size(); i+=2) {
		ReportContentList chartList = (ReportContentList)chartLists.get(i);
		for (int j=0; j<chartList.size(); j++) {
		    chart = (ReportChart)chartList.get(j);
		    if (chart.hasDrilldown())
			drilldowns.add(new ReportDrilldown(owner.getIndexValue(), chart.getDrilldown()));
		}
	    }
	} else if (charts != null) {
	    for (int i=0; i<charts.size(); i++) {
		chart = (ReportChart)charts.get(i);
		if (chart.hasDrilldown())
		    drilldowns.add(new ReportDrilldown(owner.getIndexValue(), chart.getDrilldown()));
	    }
	}
	return drilldowns;
    }

    /**
     * Old-style stylesheets name which property fields to read. Otherwise every key ending in
     * ".text" or ".label" is scanned for "$PROPERTY:name" tokens, and PropSel attr1 values are
     * taken whole. Names can repeat in the returned list.
     */
    public ArrayList getPropertyNames() {
        ArrayList propList = new ArrayList();

	if (myStylesheet == null)
	    return propList;

	if (myStylesheet.isOldStyle()) {
	    int maxProps = myStylesheet.getMaxProperties();
	    if (maxProps > 0) {

		String propKey, propFieldValue;
		int i, startIndex, endIndex;

		for (i=1; i <= maxProps; i++) {
		    propKey = myStylesheet.getPropertyName(i);
		    propFieldValue = getProperty(propKey);
		    if ((propFieldValue == null) || propFieldValue.length() == 0)
			continue;

		    // The name starts ten characters after the marker, which is the marker's length, and
		    // runs to the next space. For "Total $PROPERTY:region x" the marker is at 6, the name
		    // starts at 16, and the result is "region".
		    startIndex = propFieldValue.indexOf("$PROPERTY:")+10;
		    endIndex = propFieldValue.indexOf(' ',startIndex);
		    if (endIndex == -1) endIndex = propFieldValue.length();

		    propList.add(propFieldValue.substring(startIndex, endIndex));
		}
	    }
	} else {
	    /**
	     * New codepath - we don't use the stylesheet at all, instead
	     * we dynamically find property names and text IDs within the
	     * properties of this report instead.
	     */
	    Pattern textPattern = Pattern.compile(".*\\.text$");
	    Pattern labelPattern = Pattern.compile(".*\\.label$");
	    Pattern propSelPattern = Pattern.compile(".*\\.PropSel\\.grpPrmsKyPropExt\\.\\d+\\.attr1$");
	    Enumeration en = propertyNames();
	    while (en.hasMoreElements()) {
		String name = (String) en.nextElement();
		Matcher textMatch = textPattern.matcher(name);
		Matcher labelMatch = labelPattern.matcher(name);
		Matcher propSelMatch = propSelPattern.matcher(name);
		if (textMatch.matches() || labelMatch.matches()) {
		    String value = getProperty(name);
		    // extract properties from textField
		    Pattern textPropertyPattern = Pattern.compile("\\$PROPERTY:(\\w+)");
		    Matcher textPropertyMatcher = textPropertyPattern.matcher(value);
		    // groupCount is 1 for this pattern, so only group(0) is read. That is the whole match,
		    // and substring(10) drops "$PROPERTY:", so "$PROPERTY:host" yields "host".
		    while (textPropertyMatcher.find()) {
			for (int i=0;i<textPropertyMatcher.groupCount();i++) {
			    String propertyName = textPropertyMatcher.group(i).substring(10);
			    propList.add(propertyName);
			}
		    }
		}
		if (propSelMatch.matches()) {
		    String value = getProperty(name);
		    propList.add(value);
		}
	    }
	}
        return propList;
    }

    /**
     * Only logs a warning. Neither argument is used.
     */
    public void copyContentFrom(ReportRawProperties srcCode, int srcType) {
	Logging.warning("Super don't know how to do this!");
    }

    /**
     * Visits keys containing "drilldown." in any of the four d/D spellings and attempts a numeric
     * decode of each non-empty value. Nothing is stored or returned.
     */
    public void findDrillDowns() {
	Pattern pat = Pattern.compile(".*[dD]rill[dD]own\\..*");
	Matcher mat;
	Enumeration en = propertyNames();
	String name;
	while (en.hasMoreElements()) {
	    name = (String) en.nextElement();
	    mat = pat.matcher(name);
	    if (mat.matches()) {
		String value = getProperty(name);
		if ((value != null) && (value.length() > 0)) {
		    try {
			Integer.decode(value);
		    } catch (NumberFormatException ex) {
		    }
		}
	    }
	}
    }

    /**
     * Reads numbered metric columns 1..maxColumns and stops at the first column whose ".metrics"
     * key is missing or empty. A gap therefore hides every later column. Per-metric keys use
     * mediatorRoot for IDs and stats, and tableRoot for labels, drilldown and format.
     */
    protected void initTableMetrics(String mediatorRoot, String tableRoot, int maxColumns, ReportContentList metricList) {
        StringBuffer sb = new StringBuffer();
        String fieldValue;

        for (int metricNumber=1; metricNumber<=maxColumns; metricNumber++) {
	    sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(metricNumber)); sb.append(".metrics");
            fieldValue = getProperty(sb.toString());
            if ((fieldValue ==null) || fieldValue.length() == 0) break;  // Not columns, then no more columns Dead based on missing property.

	    ReportMetric met = new ReportMetric();
            met.setMetricID(sb.toString(), fieldValue);

            sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(metricNumber)); sb.append(".stats");
            fieldValue = getProperty(sb.toString());
            met.setStatsNames(sb.toString(), fieldValue);

	    sb.setLength(0); sb.append(tableRoot); sb.append(Integer.toString(metricNumber)); sb.append(".metrics.labels");
            fieldValue = getProperty(sb.toString());
            met.setLabel(sb.toString(), fieldValue);

	    // Some old style reports have drilldown.reporter, others have thresholds.drilldown.reporter
            sb.setLength(0); sb.append(tableRoot); sb.append(Integer.toString(metricNumber)); sb.append(".drilldown.reporter");
            fieldValue = getProperty(sb.toString());
	    // The key handed to setDrilldown is whichever was read last, so a metric that falls back
	    // records the ".thresholds.drilldown.reporter" key name.
	    if ((fieldValue == null) || (fieldValue.length() == 0)) {
		sb.setLength(0); sb.append(tableRoot); sb.append(Integer.toString(metricNumber)); sb.append(".thresholds.drilldown.reporter");
		fieldValue = getProperty(sb.toString());
	    }
            met.setDrilldown(sb.toString(), fieldValue);

            sb.setLength(0); sb.append(tableRoot); sb.append(Integer.toString(metricNumber));
            sb.append(".metrics.format.FormatAs");
            fieldValue = getProperty(sb.toString());
            met.setFormatAs(sb.toString(), fieldValue);
	    metricList.add(met);
        }
    }

    /**
     * Builds at most one metric from unnumbered keys, for TopN-like tables. ".metricFromUrl" is
     * consulted only when ".metrics" is missing or empty, and with neither present the list is
     * left unchanged.
     */
    protected void initTopNTableMetrics(String mediatorRoot, String tableRoot, ReportContentList metricList) {
        StringBuffer sb = new StringBuffer();
        String fieldValue;


	sb.setLength(0); sb.append(mediatorRoot); sb.append(".metrics");
	fieldValue = getProperty(sb.toString());
        if ((fieldValue ==null) || (fieldValue.length() == 0)) {
	    sb.setLength(0); sb.append(mediatorRoot); sb.append(".metricFromUrl");
	    fieldValue = getProperty(sb.toString());
	}
        if ((fieldValue ==null) || fieldValue.length() == 0) return;  //Dead based on missing property.

	ReportMetric met = new ReportMetric();
        // sb still holds whichever key supplied the value, so the recorded key name matches the
        // one that was read.
        met.setMetricID(sb.toString(), fieldValue);

	sb.setLength(0); sb.append(mediatorRoot); sb.append(".stats");
	fieldValue = getProperty(sb.toString());
	met.setStatsNames(sb.toString(), fieldValue);

	sb.setLength(0); sb.append(tableRoot); sb.append(".metrics.labels");
	fieldValue = getProperty(sb.toString());
	met.setLabel(sb.toString(), fieldValue);

	sb.setLength(0); sb.append(tableRoot); sb.append(".metrics.format.FormatAs");
	fieldValue = getProperty(sb.toString());
	met.setFormatAs(sb.toString(), fieldValue);
	metricList.add(met);
    }

   /**
    * The drilldown is sought under four keys in turn: ".drilldown.reporter",
    * ".drilldown.leaf.reporter", ".group.drilldown.leaf.reporter" and ".group.drilldown.reporter".
    * The first non-empty value wins, and the last key tried is recorded. The table is only added
    * when ReportTable reports it is not empty.
    */
   protected void initOneTable(String tableRoot, String mediatorRoot, ReportContentList tableList) {
        StringBuffer sb = new StringBuffer();
        String fieldValue;
	ReportTable table = new ReportTable(tableRoot);

        sb.append(tableRoot); sb.append(".drilldown.reporter");
	fieldValue = getProperty(sb.toString());
	if ((fieldValue == null) || fieldValue.length() == 0) {
	    sb.setLength(0); sb.append(tableRoot); sb.append(".drilldown.leaf.reporter");
	    fieldValue = getProperty(sb.toString());
	}
	if ((fieldValue == null) || fieldValue.length() == 0) {
	    sb.setLength(0); sb.append(tableRoot); sb.append(".group.drilldown.leaf.reporter");
	    fieldValue = getProperty(sb.toString());
	}
	if ((fieldValue == null) || fieldValue.length() == 0) {
	    sb.setLength(0); sb.append(tableRoot); sb.append(".group.drilldown.reporter");
	    fieldValue = getProperty(sb.toString());
	}
        table.setDrilldown(sb.toString(), fieldValue);

        sb.setLength(0); sb.append(tableRoot); sb.append(".properties.labels");
	fieldValue = getProperty(sb.toString());
        table.setPropertiesLabel(sb.toString(), fieldValue);

        sb.setLength(0); sb.append(mediatorRoot); sb.append(".properties");
	fieldValue = getProperty(sb.toString());
        table.setProperties(sb.toString(), fieldValue);

        sb.setLength(0); sb.append(mediatorRoot); sb.append(".RemoveEmptyRows");
	fieldValue = getProperty(sb.toString());
        table.setRemoveEmpty(sb.toString(), fieldValue);

        if (!table.isEmpty())
	    tableList.add(table);
    }

    /**
     * Returns how many consecutive numbered metrics were found. A break at m=3 returns 2, and
     * finding all nCharts leaves m at nCharts+1, so nCharts is returned. Ranges for each metric
     * are read from keys such as "ChartMediator2.range0.valueUnder" and "...valueOver".
     */
    protected int initChartMetrics(String mediatorRoot, ReportContentList chMets, int nCharts) {
        StringBuffer sb = new StringBuffer();
        String fieldValue;
	int rangeLen ;

	int m;
        for (m=1; m<=nCharts; m++) {
            sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(m)); sb.append(".metrics");
            fieldValue = getProperty(sb.toString());
            if ((fieldValue ==null) || (fieldValue.length() == 0)) {
		sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(m)); sb.append(".metricFromUrl");
		fieldValue = getProperty(sb.toString());
	    }
            if ((fieldValue ==null) || fieldValue.length() == 0) break;

            ReportMetric met = new ReportMetric();
            met.setMetricID(sb.toString(), fieldValue);

            sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(m)); sb.append(".stats");
            fieldValue = getProperty(sb.toString());
            met.setStatsNames(sb.toString(), fieldValue);

	    sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(m)); sb.append(".range");
	    // rangeLen marks the end of "...range", so each pass truncates there and appends the next
	    // index. "range0.value" then becomes "range1.value".
	    rangeLen = sb.length(); sb.append("0.value");
	    String rangeUnder = getProperty(sb.toString()+"Under");
	    String rangeOver = getProperty(sb.toString()+"Over");
	    int range = 0;

	    // Keeps asking ReportMetric to accept range pairs until it returns false. Passing index 10
	    // is only logged and does not stop the loop.
	    while (met.setRange(sb.toString(), rangeUnder, rangeOver, range)) {
		range++;
		if (range > 9)
		    Logging.error( "Too many ranges");
		sb.setLength(rangeLen); sb.append(Integer.toString(range)); sb.append(".value");
		rangeUnder = getProperty(sb.toString()+"Under");
		rangeOver = getProperty(sb.toString()+"Over");
	    }
	    chMets.add(met);
        }
	return m-1;
    }

    /**
     * Same scan as initChartMetrics, but with "Mediator" after the number, so root "Chart" reads
     * "Chart1Mediator.metrics" and "Chart1Mediator.range0.valueUnder".
     */
    protected int initMalformedChartMetrics(String mediatorRoot, ReportContentList chMets, int nCharts) {
        StringBuffer sb = new StringBuffer();
        String fieldValue;
	int rangeLen ;

	int m;
        for (m=1; m<=nCharts; m++) {
            sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(m)); sb.append("Mediator.metrics");
            fieldValue = getProperty(sb.toString());
            if ((fieldValue ==null) || (fieldValue.length() == 0)) {
		sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(m)); sb.append("Mediator.metricFromUrl");
		fieldValue = getProperty(sb.toString());
	    }
            if ((fieldValue ==null) || fieldValue.length() == 0) break;

            ReportMetric met = new ReportMetric();
            met.setMetricID(sb.toString(), fieldValue);

            sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(m)); sb.append("Mediator.stats");
            fieldValue = getProperty(sb.toString());
            met.setStatsNames(sb.toString(), fieldValue);

	    sb.setLength(0); sb.append(mediatorRoot); sb.append(Integer.toString(m)); sb.append("Mediator.range");
	    rangeLen = sb.length(); sb.append("0.value");
	    String rangeUnder = getProperty(sb.toString()+"Under");
	    String rangeOver = getProperty(sb.toString()+"Over");
	    int range = 0;

	    while (met.setRange(sb.toString(), rangeUnder, rangeOver, range)) {
		range++;
		if (range > 9)
		    Logging.error( "Too many ranges");
		sb.setLength(rangeLen); sb.append(Integer.toString(range)); sb.append(".value");
		rangeUnder = getProperty(sb.toString()+"Under");
		rangeOver = getProperty(sb.toString()+"Over");
	    }
	    chMets.add(met);
        }
	return m-1;
    }

    /**
     * The number is substituted for the first '!', after which the usual suffixes are appended. A
     * NumberFormatException from setMetricID is logged, and the metric is still added with its
     * stats and ranges.
     */
    protected int initRegexChartMetrics(String mediatorRoot, ReportContentList chMets, int nCharts) {
	// Allow mediatorRoot to be a regex, with a ! where the number should go
	// For example MyChart!.Mediator

        StringBuffer sb = new StringBuffer();
        String fieldValue;
	int rangeLen ;

	int m;
        for (m=1; m<=nCharts; m++) {
	    // replaceFirst treats "!" as a literal in the pattern and the digits as a plain
	    // replacement, so "MyChart!.Mediator" becomes "MyChart1.Mediator" for m=1.
	    String mediatorStr  = mediatorRoot.replaceFirst("!",                                    Integer.toString(m));
            sb.setLength(0); sb.append(mediatorStr); int mediatorStrLen = sb.length(); sb.append(".metrics");
            fieldValue = getProperty(sb.toString());
            if ((fieldValue ==null) || (fieldValue.length() == 0)) {
		sb.setLength(mediatorStrLen); sb.append(".metricFromUrl");
		fieldValue = getProperty(sb.toString());
	    }
            if ((fieldValue ==null) || fieldValue.length() == 0) break;

            ReportMetric met = new ReportMetric();
            try {
		met.setMetricID(sb.toString(), fieldValue);
	    } catch (NumberFormatException ex) {
		Logging.error( "Oops");
	    }

            sb.setLength(mediatorStrLen); sb.append(".stats");
            fieldValue = getProperty(sb.toString());
            met.setStatsNames(sb.toString(), fieldValue);

	    sb.setLength(mediatorStrLen); sb.append(".range");
	    rangeLen = sb.length(); sb.append("0.value");
	    String rangeUnder = getProperty(sb.toString()+"Under");
	    String rangeOver = getProperty(sb.toString()+"Over");
	    int range = 0;

	    while (met.setRange(sb.toString(), rangeUnder, rangeOver, range)) {
		range++;
		if (range > 9)
		    Logging.error("Too many ranges");
		sb.setLength(rangeLen); sb.append(Integer.toString(range)); sb.append(".value");
		rangeUnder = getProperty(sb.toString()+"Under");
		rangeOver = getProperty(sb.toString()+"Over");
	    }
	    chMets.add(met);
        }
	return m-1;
    }

    /**
     * Reads one chart from unnumbered keys under chartRoot. Unlike initCharts, it appends the
     * chart even when no field was found.
     */
    protected void initUnnumberedChart(String chartRoot, ReportContentList charts) {
        String fieldValue;
	int chartRootLen = chartRoot.length();
        StringBuffer sb = new StringBuffer();

        sb.append(chartRoot); sb.append(".chartStyle");
        fieldValue = getProperty(sb.toString());
	ReportChart chart = new ReportChart();
        chart.setStyle(sb.toString(), fieldValue);

	sb.setLength(chartRootLen); sb.append(".Title");
	fieldValue = getProperty(sb.toString());
	chart.setTitle(sb.toString(), fieldValue);

	// A leaf drilldown is tried when the plain drilldown is missing or empty.
	sb.setLength(chartRootLen); sb.append(".drilldown.reporter");
	fieldValue = getProperty(sb.toString());
        if ((fieldValue == null) || fieldValue.length() == 0) {
	    sb.setLength(chartRootLen); sb.append(".drilldown.leaf.reporter");
	    fieldValue = getProperty(sb.toString());
	}
	chart.setDrilldown(sb.toString(), fieldValue);

	charts.add(chart);
    }

    /**
     * Reads numbered charts 1..nCharts and keeps only those ReportChart reports as non-empty. The
     * parameter hides the charts field, so callers choose the target list.
     */
    protected void initCharts(String chartRoot, ReportContentList charts, int nCharts) {
        StringBuffer sb = new StringBuffer();
        String fieldValue;

	for (int ch=1; ch<=nCharts; ch++) {
	    sb.setLength(0); sb.append(chartRoot); sb.append(Integer.toString(ch)); sb.append(".chartStyle");
	    fieldValue = getProperty(sb.toString());
	    ReportChart chart = new ReportChart();
	    chart.setStyle(sb.toString(), fieldValue);

	    sb.setLength(0); sb.append(chartRoot); sb.append(Integer.toString(ch)); sb.append(".Title");
	    fieldValue = getProperty(sb.toString());
	    chart.setTitle(sb.toString(), fieldValue);

	    sb.setLength(0); sb.append(chartRoot); sb.append(Integer.toString(ch)); sb.append(".drilldown.reporter");
	    fieldValue = getProperty(sb.toString());
	    // The fallback only triggers on a missing key, not an empty one. It reads the unnumbered
	    // "chartRoot.drilldown.leaf.reporter", which all charts of the family share.
	    if (fieldValue == null) {
		sb.setLength(0); sb.append(chartRoot); sb.append(".drilldown.leaf.reporter");
		fieldValue = getProperty(sb.toString());
	    }
	    chart.setDrilldown(sb.toString(), fieldValue);

	    if (!chart.isEmpty())
		charts.add(chart);
	}
    }

    // Specialized method to interpret a stylesheet.
    private void localInitCharts() {
	// Groups consecutive stylesheet charts by display name. Display names A, A, B produce the
	// pairs ("As", "A Metrics") and ("Bs", "B Metrics") in chartLists, and non-adjacent repeats
	// form separate groups. Afterwards the charts and chartMetrics fields refer to the last group.
	String oldDisplayName = myStylesheet.getChartDisplayName(1);
	charts=new ReportContentList(oldDisplayName+"s");
	chartMetrics  = new ReportContentList(oldDisplayName+" Metrics");

	for (int cNum = 1; cNum <= myStylesheet.getMaxCharts(); cNum++) {
	    String displayName = myStylesheet.getChartDisplayName(cNum);

	    if (!displayName.equals(oldDisplayName)) {
		chartLists.add(charts);
		chartLists.add(chartMetrics);

		charts=new ReportContentList(displayName+"s");
		chartMetrics  = new ReportContentList(displayName+" Metrics");
		oldDisplayName = displayName;
	    }

	    // With nCharts of 1 the result is 0 or 1, so a chart is only read when its mediator has a
	    // metric.
	    int chartsFound = initRegexChartMetrics(myStylesheet.getChartMediator(cNum), chartMetrics, 1);
	    if (chartsFound > 0)
		initUnnumberedChart(myStylesheet.getChart(cNum), charts);
	}
	// The final group is only closed after the loop, because a group is pushed only when the name
	// changes.
	chartLists.add(charts);
	chartLists.add(chartMetrics);
    }

    // Specialized method to interpret a stylesheet.
    private void localInitTables() {
        // Table slots with no element are skipped. TopN, ThresholdViolation and RankVariation
        // tables have a single unnumbered metric, while the other types read numbered columns up
        // to the stylesheet's column limit.
        for (int tNum = 1; tNum <= myStylesheet.getMaxTables(); tNum++) {
	    if (myStylesheet.getTableElement(tNum) == null) continue;
	    ReportContentList tableMets = new ReportContentList(myStylesheet.getTableDisplayName(tNum) + " Metrics");
	    if (   myStylesheet.getTableType(tNum).equals("TopN")
		|| myStylesheet.getTableType(tNum).equals("ThresholdViolation")
		|| myStylesheet.getTableType(tNum).equals("RankVariation")) 
		initTopNTableMetrics(myStylesheet.getTableMediator(tNum), myStylesheet.getTable(tNum), tableMets);
	    else
		initTableMetrics(myStylesheet.getTableMediatorColumn(tNum), myStylesheet.getTableColumn(tNum), myStylesheet.getTableMaxColumns(tNum), tableMets);
	    if (!tableMets.isEmpty()) {
		tableMetrics.add(tableMets);
		initOneTable(myStylesheet.getTable(tNum), myStylesheet.getTableMediator(tNum), tables);
		setProperties(myStylesheet.getTableMediator(tNum));
	    }
	}
    }

    /**
     * Strips every leading double quote from each key and every trailing one from each value, then
     * copies the pair into this object. An inner quote, as in a="b"c, is kept.
     */
    private void stripQuotes(Properties holdingTable) {  // takes and reformats the props from the bulk string in the report file
        String key;
        String value;
        Map.Entry field;

        Set keyValPairs = holdingTable.entrySet();
        for (Iterator it = keyValPairs.iterator(); it.hasNext(); ) {
            field = (Map.Entry)it.next();
            key = (String) field.getKey();
            value = (String) field.getValue();
            while(key.startsWith("\""))  key = key.substring(1);
            while(value.endsWith("\"")) value = value.substring(0, (value.length()-1));
            setProperty(key, value);
        }
    }

    /**
     * Compares whole values exactly, so a partial match is not changed. Every matching entry is
     * rewritten through the entry set, and the owner is marked modified once per match.
     */
    public boolean changeFieldByValue(String oldValue, String newValue) {  // sets every field whose value equals oldValue; returns whether any changed
        String fieldValue;
        Map.Entry field;
	boolean changed = false;

        Set keyValPairs = entrySet();
        for (Iterator it = keyValPairs.iterator(); it.hasNext(); ) {
            field = (Map.Entry)it.next();
            fieldValue = (String) field.getValue();
	    // Each value is cast to String, so a non-String value stored in this map would fail here.
	    if (fieldValue.equals(oldValue)) {
		Logging.debug("Changing Field "+field.getKey());
		field.setValue(newValue);
		owner.setModified();
		changed = true;
	    }
	}
	return changed;
    }

    /**
     * Keys are unique, so at most one entry can match. The owner is marked modified only when the
     * key exists.
     */
    public boolean changeFieldByName(String fieldName, String newValue) {  // sets the field named fieldName; returns whether it changed
        String keyValue;
        Map.Entry field;
	boolean changed = false;

        Set keyValPairs = entrySet();
        for (Iterator it = keyValPairs.iterator(); it.hasNext(); ) {
            field = (Map.Entry)it.next();
            keyValue = (String) field.getKey();
	    if (keyValue.equals(fieldName)) {
		Logging.debug("Changing Field "+keyValue+", old value "+field.getValue());
		field.setValue(newValue);
		owner.setModified();
		changed = true;
	    }
	}
	return changed;
    }

    /**
     * For each mapping from dynamic ID to IdMapping, rewrites every property value that contains
     * the dynamic ID as a standalone number, then retargets cached drilldowns whose whole value
     * equals it.
     */
    public void reIndex(HashMap indexMap) {  // replaces dynamic IDs by their static IDs in all values and drilldowns
        String dynamicId;
	String staticId;
	String propKey;
	String propValue;
	String propNewValue;
        Map.Entry iMap;

	Set indexEntries = indexMap.entrySet();
        Set propertyEntries = entrySet();

	// Called for its side effect of filling the drilldowns cache, which the loop below walks
	// directly.
	getDrilldowns();

        for (Iterator inxIt = indexEntries.iterator(); inxIt.hasNext(); ) {
            iMap = (Map.Entry)inxIt.next();
            dynamicId = (String) iMap.getKey();
            staticId = ((IdMapping) iMap.getValue()).getStatic();
	    for (Iterator propIt = propertyEntries.iterator(); propIt.hasNext(); ) {
		Map.Entry pMap = (Map.Entry)propIt.next();
		propKey = (String) pMap.getKey();
		propValue = (String) pMap.getValue();
		// The cheap substring test skips the regex for values that cannot match.
		if (propValue.indexOf(dynamicId) != -1) {
		    // The digit lookarounds stop partial number hits. With dynamic "12" and static "900",
		    // "12 112 12a" becomes "900 112 900a". Quoting keeps regex and replacement
		    // metacharacters literal.
		    propNewValue = propValue.replaceAll("(?<![0-9])" + Pattern.quote(dynamicId) + "(?![0-9])", Matcher.quoteReplacement(staticId));
		    setProperty(propKey, propNewValue);
		}
	    }
	    for (int inx = 0; inx < drilldowns.size(); inx++) {
		ReportDrilldown dd = (ReportDrilldown)drilldowns.get(inx);
		if (dynamicId.equals(dd.getDrilldown())) 
		    dd.setDrilldown(staticId);
	    }
	}
    }

    /**
     * One-directional comparison: only this object's keys are checked, and a key missing from
     * rProp compares against "NOT FOUND". Keys present only in rProp are not reported.
     */
    public boolean equalsContent(ReportRawProperties rProp) {
        boolean reportsEqual = true;
        String name;
        String myValue;
        String otherValue;
        Enumeration e = this.propertyNames();
        DiffWriter.begin(owner.toString());
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            myValue = this.getProperty(name);
            otherValue = rProp.getProperty(name, "NOT FOUND");
            if (!myValue.equals(otherValue)) {
                reportsEqual = false;
                DiffWriter.append(name, myValue, otherValue);
            }
        }
        // The DiffWriter record opened by begin is discarded when nothing differed, and written
        // out otherwise.
        if (reportsEqual) DiffWriter.cancel(); else DiffWriter.flush();
        return reportsEqual;
    }

    /**
     * Keys are sorted, and each value is URL-encoded, so "a b" is emitted as "a+b" and decodes
     * back in initGeneric. Keys are written unencoded. When encoding fails the raw value is
     * written after logging.
     */
    public String toString() {
        String key;
        String value;
        StringBuffer sb = new StringBuffer();

        Set keyValPairs = new TreeSet(keySet());
        for (Iterator it = keyValPairs.iterator(); it.hasNext(); ) {
            key = (String) it.next();
            value = getProperty(key);
            try
              { value = URLEncoder.encode(value, "ISO8859_1"); }
            catch (Exception ex)
              { Logging.error( "Error encoding reportProperty:" + key + "=" + value, ex); }
            sb.append("\"");
            sb.append(key);
            sb.append("=");
            sb.append(value);
            sb.append("\"");
            sb.append(crlf);
        }
        return sb.toString();
    }

    /**
     * Same quoted line format as toString, but in hash order with no sorting, and newLine supplies
     * the separator. An encoding failure propagates as IOException instead of being logged.
     */
    protected void write(BufferedWriter bw) throws IOException {
        Map.Entry field;
        String key;
        String value;

        Set keyValPairs = entrySet();
        for (Iterator it = keyValPairs.iterator(); it.hasNext(); ) {
            field = (Map.Entry)it.next();
            key = (String) field.getKey();
            value = (String) field.getValue();
            value = URLEncoder.encode(value, "ISO8859_1");
            bw.write("\"");
            bw.write(key);
            bw.write("=");
            bw.write(value);
            bw.write("\"");
            bw.newLine();
        }
    }

    /**
     * A single table is wrapped in a DefaultMutableTreeNode, while several are shown under their
     * list node. Table metric lists follow, then either each non-empty stylesheet chart list or
     * the legacy charts and chartMetrics pair.
     */
    private void expand() {

	expanded = true;

	if (tables.size() == 1)
	    children.add(new DefaultMutableTreeNode(tables.get(0)));
	else if (tables.size() > 1)
	    children.add(tables);

	for (int i=0; i<tableMetrics.size(); i++)
	    children.add(tableMetrics.get(i));

	if (!chartLists.isEmpty()) {
	    for (int i=0; i<chartLists.size(); i++) {
		ReportContentList rcl = (ReportContentList)chartLists.get(i);
		if (!rcl.isEmpty())
		    children.add(rcl);
	    }
	} else if (chartMetrics.size() > 0){
	    children.add(charts);
	    children.add(chartMetrics);
	}
    }

// javax.swing.tree.MutableTreeNode implementation ////////////////////////////

    public boolean getAllowsChildren() {
        return true;
    }

    public boolean isLeaf() {
	// initGeneric sets expanded before any caller can see the node, so this returns false once
	// construction completes.
	if (!expanded)
	    return true;

        return false;
    }

    public Enumeration children() {
        return children.elements();
    }

    public TreeNode getChildAt(int index) {
        return (TreeNode)children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns 0 for any node, including nodes that are not children.
     */
    public int getIndex (TreeNode node) {
        // Always returns 0 as the index.
        return 0;
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * Only insert and remove(int) change the children vector after expand. remove(MutableTreeNode)
     * logs and leaves it unchanged.
     */
    public void insert(MutableTreeNode child, int index) {
        children.insertElementAt(child, index);
    }

    public void remove(int index) {
        children.remove(index);
    }

    public void remove(MutableTreeNode node) {
        Logging.debug("XXX remove not implemented");
    }

    public void removeFromParent() {
        parent = null;
    }

    /**
     * A parent other than the owning Reporter is logged but still accepted.
     */
    public void setParent(MutableTreeNode newParent) {
        if (newParent != owner) {
            Logging.warning("ReportRawProperties::setParent: newParent not owner!");
        }
        parent = newParent;
    }

    public void setUserObject(Object object) {
        Logging.debug("ReportRawProperties::setUserObject: called, does nothing");
    }

//  apdiffable implementation

    @Override
    public void diff(APDiffable diffable, DiffModel diffModel) {
        // Compares every key across two map copies. Shared keys are reported with both values,
        // keys only in this object with a null comparison value, and keys only in the other with a
        // null source value.
        ReportRawProperties diffReportrProperties = (ReportRawProperties) diffable;

        // updates
        HashMap srcCopy = new HashMap(this);
        HashMap compCopy = new HashMap(diffReportrProperties);

        Iterator srcKeys = srcCopy.keySet().iterator();
        while (srcKeys.hasNext()) {
            String srcKey = (String) srcKeys.next();
            Iterator compKeys = compCopy.keySet().iterator();
            while (compKeys.hasNext()) {
                String compKey = (String) compKeys.next();
                // Keys in a map are unique, so each source key matches at most once, and
                // srcKeys.remove() runs at most once per next().
                if (srcKey.equals(compKey)) {
                    diffModel.diffNonKeyValue(srcKey, this, srcCopy.get(srcKey).toString(),
                            diffReportrProperties, compCopy.get(compKey).toString());
                    // Removing matched keys from both copies leaves only the unmatched keys for
                    // the remove and add passes below.
                    srcKeys.remove();
                    compKeys.remove();
                }
            }
        }

        // removes
        srcKeys = srcCopy.keySet().iterator();
        while (srcKeys.hasNext()) {
            String srcKey = (String) srcKeys.next();
            diffModel.diffNonKeyValue(srcKey, this, srcCopy.get(srcKey).toString(), diffable, null);
        }
        // pure adds
        Iterator compKeys = compCopy.keySet().iterator();
        while (compKeys.hasNext()) {
            String compKey = (String) compKeys.next();
            diffModel.diffNonKeyValue(compKey, this, null, diffable, compCopy.get(compKey).toString());
        }
    }

    @Override
    public boolean diffEquals(APDiffable diffable) {
        if (diffable == null ||
                !this.getClass().equals(diffable.getClass())) {
            return false;
        }

        ReportRawProperties diffReportRawProperties = (ReportRawProperties) diffable;
        // Two raw property sets count as the same element when their owners use equal stylesheets.
        return this.owner.getStyleSheet().equals(diffReportRawProperties.owner.getStyleSheet());
    }

    @Override
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {
    }

    ////////////////////////////////////////////////////////////////////////////
    ////    implement APDiffable
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public String getID() {
        return this.owner.getIndexValue();
    }

    @Override
    public String getName() {
        return "Raw Properties for:" + this.owner.getName();
    }

    ////////////////////////////////////////////////////////////////////////////
    ////    Sub-Element Relationships.
    ////////////////////////////////////////////////////////////////////////////
    public boolean hasSubElementRelations() {
        if (subElementRelations == null) initSubElementRelations();
        return (subElementRelations.size() > 0);
    }

    /**
     * Keeps relations parsed from non-empty values of keys ending in "MultiResources", but only
     * those ReporterSERelationship reports as both supported and from-relations.
     */
    private void initSubElementRelations() {
        subElementRelations = new ArrayList();

        Iterator iterator = this.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (key.endsWith("MultiResources")) {
                String value = this.getProperty(key);
                if ((value != null) && (value.length() > 0)) {
                    ReporterSERelationship relationship = new ReporterSERelationship(value);

                    if ((relationship.hasSupport()) && (relationship.isFromRelation())) {
                        subElementRelations.add(relationship);
                    }
                }
            }
        }
    }

    /**
     * Relations with an empty relation ID are left out, so the result can be shorter than the
     * relation count.
     */
    public Collection getSubElementRelationIDs() {
        ArrayList ids = new ArrayList();
        if (this.hasSubElementRelations()) {
            Iterator iterator = subElementRelations.iterator();
            while (iterator.hasNext()) {
                ReporterSERelationship reporterSERelationship = (ReporterSERelationship) iterator.next();
                if (reporterSERelationship.getRelationID().length() > 0) {
                    ids.add(reporterSERelationship.getRelationID());
                }
            }
        }
        return ids;
    }

    /**
     * Returns the relation count as text, for example "0" when none qualified.
     */
    public String getSubElementRelationsString() {
        if (subElementRelations == null) initSubElementRelations();
        return subElementRelations.size() + "";
    }

}
