package com.elsadex.ap.diff;

import com.elsadex.ap.toolkit.IdMapList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is to contain the Diff fragments and apply a common Diff set to the
 * Diff Type for use in Analaysis. 
 * the DiffModel returns a list of {@link Diff} with a index and the object type. this
 * should be enough to store a change list along with the source values.
 * 
 */

public class DiffModel {
	private ArrayList diffList;
	private HashMap diffTypes;
	private boolean hideRemovals;
	
	public DiffModel(){
		this.diffTypes = new HashMap();
		this.diffList = new ArrayList();
	}

	public DiffModel( APDiffable ref, APDiffable comp, boolean hideRemovals ){
		this();
		this.hideRemovals = hideRemovals;
		ref.diff( comp, this );
	}
	
	/**
	 * Adds the difference the set of diffs also categorises the element by type.
	 * @param diff
	 */
	public void addDifference(Diff diff) {
		diffList.add( diff );
		ArrayList typeList = getTypeList( diff.getType() );
		typeList.add(diff);
	}

	private ArrayList getTypeList(DiffType type) {
		ArrayList typeList = (ArrayList) diffTypes.get(type);
		if( typeList == null ){
			typeList = new ArrayList();
			diffTypes.put(type, typeList);
		}
		return typeList;
	}	
	
	/**
	 * Evaluates the values of two strings naively for string comparison
	 * considers null to be a constant change item for removal on set to 
	 * compare.
	 * @param key the object key
	 * @param srcObj the object for the source set
	 * @param srcValue the source value
	 * @param compObj the object for the compared set
	 * @param compValue the compared value
	 */
	public void diffNonKeyValue(String key, APDiffable srcObj, String srcValue, APDiffable compObj, String compValue){
		DiffType type = null;
		if(srcValue != null && compValue != null){
			if(!srcValue.equals( compValue )) type = DiffType.VALUE_CHANGE; 
		} else if ( ! ( srcValue == null && compValue == null ) ){
			if(srcValue == null){
				type = DiffType.VALUE_ADD; 
			}else {
				type = DiffType.VALUE_REMOVE;  
			}		
		}
		if( type != null ) addDifference( new Diff(type, key, srcObj, srcValue, compObj, compValue) ); 
	}
	
	/**
	 * Evaluates the two string values of a key object and if the two values do not match a 
	 * diffrence is added
	 * @param key the object key
	 * @param srcObj the object for the source set
	 * @param srcValue the source value
	 * @param compObj the object for the compared set
	 * @param compValue the compared value
	 */
	public void diffKeyValue(String key, APDiffable srcObj, String srcValue, APDiffable compObj, String compValue){
		boolean diff = false;
		if(srcValue != null && compValue != null){
			diff =  ! srcValue.equals( compValue ); 
		} else {
			diff = ( srcValue != null || compValue != null );
		}
		if ( diff ) {
			 addDifference( new Diff(DiffType.VALUE_CONFLICT, key, srcObj, srcValue, compObj, compValue) );
		}
	}
	
	
	public void elementAdded(APDiffable element, APDiffable parent, APDiffable compParent) {
		addDifference( new Diff(DiffType.ELEMENT_ADD, element, null, parent, compParent) );
	}

	public void elementRemoved(APDiffable element, APDiffable parent, APDiffable compParent) {
		if( !hideRemovals ) addDifference( new Diff( DiffType.ELEMENT_REMOVE, null, element, parent, compParent) );
	}
	

	/**
	 * Placeholder for checking ID conflicts between the two maps; currently does nothing.
	 */
	public void diffIDMap(IdMapList list, IdMapList refMap){
	}

	
	public int size() {
		return diffList.size();
	}


	public Diff getDiff(int rowIndex) {
		return (Diff) diffList.get(rowIndex);
	}
	

}
