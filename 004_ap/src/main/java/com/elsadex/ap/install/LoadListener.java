package com.elsadex.ap.install;

/**
 *  Receives load status updates.
 */

public interface LoadListener {
	void updateLoadStatus(String status);
}
