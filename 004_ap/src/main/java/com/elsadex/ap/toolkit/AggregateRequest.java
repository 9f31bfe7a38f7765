/*
 * Models one aggregation task row of the TSK_DESC table, filled either from a JDOM element by the
 * constructor or column by column through setColumnString. Formula id, target id and period form
 * the row's identity for equality, hashing and the database lookup. writeDatabaseRecord builds a
 * WHERE clause from these ids, asks DatabaseAccess for matching rows, and inserts the row built by
 * toElement only when none match. reIndex may rewrite the formula and target ids first, so it must
 * run before the record is written. diff, diffKeys and diffEquals compare two requests for a
 * DiffModel.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.debug.ElementPrinter;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 *
 * Static representation of a AP core database Aggregate Request
 *
 */
public class AggregateRequest extends ContentObject
{
    /**
     * Column and child-element names; each value is the same as its constant name, so one string
     * serves as both XML tag and SQL column.
     */
    public static final String STR_TARGET_TYPE = "STR_TARGET_TYPE";
    public static final String STR_STATUS = "STR_STATUS";
    public static final String IDX_FORMULA = "IDX_FORMULA";
    public static final String IDX_TARGET = "IDX_TARGET";
    public static final String STR_STORAGE = "STR_STORAGE";
    public static final String STR_STATE = "STR_STATE";
    public static final String INT_PERIOD = "INT_PERIOD";
    public static final String INT_PCTILE_LEVEL = "INT_PCTILE_LEVEL";
    public static final String STR_USER = "STR_USER";
    public static final String STR_ORIGIN = "STR_ORIGIN";
    public static final String BOOL_DO_RA = "BOOL_DO_RA";
    public static final String BOOL_DO_GA = "BOOL_DO_GA";
    public static final String STR_TSK_TYPE = "STR_TSK_TYPE";
    public static final String INT_DATE_U = "INT_DATE_U";
    
    private String idx_formula;
    private String idx_target;
    private String str_status;
    private String int_period;
    private String int_date_u;
    private String int_pctile_level;
    private String str_user;
    private String str_storage;

    /**
     * Columns read back from the table when no wildcard is used; INT_DATE_U is not among them.
     */
    static final String[] COLUMN_NAMES =
        {
            STR_TARGET_TYPE, STR_STATUS, IDX_FORMULA, IDX_TARGET,
            STR_STORAGE, STR_STATE, INT_PERIOD, INT_PCTILE_LEVEL,
            STR_TSK_TYPE, STR_USER,
        };

    /**
     * The order here must match getIndexColumnValues and the order of terms in
     * writeDatabaseRecord.
     */
    static final String[] INDEX_COLUMN_NAMES =
        {
            IDX_FORMULA, IDX_TARGET, INT_PERIOD
        };

    static final String TABLE = "TSK_DESC";
    static final String INDEX_NAME = "IDX_IND";

    /**
     * Set by writeDatabaseRecord or setWhereClause; null until one of them runs.
     */
    String whereClause;

    public AggregateRequest( Element el )
    {
        // getChildTextTrim yields null for an absent child, so any field whose child element is
        // missing stays null.
        idx_formula = el.getChildTextTrim( IDX_FORMULA );
        idx_target = el.getChildTextTrim( IDX_TARGET );
        str_status = el.getChildTextTrim( STR_STATUS );
        int_period = el.getChildTextTrim( INT_PERIOD );
        int_date_u = el.getChildTextTrim( INT_DATE_U );
        str_user = el.getChildTextTrim( STR_USER );
        str_storage = el.getChildTextTrim( STR_STORAGE );
        int_pctile_level = el.getChildTextTrim( INT_PCTILE_LEVEL );
    }

    public AggregateRequest()
    {
    }

    public String getGroupId()
    {
        return idx_target;
    }

    public String getFormulaId()
    {
        return idx_formula;
    }

    public String getStatus()
    {
        return str_status;
    }

    public String getPeriod()
    {
        return int_period;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( idx_formula );
        sb.append( " (" );
        sb.append( idx_target );
        sb.append( ")" );
        return sb.toString();
    }

