package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.diff.APDiffable;
import com.elsadex.ap.diff.DiffModel;
import com.elsadex.ap.util.logging.Logging;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jdom.Element;

/**  Superclass for both package and catalog trees.  It contains common methods.
 */

public abstract class ContentTree extends DefaultTreeModel implements APDiffable {
    public static final String FORMULA_ROOT_ID = "1";
    public static final String REPORT_ROOT_ID = "20";
    public static final String SUBELEMENT_ROOT_ID = "3";
    public static final String REPOSITORY_ROOT_ID = "44";

    protected ContentTree(DefaultMutableTreeNode root) {
        super(root);
    }

    public abstract void reIndex(IdMapList idmap);

    /**
     * Provides an Iterator among the ContentObjects (i.e. skips nodes in the
     * tree which are only ContentGroups)
     *
     * @return Iterator over all ContentObjects in the tree
     */
    public Iterator objectIterator() {
        return new ObjectIterator(this);
    }

    public Iterator treeIterator() {
        return new TreeIterator(this);
    }

    public boolean isEmpty() {
        return (getChildCount(root) == 0);
    }

    public ArrayList getDynamicIds() {
        ArrayList idList = new ArrayList();
        String idVal;
        APTreeNode cObj;

        Iterator it = treeIterator();
        while (it.hasNext()) {
            cObj = (APTreeNode) it.next();
            idVal = cObj.getIndexValue();
            if (Long.parseLong(idVal) > 49999999)
                idList.add(idVal);
        }
        return idList;
    }

    /**
     * Brief description
     * <p/>
     * Given a source id, return the corresponding APObject (if it is in this tree).
     *
     * @param id
     * @return the APObject
     */

    public ContentObject getObjectById(String id) {
        ContentObject cObj;

        Iterator it = objectIterator();
        while (it.hasNext()) {
            cObj = (ContentObject) it.next();
            if (cObj.getIndexValue().equals(id))
                return cObj;
        }
        return null;
    }

    /**
     * getPathToRoot(String id)
     * <p/>
     * Get the ancestor path to a node (item, or group) from a provided source id.  This is used when
     * copying nodes to the common repository (using a Provisioning Object Build File).
     *
     * @param id Node id we are interested
     * @return Path to root of the tree
     */

    public TreeNode[] getPathToRoot(String id) {
        TreeNode[] pathToNode;
        APTreeNode aNode;

        pathToNode = null;

        Iterator it = treeIterator();
        while (it.hasNext()) {
            aNode = (APTreeNode) it.next();
            if (id.equals(aNode.getIndexValue())) {
                pathToNode = aNode.getPath();

                Logging.debug("Found node ID " + id + " at " + aNode.getProvisoPath());
            }
        }
        return pathToNode;
    }

    /**
     * provisoToTreePath(String pvPath)
     * Build a path to root for a node which the caller may provide in Proviso format.
     * <p/>
     * Optionally find that specified node in this tree
     *
     * @param pvPath Path to node in Proviso format
     * @return TreePart indicating the node, possible null if node is not found.
     */
    public TreeNode[] provisoToTreePath(String pvPath) {
        String[] pathComponents;
        TreeNode currentNode;
        TreeNode[] treePath = null;

        pathComponents = pvPath.split("~");

        if (pathComponents.length == 1) {
            Logging.warning(pvPath + " has only one component. That's the whole tree!!");
            return (null);
        }

        treePath = new TreeNode[pathComponents.length];

        treePath[0] = root;

        currentNode = root;
        for (int i = 1; i < pathComponents.length; i++) {
            treePath[i] = null;

            Enumeration en = currentNode.children();
            while (en.hasMoreElements()) {
                APTreeNode aNode = (APTreeNode) en.nextElement();

                if (pathComponents[i].equals(aNode.getName())) {
                    treePath[i] = aNode;
                    currentNode = aNode;
                    break;
                }
            }

            if (treePath[i] == null) {
                Logging.debug("No child named " + pathComponents[i] + " at level " + i);
                treePath = null;
                break;
            }
        }

        return (treePath);
    }

