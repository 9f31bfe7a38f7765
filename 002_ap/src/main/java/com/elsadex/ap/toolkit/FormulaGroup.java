package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class FormulaGroup extends ContentGroup {

	public static final String[] COLUMN_NAMES = {"IDX_IND", "STR_NAME",};
	public static final String TABLE = "FRML_GRP_DESC";
	public static final String INDEX_NAME = "IDX_IND";
    
    private static boolean discoveryOnly = false;

    
	public FormulaGroup(Element el) {
		super(el);
	}

    public FormulaGroup(String id) {
        idx_ind = id;
        if( id.equals("1") ) {
            str_name = "FormulaTree";
        }
    }
    
    public List getGroupMembers(DatabaseAccess dba) {
        DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();  
        dbr.setTableName( "FRML_GRP_MEMBER" );
        dbr.setIndexName( "IDX_GROUP" );
        dbr.setIndexValue( idx_ind );
        dbr.setWildcard(true);
        List result = dba.getRecordsAsXML(dbr);
        return result;
    }
    
    public List getGroupPaths(DatabaseAccess dba) {
        DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();  
        dbr.setTableName( "FRML_GRP_PATH" );
        dbr.setIndexName( "IDX_GROUP_PARENT" );
        dbr.setIndexValue( idx_ind );
        dbr.setWildcard(true);
        List result = dba.getRecordsAsXML(dbr);
        return result;
    }
    
    public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree) {
        StringBuffer sb = new StringBuffer(getProvisoPath());
        sb.append("\nDescendants: ");
        sb.append(Integer.toString(getLeafCount()));
        return sb.toString();
    }

    /**
     * Walks the tree checking of all it children have comments, warning on empty or duplicate comments
     * @return
     */
    public boolean checkComments() {
        Formula frml = null;
        String firstComment = null;
        int nFrml = 0;
        boolean allIdentical = true;
        boolean allGood = true;
        
        for(Enumeration it = children(); it.hasMoreElements();) {
            Object obj = it.nextElement();
            if( obj instanceof FormulaGroup ) {
                if( !((FormulaGroup)obj).checkComments() ) {
                    allGood = false;
                }
                continue;
            }
            
            frml = (Formula)obj;
            nFrml++;
            String thisComment = frml.getComment();
            if( thisComment == null || thisComment.length()==0 ) {
                Logging.warning("Null comment on "+frml.toString()+" in group "+getProvisoPath());
                allIdentical = false;
                allGood = false;
            } else {
                if( firstComment == null ) {
                    firstComment = thisComment;
                } else {
                    if( !thisComment.equals(firstComment) ) {
                        allIdentical = false;
                    }
                }
            }
                
        }
             
        if( nFrml > 1 && allIdentical && firstComment != null ) {
            Logging.warning("All Formulas in "+getProvisoPath()+" have comment "+firstComment);
            allGood = false;
        }
       
        return allGood;
    }
    
	// ----------------------- Tree and Database methods ------------------

    
	/**
	 * Recursively creates a deep copy of this group and all its children
	 */
	public APTreeNode deepClone() {
        FormulaGroup newgrp = (FormulaGroup)super.clone();

        Enumeration enumeration = children();
        while( enumeration.hasMoreElements() ) {
            APTreeNode aChild = (APTreeNode)enumeration.nextElement();
            newgrp.add(aChild.deepClone());
        }
		return newgrp;
	}
	
	/**
	 * Walks from the top of the tree down, outputting the parent groups of this node
	 * @param outXml
	 * @param outFile
	 * @throws IOException
	 */
	public void saveTreeTop(XMLOutputter outXml, BufferedWriter outFile) throws java.io.IOException {
		TreeNode[] groups = getPath();
		
		for(int i=0; i<groups.length-1; i++) {
			FormulaGroup cGrp = (FormulaGroup)groups[i];
			
			// Blithely ignore any children
			Element el = cGrp.toElement(false);
			outXml.output(el, outFile);
			outFile.newLine();
			
		    if( i > 0 ) {
		        FormulaGroupPath fgPath = new FormulaGroupPath( cGrp.idx_ind,
		                 ((ContentGroup)cGrp.getParent()).getIndexValue() );
		        outXml.output( fgPath.toOldElement(), outFile );
		        outFile.newLine();
		    }
		}
	}
	
	
	/**
	 * Inserts and updates itself to the Database
	 * Recurses down the tree to do the same for any children
	 * 
	 * @param dba
	 */
	public boolean writeDatabaseRecord(DatabaseAccess dba) {
	    Element el;
	    boolean dbChanged = false;
	    String action = null;
	    try {
    	    el = dba.getRecordAsXML(this); 
    	    if( el == null ) { 
    	    	action = "Insert Formula group";
    	        Logging.debug( "Inserting "+this.toString());
    	        dba.insertRecordAsXML( this, toElement(true) );
    	        FormulaGroupPath fgPath = new FormulaGroupPath( idx_ind,
    	                ((FormulaGroup)parent).getIndexValue() );
    	        dba.insertRecordAsXML( fgPath, fgPath.toElement() );
    	        dbChanged = true;
    	    } else {
    	        FormulaGroup dbGroup = new FormulaGroup(el);
    	        el = diffElement(dbGroup);
    	        if( el != null ) {
    	        	action = "Update Formula group";
    	            Logging.debug( "Updating "+toString());
    	            dba.updateRecordAsXML( this, el );
    	            dbChanged = true;
    	        }
    	    }
    	    if( dbChanged ) {
    	        dba.commit();
    	    }
	    } catch(SQLException sex) {
            Logging.warning( sex.getMessage() );
        	Logging.warning(action+" failed for "+toString());
            dba.rollback();
	    }
    		
	    try {
    			// Loop through all children and call their routines
    			// There hardly be any Formulas at the same level as Groups
    			// but if there are they wil be dealt with here
            Enumeration it = children();
            while( it.hasMoreElements() ) {
                APTreeNode aNode = (APTreeNode)it.nextElement();
				action = "write "+aNode;
                if( aNode.writeDatabaseRecord(dba) ) {
                	dbChanged = true;
                }
            }
            dba.commit();
        } catch(SQLException sex) {
        	Logging.warning(action+" failed.");
            Logging.warning( sex.getMessage() );
            dba.rollback();
        }
		
		return dbChanged;
	}

    
    /**
     * Writes this group, then its subgroups, then its formulas as flat XML.
     * In discovery-only mode only groups holding discovery formulas and
     * the discovery formulas themselves are written.
     * 
     * @param outXml
     * @param outFile
     */
   
    public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile) throws IOException {
        if( !isDiscoveryOnly() || hasDiscoveryChildren() ) {
	        Element el = toElement(false);  // old XMl format
	        outXml.output(el, outFile);
	        outFile.newLine();
	        
	        if( !"1".equals(idx_ind) ) {
		        FormulaGroupPath fgPath = new FormulaGroupPath( idx_ind,
		                ((FormulaGroup)parent).getIndexValue() );
		        outXml.output( fgPath.toOldElement(), outFile );
		        outFile.newLine();
	        }
        }
        // Recursively call any subgroups first
        for(Enumeration it = children(); it.hasMoreElements();) {
           Object obj = it.nextElement();
           if( obj instanceof FormulaGroup ) { 
            FormulaGroup fgrp = (FormulaGroup)obj;
            fgrp.writeFlatXml(outXml, outFile);
           }
        }
        
        for(Enumeration frmlIt = children(); frmlIt.hasMoreElements();) {
            Object obj = frmlIt.nextElement();
            if( obj instanceof Formula ) {
                Formula frml = (Formula)obj;
                if( isDiscoveryOnly() && frml.isDiscovery() ) {
                //  only write discovery formuals when the global flag is set
                    Logging.info("Adding discovery formuls:"+frml);
                    frml.writeFlatXml(outXml, outFile);
                }else if( ! isDiscoveryOnly() ){
                    frml.writeFlatXml(outXml, outFile);
                }
            }
         }
        outFile.flush();
    }
    
    /**
     * Recusively goes though the tree to determine wheather there is any discovery
     * formulas under this node.
     * 
     * @return true, if any dicovery formulas under this node, otherwise false.
     */
    public boolean hasDiscoveryChildren() {
        boolean hasDiscovery = false;
        
        int count = getChildCount(); // child count of this node/group.
        for( int i=0; i<count; i++ ){
            TreeNode node = getChildAt( i );
            if( node instanceof FormulaGroup ) {
                hasDiscovery = hasDiscovery ||
                       ((FormulaGroup)node).hasDiscoveryChildren();
            }else if (node instanceof Formula ){
                hasDiscovery = ((Formula) node).isDiscovery(); 
            }
            if( hasDiscovery ) break;   // no need for further search.
        }
        return hasDiscovery;
    }
    

    private Element toElement(boolean xmlFormat) {
		Element el = new Element("FRML_GRP_DESC");

		if( xmlFormat ) {
			addSubElement("IDX_IND", idx_ind, null, el);
		} else {
			el.setAttribute("IDX_IND", idx_ind);
		}

        // Give the Formula Tree a new name which EMS files will pick up. The underlying NMS schema has a name
        // but not in the idx_ind column.
        String name;
        if( "1".equals(idx_ind) ) {
            name = "||ROOTROOT||";
        } else {
            name = str_name;
        }
		addSubElement("STR_NAME", name, null, el);
		return el;
	}
	private Element diffElement(FormulaGroup other) {
		if( this.str_name.equals(other.str_name) ) {
			return null;
		}
		return toElement(true);
	}

	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}
	public String getTableName() {
		return TABLE;
	}


