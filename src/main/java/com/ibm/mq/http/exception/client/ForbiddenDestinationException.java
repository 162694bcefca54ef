/*
 * The broker refused access to a destination; the servlet answers 403 and names the destination in
 * the message.
 */
package com.ibm.mq.http.exception.client;

import com.ibm.mq.http.exception.MQHTTPException;

/**
 * The broker refuses access to the destination: 403.
 */
public class ForbiddenDestinationException extends MQHTTPException {

	private static final long serialVersionUID = 1L;

	public ForbiddenDestinationException(String destination) {
		super(403, "Access to destination forbidden: " + destination, null);
	}
}
