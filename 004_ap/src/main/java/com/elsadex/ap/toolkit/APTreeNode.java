package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DatabaseRecord;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;

/**
 * Abstract class that is tree content node base class for all classes used to
 * represent nodes that can be organised into a tree
 */

public abstract class APTreeNode extends DefaultMutableTreeNode implements Comparable, DatabaseRecord, APDiffable {

	/**
	 * The name is stored together with the ID that must be unique within the group
	 */
	protected String idx_ind;
	protected String str_name;
	protected boolean useWildcard;
	protected String whereClause;

	/*
	 * Boolean flags for old and new format XML
	 */
	public final static boolean OLD_FORMAT_XML=false;
	public final static boolean NEW_FORMAT_XML=true;

	/**
	 * Construct a new tree node for XML input. Used by the real subclasses.
	 * 
	 * @param el the Element that represents all information for this object
	 */
	protected APTreeNode(Element el) {
		//reads in IDX_IND if from new format XML
		idx_ind = el.getAttributeValue("IDX_IND");
		if (idx_ind == null) { //else reads in IDX_IND if from OLD format XML
			idx_ind = el.getChildTextTrim("IDX_IND");
		}
		if (idx_ind == null) {
			Logging.error("Null ID presented");
		}
		str_name = el.getChildTextTrim("STR_NAME");
	}

	protected APTreeNode() {
	}

	/**
	 * Return the headings for each column in the database (defined in sub-classes)
	 */
	public abstract String[] getColumnNames();


	/**
	 * Returns the table name (defined in sub-classes)
	 */
	public abstract String getTableName();

	/**
	 * Return the name of the column used to uniquely identify each row in the table.
	 * Defaults to IDX_IND; subclasses may override it.
	 */
	public String getIndexName() {
		
		return "IDX_IND";
	}



	/**
	 * Return the index column values; null unless overridden by sub-classes
	 */
	public String[] getIndexColumnValues() {
		return null;
	}

	/**
	 * Return the name of this node
	 */
	public String getName() {
		return str_name;
	}

	/**
	 * Return the display name for this APTreeNode: the name followed by the
	 * index value in brackets
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(str_name);
		sb.append(" (");
		sb.append(idx_ind);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Write the Node, including its children to the XML stream
	 * 
	 * @param xmlOutput the object for writing the XML
	 * @param bw the BufferedWriter object
	 * @throws IOException
	 */
	public abstract void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException;

	/**
	 * Write this tree nodes information to the database using the DatabaseAccess
	 * object as the database manipulator.
	 */
	public abstract boolean writeDatabaseRecord(DatabaseAccess dbAccess) throws SQLException;

	/**
	 * Return the index column value used to identify a distinct row in the
	 * database
	 */
	public String getIndexValue() {
		return idx_ind;
	}

	/**
	 * Change the ID value used for the node.
	 * 
	 * @param newIdValue - The value for the idx_ind
	 * 
	 */
	public void setIndexValue(String newIdValue) {
		this.idx_ind = newIdValue;
	}

	/**
	 * Allows setting the name value
	 */
	public void setName(String newName) {
		str_name = newName;
	}

	/**
	 * Returns the where clause set for this node
	 */
	public String getWhereClause() {
		return whereClause;
	}

	/**
	 * Return the name of the tag to be used for the database row. This is almost
	 * always the same as the table name. If it needs to be different a sub-class
	 * will override this method with the correct name.
	 */
	public String getRowTag() {
		return getTableName();
	}

	/**
	 * Return the COLUMN names that are to be used in the SET clause of an UPDATE
	 * SQL statement; null unless overridden by sub-classes
	 */
	public String[] getUpdateColumnNames() {
		return null;
	}

