package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * An instance of this class holds the properties of an AP TSK_DESC record and a Tree Node contained by
 * the ContentTree.
 * <P>
 * The CollectRequestSet class holds a collection of these objects.
 */
public class CollectRequest extends ContentObject {

	//
	// basic data elements
	//
	private String idx_formula;
	private String idx_target;
	private String str_status;
	private String int_period;
	private String int_date_u;


	//
	// Fields needed to read/write database records
	//--------------------------------------------------------------------
	static final String[] COLUMN_NAMES =
		{"IDX_IND", "STR_TARGET_TYPE", "STR_STATUS", "STR_STORAGE",
		"STR_STATE", "STR_ORIGIN", "STR_USER", "IDX_FORMULA",
		"IDX_TARGET", "INT_PERIOD", "INT_DATE_U", "BOOL_DO_RA",
		"BOOL_DO_GA", "STR_TSK_TYPE"};
	//--------------------------------------------------------------------
	static final String[] INDEX_COLUMN_NAMES =
		{"IDX_FORMULA", "IDX_TARGET", "INT_PERIOD"};
	//--------------------------------------------------------------------
	static final String TABLE = "TSK_DESC";
	//--------------------------------------------------------------------
	static final String INDEX_NAME = "IDX_IND";
	//--------------------------------------------------------------------
	String whereClause;
	//--------------------------------------------------------------------


	/**
	 * Class constructor for reading collect request data from an <CODE>org.jdom.Element</CODE>.
	 * Typically this is the XML representation of a single execution request retrieved from the AP database.
	 *
	 * @param el The <CODE>org.jdom.Element</CODE> containing the collect request data.
	 *	The Element requires at least the following value:
	 *		<BR>IDX_FORMULA
	 *		<BR>IDX_TARGET
	 *		<BR>STR_STATUS
	 *		<BR>INT_PERIOD
	 *		<BR>INT_DATE_U
	 */
	public CollectRequest(Element el)
	{
        idx_formula = el.getChildTextTrim("IDX_FORMULA");
        idx_target = el.getChildTextTrim("IDX_TARGET");
        str_status = el.getChildTextTrim("STR_STATUS");
        int_period = el.getChildTextTrim("INT_PERIOD");
        int_date_u = el.getChildTextTrim("INT_DATE_U");
	}

	/**
	 * Creates a new, empty, CollectRequest object for diff or DB retrieval
	 */
	public CollectRequest ()
	{
	}

	/**
	 * Returns the group id for this collection request.
	 * @return The group id for this collection request.
	 */
	public String getGroupId()
	{
		return idx_target;
	}


	/**
	 * Returns the formula id for this collection request.
	 * @return The formula id for this collection request.
	 */
	public String getFormulaId()
	{
		return idx_formula;
	}


	/**
	 * Returns the status (active/idle) of this collection request.
	 * @return The status (active/idle) of this collection request.
	 */
	public String getStatus()
	{
		return str_status;
	}

