/*
 * Models a group in the report tree whose children are Reporter objects and nested ReportGroup
 * objects, and persists it to the APP_GRP_DESC table. Aggregate getters such as getChartStyles and
 * getReportDrilldowns walk children() recursively and merge what each Reporter returns.
 * writeDatabaseRecord and writeFlatXml write this group first, then a parent-child row built by
 * the inner ReportGroupPath, then recurse into the children. Index "20" marks the tree root: it
 * gets the fixed name "||ROOTROOT||" and never gets a parent link row. Index "-1" is never
 * inserted or written to flat XML.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;
import com.elsadex.ap.database.DefaultDatabaseRecord;
import com.elsadex.ap.util.logging.Logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreeNode;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ReportGroup extends ContentGroup
{
	static final String[] COLUMN_NAMES = { "IDX_IND", "STR_NAME", "STR_COMMENT", "STR_DEFINITION" };
	final static String TABLE = "APP_GRP_DESC";
	final static String INDEX_NAME = "IDX_IND";
	
	/**
	 * Read from the STR_COMMENT child element; it is written out again but never compared for
	 * changes.
	 */
	private String str_comment;
	/**
	 * Position of this group among its parent's children, kept as a string and written to the
	 * INT_ORDER column of the link row.
	 */
	private String int_order;
	public static final String crlf = System.getProperty( "line.separator" );
	/**
	 * The XML element this group was built from; deepClone copies it.
	 */
	private Element thisElement;
	
	/**
	 * Class constructor
	 * 
	 * @param el - the Element from which the object is created (e.g. from a read XML)
	 * @param ord - the order of this node in its parent's list of children
	 */
	public ReportGroup( Element el, String ord ) throws IllegalArgumentException
	{
		super( el );
		str_comment = el.getChildTextTrim( "STR_COMMENT" );
		int_order = ord;

		// These checks run after super(el), so they see the inherited idx_ind and str_name that
		// the superclass constructor leaves in place.
		if( idx_ind == null ) throw new IllegalArgumentException( "Null IDX_IND" );
		if( str_name == null ) throw new IllegalArgumentException( "Null STR_NAME" );
		thisElement = el;
	}

	public ReportGroup( String id )
	{
		idx_ind = id;
		// Only the root id "20" gets a name and an element here; for any other id, str_name and
		// thisElement stay null until the caller sets them.
		if( id.equals( "20" ) )
		{
			str_name = "ReportTree";
			thisElement = new Element( TABLE );
			thisElement.addContent( new Element( "STR_NAME" )
				   .addContent( new CDATA( "||ROOTROOT||" ) ) );
		}
	}

	/**
	 * Queries APP_GRP_APP_MEMBER rows whose IDX_GROUP equals this group's index, with the wildcard
	 * flag set, and returns them as XML elements.
	 */
	public List getReporterMembers( DatabaseAccess dba )
	{
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		dbr.setTableName( "APP_GRP_APP_MEMBER" );
		dbr.setIndexName( "IDX_GROUP" );
		dbr.setIndexValue( idx_ind );
		dbr.setWildcard( true );
		List result = dba.getRecordsAsXML( dbr );
		return result;
	}
	
	public List getStyleMembers( DatabaseAccess dba )
	{
		DefaultDatabaseRecord dbr = new DefaultDatabaseRecord();
		dbr.setTableName( "APP_GRP_STYLE_MEMBER" );
		dbr.setIndexName( "IDX_GROUP" );
		dbr.setIndexValue( idx_ind );
		dbr.setWildcard( true );
		List result = dba.getRecordsAsXML( dbr );
		return result;
	}
	
	/**
	 * The one-argument ReportGroupPath reports this group as its index value, so the query returns
	 * the APP_GRP_GROUP rows where this group is the parent.
	 */
	public List getGroupPaths( DatabaseAccess dba )
	{
		return dba.getRecordsAsXML( new ReportGroupPath( idx_ind ) );
	}
	
	/**
	 * Recursive union over the subtree: a Reporter adds its own styles and a nested group adds its
	 * whole subtree's. The HashSet drops duplicates shared by several reporters; children of other
	 * types are ignored.
	 */
	public Set getChartStyles()
	{
		Set styleSet = new HashSet();
		Object obj;
		Reporter rep;
		ReportGroup rgrp;
		Enumeration enumeration = children();
		while( enumeration.hasMoreElements() )
		{
			obj = enumeration.nextElement();
			if( obj instanceof Reporter )
			{
				rep = (Reporter)obj;
				styleSet.addAll( rep.getChartStyles() );
			}
			else if( obj instanceof ReportGroup )
			{
				rgrp = (ReportGroup)obj;
				styleSet.addAll( rgrp.getChartStyles() );
			}
		}
		return styleSet;
	}

	public Set getMetrics()
	{
		Set metricSet = new HashSet();
		Object obj;
		Reporter rep;
		ReportGroup rgrp;
		Enumeration enumeration = children();
		while( enumeration.hasMoreElements() )
		{
			obj = enumeration.nextElement();
			if( obj instanceof Reporter )
			{
				rep = (Reporter)obj;
				metricSet.addAll( rep.getMetrics() );
			}
			else if( obj instanceof ReportGroup )
			{
				rgrp = (ReportGroup)obj;
				metricSet.addAll( rgrp.getMetrics() );
			}
		}
		return metricSet;
	}

	public Set getProperties()
	{
		Set propSet = new HashSet();
		Object obj;
		Reporter rep;
		ReportGroup rgrp;
		Enumeration enumeration = children();
		while( enumeration.hasMoreElements() )
		{
			obj = enumeration.nextElement();
			if( obj instanceof Reporter )
			{
				rep = (Reporter)obj;
				propSet.addAll( rep.getProperties() );
			}
			else if( obj instanceof ReportGroup )
			{
				rgrp = (ReportGroup)obj;
				propSet.addAll( rgrp.getProperties() );
			}
		}
		return propSet;
	}

	/**
	 * Unlike the set-based getters, this returns a list, so a deployment reachable through several
	 * reporters appears once per reporter.
	 */
	public ArrayList getReportDeployments()
	{
		ArrayList depSet = new ArrayList();
		Object obj;
		Reporter rep;
		ReportGroup rgrp;
		Enumeration enumeration = children();
		while( enumeration.hasMoreElements() )
		{
			obj = enumeration.nextElement();
			if( obj instanceof Reporter )
			{
				rep = (Reporter)obj;
				depSet.addAll( rep.getDeployments() );
			}
			else if( obj instanceof ReportGroup )
			{
				rgrp = (ReportGroup)obj;
				depSet.addAll( rgrp.getReportDeployments() );
			}
		}
		return depSet;
	}
	
	public ArrayList getReportDrilldowns()
	{
		ArrayList drilldowns = new ArrayList();
		Object obj;
		Reporter rep;
		ReportGroup rgrp;
		Enumeration enumeration = children();
		while( enumeration.hasMoreElements() )
		{
			obj = enumeration.nextElement();
			if( obj instanceof Reporter )
			{
				rep = (Reporter)obj;
				drilldowns.addAll( rep.getDrilldowns() );
			}
			else if( obj instanceof ReportGroup )
			{
				rgrp = (ReportGroup)obj;
				drilldowns.addAll( rgrp.getReportDrilldowns() );
			}
		}
		return drilldowns;
	}
	
	/**
	 * fTree is cast to FormulaTree, so callers must pass one. With 2 reporters and 1 style the
	 * second line reads "Contains: 2 Reporters, 1 Chart Style"; the comma is only written when
	 * both counts are non-zero.
	 */
	public String getDetails( ContentTree fTree, ContentTree rTree, ContentTree gTree )
	{
		int nReports = 0;
		int nStyles = 0;
		StringBuffer sb = new StringBuffer( "Path: " );
		sb.append( getProvisoPath() );
		sb.append( "\nContains: " );
		Object obj;
		Iterator objIt = objectIterator();
		while( objIt.hasNext() )
		{
			obj = objIt.next();
			if( obj instanceof Reporter )
			{
				nReports++;
			}
			else if( obj instanceof ReportStyle )
			{
				nStyles++;
			}
		}
		if( nReports > 0 )
		{
			sb.append( Integer.toString( nReports ) );
			sb.append( " Reporter" );
			if( nReports > 1 )
			{
				sb.append( "s" );
			}
			if( nStyles > 0 )
			{
				sb.append( ", " );
			}
		}
		if( nStyles > 0 )
		{
			sb.append( Integer.toString( nStyles ) );
			sb.append( " Chart Style" );
			if( nStyles > 1 )
			{
				sb.append( "s" );
			}
		}
		// Metric ids come from the whole subtree, not only direct children. An id that FormulaTree
		// cannot resolve is listed as "Non-existent formula <id>" rather than failing.
		Set repMetrics = getMetrics();
		FormulaTree frmlTree = (FormulaTree)fTree;
		sb.append( "\nMetrics: " );
		Formula frml;
		String mId;
		Iterator metIt = repMetrics.iterator();
		while( metIt.hasNext() )
		{
			mId = (String)metIt.next();
			frml = (Formula)frmlTree.getObjectById( mId );
			if( frml == null )
			{
				sb.append( "Non-existent formula " );
				sb.append( mId );
			}
			else
			{
				sb.append( frml.getProvisoPath() );
				sb.append( "~" );
				sb.append( frml.toString() );
			}
			if( metIt.hasNext() )
			{
				// Continuation lines are indented to line up under the text after "Metrics: ".
				sb.append( "\n         " );
			}
		}
		return sb.toString();
	}

	@Override
	public APTreeNode deepClone()
	{
		// The id constructor is reused and its fields are then overwritten, so even the root's
		// preset name is replaced by this node's str_name. Children are cloned recursively and
		// attached through add.
		ReportGroup newgrp = new ReportGroup( idx_ind );
		newgrp.str_name = str_name;
		newgrp.str_comment = str_comment;
		newgrp.int_order = int_order;
		newgrp.thisElement = (Element)thisElement.clone();
		Enumeration enumeration = children();
		APTreeNode aChild;
		while( enumeration.hasMoreElements() )
		{
			aChild = (APTreeNode)enumeration.nextElement();
			newgrp.add( aChild.deepClone() );
		}
		return newgrp;
	}

	public void saveTreeTop( XMLOutputter outXml, BufferedWriter outFile ) throws IOException
	{
		// getPath runs from the root down to this node. The loop stops before the last entry, so
		// only the ancestors are written and this group itself is not.
		TreeNode[] groups = getPath();
		Element subEl;
		ReportGroup cGrp;
		for( int i = 0; i < groups.length - 1; i++ )
		{
			cGrp = (ReportGroup)groups[i];
			outXml.output( cGrp.toElement( false ), outFile );
			outFile.newLine();
			// The root at position 0 has no parent, so the APP_GRP_GROUP link row linking a group
			// to its parent is written only from the second ancestor onward.
			if( i > 0 )
			{
				subEl = new Element( "APP_GRP_GROUP" );
				subEl.setAttribute( "IDX_GROUP_PARENT", ((ContentGroup)cGrp.getParent()).getIndexValue() );
				subEl.setAttribute( "IDX_GROUP_CHILD", cGrp.idx_ind );
				subEl.addContent( new Element( "INT_ORDER" ).addContent( new CDATA( cGrp.int_order ) ) );
				outXml.output( subEl, outFile );
				outFile.newLine();
			}
		}
	}
	
	@Override
	public boolean writeDatabaseRecord( DatabaseAccess dba ) throws SQLException
	{
		boolean dbChanged = false;
		String action = null;
		try
		{
			// A null result means no row with this index exists yet, so the group is inserted;
			// otherwise the stored row is compared with this one.
			Element el = dba.getRecordAsXML( this );
			if( el == null )
			{
				if( !getIndexValue().equals( "-1" ) )
				{
					action = "Insert Reporter group";
					Logging.debug( "Inserting " + toString() );
					dba.insertRecordAsXML( this, toElement( true ) );
					// Inserting the link row needs the parent's index, so every group except root
					// "20" must have a ReportGroup parent.
					if( !"20".equals( idx_ind ) )
					{
						ReportGroupPath rgPath = new ReportGroupPath( ((ReportGroup)parent).getIndexValue(),
								idx_ind, int_order );
						dba.insertRecordAsXML( rgPath, rgPath.toElement( true ) );
					}
					dbChanged = true;
				}
			}
			else
			{
				// The stored row is wrapped as a ReportGroup so diffElement can compare names. A
				// row that differs only in STR_COMMENT produces no update.
				ReportGroup dbGroup = new ReportGroup( el, int_order );
				el = diffElement( dbGroup );
				if( el != null )
				{
					action = "Update Reporter group";
					Logging.debug( "Updating " + toString() );
					dba.updateRecordAsXML( this, el );
					dbChanged = true;
				}
			}
			// Committing here makes this group's row durable before any child is written, so a
			// later child failure rolls back only the child's work.
			if( dbChanged )
			{
				dba.commit();
			}
		}
		catch( SQLException sex )
		{
			Logging.warning( sex.getMessage() + " raised for " + action + " on group " + toString() );
			dba.rollback();
		}
		try
		{
			// Children are written even when this group's row was unchanged. The first
			// SQLException from a child ends the loop, and the children after it are not written.
			Enumeration<?> it = children();
			APTreeNode aNode;
			while( it.hasMoreElements() )
			{
				aNode = (APTreeNode)it.nextElement();
				action = "write " + aNode.toString();
				if( aNode.writeDatabaseRecord( dba ) )
				{
					dbChanged = true;
				}
			}
			dba.commit();
		}
		catch( SQLException sex )
		{
			Logging.warning( sex.getMessage() + " raised for " + action + " on reporter in " + toString() );
			dba.rollback();
		}
		return dbChanged;
	}

	public void writeFlatXml( XMLOutputter outXml, BufferedWriter outFile ) throws IOException
	{
		// A "-1" group writes nothing, and neither does any of its subtree; only the flush below
		// still runs.
		if( !idx_ind.equals( "-1" ) )
		{
			outXml.output( toElement( false ), outFile );
			outFile.newLine();
			ReportGroupPath rgPath;
			if( !"20".equals( idx_ind ) )
			{
				rgPath = new ReportGroupPath( ((ReportGroup)parent).getIndexValue(),
						idx_ind, int_order );
				outXml.output( rgPath.toElement( false ), outFile );
				outFile.newLine();
			}
			Enumeration<?> it = children();
			APTreeNode node;
			while( it.hasMoreElements() )
			{
				node = (APTreeNode)it.nextElement();
				node.writeFlatXml( outXml, outFile );
			}
		}
		// Flushing at every level means the output is pushed to the file after each group in the
		// recursion.
		outFile.flush();
	}
	
	/**
	 * When xmlFormat is true, IDX_IND is added as a child element, which is the form used for
	 * database inserts and updates. When it is false, IDX_IND becomes an attribute, which is the
	 * form used for flat file output. Only the first three column names are written.
	 */
	private Element toElement( boolean xmlFormat )
	{
		Element el = new Element( TABLE );
		if( xmlFormat )
		{
			addSubElement( COLUMN_NAMES[0], idx_ind, null, el );
		}
		else
		{
			el.setAttribute( COLUMN_NAMES[0], idx_ind );			
		}
		String name;
		if( "20".equals( idx_ind ) )
		{
			name = "||ROOTROOT||";
		}
		else
		{
			name = str_name;
		}
		addSubElement( COLUMN_NAMES[1], name, null, el );
		addSubElement( COLUMN_NAMES[2], str_comment, null, el );
		return el;
	}

	/**
	 * Returns null when the names match, meaning nothing needs updating. Otherwise it returns the
	 * full database-format element, not just the changed column.
	 */
	private Element diffElement( ReportGroup other )
	{
		if( str_name.equals( other.str_name ) )
		{
			return null;
		}
		return toElement( true );
	}

	@Override
	public String[] getColumnNames()
	{
		return COLUMN_NAMES;
	}

	@Override
	public String getTableName()
	{
		return TABLE;
	}

	/**
	 * One row of APP_GRP_GROUP linking a parent group to a child with an order. Its instance
	 * fields hide the outer class's static COLUMN_NAMES, TABLE and INDEX_NAME.
	 */
	private class ReportGroupPath extends DefaultDatabaseRecord
	{
		final String[] COLUMN_NAMES = { "IDX_GROUP_PARENT", "IDX_GROUP_CHILD", "INT_ORDER" };
		final String TABLE = "APP_GRP_GROUP";
		final String INDEX_NAME = "IDX_GROUP_PARENT";

		String idx_group;
		String idx_child;
		String order;

		/**
		 * Leaves the child and order null; getGroupPaths uses this form only as a lookup key on
		 * the parent index.
		 */
		public ReportGroupPath( String par )
		{
			idx_group = par;
		}

		public ReportGroupPath( String par, String ch, String ord )
		{
			idx_group = par;
			idx_child = ch;
			order = ord;
		}

		public Element toElement( boolean xmlFormat )
		{
			Element el = new Element( TABLE );
			Element subEl;
			// As in the outer toElement, the two index columns become child elements in database
			// format and attributes in flat format, while INT_ORDER is always a child element.
			if( xmlFormat )
			{
				subEl = new Element( COLUMN_NAMES[0] );
				el.addContent( subEl.addContent( idx_group ) );
				subEl = new Element( COLUMN_NAMES[1] );
				el.addContent( subEl.addContent( idx_child ) );
			}
			else
			{
				el.setAttribute( COLUMN_NAMES[0], idx_group  );
				el.setAttribute( COLUMN_NAMES[1], idx_child  );
			}
			APTreeNode.addSubElement( COLUMN_NAMES[2], order, null, el );
			return el;
		}

		@Override
		public String[] getColumnNames()
		{
			return COLUMN_NAMES;
		}

		@Override
		public String getIndexName()
		{
			return INDEX_NAME;
		}

		@Override
		public String getRowTag()
		{
			return TABLE;
		}

		@Override
		public String getTableName()
		{
			return TABLE;
		}

		@Override
		public String getIndexValue()
		{
			return idx_group;
		}
	}
}
