/*
 * Closed set of eight diff kinds, each pairing an action (Add, Remove, Change, Conflict) with a
 * level (Element or Value). The private constructor means only these constants exist. toString
 * returns just the action, which DiffTextFormat shows in parentheses, and getLevel returns the
 * level.
 */
package com.elsadex.ap.diff;

/**
 * This class is used to define the group type and 
 * purpose of the what the operation has gone and is now to be done
 * 
 *
 */
public class DiffType {

	
	private static final String ELEMENT = "Element";
	private static final String VALUE = "Value";

	private static final String ADD = "Add";
	private static final String REMOVE = "Remove";
	private static final String CHANGE = "Change";
	private static final String CONFLITCT = "Conflict";

	public static final DiffType ELEMENT_ADD = new DiffType( ADD, ELEMENT );
	public static final DiffType ELEMENT_REMOVE = new DiffType( REMOVE, ELEMENT );
	public static final DiffType ELEMENT_CHANGE = new DiffType( CHANGE, ELEMENT );
	public static final DiffType ELEMENT_CONFLICT = new DiffType( CONFLITCT, ELEMENT );
	
	public static final DiffType VALUE_ADD = new DiffType( ADD, VALUE );
	public static final DiffType VALUE_REMOVE = new DiffType( REMOVE, VALUE );
	public static final DiffType VALUE_CHANGE = new DiffType( CHANGE, VALUE );
	public static final DiffType VALUE_CONFLICT = new DiffType( CONFLITCT, VALUE );

	private final String type;
	private final String lvl;
	
	private DiffType( String type, String lvl ){
		this.type = type;
		this.lvl = lvl;
	}
	
	/**
	 * Both action and level must match, so ELEMENT_ADD and VALUE_ADD are unequal even though both
	 * print "Add".
	 */
	public boolean equals(Object obj) {
		if ( obj instanceof DiffType ) {
			DiffType d2 = ( DiffType ) obj;
			return d2.toString().equals( type ) && d2.getLevel().equals( lvl );
		}
		return false;
	}
	
	/**
	 * Equal instances have equal action and level strings, so their sums match, which keeps
	 * hashCode consistent with equals.
	 */
	public int hashCode() {
		return type.hashCode() + lvl.hashCode();
	}
	
	public String toString() {
		return type;
	}
	
	public String getLevel() { 
		return lvl;
	}
	
	
	

}
