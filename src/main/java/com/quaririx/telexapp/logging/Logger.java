package com.quaririx.telexapp.logging;

/**
 * A destination for the app's debug messages.
 */
public interface Logger {

	void d(String message);
}