	/**
	 * Returns a String that represents the details about this data element
	 */
	public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
		return "Default details: " + toString();
	}

	/**
	 * Adds a child node unless a child with the same index value already exists.
	 * A warning is logged if such a child has a different name.
	 */
	public void add(APTreeNode newChild) {
		if (newChild == null) {
			throw new java.lang.IllegalArgumentException();
		}
		String newChildId = newChild.getIndexValue();
		String newChildName = newChild.getName();
		for (Enumeration en = children(); en.hasMoreElements();) {
			APTreeNode obj = (APTreeNode) en.nextElement();
			if (obj.getIndexValue().equals(newChildId)) {
				if (!obj.getName().equals(newChildName)) {
					Logging.warning(obj.toString() + " and " + newChild.toString()
							+ " have same index value in group " + toString());
				}
				return; // Do not add the child if the ids are the same
			}
		}
		super.add(newChild);
	}

	/**
	 * Merge another node into this node's children: a child with the same
	 * signature is merged recursively with the other node's children, otherwise
	 * a deep clone of the other node is added
	 */
	public void merge(APTreeNode aNode) {
		String nodeSig = aNode.toString();
		boolean foundNode = false;
		for (Enumeration en = children(); en.hasMoreElements();) {
			APTreeNode myChild = (APTreeNode) en.nextElement();
			String childSig = myChild.toString();
			if (nodeSig.equals(childSig)) {
				foundNode = true;
				for (Enumeration kids = aNode.children(); kids.hasMoreElements();) {
					myChild.merge((APTreeNode) kids.nextElement());
				}
				break;
			}
		}
		if (!foundNode) {
			APTreeNode newNode = ((APTreeNode) aNode).deepClone();
			if (newNode != null) {
				super.add(newNode);
			}
		}
	}

	/**
	 * Returns true if a child of this node has the same display name as the given node
	 */
	public boolean containsChildLike(APTreeNode aNode) {
		if (isLeaf()) {
			return false;
		}
		String nodeSig = aNode.toString();
		for (Enumeration en = children(); en.hasMoreElements();) {
			APTreeNode myChild = (APTreeNode) en.nextElement();
			String childSig = myChild.toString();
			if (nodeSig.equals(childSig)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Make the APTreeNode sortable - it will be sorted on the IDX_IND value
	 */
	public int compareTo(Object obj) {
		long myId = Long.parseLong(idx_ind);
		if (obj.getClass() == this.getClass()) {
			long hisId = Long.parseLong(((APTreeNode) obj).getIndexValue());
			return (int) (myId - hisId);
		} else {
			//Force all groups to collate before all objects
			if (this instanceof ContentGroup && obj instanceof ContentObject) {
				return -1;
			}
			if (this instanceof ContentObject && obj instanceof ContentGroup) {
				return 1;
			}
			throw new ClassCastException("Cannot compare " + 
				getClass().getName() + " to " + obj.getClass().getName());
		}
	}

	/**
	 * Add a sub-element holding the first value if only the first value exists or
	 * if the two values differ. An empty sub-element is added if only the second
	 * value exists. The value is written as CDATA when the parent element has
	 * attributes, otherwise as plain text.
	 */
	public static void addSubElement(String name, String valOne, String valTwo, Element el) {
		if (valOne == null && valTwo == null) {
		} else if (valOne == null) {
			el.addContent(new Element(name));
		} else {
			Element subEl;
			Object o;
			if (el.getAttributes().isEmpty()) {
				o = new Text(valOne);
			} else {
				o = new CDATA(valOne);
			}
			if (valTwo == null) {
				subEl = new Element(name);
				el.addContent(subEl.addContent((Content) o));
			} else if (!valOne.equals(valTwo)) {
				subEl = new Element(name);
				el.addContent(subEl.addContent((Content) o));
			}
		}
	}

	/**
	 * Returns the path of this node
	 */
	public abstract String getProvisoPath();

	/**
	 * Returns a deep copy of the APTreeNode given, with all its branches.
	 */
	public abstract APTreeNode deepClone();

	public String[] getIndexColumnNames() {
		return null;
	}

	/**
	 * Set or clear the use of wild card short-form SQL where clauses
	 * @param b wild card usage is only set when this is true - wildcarding is switched off in all other cases
	 */
	public void setWildcard(boolean b) {
		useWildcard = b;
	}

	/**
	 * Change the where clause for the database element
	 */
	public void setWhereClause(String s) {
		whereClause = s;
	}

	/* APDiffable implementation **********************************************************/
	
	/**
	 * Implementation for APTreeNode for diff purposes
	 */
	public boolean diffEquals(APDiffable diffable) {
		if (diffable!=null && getClass().equals(diffable.getClass())) {
			try {
			    APTreeNode node = (APTreeNode)diffable;
			    return (str_name.equals(node.str_name) || idx_ind.equals(node.idx_ind)); //short-circuited           						  				
		    } catch (RuntimeException e) {
		    	Logging.error("Exception caught in APTreeNode: " + e.getMessage());
		    	return false;
		    }
		} else {
			return false;
		}
	}

	/**
	 * Return the ID that is used to identify the APTreeNode
	 */
	public String getID() {
		return idx_ind;
	}

}
