/*
 * Logs warnings, with their exception, to the java.util.logging logger named com.ibm.mq.http.
 */
package com.ibm.mq.http.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the bridge's trace through java.util.logging.
 */
public class TraceAdapter {

	private static final Logger LOGGER = Logger.getLogger("com.ibm.mq.http");

	public static void traceWarning(String message, Exception e) {
		LOGGER.log(Level.WARNING, message, e);
	}
}
