package com.elsadex.ap.diff;

/**
 * This class defines the methods used for a DiffModel generation.
 * The diffKeys() and diff() methods act in tandem to find and store differences
 * in a {@link DiffModel}.
 *
 * @see DiffModel#addDifference(Diff)
 */

public interface  APDiffable {

/**
 * Compares the keys or child objects of the same type of this object with those of
 * the compare object and records the mismatches in the model.
 * 
 * For example a ChannelFrontEndSet will have list of ChannelFrontEnds; channels that exist
 * on only one side would be reported as added or removed elements.
 * @param compareObject the object the diff should be compared to 
 * @param model the model the differences are added to
 **/	


public void diffKeys(APDiffable compareObject,DiffModel model);

/**
 *  Compares the list of values to compare. These refer to 
 * values or child objects of the same type. The diff should define
 * what types of value or object comparisons are to be tested between two objects 
 * of the same type. 
 * 
 * for example a ChannelFrontEndSet would be comparing each single channel front end object's 
 * values and add a diffirence for each change.
 * 
 * @param compareObject the object the diff should be compared to 
 * @param model the model the differences are added to
 **/	

public void diff(APDiffable compareObject,DiffModel model);

/**
 * This method call should retrn true if both the object and all of its chid
 * objects has no difference in it's list of keys and values along with the
 * same object and count for all sub objects. 
 * @param o the object type to test against
 **/
public boolean diffEquals(APDiffable o);

/**
 * this id should be a unique identifer for the Diffable object to 
 * simplify and provide a certian value for testing two values 
 * which should be a key value for the object. 
 * @return the unique string of 0+ charcters to compare children with.
 */
public String getID();

}
