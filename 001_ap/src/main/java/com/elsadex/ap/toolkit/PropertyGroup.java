/*
 * A content-tree group node wrapping one Property, which getProperty creates empty on first use.
 * The display and details text combine the name, the index value when it differs, and the
 * property's comment. Its save and database hooks write nothing.
 */
package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;

import org.jdom.output.XMLOutputter;

/**
 * @intro Defines the PropertyGroup class, a group node holding a Property 
 * in the Anyplan data structures.
 */
public class PropertyGroup extends ContentGroup {
	private Property property;
	
	/**
	 * The name also becomes the initial index value, so toString shows only the name until
	 * setProperty changes the index.
	 */
	public PropertyGroup(String name) {
		super.setName(name);
		super.setIndexValue(name);
	}
	
	@Override
	public void saveTreeTop(XMLOutputter outXml, BufferedWriter outFile)
	throws IOException
	{
		return;
	}

	@Override
	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException
	{
		return false;
	}

	@Override
	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
	throws IOException
	{
		return;
	}

	public APTreeNode deepClone() {
		return null;
	}

	@Override
	public String[] getColumnNames() {
		return null;
	}
	
	@Override
	public String getTableName() {
		return null;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(str_name);
		// Example: name "Cost" with index "C1" gives "Cost (C1)", while equal values give just
		// "Cost".
		if (! str_name.equals(idx_ind))
		{
			sb.append(" (");
			sb.append(idx_ind);
			sb.append(")");
		}
		return sb.toString();
	} // PropertyGroup.toString()
	
	public void setComment(String comment) {
		getProperty().setComment(comment);
	}
	
	public Property getProperty() {
		// Lazy creation means setComment and getDetails never dereference a null property.
		if(property == null)
			property = new Property();
		return property;
	}
	
	public String getDetails(ContentTree fTree, 
			ContentTree rTree, 
			ContentTree gTree) {
		StringBuffer buff = new StringBuffer(toString());
		buff.append("\n").append("Comment: ");
		if(getProperty().getComment() != null)
			buff.append(getProperty().getComment());
		buff.append("\n");
		return buff.toString();
	}
	
	public void setProperty(Property property) {
		this.property = property;
		// The node's index is taken from the property, so passing null throws a
		// NullPointerException here.
		setIndexValue(property.getIndexValue());
	}
	
	public boolean hasProperty() {
		// False when no property is held or its name is null.
		boolean returnval = true;
		if(property == null) {
			returnval = false;
		}
		else if(property.getName() == null) {
			returnval = false;
		}
		return returnval;
	}
	
}
