package com.quaririx.telexapp.logging;

/**
 * Factory to obtain logger instances. <br/> 
 * Enables the turning logging on and off of flexible way <br/>
 */
public class LoggerFactory {

	public static Logger obtainLogger(String tag) {
		return new MultipleLoggersSupport(new AndroidLogger(tag));
	}
}
