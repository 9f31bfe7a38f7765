/*
 * Defines an abstract Swing tree node that carries a name and an index value, read from a JDOM
 * element or set later, and also acts as a database record and a diffable item. The toString form
 * "name (index)" is the node's signature: merge and containsChildLike compare children by it,
 * while add compares children by index alone. compareTo orders nodes of the same class by numeric
 * index and puts ContentGroup before ContentObject. Subclasses supply database writing, flat XML
 * output, deep cloning and table metadata, and the static addSubElement helper builds child XML
 * elements.
 */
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

public abstract class APTreeNode extends DefaultMutableTreeNode
    implements Comparable, DatabaseRecord, APDiffable
{
	public final static boolean OLD_FORMAT_XML = false;
	public final static boolean NEW_FORMAT_XML = true;

	protected String str_name;
	protected String idx_ind;
	protected String whereClause;
	protected boolean useWildcard;

	/**
	 * The IDX_IND attribute takes priority over an IDX_IND child element; if neither exists an
	 * error is logged but construction carries on with a null index.
	 */
	protected APTreeNode(Element el)
	{
    	idx_ind = el.getAttributeValue("IDX_IND");
    	if (idx_ind == null)
    		idx_ind = el.getChildTextTrim("IDX_IND");

    	if (idx_ind == null)
    		Logging.error("Null ID presented");

		str_name = el.getChildTextTrim("STR_NAME");
	}

	protected APTreeNode()
	{}

	public abstract boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException;
	public abstract void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException;
	public abstract APTreeNode deepClone();
	public abstract String getProvisoPath();

	public String getName()
	{
		return str_name;
	}

    @Override
	public String toString()
	{
		// Builds the signature used by merge and containsChildLike, e.g. name "Sales" with index
		// "12" gives "Sales (12)", so both name and index must agree for a match.
		StringBuffer sb = new StringBuffer(str_name);
		sb.append(" (");
		sb.append(idx_ind);
		sb.append(")");
		return sb.toString();
	}

	public void setIndexValue(String newIdValue)
	{
		idx_ind = newIdValue;
	}

	public void setName(String newName)
	{
		str_name = newName;
	}

	public String getDetails(ContentTree fTree, ContentTree rTree,
			ContentTree gTree)
	{
		return "Default details: " + toString();
	}

	/**
	 * A child whose index is already present is dropped and the existing child kept; if the names
	 * also differ only a warning is logged, e.g. existing "A (3)" plus new "B (3)" warns and adds
	 * nothing.
	 */
	public void add(APTreeNode newChild)
	{
		if (newChild == null)
			throw new IllegalArgumentException();

		String newChildId = newChild.getIndexValue();
		String newChildName = newChild.getName();
		Enumeration en = children();
		while (en.hasMoreElements())
		{
			APTreeNode obj = (APTreeNode)en.nextElement();
			if (obj.getIndexValue().equals(newChildId))
			{
				if (obj.getName().equals(newChildName) == false)
					Logging.warning(obj.toString()
						+ " and " + newChild.toString()
						+ " have same index value in group "
							+ toString());
			    return;
			}
		}
		super.add(newChild);
	}

	/**
	 * When a child has the same signature, each of aNode's children is merged into it recursively;
	 * otherwise a deep clone of aNode is appended, skipped if deepClone returns null. This path
	 * goes through super.add, so add's index check is not applied.
	 */
	public void merge(APTreeNode aNode)
	{
		String nodeSig = aNode.toString();
		boolean foundNode = false;

		Enumeration en = children();
		while (en.hasMoreElements())
		{
			APTreeNode myChild = (APTreeNode)en.nextElement();
			String childSig = myChild.toString();
			if (nodeSig.equals(childSig))
			{
				foundNode = true;

				Enumeration kids = aNode.children();
				while (kids.hasMoreElements())
					myChild.merge( (APTreeNode)kids.nextElement());

				break;
			}
		}
		if (foundNode == false)
		{
			// No matching child: add a deep copy of the given node
			APTreeNode newNode = aNode.deepClone();
			if (newNode != null)
				super.add(newNode);
		}
	}

	public boolean containsChildLike(APTreeNode aNode)
	{
		// A leaf has no children to match, so the search is skipped.
		if (isLeaf())
			return false;

		String nodeSig = aNode.toString();
		boolean foundNode = false;

		Enumeration en = children();
		while (en.hasMoreElements())
		{
			APTreeNode myChild = (APTreeNode)en.nextElement();
			String childSig = myChild.toString();
			if (nodeSig.equals(childSig))
			{
				foundNode = true;
				break;
			}
		}

		return foundNode;
	}

	public int compareTo(Object obj)
	{
		// idx_ind must parse as a long, so a non-numeric index throws NumberFormatException before
		// any class check.
		long myId = Long.parseLong(idx_ind);
		if (obj.getClass() == getClass())
		{
			long hisId = Long.parseLong(
					((APTreeNode)obj).getIndexValue());
			// Same-class nodes compare by index difference, e.g. 5 against 12 gives -7.
			return (int)(myId - hisId);
		}

		// Across classes a ContentGroup sorts before a ContentObject, and any other pairing throws
		// ClassCastException.
		if ((this instanceof ContentGroup) && (obj instanceof ContentObject))
			return -1;

		if ((this instanceof ContentObject) && (obj instanceof ContentGroup))
			return 1;

		throw new ClassCastException("Cannot compare " + getClass().getName()
									 + " to "	+ obj.getClass().getName());
	}

	/**
	 * Two nulls add nothing, a null first value adds an empty element, one value adds it, and with
	 * two values the first is added only when they differ, e.g. "A","A" adds nothing while "A","B"
	 * adds name containing "A".
	 */
	public static void addSubElement(String name, String valOne, String valTwo, Element el)
	{
		if (valOne == null && valTwo == null)
			return;

		// If the only value is null, create the element but don't add content
		if (valOne == null)
		{
			el.addContent(new Element(name));
			return;
		}

		// Use CDATA when the parent element has attributes
		Content o;
		// The content is Text when the parent has no attributes and CDATA when it has some.
		if ( el.getAttributes().isEmpty() == true)
			o = new Text(valOne);
		else
			o = new CDATA(valOne);

		// If one valued, just add that as a subelement
		if (valTwo == null)
		{
			Element subEl = new Element(name);
			el.addContent(subEl.addContent(o));
		}
		else
		{
			// If two valued, only add the first one if it's different
			if (valOne.equals(valTwo) == false )
			{
				Element subEl = new Element(name);
				el.addContent(subEl.addContent(o));
			}
		}
	}

	public abstract String[] getColumnNames();
	public abstract String getTableName();

    public String[] getIndexColumnNames()
    {
        return null;
    }

	public String[] getIndexColumnValues()
	{
		return null;
	}

	public String getIndexName()
	{
		return "IDX_IND";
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
		return getTableName();
	}

	public String[] getUpdateColumnNames()
	{
		return null;
	}

	public void setWildcard(boolean wildcard)
	{
		useWildcard = wildcard;
	}

	public void setWhereClause(String clause)
	{
		whereClause = clause;
	}

	public boolean diffEquals(APDiffable diffable)
	{
		// Only nodes of exactly the same runtime class can be equal; after that, a match on either
		// name or index is enough.
		if (diffable == null || (getClass().equals(diffable.getClass()) == false))
			return false;

		try
		{
			APTreeNode node = (APTreeNode)diffable;
		    return (str_name.equals(node.str_name)
					|| idx_ind.equals(node.idx_ind) );
		}
		catch (RuntimeException e)
		{
			Logging.error("Exception caught in APTreeNode: " + e.getMessage());
			return false;
		}
	}

	public String getID()
	{
		return idx_ind;
	}

}