    /**
     * Only formula, target and period are compared, so two requests that differ in status, user or
     * storage are equal.
     */
    public boolean equals( Object obj )
    {
        if( obj == null )
            return false;
        if( obj.getClass() == getClass() )
        {
            AggregateRequest cr = (AggregateRequest) obj;
            if( !idx_formula.equals( cr.idx_formula ) )
                return false;
            if( !idx_target.equals( cr.idx_target ) )
                return false;
            if( !int_period.equals( cr.int_period ) )
                return false;

            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Sums the hashes of the same three fields equals compares, so equal objects get equal hashes.
     */
    public int hashCode()
    {
        return idx_formula.hashCode()
            + idx_target.hashCode()
            + int_period.hashCode();
    }

    /**
     * Only formula and target ids are remapped to their static ids; an id with no entry in the map
     * is left as it is, and the period is never touched.
     */
    public void reIndex( IdMapList indexMap )
    {
        if( indexMap.containsKey( idx_formula ) )
        {
            IdMapping idMap = (IdMapping) indexMap.get( idx_formula );

            idx_formula = idMap.getStatic();
        }
        if( indexMap.containsKey( idx_target ) )
        {
            IdMapping idMap = (IdMapping) indexMap.get( idx_target );

            idx_target = idMap.getStatic();
        }
    }

    public void writeFlatXml( XMLOutputter xmlOutput, BufferedWriter bw )
        throws IOException
    {
        xmlOutput.output( toElement( null ), bw );
        bw.newLine();
    }

    /**
     * A non-null idxValue is written first as the IDX_IND child, which is how writeDatabaseRecord
     * attaches a newly allocated id.
     */
    public Element toElement( String idxValue )
    {
        Element el = new Element( TABLE );

        if( idxValue != null )
        {
            addSubElement( INDEX_NAME, idxValue, null, el );
        }
        addSubElement( IDX_FORMULA, idx_formula, null, el );
        addSubElement( IDX_TARGET, idx_target, null, el );
        addSubElement( INT_PERIOD, int_period, null, el );
        addSubElement( INT_DATE_U, int_date_u, null, el );
        addSubElement( INT_PCTILE_LEVEL, int_pctile_level, null, el );
        addSubElement( STR_USER, str_user, null, el );
        addSubElement( STR_STORAGE, str_storage, null, el );
        // The remaining children are fixed, so str_status read from XML is not written out; every
        // element gets status "idle".
        addSubElement( STR_TARGET_TYPE, "alias_group", null, el );
        addSubElement( STR_STATUS, "idle", null, el );
        addSubElement( STR_STATE, "on", null, el );
        addSubElement( STR_TSK_TYPE, "aggregation", null, el );
        addSubElement( BOOL_DO_RA, "0", null, el );
        addSubElement( BOOL_DO_GA, "0", null, el );
        addSubElement( STR_ORIGIN, "APInstall", null, el );

        return el;
    }

    public APTreeNode deepClone()
    {
        Logging.error( "CollectRequest::deepClone: not implemented" );
        return null;
    }

    /**
     * The result is the element name followed by one tab-indented "name:text" line per child, e.g.
     * "TSK_DESC:\n\tIDX_FORMULA:12\n...".
     */
    public String getDetails( ContentTree fTree, ContentTree rTree,
                              ContentTree gTree )
    {
        Element element = toElement( null );
        StringBuffer sb = new StringBuffer();
        sb.append( element.getName() );
        sb.append( ":\n" );

        for( Iterator iter = element.getChildren().iterator(); iter.hasNext(); )
        {
            Element subElement = (Element) iter.next();
            sb.append( "\t" );
            sb.append( subElement.getName() );
            sb.append( ":" );
            sb.append( subElement.getText() );
            sb.append( "\n" );
        }
        return sb.toString();
    }

    public String getProvisoPath()
    {
        Logging.error( "CollectRequest::getProvisoPath: not implemented" );
        return null;
    }

    public boolean writeDatabaseRecord( DatabaseAccess dba )
        throws SQLException
    {
        boolean dbChanged = false;
        // The ids are run through Long.parseLong, so a non-numeric formula, target or period
        // throws NumberFormatException before any database call.
        StringBuffer sb = new StringBuffer( INDEX_COLUMN_NAMES[ 0 ] );
        sb.append( " = " );
        sb.append( Long.parseLong( idx_formula ) );
        sb.append( " AND " );
        sb.append( INDEX_COLUMN_NAMES[ 1 ] );
        sb.append( " = " );
        sb.append( Long.parseLong( idx_target ) );
        // An empty or absent period is left out of the clause; with formula "12", target "7" and
        // no period the result is "IDX_FORMULA = 12 AND IDX_TARGET = 7".
        if( int_period != null && int_period.length() > 0 )
        {
            sb.append( " AND " );
            sb.append( INDEX_COLUMN_NAMES[ 2 ] );
            sb.append( " = " );
            sb.append( Long.parseLong( int_period ) );
        }
        // Stored on the object before the lookup, since this object itself is passed to
        // getRecordsAsXML.
        whereClause = sb.toString();

        List matchingRequests = dba.getRecordsAsXML( this );

        // Any existing match, whatever its other columns hold, counts as up to date; nothing is
        // updated.
        if( matchingRequests.isEmpty() )
        {
            Logging.debug( "Inserting " + sb.toString() );
            // The element gets its index from getNextMetricId, so the new row's id is allocated
            // only on the insert path.
            Element element = toElement( dba.getNextMetricId() );

            Logging.debug
                ( "Element = " + ElementPrinter.elementToString( element ) );

            dba.insertRecordAsXML( this, element );

            dbChanged = true;
        }
        else
        {
            dba.fireRecordIgnored( this );
            Logging.debug( toString() + " already up to date" );
        }

        // True only when a row was inserted.
        return dbChanged;
    }

    /**
     * Returns either a one-element "*" array or a clone, so callers cannot modify the shared
     * COLUMN_NAMES array.
     */
    public String[] getColumnNames()
    {
        String[] joker =
            { "*" };

        if( useWildcard )
            return joker;
        return (String[])COLUMN_NAMES.clone();
    }

    public String[] getIndexColumnNames()
    {
        return (String[])INDEX_COLUMN_NAMES.clone();
    }

    public String[] getIndexColumnValues()
    {
        // Built new on each call, in the same order as INDEX_COLUMN_NAMES.
        String[] INDEX_COLUMN_VALUES = { idx_formula, idx_target, int_period };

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

    /**
     * Returning null here goes with writeDatabaseRecord, which only ever inserts.
     */
    public String[] getUpdateColumnNames()
    {
        return null;
    }

    public void setWhereClause( String clause )
    {
        whereClause = clause;
    }

    // Implementation of APDiffable
    public void diff( APDiffable diffable, DiffModel diffModel )
    {

        AggregateRequest aggregateRequest = (AggregateRequest)diffable;

        // Period and status are compared as non-key values; the cast throws ClassCastException if
        // the argument is not an AggregateRequest.
        diffModel.diffNonKeyValue("Period", this, getPeriod(), 
            aggregateRequest, aggregateRequest.getPeriod());

        diffModel.diffNonKeyValue("Status", this, getStatus(), 
            aggregateRequest, aggregateRequest.getStatus());
    }

    public void diffKeys(APDiffable diffable, DiffModel diffModel)
    {
        AggregateRequest aggregateRequest = (AggregateRequest)diffable;

        // Formula and group ids are the key values, matching diffEquals; period is not part of the
        // key here although equals includes it.
        diffModel.diffKeyValue("Formula ID", this, getFormulaId(), 
            aggregateRequest, aggregateRequest.getFormulaId());

        diffModel.diffKeyValue("Group ID ", this, getGroupId(), 
            aggregateRequest, aggregateRequest.getGroupId());


    }

    public boolean diffEquals( APDiffable diffable )
    {

        AggregateRequest aggregateRequest = (AggregateRequest)diffable;

        // Two requests with the same formula and group but different periods are diffEquals yet
        // not equal.
        return ( getFormulaId().equals(aggregateRequest.getFormulaId()) &&
            getGroupId().equals(aggregateRequest.getGroupId()) );
    }

    // Implementation of Comparable
    public int compareTo( Object obj )
    {
        // The formula id is parsed before the class check, so it must be numeric even when obj is
        // another type.
        long myId = Long.parseLong(idx_formula);

        if( obj.getClass() == getClass() )
        {
            long hisId = Long.parseLong(((AggregateRequest)obj).getFormulaId());
            // Orders numerically by formula id, then by target id; e.g. formula 5 sorts before 12,
            // which a string comparison would reverse. Period is ignored, so requests differing
            // only in period compare as 0.
            if( myId != hisId )
                return myId < hisId ? -1 : 1;
            long myGroup = Long.parseLong(idx_target);
            long hisGroup = Long.parseLong(((AggregateRequest)obj).getGroupId());
        
            return myGroup < hisGroup ? -1 : ( myGroup == hisGroup ? 0 : 1 );
        }
        else
            return -1;
    }

    public void setColumnString( String column, String value )
    {
        // STR_STATUS and STR_STORAGE have no branch here, so values read back for them fall
        // through to the log line and are dropped.
        if( column.equals( IDX_FORMULA ) )
            idx_formula = value;
        else if( column.equals( IDX_TARGET ) )
            idx_target = value;
        else if( column.equals( INT_PERIOD ) )
            int_period = value;
        else if( column.equals( INT_DATE_U ) )
            int_date_u = value;
        else if( column.equals( STR_USER ) )
            str_user = value;
        else if( column.equals( INT_PCTILE_LEVEL ) )
            int_pctile_level = value;
        else
            Logging.info( "Dropping column map value: " + column
                          + " = " + value );
    }
}
