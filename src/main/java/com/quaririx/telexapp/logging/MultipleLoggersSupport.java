package com.quaririx.telexapp.logging;

/**
 * Hands every call on to each of the loggers it holds.
 */
public class MultipleLoggersSupport implements Logger {

	private final Logger[] loggers;

	public MultipleLoggersSupport(Logger... loggers) {
		this.loggers = loggers;
	}

	@Override
	public void d(String message) {
		for (Logger logger : loggers) {
			logger.d(message);
		}
	}
}