	/**
	 * Returns the period in minutes for this collection request.
	 * @return The period (in minutes) for this collection request.
	 */
	public String getPeriod()
	{
		return int_period;
	}


	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append (idx_formula);
		sb.append (" (");
		sb.append (idx_target);
		sb.append (")");
		return sb.toString();
	}

	/**
	 * Compares this collect request to another one.
	 * @param obj The CollectRequest object to compare this one to.
	 * @return True if idx_formula, idx_target and int_period are identical for both objects.
	 * @throws ClassCastException if the passed object is not of this class type.
	 */
	public boolean equals (Object obj)
	{
		if (obj.getClass() == getClass())
		{
			CollectRequest cr = (CollectRequest) obj;
			if (!idx_formula.equals(cr.idx_formula))
				return false;
			else if (!idx_target.equals(cr.idx_target))
				return false;
			else if (!int_period.equals(cr.int_period))
				return false;
			else
				return true;
		}
		else
		{
			throw new ClassCastException("Cannot compare " + getClass().getName() +
										 " to " + obj.getClass().getName());
		}
	}


	/**
	 * Remaps the ids stored by this collect Request.
	 * @param indexMap The IdMapList containing the list
	 *		of id mappings to use when remapping.
	 */
 	public void reIndex (IdMapList indexMap)
	{
		if (indexMap.containsKey(idx_formula))
		{
			IdMapping idMap = (IdMapping) indexMap.get(idx_formula);
			idx_formula = idMap.getStatic();
		}
		if (indexMap.containsKey(idx_target))
		{
			IdMapping idMap = (IdMapping) indexMap.get(idx_target);
			idx_target = idMap.getStatic();
		}
	}


	/**
	 * Writes this collect requests XML data to the passed <CODE>BufferedWriter</CODE>.
	 * @param xmlOutput The <CODE>XMLOutputter</CODE> to use when writing XML data.
	 * @param bw The <CODE>BufferedWriter</CODE> to write XML data to.
	 * @throws IOException if a write to <CODE>bw</CODE> fails.
	 */
 	public void writeFlatXml (XMLOutputter xmlOutput, BufferedWriter bw)
		throws IOException
	{
		xmlOutput.output ( toElement(null), bw);
		bw.newLine();
	}

	public Element toElement (String idxValue)
	{
		Element el = new Element ("TSK_DESC");

		if (idxValue != null)
			addSubElement (INDEX_NAME, idxValue, null, el);
		addSubElement ("IDX_FORMULA", idx_formula, null, el);
		addSubElement ("IDX_TARGET", idx_target, null, el);
		addSubElement ("INT_PERIOD", int_period, null, el);
		addSubElement ("INT_DATE_U", int_date_u, null, el);
		addSubElement ("STR_TARGET_TYPE", "alias_group", null, el);
		addSubElement ("STR_STATUS", "idle", null, el);
		addSubElement ("STR_STORAGE", "always", null, el);
		addSubElement ("STR_STATE", "on", null, el);
		addSubElement ("STR_ORIGIN", "APinstall", null, el);
		addSubElement ("STR_USER", "APdev", null, el);
		addSubElement ("BOOL_DO_RA", "0", null, el);
		addSubElement ("BOOL_DO_GA", "0", null, el);
		addSubElement ("STR_TSK_TYPE", "collection", null, el);

		return el;
	}

	/**
	 * Orders collect requests by the sum of their formula and target ids.
	 * @param obj The <CODE>CollectRequest</CODE> object to compare this one to.
	 * @return The difference of <CODE>idx_formula + idx_target</CODE> between the two objects,
	 *		or -1 if <CODE>obj</CODE> is not a <CODE>CollectRequest</CODE> object.
	 */
	public int compareTo(Object obj)
	{
		long myId = (Long.parseLong(idx_formula) + Long.parseLong(idx_target));
		if (obj.getClass() == getClass())
		{
			long hisId = (Long.parseLong (((CollectRequest)obj).getFormulaId()) + Long.parseLong (((CollectRequest)obj).getGroupId()));
			return (int)(myId - hisId);
		}
		else
		{
			return -1;
		}
	}


	/**
	 * Not implemented; logs an error.
	 * @return <CODE>null</CODE>
	 */
	public APTreeNode deepClone ()
	{
		Logging.error ("CollectRequest::deepClone: not implemented");
		return null;
	}

	public String getDetails (ContentTree fTree, ContentTree rTree, ContentTree gTree)
	{
		Element element = toElement(null);
		StringBuffer sb = new StringBuffer();
		sb.append (element.getName());
		sb.append (":\n");
		for (Iterator iter = element.getChildren().iterator(); iter.hasNext(); )
		{
			Element subElement = (Element) iter.next();
			sb.append ("\t");
			sb.append (subElement.getName());
			sb.append (":");
			sb.append (subElement.getText());
			sb.append ("\n");
		}
		return sb.toString();
	}

	public String getProvisoPath()
	{
		Logging.error ("CollectRequest::getProvisoPath: not implemented");
		return null;
	}

	/**
	 * Contructs, and inserts into the database if not already present,
	 * a TSK_DESC record using the properties of this <CODE>CollectRequest</CODE>
	 * and an index retrieved from the passed <CODE>DatabaseAccess</CODE>.
	 * @param dba The <CODE>DatabaseAccess</CODE> to be used when inserting the record.
	 * @return true if the record was inserted, false if it was already in the database.
	 */
	public boolean writeDatabaseRecord (DatabaseAccess dba)
		throws SQLException
	{
		boolean dbChanged = false;

		//
		// Build the where clause used to access the database.
		//
		StringBuffer sb = new StringBuffer (INDEX_COLUMN_NAMES[0]);
		sb.append (" = ");
		sb.append (Long.parseLong (idx_formula));
		sb.append (" AND ");
		sb.append (INDEX_COLUMN_NAMES[1]);
		sb.append (" = ");
		sb.append (Long.parseLong (idx_target));
		whereClause = sb.toString();

		// get matching records from the database
		List matchingRequests = dba.getRecordsAsXML(this);

		if (matchingRequests.isEmpty())
		{
			// This collect request is not in the DB.
			Logging.debug ("Inserting " + toString());

			// Add the record to the DB
			dba.insertRecordAsXML (this, toElement(dba.getNextMetricId()));
			dbChanged = true;
		}

		return dbChanged;
	}

	public String[] getColumnNames()
	{
		String [] joker = {"*"};
		if (useWildcard)
		    return joker;
		else
		    return COLUMN_NAMES;
	}

	public String[] getIndexColumnNames()
	{
		return INDEX_COLUMN_NAMES;
	}

	public String[] getIndexColumnValues()
	{
		String[] INDEX_COLUMN_VALUES = new String[3];
		INDEX_COLUMN_VALUES[0] = idx_formula;
		INDEX_COLUMN_VALUES[1] = idx_target;
		INDEX_COLUMN_VALUES[2] = int_period;
		return INDEX_COLUMN_VALUES;
	}

	public String getIndexName()
	{
		return INDEX_NAME;
	}

	public String getIndexValue()
	{
	    return idx_ind;
	}

	public String getWhereClause()
	{
		return whereClause;
	}

	public String getRowTag()
	{
		return TABLE;
	}

	public String getTableName()
	{
		return TABLE;
	}

  public String[] getUpdateColumnNames ()
  {
    return null;
  }

    public void setWhereClause(String s)
    {
	whereClause = s;
    }

	// <CODE>APTreeNode</CODE> compliance
	//---------------------------------------------------------------------------

	/**
     * Compare to the passed CollectRequest.
     *
     * <BR> Formula and target ids are compared as key values,
     * <BR> period and status as non-key values.
     *
	 * @param diffable The object to compare this <CODE>CollectRequest</CODE> to.
	 * @param diffModel The DiffModel into which the results of this operation are stored.
	 */
	public void diff (APDiffable diffable, DiffModel diffModel)
	{
		CollectRequest collectRequest = (CollectRequest)diffable;

		// These vars must match
		diffModel.diffKeyValue ("IDX_FORMULA", this, getFormulaId(), collectRequest, collectRequest.getFormulaId());
		diffModel.diffKeyValue ("IDX_TARGET", this, getGroupId(), collectRequest, collectRequest.getGroupId());

		// These vars are optional
		diffModel.diffNonKeyValue ("INT_PERIOD", this, getPeriod(), collectRequest, collectRequest.getPeriod());
		diffModel.diffNonKeyValue ("STR_STATUS", this, getStatus(), collectRequest, collectRequest.getStatus());
	}

	/**
     * The Key values for this record are compared in the <CODE>diffEquals</CODE> method
	 * @param diffable The object to compare this <CODE>CollectRequest</CODE> to.
	 * @param diffModel The DiffModel into which the results of this operation are stored.
	 */
	public void diffKeys (APDiffable diffable, DiffModel diffModel)
	{
	}

	public boolean diffEquals (APDiffable diffable)
	{
		if ((diffable == null) || (!getClass().equals(diffable.getClass())))
			return false;

		CollectRequest request = (CollectRequest)diffable;
		return (getFormulaId().equals(request.getFormulaId()) &&
				getGroupId().equals(request.getGroupId()));

	}
}
