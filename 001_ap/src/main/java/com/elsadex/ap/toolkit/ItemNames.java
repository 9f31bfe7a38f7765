/*
 * A Vector that also carries an item number, kept as the given string and as its parsed int.
 */
package com.elsadex.ap.toolkit;

import java.util.Vector;

public class ItemNames extends Vector {

	private int nItem;
	private String sItem;
	
	public ItemNames(String name){
		sItem = name;
		// A non-numeric name throws NumberFormatException.
		nItem = Integer.parseInt(name);
	}
	
	public int itemNumber(){
		return nItem;
	}
	
	public String itemNumberAsString(){
		return sItem;
	}
}