// --------------------------------- Inner (non-static)classes ----------

   
	private class FormulaGroupPath extends DefaultDatabaseRecord {
		final String[] COLUMN_NAMES = {"IDX_GROUP_PARENT", "IDX_GROUP_CHILD",};
		final String TABLE = "FRML_GRP_PATH";
		final String INDEX_NAME = "IDX_GROUP_PARENT";
        String idx_group;
		String idx_parent;

		public FormulaGroupPath(String inx) {
			idx_group = inx;
		}

		public FormulaGroupPath(String inx, String par) {
			this.idx_group = inx;
			this.idx_parent = par;
		}

		public Element toElement() {

			Element el = new Element("FRML_GRP_PATH");
			Element subEl = new Element( COLUMN_NAMES[0] );
			el.addContent(subEl.addContent(idx_parent) );
            subEl = new Element( COLUMN_NAMES[1] );
			el.addContent(subEl.addContent(idx_group) );
			return el;
		}
        public Element toOldElement() {
            
            Element el = new Element("FRML_GRP_PATH");
            el.setAttribute( COLUMN_NAMES[0], idx_parent );
            el.setAttribute( COLUMN_NAMES[1], idx_group );
            return el;
        }

		public String[]	getColumnNames() {	return COLUMN_NAMES; }
		public String	getIndexName() { return INDEX_NAME; }
		public String	getRowTag() { return TABLE; }
		public String	getTableName() { return TABLE; }
        public String	getIndexValue() { return idx_group; }
	}
    public static boolean isDiscoveryOnly() {
        return discoveryOnly;
    }

    public static void setDiscoveryOnly(boolean discoveryOnly) {
        FormulaGroup.discoveryOnly = discoveryOnly;
    }

}
