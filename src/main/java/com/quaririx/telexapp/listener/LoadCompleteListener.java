/*
 * Callback reporting the end of a file transfer and whether it succeeded.
 */
package com.quaririx.telexapp.listener;

public interface LoadCompleteListener {

	public void onLoadComplete(String peer, String filePath, int type, long messageId, boolean success);
}
