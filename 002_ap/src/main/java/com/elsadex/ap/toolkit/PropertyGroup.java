package com.elsadex.ap.toolkit;

import com.elsadex.ap.database.DatabaseAccess;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;

import org.jdom.output.XMLOutputter;

/**
 * Class to display Properties in a tree. Each object in a PropertyGroup is a
 * formula, subelement rule or report that uses the given property.
 * 
 */
public class PropertyGroup extends ContentGroup
{


	private Property property = null;

	public PropertyGroup(String name)
	{
		setName(name);
		setIndexValue(name);
	}


	public void saveTreeTop(XMLOutputter outXml, BufferedWriter outFile)
		throws IOException
	{
	}

	public boolean writeDatabaseRecord(DatabaseAccess dba) throws SQLException
	{
		//Not used here
		return false;
	}

	public void writeFlatXml(XMLOutputter outXml, BufferedWriter outFile)
		throws IOException
	{
	}
	
	public APTreeNode deepClone()
	{
		return null;
	}


	public String[] getColumnNames()
	{
		return null;
	}


	public String getTableName()
	{
		return null;
	}


	public String toString()
	{
		/*
		 * The name, followed by the index in brackets
		 * when it differs from the name
		 */
		StringBuffer sb = new StringBuffer();
		sb.append(str_name);
		if(!str_name.equals(idx_ind))
		{
			sb.append(" (");
			sb.append(idx_ind);
			sb.append(")");
		}
		return sb.toString();
	}


	/**
	 * 
	 * @param comment the comment to set
	 */
	public void setComment(String comment)
	{
		getProperty().setComment(comment);
	}
	
	public Property getProperty()
	{
		if(property == null)
			property = new Property();
		return property;
	}

	
	public String getDetails(ContentTree fTree, ContentTree rTree, ContentTree gTree)
	{
		StringBuffer buff = new StringBuffer(toString());
		buff.append("\n");
		buff.append("Comment: ");
		if(getProperty().getComment() != null)
			buff.append(getProperty().getComment());
		buff.append("\n");
		return buff.toString();
	}
	
	/**
	 * Sets the property and takes over its index value
	 * @param property the property to set
	 */
	public void setProperty(Property property)
	{
		this.property = property;
		setIndexValue(property.getIndexValue());
	}
	
	public boolean hasProperty()
	{
		boolean returnval = true;
		if(property == null)
			returnval = false;
		else if(property.getName() == null)
			returnval = false;
		return returnval;
	}

}
