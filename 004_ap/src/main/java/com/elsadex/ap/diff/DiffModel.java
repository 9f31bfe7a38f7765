/*
 * Collects differences between two diffable objects into one ordered list and also into separate
 * lists keyed by DiffType. The three-argument constructor passes this model to reference.diff,
 * which calls back into the value and element methods. Each finding goes through addDifference so
 * the combined list and the per-type lists stay in step. Callers then read the combined list by
 * index through size and getDiff.
 */
package com.elsadex.ap.diff;

import com.elsadex.ap.toolkit.IdMapList;

import java.util.ArrayList;
import java.util.HashMap;

public class DiffModel {

  /**
   * the differences that are accumulated
   */
  protected ArrayList diffList;
  /**
   * hold a reference to the list of diffs for the different difference types
   */
  private HashMap diffTypes = new HashMap();
  /**
   * When true, elementRemoved records nothing, but value removals from diffNonKeyValue are still
   * recorded.
   */
  private boolean hideRemovals = false;

  public DiffModel() {
    this.diffList = new ArrayList();
  }

  public DiffModel(APDiffable reference, APDiffable compare, boolean hideRemovals) {
    this();
    this.hideRemovals = hideRemovals;
    // Runs after hideRemovals is set, because the callbacks made during diff read that flag.
    reference.diff(compare, this);
  }

  /**
   * adds the difference to the model and to the list for its type
   * @param diff Diff
   */
  public void addDifference(Diff diff) {
    diffList.add(diff);
    ArrayList diffTypeList = this.getTypeList(diff.getType());
    diffTypeList.add(diff);
  }

  /**
   * Creates and stores an empty list the first time a type is seen, so addDifference never gets
   * null.
   */
  protected ArrayList getTypeList(DiffType diffType) {
    ArrayList diffTypeList = (ArrayList) diffTypes.get(diffType);
    if (diffTypeList == null) {
      diffTypeList = new ArrayList();
      diffTypes.put(diffType, diffTypeList);
    }
    return diffTypeList;
  }

  public void diffNonKeyValue(String key,
                              APDiffable sourceObject, String sourceValue,
                              APDiffable compareObject, String compareValue) {
    // Two nulls or two equal strings leave diffType null and add nothing. For example, source "a"
    // with compare null gives VALUE_REMOVE, and null with "a" gives VALUE_ADD.
    DiffType diffType = null;
    if (sourceValue != null && compareValue != null) {
      if (!sourceValue.equals(compareValue)) {
        diffType = DiffType.VALUE_CHANGE;
      }
    } else if (sourceValue != null || compareValue != null) {
      if (sourceValue == null) {
        diffType = DiffType.VALUE_ADD;
      } else {
        diffType = DiffType.VALUE_REMOVE;
      }
    }

    if (diffType != null) {
      addDifference(new Diff(diffType, key, sourceObject, sourceValue, compareObject, compareValue));
    }
  }

  public void diffKeyValue(String key,
                           APDiffable sourceObject, String sourceValue,
                           APDiffable compareObject, String compareValue) {
    // Any mismatch, including one null side, is reported as a single VALUE_CONFLICT, with no add
    // or remove distinction.
    boolean addDiff = false;

    if (sourceValue != null && compareValue != null) {
      addDiff = !sourceValue.equals(compareValue);
    } else if ( (sourceValue != null || compareValue != null)) {
      addDiff = true;
    }
    if (addDiff) {
      addDifference(new Diff(DiffType.VALUE_CONFLICT, key, sourceObject,
                             sourceValue,
                             compareObject, compareValue));
    }
  }

  public void diffIDMap(IdMapList list, IdMapList refMap) {
  }
  public void elementAdded(APDiffable element, APDiffable parentObject,
                           APDiffable compareParent) {
    // The element is passed before the null, whereas elementRemoved passes them in the opposite
    // order.
    addDifference(new Diff(DiffType.ELEMENT_ADD, element, null, parentObject,
                           compareParent));
  }

  public void elementRemoved(APDiffable element, APDiffable parentObject,
                             APDiffable compareParent) {
    if (!this.hideRemovals) {
      addDifference(new Diff(DiffType.ELEMENT_REMOVE, null, element, parentObject,
                             compareParent));
    }
  }

  public int size() {
    return diffList.size();
  }

  /**
   * Indices follow insertion order, and an out-of-range index makes ArrayList throw
   * IndexOutOfBoundsException.
   */
  public Diff getDiff(int rowIndex) {
    return (Diff) diffList.get(rowIndex);
  }
}
