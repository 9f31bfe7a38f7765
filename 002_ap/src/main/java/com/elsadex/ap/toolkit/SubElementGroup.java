package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * One of the nodes in a SubElement Tree.
 * This class is a wrapper for subelement node within a 3D/2D tree hierarchy.
 * The class is derived from ContentGroup but its content is a single record (rule).
 */ 
public class SubElementGroup extends ContentGroup
{

	static final String TABLE = "SE_GRP_DESC";

// ---  Special vaiables ------------------------------------------------
	
	private SubElementRule myRule;
	private SeGroupGroup seGrpGroup;
    private ArrayList definedProperties;
//----------------------------------------------------------------------

	/**
	 Constructor from XML file or a database 
	 @param	grpDescEl The <SE_GRP_DESC> element.
	 @param	grpGroupEl The <SE_GRP_GROUP> element.
	 */
	public SubElementGroup(Element grpDescEl, Element grpGroupEl)
	{
		super(grpDescEl);
		// Parse the tables
		myRule = new SubElementRule(grpDescEl);
		// The rule is attached before add() so it knows its group. It becomes a child of this
		// node, beside any SubElementGroup children.
		myRule.setParentGroup(this);
		add(myRule);

		seGrpGroup = new SeGroupGroup(grpGroupEl);
	}

	/**
	 Constructor from an internal structure editor.
	 The node will be set to look empty, and the user will complete the data.
	 @param id The ID to attach to the new node. It has to be unique, but there is no check for that.
	 */
	public SubElementGroup(String id)
	{
		// Initialize the vaiables
		idx_ind = id;
		// Only the ID "3" gets a name; any other ID leaves str_name unset.
		if (id.equals("3")) str_name = "SubElementTree";
        // Here the rule is not added as a child and seGrpGroup stays null. deepClone replaces this
        // rule with a clone of the source's rule child.
        myRule = new SubElementRule("3");
        myRule.setParentGroup(this);
	}


	/**
	 Get the type of this node.
	 @return The node type as String
 	 */
	public String getType()
	{
		return myRule.getType();
	}

	/**
	 Return the records in the database targeting this group
	 @param dba The DatabaseAcess object from which we can call the database
	 @return The list of Elements listing the records in the database
	 */
	public List getGroupMembers(DatabaseAccess dba)
	{
		// The probe record has no child index, so its key columns are null and the lookup rests on
		// IDX_GROUP_PARENT = this ID alone.
		List result = dba.getRecordsAsXML(new SeGroupGroup(idx_ind));
		return result;
	}
	
