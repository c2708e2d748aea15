package com.quaririx.telexapp.listener;

/**
 * Interface for class that requires callback on call duration update
 *  
 */
public interface CallDurationListener {

	public void callDurationUpdate(String elapsedTime);

}
