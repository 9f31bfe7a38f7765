/*
 * Holds the collect requests for "collection" tasks as a list of CollectRequest objects. A set
 * starts empty, is copied from another set for chosen formula IDs, or is built by pulling
 * collection TSK_DESC elements out of an XML tree. Once built, it can drop requests by formula or
 * group, remap indexes, and write itself as flat XML. It can also insert its requests into a
 * database, write one text line per request using formula and group trees, or report its
 * differences from another set to a DiffModel.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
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

public class CollectRequestSet extends ArrayList implements APDiffable
{
  public CollectRequestSet()
  { }
  /**
   * Copies each request in externalSet whose formula ID matches an entry of fids. A formula ID
   * listed twice in fids is copied twice.
   */
  public CollectRequestSet(CollectRequestSet externalSet, Collection fids)
  {
    addRequestRecords(externalSet, fids);
  }
  /**
   * Matching elements are taken out of theRoot, so afterwards the tree holds only tasks whose
   * STR_TSK_TYPE is not "collection".
   */
  public CollectRequestSet(Element theRoot)
  {
    List requestElements = theRoot.getChildren("TSK_DESC");
    Iterator it = requestElements.iterator();
    while (it.hasNext())
    {
      Element el = (Element)it.next();
      if (el.getChildTextTrim("STR_TSK_TYPE").equals("collection"))
      {
      // Remove this element from the tree
        it.remove();
        theRoot.removeContent(el);
        add(new CollectRequest(el)); 
      }
    }
    Logging.debug(size() + " collect requests found");
  }
  
/** Remove all requests involving the given formula ID */
  public void removeFormula(String id)
  {
    // Only decides whether the debug note about a missing formula is logged; removal itself needs
    // no flag.
    boolean foundOne = false;
    Iterator it = iterator();
    while (it.hasNext())
    {
      CollectRequest cr = (CollectRequest)it.next();
      if (id.equals(cr.getFormulaId()))
      {
        it.remove();
        foundOne = true;
      }
    }
    if (!foundOne)
    {
      Logging.debug("CollectRequestSet::removeFormula: No requests involving formula " + id);
    }
  }
  
/** Remove all requests involving the given group ID */
  public void removeGroup(String id)
  {
    // Same pattern as removeFormula, matched on the group ID instead.
    boolean foundOne = false;
    Iterator it = iterator();
    while (it.hasNext())
    {
      CollectRequest cr = (CollectRequest)it.next();
      if (id.equals(cr.getGroupId()))
      {
        it.remove();
        foundOne = true;
      }
    }
    if (!foundOne)
    {
      Logging.debug("CollectRequestSet::removeGroup: No requests involving group " + id);
    }
  }
  
  private void addRequestRecords(DatabaseAccess dba, Collection fids)
  {
    DatabaseRecord dbr = new CollectRequest();
    dbr.setWildcard(true);
    // The clause prefix stays fixed, and each formula ID is appended to it in turn for its own
    // query.
    StringBuffer sb = new StringBuffer("STR_TSK_TYPE='collection' AND IDX_FORMULA = ");
    // Remembers where the prefix ends so the previous ID can be cut off before the next one is
    // appended.
    int sbLen = sb.length();
    Iterator fidIt = fids.iterator();
    while (fidIt.hasNext())
    {
      String fid = (String)fidIt.next();
      long formulaId;
      try
      {
        // Parsing to long means only a numeric value reaches the where clause; any other string is
        // skipped with a warning.
        formulaId = Long.parseLong(fid);
      }
      catch (NumberFormatException nfe)
      {
        Logging.warning("Skipping non-numeric formula ID " + fid);
        continue;
      }
      // Truncates back to the prefix, so an ID of 42 yields "STR_TSK_TYPE='collection' AND
      // IDX_FORMULA = 42" rather than a run of joined IDs.
      sb.setLength(sbLen);
      sb.append(formulaId);
      dbr.setWhereClause(sb.toString());
      List dbRecords = dba.getRecordsAsXML(dbr);
      Iterator it = dbRecords.iterator();
      while (it.hasNext())
      {
        CollectRequest cr = new CollectRequest((Element)it.next());
        add(cr);
      }
    }
    Logging.debug(size() + " collect requests found");
  }
  
  private void addRequestRecords(CollectRequestSet localSet, Collection fids)
  {
    Iterator  fidIT = fids.iterator();

    while (fidIT.hasNext())
    {
      String formID = (String)fidIT.next();
      Iterator propIT = localSet.iterator();
      while (propIT.hasNext())
      {
        CollectRequest cr = (CollectRequest)propIT.next();
        if (cr.getFormulaId().equals(formID))
        {
          // Adds a new CollectRequest built from cr's element form, not the cr object held by
          // localSet.
          add(new CollectRequest(cr.toElement(null)));
        }
      }
    }
  }
  
/** Return a Set of all group IDs referenced by these collect requests */
  public Set getGroupIds()
  {
    // Backed by a HashSet, so requests that share a group contribute that group ID once.
    Set ids = new HashSet();
    Iterator it = iterator();
    while (it.hasNext())
    {
      CollectRequest cr = (CollectRequest)it.next();
      ids.add(cr.getGroupId());
    }
    return ids;
  }
  
