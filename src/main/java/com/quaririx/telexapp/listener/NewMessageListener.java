package com.quaririx.telexapp.listener;

/**
 * Listener of adding new message to the history. <br/>
 * One of the ways to track changes to the data grid <br/>
 */
public interface NewMessageListener {
	
	public void newMessage(long id, String contactNumber, int status, long time, long threadId, int attachType);
	
	public void isReadReceived(long messageId, long roomId, String peerNumber);

}
