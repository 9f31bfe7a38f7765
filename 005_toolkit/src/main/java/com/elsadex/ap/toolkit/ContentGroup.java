/*
 * Base for folder-like nodes of the formula and group trees, the root included. It builds the
 * ~-separated path text used in resource-manager lines and finds contained objects by index value.
 * It also compares its children with those of another group for the diff model. Groups have no
 * database row or flat XML of their own, so those hooks do nothing.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A node in the Formula or Group trees that is a category or folder.
 * The ROOT object is also under this category.
 *
 */
public abstract class ContentGroup extends APTreeNode {

    protected ContentGroup() {
        super();
    }
    protected ContentGroup(Element el) {
        super(el);
    }

    public abstract void saveTreeTop(XMLOutputter outXml, BufferedWriter outFile) throws IOException;

    public Iterator objectIterator() {
        return(new ObjectIterator(this));
    }
    
    /**
     * Joins the names of the nodes below the tree root down to this group with ~, then appends
     * this group's index value in parentheses. A path root, Sales, East with East's index 12 gives
     * Sales~East (12), and the root itself gives the fixed marker. Every node on the path must be
     * a ContentGroup for the cast to succeed.
     */
    public String getProvisoPath() {
        StringBuffer sb = new StringBuffer();
        TreeNode[] toRoot = getPath();
        ContentGroup ancestor = null;
        if(toRoot.length == 1) {
            return("||ROOTROOT||");
        }
        for(int i = 1; i < toRoot.length; i++) {
            ancestor = (ContentGroup)toRoot[i];
            if(i > 1) {
                sb.append("~");
            }
            sb.append(ancestor.getName());
        }
        sb.append(" (");
        sb.append(ancestor.getIndexValue());
        sb.append(")");
        return(sb.toString());
    }

    /**
     * Searches the objects yielded by objectIterator in turn and returns the first whose index
     * value equals id, or null if none does.
     */
    public ContentObject getObjectById(String id) {
        for(Iterator it = objectIterator(); it.hasNext();) {
            ContentObject cObj= (ContentObject)it.next();
            if(cObj.getIndexValue().equals(id)) {
                return(cObj);
            }
        }
        return(null);
    }
    /**
     * Works on snapshot lists of both groups' children, so neither tree is changed. Children are
     * paired by diffEquals and each pair is diffed recursively. Unpaired children here are
     * reported as added, and unpaired ones in the other group as removed.
     */
    public void diff(APDiffable diffable, DiffModel diffModel) {
        ContentGroup compGroup = (ContentGroup)diffable;
        List myList = Collections.list(children());
        List compList = Collections.list(compGroup.children());
        for(Iterator myIterator = myList.iterator(); myIterator.hasNext();) {
            APTreeNode myNode = (APTreeNode)myIterator.next();
            boolean found = false;
            for(Iterator compIterator = compList.iterator(); compIterator.hasNext() && !found;) {
                APTreeNode compNode = (APTreeNode)compIterator.next();
                if(myNode.diffEquals(compNode)) {
                    myNode.diff(compNode, diffModel);
                    myIterator.remove();
                    compIterator.remove();
                    found = true;
                }
            }
        }
        
        for(Iterator myIterator = myList.iterator(); myIterator.hasNext();) {
            APTreeNode myNode = (APTreeNode)myIterator.next();
            diffModel.elementAdded(myNode, this, diffable);
        }
        
        for(Iterator compIterator = compList.iterator(); compIterator.hasNext();) {
            APTreeNode compNode = (APTreeNode)compIterator.next();
            diffModel.elementRemoved(compNode, this, diffable);
        }
    }
    /**
     * Compares only the two index values, under the label Formula Group Index.
     */
    public void diffKeys(APDiffable diffable, DiffModel diffModel) {
        ContentGroup group = (ContentGroup)diffable;
        diffModel.diffKeyValue("Formula Group Index", this, getIndexValue(), group, group.getIndexValue());
    }
    public APTreeNode deepClone() {
        return null;
    }
    public String[] getColumnNames() {
        return null;
    }
    public String getTableName() {
        return null;
    }
    /**
     * A group writes no record of its own, so no database change is reported.
     */
    public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException {
        return false;
    }
    public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
        
    }
}
