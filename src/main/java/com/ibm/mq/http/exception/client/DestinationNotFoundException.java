package com.ibm.mq.http.exception.client;

import com.ibm.mq.http.exception.MQHTTPException;

/**
 * The named queue or topic does not exist: 404.
 */
public class DestinationNotFoundException extends MQHTTPException {

	private static final long serialVersionUID = 1L;

	public DestinationNotFoundException(String name) {
		super(404, "Destination not found: " + name, null);
	}
}
