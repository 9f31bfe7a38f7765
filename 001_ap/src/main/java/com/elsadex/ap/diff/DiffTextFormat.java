/*
 * Turns one Diff at a time into text for the diff file. formatFileOutPut builds an array of nine
 * argument strings from the diff, picks a MessageFormat pattern by DiffType, and puts the type in
 * parentheses in front of the message. A header naming the affected object is written only when
 * that object differs from the one seen on the previous call, with a separator line between
 * groups. The previous object sits in a static field that nothing here resets, so the grouping
 * carries over across all calls in the same run. Types with no pattern, such as ELEMENT_CHANGE,
 * fall back to a raw toString dump.
 */
package com.elsadex.ap.diff;

import com.elsadex.ap.toolkit.ReportRawProperties;

import java.text.MessageFormat;

/**
 * Formats Diff objects as text messages for the diff file output.
 */
public class DiffTextFormat {
	
		
	private static String UNIMPLEMENTEDDIFF = "Diff type not implemented yet:\n"; 
	private static String LINE_BREAK = "\n==================================================\n";
	/**
	 * Each placeholder number is a position in the array from getDiffValueArr, so ELEMENT_ADD
	 * prints the object type, the parent type and the source object.
	 */
	private static String ELEMENT_ADD = "{0} added to {1}:={5}";
	private static String ELEMENT_REMOVE = "{0} removed from {1}:={7}";
	private static String VALUE_ADD_MESSAGE = "{0} value previously null set to {4}.";
	private static String VALUE_REMOVE_MESSAGE = "{0} value previously set to {3} set to null";
	private static String VALUE_CHANGE_MESSAGE = "{0} value for \"{2}\" changed from \"{4}\" to \"{3}\"";
	private static String VALUE_CONFLICT_MESSAGE = "{0} key value {2} changed from {3} to {4}";
//	{0} = Object Type
//	{1} = Parent Object Type
//	{2} = description
//	{3} = sourceValue
//	{4} = compareValue 
//	{5} = source Object
//	{6} = source Parent
//	{7} = compare Object
//	{8} = compare Parent
	public static String VERBOSE_MESSAGE = ".\n{2}Source:{2}\nsource Parent:{4}";
	/**
	 * Object named in the last header written; checkHeader compares against it to skip repeated
	 * headers.
	 */
	private static APDiffable lastDiffObject; 

	
	public static String formatFileOutPut( Diff diff ) {
		String diffText = null;
		String[] strings = getDiffValueArr( diff );
		DiffType type = diff.getType();
		if( type.equals( DiffType.ELEMENT_ADD ) ){
			// Adds are grouped under the source parent, removals under the compare object, and
			// value diffs under the source object.
			diffText = checkHeader(diff.getSourceParent(), diff.getObjectType());
			diffText = diffText + getMessage(ELEMENT_ADD, diff, strings);
		}else if( type.equals( DiffType.ELEMENT_REMOVE ) ){
			diffText = checkHeader(diff.getCompareObject(), diff.getObjectType());
			diffText = diffText + getMessage(ELEMENT_REMOVE, diff, strings);
		}else if( type.equals( DiffType.VALUE_ADD ) ){
			diffText = checkHeader(diff.getSourceObject(), diff.getObjectType());
			diffText = diffText + getMessage(VALUE_ADD_MESSAGE, diff, strings);
		}else if( type.equals( DiffType.VALUE_CHANGE ) ){
			diffText = checkHeader(diff.getSourceObject(), diff.getObjectType());
			diffText = diffText + getMessage(VALUE_CHANGE_MESSAGE, diff, strings);
		}else if( type.equals( DiffType.VALUE_CONFLICT ) ){
			diffText = checkHeader(diff.getSourceObject(), diff.getObjectType());
			diffText = diffText + getMessage(VALUE_CONFLICT_MESSAGE, diff, strings);
		} else if( type.equals( DiffType.VALUE_REMOVE ) ){
			diffText = checkHeader(diff.getSourceObject(), diff.getObjectType());
			diffText = diffText + getMessage(VALUE_REMOVE_MESSAGE, diff, strings);
		} 
		// Still null only when no branch matched, for example ELEMENT_CHANGE or ELEMENT_CONFLICT.
		if ( diffText == null ) {
			diffText = UNIMPLEMENTEDDIFF + diff.toString();
		}
		diffText = diffText + "\n";
		return diffText;
	}
	
	/**
	 * Returns an empty string when diffObject matches the previous header object, so consecutive
	 * diffs on one object share a single header.
	 */
	private static String checkHeader(APDiffable diffObject, String objectType){
		String text = "";
		if( !diffObject.diffEquals( lastDiffObject ) ){ 
			// A ReportRawProperties header shows its parent, labelled Reporter, instead of the
			// object itself.
			if( diffObject instanceof ReportRawProperties ) {
				ReportRawProperties rawSource = (ReportRawProperties) diffObject;
				text = text + "Reporter:" + rawSource.getParent() + "\n"; 
			} else {
				text = text + objectType + ":" + diffObject + "\n";
			}
			// No separator goes before the very first header.
			if( lastDiffObject != null ) text = LINE_BREAK  + text ;
			lastDiffObject = diffObject;
		}
		return text;
	}

	private static String getMessage(String message, Diff diff, String[] strings) {
		// For example, VALUE_ADD with object type Field and compare value 5 gives "   (Add) Field
		// value previously null set to 5."
		String returnMessage = "   (" + diff.getType() + ") " + MessageFormat.format( message,  strings);
		return returnMessage;
	}
	
	private static String[] getDiffValueArr(Diff diff ) {
		String[] strings = new String[9];
		strings[0] = diff.getObjectType(); 
		strings[1] = diff.getParentObjectType();
		strings[2] = diff.getDescription();
		strings[3] = checkMultiLine( diff.getSourceValue() );
		strings[4] = checkMultiLine( diff.getCompareValue() );
		strings[5] = getString( diff.getSourceObject() );
		strings[6] = getString( diff.getSourceParent() );
		strings[7] = getString( diff.getCompareObject() );
		strings[8] = getString( diff.getCompareParent() );
		return strings ;
	}

	/**
	 * A value such as "a\nb" becomes "\na\nb\n", so a multi-line value starts and ends on its own
	 * lines; null stays null, and MessageFormat prints it as "null".
	 */
	private static String checkMultiLine( String valueString ) {
		if ( valueString == null ) return valueString;
		return ( valueString.indexOf( '\n' ) == -1 ) ? valueString : ( '\n' + valueString + '\n');
	}

	/**
	 * Null objects become empty text, unlike the null values, which print as "null".
	 */
	private static String getString( Object obj ) {
		if( obj == null ) return "";
		return obj.toString();
	}
}
