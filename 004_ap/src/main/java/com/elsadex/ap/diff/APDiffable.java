package com.elsadex.ap.diff;

import com.elsadex.ap.toolkit.ToolKitDataObject;

public interface APDiffable extends ToolKitDataObject {

  /**
   * performs the diff comparison between <code>this</code> and the specified
   * object, adding the differences to the model
   *
   * @param refObject the object <code>this</code> is compared to
   * @param refMap the model to add the Difference objects to
   */
  public void diff(APDiffable refObject, DiffModel refMap);
  /**
   * performs the key only diff comparison between <code>this</code> and the specified
   * object, adding the differences to the model
   *
   * @param refObject the object <code>this</code> is compared to
   * @param refMap the model to add the Difference objects to
   */
  public void diffKeys(APDiffable refObject, DiffModel refMap);

  public boolean diffEquals(APDiffable refObject);

  /**
   * the id used to determine equivalence.
   *
   * @return String
   */
  public String getID();
}