    public class TreeDepthCompare implements Comparator {
        public int compare(Object o1, Object o2)
        // If both objects are the same length (i.e. same depth), return 0
        // If o1 is deeper, return +value
        // If o2 is deeper, return -value
        {
            int depth1;
            int depth2;
            APTreeNode node1, node2;

            node1 = (APTreeNode) o1;
            node2 = (APTreeNode) o2;

            depth1 = node1.getPath().length;
            depth2 = node2.getPath().length;
            return (depth1 - depth2);
        }
    }

    /*
     * copyBranches
     */
    public void copyBranches(Collection items, ContentTree destination) {
        TreeDepthCompare comp = new TreeDepthCompare();
        List sortedItems = new ArrayList(items);
        Collections.sort(sortedItems, comp);

        for (int i = 0; i < sortedItems.size(); i++) {
            APTreeNode cItem = (APTreeNode) sortedItems.get(i);
            TreeNode[] itemPath = cItem.getPath();

            APTreeNode cGroup = makePathExist(itemPath, destination);
            if (cGroup.containsChildLike(cItem)) {
                cGroup.merge(cItem);
            } else {
                APTreeNode newNode = cItem.deepClone();
                if (newNode == null) {
                    Logging.warning(cItem.toString() + " cannot be cloned");
                } else {
                    cGroup.add(newNode);
                }
            }
        }
    }

    /*
     * makePathExist
     *
     * Given a source path and a destination tree, ensure that the path element exists
     * in the destination tree.
     *
     * Returns APTreeNode at destination to which the source path terminates
     */

    protected APTreeNode makePathExist(TreeNode[] aPath, ContentTree theTree) {
        String pathNodeName;
        APTreeNode aChild = null;
        boolean nodeExists;
        APTreeNode treeNode, pathNode;

        treeNode = (APTreeNode) theTree.getRoot();
        for (int i = 1; i < aPath.length - 1; i++) {
            pathNode = (APTreeNode) aPath[i];
            pathNodeName = pathNode.getName();

            nodeExists = false;
            Enumeration enumeration = treeNode.children();
            while (enumeration.hasMoreElements()) {
                aChild = (APTreeNode) enumeration.nextElement();
                if (pathNodeName.equals(aChild.getName())) {
                    nodeExists = true;
                    break;
                }
            }

            if (nodeExists)
                treeNode = aChild;
            else {
                aChild = (APTreeNode) pathNode.clone();
                treeNode.add(aChild);

                treeNode = aChild;
            }

        }
        return treeNode;
    }

    public boolean writeToDatabase(DatabaseAccess dba) throws SQLException {
        boolean dbChanged = false;

        ContentGroup theRoot = (ContentGroup) getRoot();
        Enumeration en = theRoot.children();
        while (en.hasMoreElements()) {
            APTreeNode tNode = (APTreeNode) en.nextElement();
            dbChanged |= tNode.writeDatabaseRecord(dba);
        }

        return dbChanged;
    }

    /**  Two trees are diff-equal when they are of the same class.
     */

    public boolean diffEquals(APDiffable diffable) {

        return this.getClass().equals(diffable.getClass());
    }

    /** Diff keys method.
     @param diffable Portion of database generated content to compare
     @param diffModel DifferenceReporting instance recording differences
     */

    public void diffKeys(APDiffable diffable, DiffModel diffModel) {
    }

    /** Perform the difference for the component repository.
     A "greedy" implementation, which descends on first match.
     @param diffable Portion of database generated content to compare
     @param diffModel DifferenceReporting instance recording differences
     */

