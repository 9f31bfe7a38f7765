/*
 * Callback for reporting progress as text, percent, steps and maximum.
 */
package com.elsadex.ap.util;

public interface APStatusListener {
  void setStatusText(String s);
  void setStatusPercent(int p);
  void advanceStatus();
  void setStatusMax(int max);  
}
