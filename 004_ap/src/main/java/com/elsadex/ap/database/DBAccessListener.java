package com.elsadex.ap.database;

/**
 * DBAccessListeners are used to handle the returns from working with the
 * Database.
 *
 */
public interface DBAccessListener {
  /**
   * Used to report a DatabaseRecord was successfully Updated.
   *
   * @param record
   */
  void recordUpdated(DatabaseRecord record);

  /**
   * Used to report a DatabaseRecord was successfully Inserted.
   *
   * @param record
   */
  void recordInserted(DatabaseRecord record);

  /**
   * Used to report a DatabaseRecord was ignored.
   *
   * @param record
   */
  void recordIgnored(DatabaseRecord record);

}