    /**
     Return more details about this access point
     @param  fTree    The feasible tree, in case we can add virtual nodes.
     @param  rTree    The restricted tree, in case we can add restriction info
     @param gTree 	The general tree, in case we can find details on non-performaning components.
     @return The detailed description of this Access Point
     */
    @Override
    public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree)
    {
         boolean firstProp = true; // used to format properties correctly
         StringBuffer sb = new StringBuffer("Path: ");
         sb.append(getProvisoPath());
         sb.append("\nType: ");
         sb.append(myRule.getType());
         sb.append("\nDate: ");
         String int_date = myRule.getDate();
         if (int_date == null)
            sb.append("Not set.");
         else
         {
            // INT_DATE holds seconds since the epoch, while Date takes milliseconds, so 1700
            // becomes 1 700 000 ms. A non-numeric or empty value throws NumberFormatException.
            long lDate = Long.parseLong(int_date);
            Date date = new Date(lDate * 1000L);
            sb.append(date.toString());
         }
         sb.append("\nDescendants: ");
         sb.append(Integer.toString(getLeafCount()));
         sb.append("\nCondition: ");
         sb.append(myRule.getCondition());

         if (definedProperties != null && definedProperties.size() > 0)
         {
             sb.append("\nProperties: ");
             // Wrap the comma separated list once a line exceeds 60 characters,
             // indenting the continuation lines under the first property
             int lineLength = 12;
             Iterator it = definedProperties.iterator();
             while (it.hasNext())
             {
                Property prop = (Property) it.next();
                // The width is checked before appending, so a line can run past 60 by up to one
                // property. With props of 30 and 25 chars the count is 12+30+25=67, and the third
                // prop starts a new line. The ", " separators are not counted.
                if (lineLength > 60)
                {
                    sb.append(",\n            ");
                    lineLength = 12;
                    // After a break the next property needs no leading ", ", since ",\n" already
                    // ended the previous line.
                    firstProp = true;
                }
                lineLength += prop.toString().length();
                if (firstProp)
                {
                    sb.append(prop.toString());
                    firstProp = false;
                }
                else
                {
                    sb.append(", ");
                    sb.append(prop.toString());
                }
             }
         }
        return sb.toString();
    }

	/**
	 All the group IDs in this subtree, including the ID of this group.
	 * @return The list of SubElementGroup IDs in this tree
 	 */
	public ArrayList getSubTreeIds()
	{
		// IDs come out in pre-order, this group's ID first, then each child subtree in child
		// order.
		ArrayList subTreeIds = new ArrayList();
		subTreeIds.add(idx_ind);	
		Enumeration enumeration = this.children();
	   	while ( enumeration.hasMoreElements() ) 
		{
           	APTreeNode aNode = (APTreeNode) enumeration.nextElement();
			// Any child that allows children is cast to SubElementGroup; another node type that
			// allows children would throw ClassCastException here.
			if (aNode.getAllowsChildren())
			{
    	       	SubElementGroup seGrp = (SubElementGroup) aNode;
				seGrp.getSubTreeIds(subTreeIds);
			}
        }
		return subTreeIds;
	}
	

	/**
	 Add the SE_GRP_DESC IDs of this group and all its descendant groups to the list.
	 @param listSoFar The Array list so far from previous invocations.
  	 */
	private void getSubTreeIds(ArrayList listSoFar)
	{
		listSoFar.add(idx_ind);	
		Enumeration enumeration = this.children();
	   	while ( enumeration.hasMoreElements() ) 
		{
           	APTreeNode aNode = (APTreeNode) enumeration.nextElement();
			if (aNode.getAllowsChildren())
			{
    	       	SubElementGroup seGrp = (SubElementGroup) aNode;
				seGrp.getSubTreeIds(listSoFar);
			}
        }
	}
	
	/**
	 This function returns the subelement with a given ID, if it lives iside this subtree.   
	 @param id The ID of the SE_GRP_DESC sought for.
	 @returns The SE_GRP_DESC hiding under this one,
		or itself if identity, or null if not found.
  	 */
	public SubElementGroup getById(String id)
	{
		if (id.equals(idx_ind)) return this;
		Enumeration enumeration = this.children();
	   	while ( enumeration.hasMoreElements() ) 
		{
           	APTreeNode aNode = (APTreeNode) enumeration.nextElement();
			if (aNode.getAllowsChildren())
			{
    	       	SubElementGroup seGrp = (SubElementGroup) aNode;
				// Search is depth-first, and the first match in child order wins.
				if (id.equals(seGrp.getIndexValue())) return seGrp;
				seGrp = seGrp.getById(id);
				if (seGrp != null) return seGrp;
			}
        }
		return null;
	}

	/**
	 Return a deep clone.
     The generated rules will be skipped.
	 @return    The cloned subtree, or null if to be skipped
	 */
	@Override
	public APTreeNode deepClone() 
	{
		// A generated group yields null, and so does its whole subtree. Callers adding the result
		// must be ready for null.
		if (myRule.getType().equals("generated")) return null;
		
    	SubElementGroup newgrp = new SubElementGroup(idx_ind);
		newgrp.str_name = str_name;
		// If the clone fails, clone() returns null and the copy has no link record.
		if (seGrpGroup != null) newgrp.seGrpGroup = (SeGroupGroup) seGrpGroup.clone();
		Enumeration enumeration = this.children();
		while(enumeration.hasMoreElements() ) 
		{
           	APTreeNode aChild = (APTreeNode) enumeration.nextElement();
           	// We have to loop through our children now
           	// and perform a deep clone.  The enumeration will tell us
           	// about SE_GRP_DESC instances and their SubElementRules
           	if (aChild instanceof SubElementGroup)
           	{
                // If we come here, the aChild contains a SubElementGroup
           		if (!((SubElementGroup) aChild).getType().equals("generated"))
           		{
               	    newgrp.add(aChild.deepClone());
           		}
           	}
           	else
           	{
                // Here aChild contains a SubElementRule
        		newgrp.myRule = (SubElementRule) aChild.deepClone();
        		newgrp.add(newgrp.myRule);
           	}
		}
		return newgrp;
	}
	   
	//--------------------------------------------------------------------------

	/**
	 Determine whether this node is a leaf.
	 A SE_GRP_DESC object represents a subtree and is never required to be a leaf.
	 @return False always
	 */
	@Override
	public boolean isLeaf() 
	{
		return false;
	}

	/**
	 Set the new index based on a translation map.
	 Used in the context of reading from the XML file.
	 @param	indexMap The dictionary linking temp and static indices
     */
	public void reIndex(IdMapList indexMap)
	{
  	  	// The link stores this group as its child, so a remapped group ID must also be written
  	  	// into IDX_GROUP_CHILD.
  	  	if (indexMap.containsKey(idx_ind))
  	  	{  
  	  	  	IdMapping idMap = (IdMapping) indexMap.get(idx_ind);
  	    	idx_ind = idMap.getStatic();
  	    	if (seGrpGroup != null) seGrpGroup.setChildIndex(idMap.getStatic());
  	  	}
 
  	  	// The parent is remapped from the link's own stored parent index, not from the tree
  	  	// parent.
  	  	if (seGrpGroup != null && indexMap.containsKey(seGrpGroup.idx_group_parent))
  	  	{  
  	  	  	IdMapping idMap = (IdMapping) indexMap.get(seGrpGroup.idx_group_parent);
  	    	seGrpGroup.setParentIndex(idMap.getStatic());
  	  	}
 	}

 	/**
	 Save the ancestors of this component, from the root down to its parent.
	 @param	outXml	The output xml file to be used
	 @param	outFile	The physical storage file
	 @exception IOException   If output fails
     */
    @Override
    public void saveTreeTop(XMLOutputter outXml, BufferedWriter outFile) throws IOException 
    {
  	  	SubElementGroup cGrp;
  	    
		TreeNode [] groups = this.getPath();
		// getPath runs root first and ends with this node, so stopping at length-1 writes only the
		// ancestors. Every node on the path must be a SubElementGroup.
		for (int i = 0; i < groups.length-1; i++)
		{
     	   	cGrp = (SubElementGroup) groups[i];
		    cGrp.myRule.writeFlatXml(outXml, outFile);
		    // The root (i == 0) has no parent, so its link is not written.
		    if (i>0 && cGrp.seGrpGroup != null)
		    {
           	    outXml.output(cGrp.seGrpGroup.toElement(false), outFile);
           	    outFile.newLine();
		    }
		} 
	}	
	
	/**
	 Write this record to a database.
	 The writing involves writing to both the SE_GRP_DESC and the SE_GRP_GROUP table.
	 The recursion is a result of SE_GRP_DESC representing an entire subtree.
	 The treestructure is reproduced in the database via SE_GRP_GROUP.
	 @param	dba	The interface to the database
	 @return	The return should be true if something was actually added.
     */
    @Override
    public boolean writeDatabaseRecord(DatabaseAccess dba) 
    {
        boolean dbChanged = false;
		String action = null;
 
        try
        {
			action="Write SE_GRP_DESC";
     	   	// The rule row is written before the link row that refers to it.
     	   	dbChanged = myRule.writeDatabaseRecord(dba);

			Element el = (seGrpGroup == null) ? null : dba.getRecordAsXML(seGrpGroup);
			// The link is inserted only if no row with the same parent/child key exists; an
			// existing row is left as it is.
			if (el == null && seGrpGroup != null)
			{
				action="Insert SE_GRP_GROUP";
				dba.insertRecordAsXML(seGrpGroup, seGrpGroup.toElement(true));
				dbChanged = true;
			}
			// Commit happens only if this group changed something; each group commits on its own
			// before its children are written.
			if (dbChanged) dba.commit();
		}
        catch (SQLException sex)
        {
            Logging.warning(sex.getMessage());
            Logging.warning(action + " failed for " + this.toString());
            // A failure is logged and rolled back but not rethrown. Children are still written,
            // and the result reflects only successful changes.
            dba.rollback();
        }
		

	// For each of the children
		Enumeration it = this.children();
		while (it.hasMoreElements())
		{
       	    APTreeNode aNode = (APTreeNode) it.nextElement();
       	    if (aNode.getAllowsChildren())
       	    {
            	SubElementGroup seGrp = (SubElementGroup) aNode;
            	
       	    	// True if anything in the subtree was written, even when this group itself was
       	    	// unchanged.
       	    	if (seGrp.writeDatabaseRecord(dba)) dbChanged = true;
               	// Call our own function recursively
       	    }
       }
	   return dbChanged;
	} 

	/**
	 Write the SE group to a file in XML format.
	 @param  outXml   The output xml file to be used
	 @param  outFile    The physical storage file
	 @exception IOException   If output fails
     */
	@Override
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException 
	{
	// First save the content of our table
    	myRule.writeFlatXml(outXml, outFile);

	// If we have a parent, we must dump our attachment via <SE_GRP_GROUP>,
	// unless it is the root node.
        if (getParent() != null && seGrpGroup != null)
		{
	  	    outXml.output(seGrpGroup.toElement(false), outFile);
	  	    outFile.newLine();
		}
	// Again, the recursion is in play.
		Enumeration it = this.children();
		while (it.hasMoreElements())
	   	{
       	    APTreeNode aNode = (APTreeNode) it.nextElement();
       	    if (aNode.getAllowsChildren())
		    {
            	SubElementGroup seGrp = (SubElementGroup) aNode;
               	seGrp.writeFlatXml(outXml, outFile);
		    }
		    
       }
	}

	/**
	 Return the columns in the table that this component maps to.
	 @return The wildcard column selecting all columns
	 */
	@Override
	public String [] getColumnNames()
	{
        String[] joker = {"*"};
	    return joker;
	}

	/**
	 Return the table name that this component maps to.
	 @return The table name
	 */
	@Override
	public String getTableName()
	{
		return TABLE;
	}
	
	// ----------  This class is a table --------------------------------------------------------
	

	private class SeGroupGroup extends DefaultDatabaseRecord implements Cloneable
	{
		final String[] COLUMN_NAMES = { 
		"IDX_GROUP_PARENT", "IDX_GROUP_CHILD", "STR_STATE", 
		"STR_TYPE", "STR_ORIGIN", "STR_USER", 
		"INT_ORDER", "INT_DATE_U",
		"STR_CHILD_NAME", "STR_CHILD_TYPE"};
  	  	final String TABLE = "SE_GRP_GROUP";
  	  	final String INDEX_NAME = "IDX_GROUP_PARENT";
  	  	final String[] INDEX_COLUMN_NAMES = { "IDX_GROUP_PARENT", "IDX_GROUP_CHILD" };
  	  	String[] INDEX_COLUMN_VALUES = new String[2];

		String idx_group_parent;
		String idx_group_child;
		String int_date_u;

		/**
	  	 * The constructor takes the unique index value and wraps a record.
	  	 	@param inx	The index value   
	  	 */
	  	public SeGroupGroup (String inx)
	  	{
	  		idx_group_parent = inx;
	  	}
	   
		public SeGroupGroup (Element el)
		{
   	  	  	idx_group_parent = el.getAttributeValue("IDX_GROUP_PARENT");
   	  	  	idx_group_child  = el.getAttributeValue("IDX_GROUP_CHILD");
   	  	  	// Attribute form is tried first and child-element form second. This matches both
   	  	  	// layouts produced by toElement.
   	  	  	if (idx_group_parent == null)
   	  	  	{
   	  	  	  	idx_group_parent = el.getChildTextTrim("IDX_GROUP_PARENT");
   	  	  	  	idx_group_child  = el.getChildTextTrim("IDX_GROUP_CHILD");
   	  	  	}
   	  	  	// A missing parent ID is only logged; the record is still built with null.
   	  	  	if (idx_group_parent == null) Logging.error("Null ID presented");
   	
   	  	  	int_date_u = el.getChildTextTrim("INT_DATE_U");
   	  	  	// A missing or empty date defaults to the current time in seconds.
   	  	  	if (int_date_u == null || int_date_u.length() == 0) 
						int_date_u = Long.toString(new java.util.Date().getTime()/1000);
 	  	}

	  	/**
   	  	 * Dump the content of this record into an XML element.
	  	 @param inxml	Were the XML output will be ordered 
						(by adding as subelements instead of attributes).
	  	 */
   	  	public Element toElement(boolean inxml)
	  	{
	  	  	Element el = new Element("SE_GRP_GROUP");
	
	  	  	// true gives child elements (used for database insert); false gives attributes (used
	  	  	// for flat files).
	  	  	if (inxml)
	  	  	{
    	  	    APTreeNode.addSubElement("IDX_GROUP_PARENT", idx_group_parent, null, el);
    	  	    APTreeNode.addSubElement("IDX_GROUP_CHILD", idx_group_child, null, el);
	  	  	}
	  	  	else
	  	  	{
   	  	  	  	el.setAttribute("IDX_GROUP_PARENT", idx_group_parent);
   	  	  	  	el.setAttribute("IDX_GROUP_CHILD", idx_group_child);
	  	  	} 
			
	  	  	APTreeNode.addSubElement("INT_DATE_U", int_date_u, null, el);
  		  	// These are the dummy values for this functionality
	  	  	APTreeNode.addSubElement("STR_STATE", "on", null, el);
	  	  	APTreeNode.addSubElement("STR_ORIGIN", "APinstall", null, el);
	  	  	APTreeNode.addSubElement("STR_USER", "APdev", null, el);
	  	  	APTreeNode.addSubElement("STR_TYPE", "static", null, el);
	
	  	  	return el;
	  	}

	  	/**
	  	 * Set the Parent Index.
	  	 @param inx The new value
		 */
	  	public void setParentIndex (String inx)
	  	{
	  	    idx_group_parent = inx;
	  	}
   	  
   	  	public void setChildIndex (String inx)
   	  	{
   	  	  	idx_group_child = inx;
   	  	}


		/**
		 Return the columns in the table that this component maps to.
		 @return The wildcard column selecting all columns
	 	*/
	  	@Override
	  	public String [] getColumnNames()
	  	{
          	String[] joker = {"*"};
          	return joker;
	  	}
	  	
  	  	/**	 The index name must be supplied by the implementor.
	  	 *		@return The name of the index column
	     */
  	  	@Override
  	  	public String getIndexName ()
  	  	{
  	  	    return INDEX_NAME;
  	  	}

	  	/**	 This function is used to establish an XML tag for this row.
    			@return    The row tag.
     	*/
  	  	@Override
  	  	public String getRowTag()
  	  	{
  	  	    return "SE_GRP_GROUP";
  	  	}

	  	/**	Return the table name that this record maps to.
	     *		@return    The table name.
	     */
  	  	@Override
  	  	public String getTableName ()
  	  	{
  	  	    return TABLE;
  	  	}

  	  	/**	 The index value must be supplied by the implementor.
  	  	 *		@return The value of the index column
		 */
  	  	@Override
  	  	public String getIndexValue ()
  	  	{
  	  	    // Only the parent ID is returned; the child ID goes through getIndexColumnValues.
  	  	    return idx_group_parent;
  	  	}

	  	/**
	  	 * Return null if child not set
	     * @return    The index column names.
	  	 */
	  	@Override
	  	public String [] getIndexColumnNames()
	  	{
   	  	  	// With no child set, null names make the record keyed by IDX_GROUP_PARENT alone.
   	  	  	if (getIndexColumnValues() == null) return null;
   	  	  	return INDEX_COLUMN_NAMES;
	  	}

	  	/**
	  	 * Return null if child not set
	     * @return    The index column values.
	  	 */
	  	@Override
	  	public String [] getIndexColumnValues()
	  	{
   	  	  	if (idx_group_child == null) return null;
   	  	  	// One shared array is refilled on every call, so a result held from an earlier call
   	  	  	// changes along with it.
   	  	  	INDEX_COLUMN_VALUES[0] = idx_group_parent;
   	  	  	INDEX_COLUMN_VALUES[1] = idx_group_child;
   	  	  	return INDEX_COLUMN_VALUES;
	  	}

	  	/**
	   	* Clone this record
  	  	 * @return    This object cloned
	  	 */
  	  	@Override
  	  	public Object clone()
  	  	{
  	  	    Object obj = null;
		  	try
  	  	    {
  	   	        obj=super.clone();
  	  	    }
  	  	    catch ( CloneNotSupportedException ex )
  	  	    {
    	        Logging.error("SeGroupGroup::clone: Something cannot be cloned");
  	  	    }
  	  	    return obj;
  	  	}
	}
}