    public void diff(APDiffable diffable, DiffModel diffModel) {
        ContentTree compTree = (ContentTree) diffable;

        List myList = Collections.list(root.children());
        List compList = Collections.list(((TreeNode) compTree.getRoot()).children());

        for (Iterator myIterator = myList.iterator(); myIterator.hasNext();) {
            APTreeNode myNode = (APTreeNode) myIterator.next();

            boolean found = false;
            for (Iterator compIterator = compList.iterator(); (compIterator.hasNext()) && (!found);) {
                APTreeNode compNode = (APTreeNode) compIterator.next();
                if (myNode.diffEquals(compNode)) {
                    // we have a match, so descend on children if any.
                    myNode.diff(compNode, diffModel);
                    myIterator.remove();
                    compIterator.remove();
                    found = true;
                }
            }
        }
        // remaining items have been added to myList
        for (Iterator myIterator = myList.iterator(); myIterator.hasNext();) {
            APTreeNode myNode = (APTreeNode) myIterator.next();
            diffModel.elementAdded(myNode, this, diffable);
        }

        for (Iterator compIterator = compList.iterator(); compIterator.hasNext();) {
            APTreeNode compNode = (APTreeNode) compIterator.next();
            diffModel.elementRemoved(compNode, this, diffable);
        }
    }

    /** A content tree has no ID of its own.
     @return always null
     */

    public String getID() {
        return (null);
    }

    protected Element findByIdxInd(String tableName, String indexName, String idxValue, Element tree) {
        Element el;
        String elIndex;

        List kids = tree.getChildren(tableName);
        Iterator it = kids.iterator();
        while (it.hasNext()) {
            el = (Element) it.next();

            elIndex = el.getAttributeValue(indexName);
            if (elIndex == null)
                elIndex = el.getChildTextTrim(indexName);

            if (elIndex.equals(idxValue))
                return (el);
        }

        Logging.debug("Can't find entry with index = " + idxValue + " in table " + tableName);
        return (null);
    }

    protected Element findEntryByName(String tableName, String name, Element tree) {
        return findEntryByName(tableName, "STR_NAME", name, tree);
    }

    protected Element findEntryByName(String tableName, String nameName, String name, Element tree) {
        Element el = null;
        String elName = null;
        List kids = tree.getChildren(tableName);
        Iterator it = kids.iterator();
        while (it.hasNext()) {
            el = (Element) it.next();

            elName = el.getChildTextTrim(nameName);
            if ((elName != null) && (elName.equals(name)))
                return (el);
        }

        Logging.debug("Can't find entry with name " + name + " in table " + tableName);
        return (null);
    }

    protected List findPathsFrom(String tableName, String indexName, String id, Element flatXml) {
        List paths;
        Element el;
        String elIndex;

        paths = new ArrayList();

        List kids = flatXml.getChildren(tableName);
        Iterator it = kids.iterator();
        while (it.hasNext()) {
            el = (Element) it.next();

            elIndex = el.getAttributeValue(indexName);
            if (elIndex == null)
                elIndex = el.getChildTextTrim(indexName);

            if (elIndex.equals(id))
                paths.add(el);
        }
        return (paths);
    }

    protected List findPathsFrom(String tableName, String id, Element flatXml) {
        return findPathsFrom(tableName, "IDX_GROUP_PARENT", id, flatXml);
    }

    protected List findMembersOfGroup(String tableName, String indexName, String id, Element flatXml) {
        List paths;
        Element el;
        String elIndex;

        paths = new ArrayList();

        List kids = flatXml.getChildren(tableName);
        Iterator it = kids.iterator();
        while (it.hasNext()) {
            el = (Element) it.next();

            elIndex = el.getAttributeValue(indexName);
            if (elIndex == null)
                elIndex = el.getChildTextTrim(indexName);

            if (elIndex.equals(id))
                paths.add(el);
        }

        return (paths);
    }

    protected List findMembersOfGroup(String tableName, String id, Element flatXml) {
        return findMembersOfGroup(tableName, "IDX_GROUP", id, flatXml);
    }

    protected Element findByIdxInd(String tableName, String idxValue, Element tree) {
        return findByIdxInd(tableName, "IDX_IND", idxValue, tree);
    }
}
