package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Reporter extends ContentObject implements DatabaseRecord {

    public static final String crlf = System.getProperty("line.separator");
    private static final String []COLUMN_NAMES = {"IDX_IND", "STR_NAME", "STR_URL",
    								"INT_APP_TYPE", "RAW_PROPERTIES", "STR_COMMENT",
    								"STR_TYPE", "IDX_OWNER", "STR_ALIAS", "STR_ORIGIN",
    								"STR_USER", "INT_DATE_U"};
	private static String []INDEX_COLUMN_NAMES;
	private static String []UPDATE_COLUMN_NAMES;
	private static final String TABLE = "APP_DESC";

    private String str_url;
    private String int_app_type;
    private String str_comment;
    private String int_order;

    private ArrayList deployments;

	private Element thisElement;
    private ReportRawProperties reportCode;
    private boolean hasChanged;
    private StylesheetDefinition ssDef;

    public Reporter(Element el, String ord) throws IOException {
        super(el);
        str_url = el.getChildTextTrim("STR_URL");
        int_app_type = el.getChildTextTrim("INT_APP_TYPE");
        str_comment = el.getChildTextTrim("STR_COMMENT");
		// A missing STR_COMMENT becomes "" so that toElement can call length() on it.
		if(str_comment == null) {
			Logging.debug(toString() + " has a null comment");
			str_comment = "";
		}
		int_order = ord;
		thisElement = el;

        // Try to create a ReportRawProperties and ReportCode to handle ReportRawProperties.
        ssDef = StylesheetList.getInstance().get(str_url);
        // With an unknown stylesheet the raw properties are parsed without a definition. A parse
        // failure in either branch aborts construction.
        if (ssDef == null) {
            Logging.debug("Unsupported report style " + str_url);
            	// Unsupported style sheet.
            try {
                reportCode = new ReportRawProperties(this, el.getChildTextTrim("RAW_PROPERTIES"));
            } catch(IOException e) {
                Logging.info(e.getMessage());
                throw e; // This is a fatal exception.
            }
        } else {
            	// Supported style sheet. Details will be visible.
            try {
                reportCode = new ReportRawProperties(this, el.getChildTextTrim("RAW_PROPERTIES"), ssDef);
            } catch (IOException e) {
                Logging.info(e.getMessage());
                throw e; // This is a fatal exception.
            }
        }

        // Add tree nodes to represent properties of the reporter.
        add(new DefaultMutableTreeNode("Stylesheet: " + str_url));
        add(new DefaultMutableTreeNode("Comment: " + str_comment));
        if (reportCode != null)
            add(reportCode);
    }

    public Reporter(String id) {
    		super();
    		idx_ind = id;
    }

    public Reporter(String id, boolean newReporter) {
		this(id);

        try {
            // On an IOException the stack trace is only printed, so reportCode, the stylesheet,
            // the comment and the tree nodes stay unset.
            reportCode = new ReportRawProperties(this, ""); // No raw properties.
            str_url = "Undefined";
            str_comment = "Default";
            add(new DefaultMutableTreeNode("Stylesheet: " + str_url));
            add(new DefaultMutableTreeNode("Comment: " + str_comment));
            add(reportCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

    public String getComment() {return str_comment;}

    public String getStyleSheet() {return str_url;}

    public String getStyleSheetDetails() {
    	return str_url;
    }


    public ReportRawProperties getRawProperties() {
        return reportCode;
    }

    /**
     * The flag is set only here and is never cleared by this class.
     */
    public void setModified() {
        hasChanged = true;
    }

    public boolean isModified() {
        return hasChanged;
    }

    public void addDeployment(String groupId, String order) {
        if (deployments == null)
            deployments = new ArrayList();
        deployments.add(new ReportDeployment(idx_ind, groupId, order));
    }

    public void removeDeployment(String groupId) {
        if (deployments == null)
            return;
        for (Iterator it= deployments.iterator(); it.hasNext(); ) {
            ReportDeployment rd = (ReportDeployment)it.next();
            if (groupId.equals(rd.getGroup())) {
                it.remove();
                // Removes only the first deployment for the group, even if there are duplicates.
                break;
            }
        }
        // An empty list is turned back into null, so null is the only "not deployed" state that
        // getDetails, writeDatabaseRecord and writeFlatXml check for.
        if (deployments.size() == 0)
                deployments = null;
    }

    public ArrayList getDeployments() {
        // Returns a new list so callers cannot change this reporter's list, but the
        // ReportDeployment objects are shared.
        return (deployments == null) ? new ArrayList() : new ArrayList(deployments);
    }

    public ArrayList getDrilldowns() {
        if (reportCode == null)
            return new ArrayList();
        return reportCode.getDrilldowns();
    }

    public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
        boolean startOfLine = true;
        SubElementTree groups = (SubElementTree)gTree;

        StringBuffer sb = new StringBuffer("Name: ");
        sb.append(toString());
        sb.append("\nStyleSheet: ");
        sb.append(str_url);
        sb.append("\nComment: ");
        sb.append(str_comment);
        sb.append("\n");

        if (deployments != null) {
            sb.append("Deployed at: ");
            // Starts at 13, the width of "Deployed at: ", so the wrap width is measured from the
            // start of the line.
            int lineLength = 13;
            for (int i = 0; i < deployments.size(); i++) {
                String gId = ((ReportDeployment)deployments.get(i)).groupId;
                boolean foundIt = false;
                for (Iterator it= groups.objectIterator(); it.hasNext(); ) {
                    SubElementRule rule = (SubElementRule)it.next();
                    if (gId.equals(rule.getIndexValue())) {
                        // A "generated" rule with a matching id is skipped, and the search goes on
                        // through the rest of the rules.
                        if (!rule.getType().equals("generated")) {
                            foundIt = true;
                            String path = rule.getProvisoPath();
                            // The wrap check runs before the next path is added, so a line can
                            // pass 60 characters by the length of one path before it breaks.
                            if (lineLength > 60) {
                                // The 13 spaces line continuation rows up under the first path.
                                sb.append(",\n             ");
                                lineLength = 13;
                                startOfLine = true;
                            }
                            lineLength += path.length();
                            if (startOfLine) {
                                sb.append(path);
                                startOfLine = false;
                            }
                            else {
                                sb.append(", ");
                                sb.append(path);
                            }
                            break;
                        }
                    }
                }
                // Ids with no matching rule, or only "generated" rules, are printed as raw group
                // ids with a trailing space and no comma, and startOfLine is left as it was.
                if (!foundIt) {
                    sb.append("group ");
                    sb.append(gId);
                    sb.append(" ");
                }
            }
        }
        else
            sb.append("Report is not deployed.");

        Set repMetrics = reportCode.getMetrics();
        FormulaTree frmlTree = (FormulaTree)fTree;
        sb.append("\nMetrics: ");
        for (Iterator metIt = repMetrics.iterator(); metIt.hasNext(); ) {
            String mId = (String)metIt.next();
            Formula frml = (Formula)frmlTree.getObjectById(mId);
            if (frml == null) {
                sb.append("Non-existent formula ");
                sb.append(mId);
            } else {
                sb.append(frml.getProvisoPath());
                sb.append("~");
                sb.append(frml.toString());
            }
            if (metIt.hasNext())
                sb.append("\n         ");
        }
        return sb.toString();
    }

    public Set getMetrics() {
        return reportCode.getMetrics();
    }

    public Set getChartStyles() {
        return reportCode.getChartStyles();
    }

    public Set getProperties() {
        return reportCode.getProperties();
    }

    public ArrayList getPropertyNames() {
        return reportCode.getPropertyNames();
    }

	public void diff(APDiffable obj, DiffModel diffModel) {

		Reporter rpt = (Reporter) obj;

		diffKeys(rpt, diffModel);

		diffModel.diffNonKeyValue("Comment", this, getComment(),
									rpt, rpt.getComment());

		equalDeploymentLists(rpt, diffModel);

		diffModel.diffNonKeyValue("stylesheet", this, getStyleSheet(),
								rpt, rpt.getStyleSheet());

		if( getRawProperties().diffEquals(rpt.getRawProperties()) )
			getRawProperties().diff(rpt.getRawProperties(), diffModel);
	}


	private void equalDeploymentLists(Reporter ref, DiffModel diffModel) {

		List refNotOther;
		List otherNotRef;

		// Shouldn't ever be null but just in case...
		if( ref == null ) {

			refNotOther = new ArrayList();
			otherNotRef = new ArrayList(ref.deployments);
		}
		else {

			if( ref.deployments == null ) {

				if( deployments == null)
					return;
				else { // Missing ref deployment
					
					refNotOther = new ArrayList(deployments);
					otherNotRef = new ArrayList();
				}
			}
			else if( deployments == null ) { // Missing own deployment

				refNotOther = new ArrayList();
				otherNotRef = new ArrayList(ref.deployments);
			}
			else {

				refNotOther = new ArrayList(deployments);
				otherNotRef = new ArrayList(ref.deployments);

				// This is valid since the order we currently deploy within a group
				// is that they are pulled back from the database will all specified at once.
				refNotOther.removeAll(ref.deployments);
				otherNotRef.removeAll(deployments);
			}
		}


		if( !refNotOther.isEmpty() ) {

			for(Iterator it = refNotOther.iterator(); it.hasNext();) {
				
				ReportDeployment dep = (ReportDeployment) it.next();
				// Deployments only on this side are reported with null as the reference value.
				diffModel.diffNonKeyValue("report deployment", this, dep.getGroup(),
											ref, null);
			}
		}


		if( !otherNotRef.isEmpty() ) {

			for(Iterator it = otherNotRef.iterator(); it.hasNext();) {

				ReportDeployment dep = (ReportDeployment) it.next();
				// Deployments only on the reference side are reported with null as this side's
				// value.
				diffModel.diffNonKeyValue("report deployment", this, null,
											ref, dep.getGroup());
			}
		}
	}


    public APTreeNode deepClone() {
        Reporter newrep = new Reporter(idx_ind);
        newrep.str_name = str_name;
        newrep.str_url = str_url;
        newrep.int_app_type = int_app_type;
        newrep.str_comment = str_comment;
        newrep.int_order = int_order;
        newrep.reportCode = (ReportRawProperties)reportCode.clone();
		newrep.thisElement = (Element)(thisElement.clone());
        newrep.ssDef = ssDef;

        if (deployments != null) {
            newrep.deployments = new ArrayList();
            for (int i = 0; i < deployments.size(); i++) {
                ReportDeployment dep = (ReportDeployment)deployments.get(i);
                // Each deployment is rebuilt from its XML, so the clone's deployment objects are
                // separate from this reporter's.
                newrep.deployments.add(new ReportDeployment(dep.toElement(true)));
            }
        }
        return newrep;
    }

    public void reIndex(IdMapList indexMap) {
        // Correct raw properties for formulas, chart styles, properties and drilldowns.
        reportCode.reIndex(indexMap);

        // Correct deployment report and group ids.
        if (deployments != null) {
            for (int i = 0; i < deployments.size(); i++) {
                ReportDeployment dep = (ReportDeployment)deployments.get(i);
                // Reporter and group ids are looked up in the same map. Ids without a mapping are
                // left unchanged.
                if (indexMap.containsKey(dep.getReporter())) {
                    IdMapping idMap = (IdMapping)indexMap.get(dep.getReporter());
                    dep.setReporter(idMap.getStatic());
                }
                if (indexMap.containsKey(dep.getGroup())) {
                    IdMapping idMap = (IdMapping)indexMap.get(dep.getGroup());
                    dep.setGroup(idMap.getStatic());
                }
            }
        }
    }


	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException {

		ReportDeployment repDep = null;
		boolean dbChanged = false;
		Element el = dba.getRecordAsXML(this);
		if(el==null) {
			// Reporter is not in repository - insert record
			Logging.debug("Inserting " + toString());
			dba.insertRecordAsXML(this, toElement(true));
			// If it got inserted, make a member record.
			DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
			dbr.setTableName("APP_GRP_APP_MEMBER");
			dba.insertRecordAsXML(dbr, appGroupMemberElement(true));
			dbChanged = true;
		}
		else{
			// Reporter is in repository - check for differences, if so update
			try{
                // The stored XML has no order, so this reporter's own int_order is passed in. The
                // parsed copy is only used for comparison.
                Reporter dbRep = new Reporter(el, int_order);
				// diffElement returns null when no field differs, which skips the update and the
				// deployment sync.
				el = diffElement(dbRep, true);
			}catch(IOException ex) { // Shouldn't happen on the parse
				// If the stored record cannot be parsed, the whole record is written as an update.
				el = toElement(true);
			}
			if(el != null) {
				Logging.debug("Updating " + toString());
				dba.updateRecordAsXML(this, el);
				dbChanged = true;
			}
		}
		// Deployments are synced only when the reporter row itself was inserted or updated. A
		// change to deployments alone writes nothing here, and rows in the database that are
		// missing from the list are never deleted.
		if (dbChanged && deployments != null) {
			// Record tells us that it was successfully added to the db or changed in the db.
			// Now make sure that deployments are up to date.

			// Create template that can set/check deployment of this report.
			DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
            dbr.setTableName("SE_GRP_APP_MEMBER");
            dbr.setWildcard(true);
			dbr.setWhereClause("IDX_APP = " + idx_ind);

			// Fill list with deployments that are presently in the repository.
			List dbRecords = dba.getRecordsAsXML(dbr);

			// Get all deployments for this specific Reporter.
			List additions = new ArrayList(deployments);

			// Weed out all deployments that already exist in the database.
			for(int inx = 0; inx < dbRecords.size(); inx++)
				additions.remove(new ReportDeployment((Element) dbRecords.get(inx)));

			// Add deployments for all remaining items; some of these may already exist in the database,
			// but the chance of that happenning is exceedingly small.
			try {
				// The catch wraps the whole loop, so the first failed insert stops the rest of the
				// insertions.
				for(int inx = 0; inx < additions.size(); inx++) {
					repDep = (ReportDeployment) additions.get(inx);
					Logging.debug("Inserting " + repDep.toString());
					dba.insertRecordAsXML(dbr, repDep.toElement(true));
				}
			}catch (SQLException sex) {
				String code = sex.getMessage();
				// Only an error whose message carries this code is logged as a missing group and
				// swallowed. Every other SQL error propagates.
				if(code.indexOf("ORA-02291") >= 0)
					Logging.warning("Reporter " + toString()
									+ " deployed on missing group "
									+ repDep.getGroup());
				else
					throw sex;	// Rethrow all other exceptions.
			}
		}

		return dbChanged;
	}

	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
			throws IOException {

		// Flat output order is the reporter, then its group membership, then each deployment, with
		// one element per line.
		outXml.output(toElement(false), outFile);
		outFile.newLine();
		outXml.output(appGroupMemberElement(false), outFile);
		outFile.newLine();

		if (deployments != null) {

            for (int i = 0; i < deployments.size(); i++) {

                ReportDeployment dep = (ReportDeployment)deployments.get(i);

				outXml.output(dep.toElement(false), outFile);
				outFile.newLine();
            }
        }
	}

	/*
	 * This writes the Element Document Tag data needed to send
	 * a reporter to the db.  The pretty parameter controls the
	 * format - false produces the tag style, true provides the
	 * subelement style.
	 */
	private Element toElement(boolean pretty) {

		Element el = new Element(TABLE);

		if( pretty )
			addSubElement("IDX_IND", idx_ind, null, el);
		else
			el.setAttribute("IDX_IND", idx_ind);

		addSubElement("STR_NAME", str_name, null, el);
        addSubElement("STR_URL", str_url, null, el);
		addSubElement("INT_APP_TYPE", int_app_type, null, el);
		addSubElement("RAW_PROPERTIES", reportCode.toString(), null, el);

		// Remember - comment can't be null!
		if(str_comment.length() == 0) {
			String str = getProvisoPath() + "~" + str_name;
			addSubElement("STR_COMMENT", str, null, el);
		}else
			addSubElement("STR_COMMENT", str_comment, null, el);

		addSubElement("STR_TYPE", "Reporter", null, el);

		return el;
	}

    public boolean hasThresholds() {
        // Without a stylesheet definition, which is the case for unsupported styles, the reporter
        // reports no thresholds.
        if (ssDef != null)
            return ssDef.hasThresholds();
        return false;
    }

	/*
	 * This writes the Element Document Tag data needed to send
	 * a reporter to the db.  It writes just changed data for
	 * fields it expects to be different.
	 */
	private Element diffElement(Reporter other,
							boolean pretty) {

		Element el = new Element(TABLE);

		if(!idx_ind.equals(other.idx_ind)) // shouldn't happen
			Logging.error(toString() + " has different index value from " + other.toString());

		// These 2 fields are pretty much required
		if( pretty )
			addSubElement("IDX_IND", idx_ind, null, el);
		else
			el.setAttribute("IDX_IND", idx_ind);

		addSubElement("STR_NAME", str_name, other.str_name, el);
		addSubElement("STR_URL", str_url, other.str_url, el);

		// remember - comment can't be null!
		addSubElement("STR_COMMENT", str_comment, other.str_comment, el);

		// RAW_PROPERTIES is written in full whenever its content differs. INT_APP_TYPE is never
		// compared here.
		if(!reportCode.equalsContent(other.reportCode))
			addSubElement("RAW_PROPERTIES", reportCode.toString(), null, el);

		// We'll consider if any fields have been included as having changed
		if(pretty && el.getContentSize() > 1) // Size includes I_IND, so 2 is minimum
			return el;
		else if(!pretty && el.getContentSize() > 0) // No idx_ind in minimum here.
		    return el;

		return null;
	}

	/*
	 * This writes the Element Document Tag data needed to send
	 * a reporter member. The pretty parameter controls the
	 * format - false produces the tag style, true provides the
	 * subelement style.
	 */
	private Element appGroupMemberElement(boolean pretty) {

		Element el = new Element("APP_GRP_APP_MEMBER");

		if(!pretty) { // Published file attribute style

			// Requires the parent to be a ReportGroup. Any other parent type throws
			// ClassCastException.
			el.setAttribute("IDX_GROUP", ((ReportGroup) parent).getIndexValue());
			el.setAttribute("IDX_APP", idx_ind);
		}else{ // Database tag style

			Element subEl = new Element("IDX_GROUP");
			subEl.addContent(((ReportGroup) parent).getIndexValue());
			el.addContent(subEl);

			subEl = new Element("IDX_APP");
			el.addContent(subEl.addContent(idx_ind));
		}

		Element subEl = new Element("INT_ORDER");
		el.addContent(subEl.addContent(int_order));

		return el;
	}

	public String[] getColumnNames() {

		return(COLUMN_NAMES);
	}

	public String[] getIndexColumnNames() {

		return(INDEX_COLUMN_NAMES);
	}

	public String getTableName() {

		return(TABLE);
	}

	public String []getUpdateColumnNames() {

		return UPDATE_COLUMN_NAMES;
	}

    public void setStr_url(String str_url) {
        this.str_url = str_url;
    }

    public void setStr_comment(String str_comment) {
        this.str_comment = str_comment;
    }

    public StylesheetDefinition getSsDef() {
        return ssDef;
    }

}
