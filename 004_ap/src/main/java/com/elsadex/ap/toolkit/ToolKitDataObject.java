package com.elsadex.ap.toolkit;

/**
 * Used to enforce that TK data objects have both an ID and a Name.
 */
public interface ToolKitDataObject
{
    String getID();
    String getName();
}
