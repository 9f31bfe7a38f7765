/*
 * Abstract base for tree nodes read from JDOM elements, each keyed by an index string and a name,
 * that also serve as database records and diffable items. Children are held by the Swing tree node
 * parent. `add` drops a child whose index is already used. `merge` folds another tree in by
 * matching `toString` signatures level by level and deep-clones any subtree with no match.
 * Subclasses supply database writing, flat XML output, cloning, the path and the table and column
 * names.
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

public abstract class APTreeNode extends DefaultMutableTreeNode implements Comparable, DatabaseRecord, APDiffable {


    /**
     * Since this is false, NEW_FORMAT_XML is true.
     */
    public static final boolean OLD_FORMAT_XML = false;
    public static final boolean NEW_FORMAT_XML = !OLD_FORMAT_XML;

    protected String idx_ind;
    protected String str_name;

    protected boolean useWildcard;
    protected String whereClause;

    protected APTreeNode(Element el) {


        // The index is taken from the IDX_IND attribute first, then from an IDX_IND child
        // element's trimmed text. If neither exists the node is still built with a null index,
        // after an error is logged.
        idx_ind = el.getAttributeValue("IDX_IND");

        if (idx_ind == null) {
            idx_ind = el.getChildTextTrim("IDX_IND");
        }

        if (idx_ind == null) {
            Logging.error("Null ID presented");
        }

        str_name = el.getChildTextTrim("STR_NAME");

    }

    protected APTreeNode() {}


    public abstract boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException;
    public abstract void writeFlatXml(XMLOutputter xmlOutput, BufferedWriter bw) throws IOException;
    public abstract APTreeNode deepClone();
    public abstract String getProvisoPath();

    public String getName() {
        return str_name;
    }

    /**
     * Builds the signature "name (index)", e.g. "Orders (42)", which `merge` and
     * `containsChildLike` compare as the identity of a node.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(str_name);
        sb.append(" (");
        sb.append(idx_ind);
        sb.append(")");
        return sb.toString();
    }


    public void setIndexValue(String newIdValue) {
        idx_ind = newIdValue;
    }

    public void setName(String newName) {
        str_name = newName;
    }

    public String getDetails(ContentTree fTree,
                             ContentTree rTree,
                             ContentTree gTree) {
        return new StringBuffer().append("Default details: ").append(this.toString()).toString();
    }

    /**
     * Scans the existing children linearly. A child whose index matches one already present is
     * silently dropped, and a warning is logged only if the names differ. For example, with "A
     * (5)" present, adding "B (5)" warns, and adding "A (5)" again does nothing.
     */
    public void add(APTreeNode newChild) {

        if (newChild == null)
            throw new IllegalArgumentException();

        String newChildId = newChild.getIndexValue();
        String newChildName = newChild.getName();

        Enumeration en = children();
        while (en.hasMoreElements()) {
            APTreeNode obj = (APTreeNode) en.nextElement();
            if (obj.getIndexValue().equals(newChildId)) {
                // Key collision!
                if (!obj.getName().equals(newChildName)) {
                    Logging.warning(new StringBuffer().append(obj.toString()).append(" and ").append(newChild.toString()).append(" have same index value in group ").append(this.toString()).toString());
                }
                // else we are not really adding it?

                return;
            }
        }

        // Reached only when no existing child shares the index.
        super.add(newChild);

    }

    /**
     * Recursive: on a signature match, each child of `aNode` is merged into the matching child of
     * this node. A node matches only if both name and index are equal.
     */
    public void merge(APTreeNode aNode) {

        String nodeSig = aNode.toString();

        boolean foundNode = false;
        Enumeration en = this.children();
        while (en.hasMoreElements()) {
            APTreeNode myChild = (APTreeNode) en.nextElement();
            String childSig = myChild.toString();
            if (nodeSig.equals(childSig)) {
                foundNode = true;
                Enumeration kids = aNode.children();
                while (kids.hasMoreElements()) {
                    APTreeNode kid = (APTreeNode) kids.nextElement();
                    myChild.merge(kid);
                }
                break;
            }
        }

        if (!foundNode) {
            // An unmatched node is attached as a copy via `super.add`, which skips the index check
            // in `add`. So a node with a known index but a different name is still attached. If
            // `deepClone` returns null, nothing is attached.
            APTreeNode newNode = aNode.deepClone();
            if (newNode != null)
                super.add(newNode);
        }

    }

    public boolean containsChildLike(APTreeNode aNode) {

        // A leaf has no children to match, so it answers false at once.
        if (isLeaf())
            return false;

        String nodeSig = aNode.toString();

        Enumeration en = this.children();
        while (en.hasMoreElements()) {
            APTreeNode myChild = (APTreeNode) en.nextElement();
            String childSig = myChild.toString();
            if (nodeSig.equals(childSig)) {
                 return true;
            }
        }

        return false;
    }

    public int compareTo(Object obj) {

        // Parsed before the class test, so a non-numeric index throws NumberFormatException even
        // when the classes differ.
        long myId = Long.parseLong(idx_ind);

        if (obj.getClass() == this.getClass()) {
            long hisId = Long.parseLong(((APTreeNode) obj).getIndexValue());
            // Same class: ordered by numeric index, e.g. 10 against 3 gives 7, so ascending by
            // index.
            return (int) (myId - hisId);
        } else {
            // Compare by "real" class
            if ((this instanceof ContentGroup) && (obj instanceof ContentObject)) {
                // Mixed classes: a ContentGroup sorts before a ContentObject. Any other pairing
                // falls through to the exception.
                return -1;
            } else if ((this instanceof ContentObject) && (obj instanceof ContentGroup)) {
                return 1;
            }
        }

       throw new ClassCastException(new StringBuffer().append("Cannot compare ").append(this.getClass().getName()).append(" to ").append(((Object)obj).getClass().getName()).toString());
    }

    // This is a utility method, it belongs elsewhere...
    public static void addSubElement(String name,
                                         String valOne,
                                         String valTwo,
                                         Element el) {

        // Nothing is written when both values are absent.
        if ((valOne == null) && (valTwo == null)) {
            return;
        }

        if (valOne == null) {
            // A missing first value with a present second value yields an empty element, so the
            // name still appears.
            el.addContent(new Element(name)); // leave empty as placeholder
            return;
        }

        Object o;

        // A parent without attributes gets plain text. One with attributes gets CDATA.
        if (el.getAttributes().isEmpty()) {
            o = new Text(valOne); // this is an "old format" element
        } else {
            o = new CDATA(valOne); // this is a new-style element
        }

        if (valTwo == null) {
            Element subEl = new Element(name);
            el.addContent(subEl.addContent((Content) o));
        } else {
            // With both values present, the element is written only when they differ.
            // ("NAME","a","a") adds nothing, while ("NAME","a","b") adds NAME holding "a".
            if (!valOne.equals(valTwo)) {
                Element subEl = new Element(name);
                el.addContent(subEl.addContent((Content) o));
            }
        }
    }


    public abstract String[] getColumnNames();
    public abstract String getTableName();

    public String[] getIndexColumnNames() {
        return null;
    }

    public String[] getIndexColumnValues() {
        return null;
    }

    /**
     * Matches the attribute and child name the constructor reads the index from.
     */
    public String getIndexName() {
        return "IDX_IND";
    }
    public String getIndexValue() {
        return idx_ind;
    }
    public String getWhereClause() {
        return whereClause;
    }
    public String getRowTag() {
        return this.getTableName();
    }
    public String[] getUpdateColumnNames() {
        return null;
    }
    public void setWildcard(boolean b) {
        this.useWildcard = b;
    }
    public void setWhereClause(String s) {
        this.whereClause = s;
    }

    public boolean diffEquals(APDiffable diffable) {
        if (diffable == null || !this.getClass().equals(diffable.getClass())) {
            return false;
        }

        try {
            APTreeNode node = (APTreeNode) diffable;
            // Nodes of the same class count as equal when either the names or the indexes match,
            // so the same name with a different index is still true.
            return this.str_name.equals(node.str_name) ||
                   this.idx_ind.equals(node.idx_ind);
        } catch (RuntimeException e) {
            System.out.println(diffable.getClass());
            return false;
        }
    }

    public String getID(){
        return idx_ind;
    }

}