/** Translate internal index values */
  public void reIndex(IdMapList indexMap)
  {
    Iterator it = iterator();
    while (it.hasNext())
    {
      CollectRequest cr = (CollectRequest)it.next();
      cr.reIndex(indexMap);
    }
  }
  
  public void writeXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException
  {
    Logging.debug("Writing " + size() + " collect requests to xml");
    Iterator it = iterator();
    while (it.hasNext())
    {
      CollectRequest cr = (CollectRequest)it.next();
      cr.writeFlatXml(xmlOutput, bw);
    }
  }
  
/** Insert the set's data into the DatabaseAccess instance */
  public boolean writeToDatabase(DatabaseAccess dba) throws SQLException
  {
    // dbChanged and nInserts rise together, so the commit happens only when at least one request
    // reported that it wrote a record.
    boolean dbChanged = false;
    int nInserts = 0;
    
    Logging.timing("Updating Collect Requests");
    Iterator it = iterator();
    while (it.hasNext())
    {
      CollectRequest cr = (CollectRequest)it.next();
      if (cr.writeDatabaseRecord(dba))
      {
        dbChanged = true;
        nInserts++;
      }
    }
    
    if (dbChanged)
      dba.commit();
    Logging.timing("Done updating Collect Requests");
    if (nInserts > 0)
    {
      Logging.info(nInserts + " Collect Requests added");
    }
    else
    {
      Logging.debug("All Collect Requests already in place");
    }
    return dbChanged;
  }
  
/** Compare this request set with another, reporting differences to the DiffModel */
  public void diff(APDiffable diff, DiffModel diffModel)
  {
    CollectRequestSet diffSet = (CollectRequestSet)diff;
    // Both lists are cloned so matched pairs can be removed while scanning without shrinking this
    // set or the other one; ArrayList.clone is shallow, so the requests themselves are shared.
    ArrayList primary = (ArrayList) clone();
    diffSet = (CollectRequestSet) diffSet.clone();

    Iterator myIterator = primary.iterator();

    while (myIterator.hasNext())
    {
      ContentObject contentObj = (ContentObject) myIterator.next();

      Iterator compIterator = diffSet.iterator();
      boolean found = false;
      // Each request in this set pairs with the first unmatched request in the other set that
      // diffEquals it. For example, this set {A,B} and the other {B,C} pair B for a detailed diff,
      // report A as added and C as removed.
      while (compIterator.hasNext() && !found)
      {
        ContentObject contentObjComp = (ContentObject) compIterator.next();

        if (contentObj.diffEquals(contentObjComp))
        {
          myIterator.remove();
          compIterator.remove();

          contentObj.diff(contentObjComp, diffModel);
          found = true;
        }
      }
    }
    myIterator = primary.iterator();
    while (myIterator.hasNext())
    {
      ContentObject element = (ContentObject) myIterator.next();
      diffModel.elementAdded(element, this, diff);
    }

    Iterator compIterator = diffSet.iterator();
    while (compIterator.hasNext())
    {
      ContentObject element = (ContentObject) compIterator.next();
      diffModel.elementRemoved(element, this, diff);
    }
  }
  
  /**
   * Writes one line per request in the form "~" + formula proviso path + "~" + formula name +
   * "|_|~" + group proviso path + "|_|alias_group|_|active|_|always|_|" + period + "|_||_|on|_|".
   */
  public void writeResmgrFile(FormulaTree fTree, SubElementTree gTree,
    BufferedWriter bw) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    Iterator it = iterator();
    while (it.hasNext())
    {
      CollectRequest cr = (CollectRequest)it.next();
      
      Formula frm = (Formula)fTree.getObjectById(cr.getFormulaId());
      if (frm == null)
      {
        // A request whose formula is absent from fTree stops the whole write, and lines already
        // written for earlier requests remain in bw.
        throw new IOException("Formula ID " + cr.getFormulaId() + " not found.");
      }
      sb.setLength(0);
      sb.append("~");
      sb.append(frm.getProvisoPath());
      sb.append("~");
      sb.append(frm.getName());
      sb.append("|_|");

      SubElementRule rule = (SubElementRule)
        gTree.getObjectById(cr.getGroupId());
      if (rule == null)
      {
        throw new IOException("Group ID " + cr.getGroupId() + " not found.");
      }
      // A generated group only triggers a warning; the line for that request is still written.
      if (rule.getType().equals("generated"))
        Logging.warning("Collect request " +
          " for formula " + cr.getFormulaId() + 
          " on generated group " + cr.getGroupId());
        
      sb.append("~");
      sb.append(rule.getProvisoPath());
      sb.append("|_|alias_group|_|active|_|always|_|");
      sb.append(cr.getPeriod());
      sb.append("|_||_|on|_|");

      bw.write(sb.toString());
      bw.newLine();
    }
    bw.flush();
  }
  
/** Add copies of the external set's requests for the given formulas not yet in this set */
  public void addFormulas(CollectRequestSet externalSet, HashSet fids)
  {
  // Clone to keep from modifying the caller's set
    fids = (HashSet)fids.clone();
  // Get rid of any formulas already in this set
    Iterator iterator = iterator();
    // Drops every formula ID that already has a request here, so only formulas new to this set are
    // copied from externalSet.
    while (iterator.hasNext())
    {
      CollectRequest cr = (CollectRequest)iterator.next();
      fids.remove(cr.getFormulaId());
    }
    addRequestRecords(externalSet, fids);
  }
  
  public boolean diffEquals(APDiffable diffable)
  {
    // Always false, so this set never matches another diffable by key.
    return false;
  }
  public void diffKeys(APDiffable diffable, DiffModel diffModel)
  {
  }
  public String getID()
  {
    return "";
  }
  public String getName()
  {
    return "";
  }
}
