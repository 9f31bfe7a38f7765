/*
 * Holds AggregateRequest objects in a raw list and moves them between XML, other sets and the
 * database. A set is filled either by taking the matching child elements out of a JDOM root, or by
 * copying the requests of chosen formula ids from another set. Callers can then prune the set by
 * formula or group, re-index the ids, write flat XML or database records, or diff it against
 * another set. Diffing pairs up equal requests and reports the unmatched ones as added or removed.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class AggregateRequestSet extends ArrayList implements APDiffable
{
    public AggregateRequestSet()
    {
    }

    public AggregateRequestSet( Element theRoot )
    {
        // Collects the children named AggregateRequest.TABLE; children with other names stay on
        // the root.
        List requestElements = theRoot.getChildren( AggregateRequest.TABLE );

        for( Iterator it = requestElements.iterator(); it.hasNext(); )
        {
            Element el = (Element) it.next();
            // Each consumed element is detached from theRoot, so afterwards the root no longer
            // holds any request children.
            it.remove();
            theRoot.removeContent( el );
            add( new AggregateRequest( el ) );
        }
        Logging.debug( size() + " Aggregate requests found" );
    }

    public AggregateRequestSet( AggregateRequestSet externalSet, Collection fids )
    {
        // Only requests in externalSet whose formula id is in fids are taken over.
        addRequestRecords( externalSet, fids );
    }

    /**
     * Removes every request for the formula, not just the first; id must not be null because it is
     * the receiver of equals.
     */
    public void removeFormula( String id )
    {
        boolean foundOne = false;

        for( Iterator it = iterator(); it.hasNext(); )
        {
            AggregateRequest cr = (AggregateRequest) it.next();

            if( id.equals( cr.getFormulaId() ) )
            {
                // Removing through the iterator is what allows deletion while looping over this
                // list.
                it.remove();
                foundOne = true;
            }
        }
        if( !foundOne )
        {
            Logging.debug( "AggregateRequestSet::removeFormula: " +
                             "No requests involving formula " + id );
        }
    }

    /**
     * Same as removeFormula, but matches on the group id.
     */
    public void removeGroup( String id )
    {
        boolean foundOne = false;

        for( Iterator it = iterator(); it.hasNext(); )
        {
            AggregateRequest cr = (AggregateRequest) it.next();

            if( id.equals( cr.getGroupId() ) )
            {
                it.remove();
                foundOne = true;
            }
        }
        if( !foundOne )
        {
            Logging.debug( "AggregateRequestSet::removeGroup: " +
                             "No requests involving group " + id );
        }
    }

    private void addRequestRecords( 
        AggregateRequestSet externalSet, Collection fids )
    {
        // The outer loop runs over the ids, so copied requests are grouped in the order of fids.
        // An id that appears twice in fids copies its requests twice.
        for( Iterator fidIt = fids.iterator(); fidIt.hasNext(); )
        {
            String formID = (String)fidIt.next();

            for( Iterator propIT = externalSet.iterator();propIT.hasNext();)
            {
                AggregateRequest cr = (AggregateRequest) propIT.next();

                if( cr.getFormulaId().equals( formID ) )
                {
                    // Rebuilds each match from its element form, so this set gets a new
                    // AggregateRequest object instead of sharing the one in externalSet.
                    add( new AggregateRequest( cr.toElement( null ) ) );
                }
            }
        }
    }

    /**
     * Returns each distinct group id once, however many requests refer to it.
     */
    public Set getGroupIds()
    {
        Set ids = new HashSet();

        for( Iterator it = iterator(); it.hasNext(); )
        {
            AggregateRequest cr = (AggregateRequest) it.next();

            ids.add( cr.getGroupId() );
        }
        return ids;
    }

    /**
     * Each request applies indexMap to its own ids; the list itself is not reordered.
     */
    public void reIndex( IdMapList indexMap )
    {
        for( Iterator it = iterator(); it.hasNext(); )
        {
            AggregateRequest cr = (AggregateRequest) it.next();

            cr.reIndex( indexMap );
        }
    }

    public void writeXml( XMLOutputter xmlOutput, BufferedWriter bw )
        throws IOException
    {
        for( Iterator it = iterator(); it.hasNext(); )
        {
            AggregateRequest cr = (AggregateRequest) it.next();

            cr.writeFlatXml( xmlOutput, bw );
        }
    }

    public boolean writeToDatabase( DatabaseAccess dba )
        throws SQLException
    {
        // dbChanged becomes true exactly when nInserts is above zero; both are kept so the log can
        // show the count.
        boolean dbChanged = false;
        int nInserts = 0;

        Logging.timing( "Updating Aggregate Requests" );

        for( Iterator it = iterator(); it.hasNext(); )
        {
            AggregateRequest cr = (AggregateRequest) it.next();

            if( cr.writeDatabaseRecord( dba ) )
            {
                dbChanged = true;
                nInserts++;
            }
        }

        // Commits only if at least one record was written, so a run with nothing new adds no
        // commit.
        if( dbChanged )
            dba.commit();

        Logging.timing( "Done updating Aggregate Requests" );

        if( nInserts > 0 )
            Logging.info( nInserts + " Aggregate Requests added" );
        else
            Logging.debug( "All Aggregate Requests already in place" );

        return dbChanged;
    }

    // Implementation of APDiffable
    public void diff( APDiffable diff, DiffModel diffModel )
    {
        AggregateRequestSet diffSet = (AggregateRequestSet) diff;
        // Works on clones of both lists, so the removals made while pairing leave this set and
        // diff unchanged.
        ArrayList primary = (ArrayList) clone();

        diffSet = (AggregateRequestSet) diffSet.clone();

        for( Iterator myIterator = primary.iterator(); 
             myIterator.hasNext(); )
        {
            ContentObject contentObj = (ContentObject) myIterator.next();
            boolean found = false;
            // The !found test stops the inner scan at the first match, so each element pairs with
            // at most one partner.
            for( Iterator compIterator = diffSet.iterator(); 
                 compIterator.hasNext()&&!found; )
            {
                ContentObject contentObjComp = 
                    (ContentObject) compIterator.next();
                // Pairs on compareTo, not equals. For example, with this = [A, B] and diff = [B,
                // C], B is diffed in detail, A is reported added and C is reported removed.
                if( contentObj.compareTo( contentObjComp ) == 0 )
                {
                    myIterator.remove();
                    compIterator.remove();

                    contentObj.diff( contentObjComp, diffModel );

                    found = true;
                    continue;
                }
            }
        }   

        // Notify the diffModel for remaining uncompared elements in 'this',
        // which means that these elements are added.
        for( Iterator myIterator = primary.iterator(); myIterator.hasNext();)
        {
            ContentObject element = (ContentObject) myIterator.next();
            diffModel.elementAdded( element, this, diff );
        }

        // Notify the diffModel for remaining uncompared elements in
        // diffSet, which means that these elements are removed.
        
        for(Iterator compIterator = diffSet.iterator(); 
            compIterator.hasNext();)
        {
            ContentObject element = (ContentObject) compIterator.next();
            diffModel.elementRemoved( element, this, diff );
        }
    }

    /**
     * The set carries no id or name of its own.
     */
    public String getID()
    {
        return "";
    }

    public String getName()
    {
        return "";
    }

    /**
     * Always reports a difference, leaving the element-by-element diff to find the real changes.
     */
    public boolean diffEquals( APDiffable diffable )
    {
        return false;
    }

    public void diffKeys( APDiffable diffable, DiffModel diffModel)
    {
    }

    public void addFormulas( AggregateRequestSet sourceSet, HashSet fids )
    {
        // Works on a clone so that the caller's fids set is not changed.
        fids = (HashSet) fids.clone();

        for( Iterator iterator = iterator(); iterator.hasNext();)
        {
            AggregateRequest cr = (AggregateRequest) iterator.next();

            // Drops ids that already have requests here. For example, if this set has requests for
            // f1 and fids = {f1, f2}, only the requests for f2 are copied from sourceSet.
            fids.remove( cr.getFormulaId() );
        }
        addRequestRecords( sourceSet, fids );
    }
}
